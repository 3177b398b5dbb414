package app.model;

public class b_2 {
}
