// Stand-in for the beacon check-in SDK client (an ad/marketing beacon service, not rebuilt; no registry serves it): the service is never reached.
package app.beacon.api;

/** An answer: HTTP-like code, message and body. */
public class ApiResponse {
    public int code;
    public String message;
    public Object body;
}
