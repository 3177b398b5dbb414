package app.render;

public class PresignResult {
}
