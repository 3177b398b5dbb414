package androidx.fragment.app;

public class c0_2 {
}
