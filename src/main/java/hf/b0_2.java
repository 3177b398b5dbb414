package hf;

public class b0_2 {
}
