package androidx.lifecycle;

public class FileHelper {
}
