package uf;

public class x_2 {
}
