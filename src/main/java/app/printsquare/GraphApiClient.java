package app.printsquare;

public class GraphApiClient {
}
