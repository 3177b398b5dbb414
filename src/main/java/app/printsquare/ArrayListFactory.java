package app.printsquare;

public class ArrayListFactory {
}
