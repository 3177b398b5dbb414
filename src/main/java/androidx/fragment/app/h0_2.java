package androidx.fragment.app;

public class h0_2 {
}
