/*
 * A two-step contract: send wraps a request in a Call, and execute performs it and may throw
 * IOException.
 */
package client;

import java.io.IOException;

import request.HttpRequestBase;
import response.HttpResponse;

/** Sends requests: send prepares the call, execute runs it and gives the response. */
public interface HttpClient {
    Call send(HttpRequestBase request);

    interface Call {
        HttpResponse execute() throws IOException;
    }
}
