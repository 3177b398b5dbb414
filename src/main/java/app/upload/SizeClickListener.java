package app.upload;

public class SizeClickListener {
}
