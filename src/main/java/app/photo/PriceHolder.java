package app.photo;

public class PriceHolder {
}
