package app.printsquare;

public class PriceFormatter {
}
