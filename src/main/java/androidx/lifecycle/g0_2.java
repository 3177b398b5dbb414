package androidx.lifecycle;

public class g0_2 {
}
