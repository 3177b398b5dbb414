package yd;

public class z {
}
