package app.render;

public class b0_2 {
}
