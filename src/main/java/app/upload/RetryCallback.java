package app.upload;

public interface RetryCallback {
}
