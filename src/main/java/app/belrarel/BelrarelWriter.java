package app.belrarel;

public class BelrarelWriter {
}
