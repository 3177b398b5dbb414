package app.polaroid;

public class w9_2 {
}
