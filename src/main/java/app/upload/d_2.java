package app.upload;

public class d_2 {
}
