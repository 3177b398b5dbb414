package app.upload;

public class CancelClickListener2 {
}
