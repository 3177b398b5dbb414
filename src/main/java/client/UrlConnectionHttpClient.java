/*
 * Implements HttpClient on HttpURLConnection. send only captures the request. Each execute opens a
 * fresh connection, writes the body if there is one, and wraps the status code and response stream
 * in an HttpResponse.
 */
package client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import request.HttpRequestBase;
import response.HttpResponse;

/** The HttpURLConnection client: writes the form body, if any, and hands back the answer. */
public class UrlConnectionHttpClient implements HttpClient {
    /**
     * Used as both the connect and the read timeout. It is read when execute runs, so a change
     * applies to later calls.
     */
    public int timeoutMillis = 60000;

    @Override
    public Call send(final HttpRequestBase request) {
        return new Call() {
            @Override
            public HttpResponse execute() throws IOException {
                HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
                conn.setConnectTimeout(timeoutMillis);
                conn.setReadTimeout(timeoutMillis);
                conn.setRequestMethod(request.method);
                if (request.body != null) {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", request.body.getContentType());
                    // A chunk length of 0 asks for the default chunk size, so the body is streamed
                    // without first measuring its length.
                    conn.setChunkedStreamingMode(0);
                    OutputStream out = conn.getOutputStream();
                    request.body.writeTo(out);
                    out.close();
                }
                int code = conn.getResponseCode();
                // For status 400 and above the body is in the error stream, because getInputStream
                // would throw. The stream is left open for the caller to read.
                InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
                return new HttpResponse(code, in);
            }
        };
    }
}
