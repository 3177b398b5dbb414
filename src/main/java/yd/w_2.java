package yd;

public class w_2 {
}
