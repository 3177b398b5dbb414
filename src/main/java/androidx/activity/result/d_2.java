package androidx.activity.result;

public class d_2 {
}
