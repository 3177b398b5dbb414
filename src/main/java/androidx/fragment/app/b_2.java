package androidx.fragment.app;

public class b_2 {
}
