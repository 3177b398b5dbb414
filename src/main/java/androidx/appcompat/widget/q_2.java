package androidx.appcompat.widget;

public class q_2 {
}
