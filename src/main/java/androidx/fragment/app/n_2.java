package androidx.fragment.app;

public class n_2 {
}
