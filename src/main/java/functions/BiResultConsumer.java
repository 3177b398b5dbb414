/*
 * A Kotlin two-argument function type, so Java objects can be passed where Kotlin code expects
 * such a lambda.
 */
package functions;

/** Receives two results (a value and a flag, or a result and an error). */
public interface BiResultConsumer extends kotlin.jvm.functions.Function2<Object, Object, Object> {
    Object invoke(Object first, Object second);
}
