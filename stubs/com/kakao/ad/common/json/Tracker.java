// Stand-in for the Kakao ad tracker SDK (an ad service, not rebuilt; no registry serves it): only the members the copied tracker code calls.
package com.kakao.ad.common.json;

/** One tracker message: who sends it, from which device, and the event. */
public class Tracker {
    public String track_id;
    public String ad_id;
    public String event_code;
    public Site site;
    public Sdk sdk;
    public Device device;
    public Event params;
    public Page page;
}
