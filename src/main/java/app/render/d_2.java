package app.render;

public class d_2 {
}
