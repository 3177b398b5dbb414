package http;

public class RequestParam {
}
