package app.upload;

public interface ImageCollector {
}
