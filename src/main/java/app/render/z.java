package app.render;

public class z {
}
