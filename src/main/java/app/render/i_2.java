package app.render;

public class i_2 {
}
