package app.printsquare;

public class s90 {
}
