// Stand-in for the beacon check-in SDK client (an ad/marketing beacon service, not rebuilt; no registry serves it): the service is never reached.
package app.beacon.net;

/** The class the client is created under (its lock). */
public final class ClientRegistry {
    private ClientRegistry() {
    }
}
