package app.download2;

public class DiagonalOrder {
}
