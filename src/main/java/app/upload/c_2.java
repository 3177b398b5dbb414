package app.upload;

public class c_2 {
}
