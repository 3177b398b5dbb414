package app.upload;

public class ProgressOutputStream {
}
