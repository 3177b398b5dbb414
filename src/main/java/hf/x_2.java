package hf;

public class x_2 {
}
