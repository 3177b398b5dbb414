package hf;

public class h0_2 {
}
