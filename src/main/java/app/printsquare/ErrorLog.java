package app.printsquare;

public class ErrorLog {
}
