package androidx.fragment.app;

public class b0_2 {
}
