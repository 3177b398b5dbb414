package app.model;

public class b0_2 {
}
