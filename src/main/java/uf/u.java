package uf;

public class u {
}
