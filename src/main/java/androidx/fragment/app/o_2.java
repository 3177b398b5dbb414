package androidx.fragment.app;

public class o_2 {
}
