// Stand-in for the Kakao ad tracker SDK (an ad service, not rebuilt; no registry serves it): only the members the copied tracker code calls.
package com.kakao.ad.common.json;

/** A purchase made in the app. */
public class InAppPurchase extends Event {
    public String product_id;
    public String order_id;
    public String purchase_token;
    public Long purchase_time;
}
