// Stand-in for the Kakao ad tracker SDK (an ad service, not rebuilt; no registry serves it): only the members the copied tracker code calls.
package com.kakao.ad.common.json;

public class Site {
    public String identifier;
    public String app_version;
}
