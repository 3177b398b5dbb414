package androidx.fragment.app;

public class e1_2 {
}
