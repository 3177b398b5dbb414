package app.cydavan.download;

public class CacheEntry {
}
