package androidx.appcompat.widget;

public class FileDownloader {
}
