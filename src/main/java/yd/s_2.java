package yd;

public class s_2 {
}
