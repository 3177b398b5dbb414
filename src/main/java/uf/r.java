package uf;

public class r {
}
