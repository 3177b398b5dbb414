// Stand-in for the beacon check-in SDK client (an ad/marketing beacon service, not rebuilt; no registry serves it): the service is never reached.
package app.beacon.api;

public enum ApiEndpoint {
    PCIAD_3001_DMR_CHECK_IN
}
