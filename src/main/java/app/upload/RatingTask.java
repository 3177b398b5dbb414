package app.upload;

public class RatingTask {
}
