package hf;

public class f0_2 {
}
