// Stand-in for the beacon check-in SDK client (an ad/marketing beacon service, not rebuilt; no registry serves it): the service is never reached.
package app.beacon.api;

import java.io.IOException;

import app.beacon.request.RequestEnvelope;

public class ApiClient {
    public static ApiClient instance;

    public ApiResponse execute(RequestEnvelope envelope, Class<?> responseType) throws IOException {
        throw new IOException("beacon service not available");
    }
}
