package androidx.fragment.app;

public class v_2 {
}
