package app.render;

public class f0_2 {
}
