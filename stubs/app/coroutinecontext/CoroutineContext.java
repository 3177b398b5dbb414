// Stand-in for kotlinx.coroutines internals named under renamed packages by PolaroidUtils.kt: only the members it calls.
package app.coroutinecontext;

/** Elements of a coroutine's context, looked up by key. */
public interface CoroutineContext {
    Object get(Object key);

    CoroutineContext plus(Object element);
}
