// Stand-in for the Kakao ad tracker SDK (an ad service, not rebuilt; no registry serves it): only the members the copied tracker code calls.
package com.kakao.ad.billing;

import android.content.Context;
import android.content.Intent;

import com.kakao.ad.common.json.InAppPurchase;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.functions.Function1;

/** Turns the store's purchase data into an InAppPurchase event. */
public final class InAppPurchaseHelper {
    public static final InAppPurchaseHelper INSTANCE = new InAppPurchaseHelper();

    private InAppPurchaseHelper() {
    }

    public void handleResult(Context context, Intent resultData, Function1<Object, kotlin.Unit> block) {
        if (resultData == null) return;
        handlePurchaseData(context, resultData.getStringExtra("INAPP_PURCHASE_DATA"), block);
    }

    public void handlePurchaseData(Context context, String purchaseData, Function1<Object, kotlin.Unit> block) {
        if (purchaseData == null) return;
        try {
            JSONObject js = new JSONObject(purchaseData);
            InAppPurchase purchase = new InAppPurchase();
            purchase.product_id = js.optString("productId", null);
            purchase.order_id = js.optString("orderId", null);
            purchase.purchase_token = js.optString("purchaseToken", null);
            purchase.purchase_time = js.has("purchaseTime") ? js.optLong("purchaseTime") : null;
            block.invoke(purchase);
        } catch (JSONException e) {
            com.kakao.ad.log.AdLog.INSTANCE.warning("Invalid purchase data", e);
        }
    }
}
