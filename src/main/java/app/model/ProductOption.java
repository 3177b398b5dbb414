package app.model;

public class ProductOption {
}
