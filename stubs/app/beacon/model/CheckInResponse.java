// Stand-in for the beacon check-in SDK client (an ad/marketing beacon service, not rebuilt; no registry serves it): the service is never reached.
package app.beacon.model;

public class CheckInResponse {
    public String checkInId;
    public String status;
    public String title;
    public String content;
    public String link;
    public String image;
}
