package app.printsquare;

public class AttrWriter {
}
