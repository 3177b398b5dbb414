package http;

public class HttpParam {
}
