package functions;

public interface BiResultConsumer {
}
