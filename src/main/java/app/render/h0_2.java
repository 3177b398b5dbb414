package app.render;

public class h0_2 {
}
