package yd;

public class d0_2 {
}
