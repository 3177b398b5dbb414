// Stand-in for the beacon check-in SDK client (an ad/marketing beacon service, not rebuilt; no registry serves it): the service is never reached.
package app.beacon.model;

public class CheckInRequest {
    public String key;
    public String type;
    public String data;
}
