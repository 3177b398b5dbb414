package yd;

public class n_2 {
}
