package androidx.activity;

public class i_2 {
}
