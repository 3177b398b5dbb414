package app.render;

public class x_2 {
}
