package androidx.appcompat.widget;

public class y0_2 {
}
