package app.render;

public class r {
}
