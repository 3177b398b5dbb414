package yd;

public class r {
}
