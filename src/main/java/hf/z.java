package hf;

public class z {
}
