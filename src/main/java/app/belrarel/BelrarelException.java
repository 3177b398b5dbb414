package app.belrarel;

public class BelrarelException {
}
