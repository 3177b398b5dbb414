package app.render;

public class c0_2 {
}
