package hf;

public class c0_2 {
}
