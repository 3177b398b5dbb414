package app.upload;

public class d0_2 {
}
