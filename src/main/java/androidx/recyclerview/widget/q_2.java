package androidx.recyclerview.widget;

public class q_2 {
}
