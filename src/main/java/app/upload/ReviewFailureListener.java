package app.upload;

public interface ReviewFailureListener {
}
