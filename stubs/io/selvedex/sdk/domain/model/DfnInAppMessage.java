// Stand-in for the in-app messaging / tracking SDK (no registry serves it; its services are not rebuilt): only the members the copied SDK code calls.
package io.selvedex.sdk.domain.model;

/** One in-app message campaign as stored by the SDK. */
public class DfnInAppMessage {
    private final String campaignId;
    private final String type;
    private final String position;
    private final String html;

    public DfnInAppMessage(String campaignId, String type, String position, String html) {
        this.campaignId = campaignId;
        this.type = type;
        this.position = position;
        this.html = html;
    }

    public String getCampaignId() {
        return campaignId;
    }

    /** sticky_banner, full_screen or modal. */
    public String getType() {
        return type;
    }

    /** top or bottom, for a sticky banner. */
    public String getPosition() {
        return position;
    }

    public String getHtml() {
        return html;
    }
}
