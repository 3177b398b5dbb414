package yd;

public class u {
}
