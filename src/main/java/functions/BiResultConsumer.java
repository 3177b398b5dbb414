package functions;

/** Receives two results (a value and a flag, or a result and an error). */
public interface BiResultConsumer {
    Object invoke(Object first, Object second);
}
