package cf;

/** The scope a background job is launched in. */
public interface CoroutineScope {
}
