package androidx.fragment.app;

public class f1_2 {
}
