package app.upload;

public class w_2 {
}
