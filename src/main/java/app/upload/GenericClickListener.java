package app.upload;

public class GenericClickListener {
}
