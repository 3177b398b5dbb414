// Stand-in for the beacon check-in SDK client (an ad/marketing beacon service, not rebuilt; no registry serves it): the service is never reached.
package app.beacon.request;

/** A request: its endpoint, body and flags. */
public class RequestEnvelope {
    public final Object endpoint;
    public final Object body;
    public final int flags;

    public RequestEnvelope(Object endpoint, Object body, int flags) {
        this.endpoint = endpoint;
        this.body = body;
        this.flags = flags;
    }
}
