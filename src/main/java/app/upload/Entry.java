package app.upload;

public class Entry {
}
