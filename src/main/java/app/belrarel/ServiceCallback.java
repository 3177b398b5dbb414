package app.belrarel;

/** Marks an upload task's helper that the upload service calls back through; it adds no methods of its own. */
public interface ServiceCallback {
}
