package com.igaworks.v2.core.result;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;

public class ResultWithDeeplink extends Result {
    public Context context;

    public String deeplink;

    /**
     * 딥링크 정보를 가져올 수 있습니다.
     * @return 딥링크 스트링, deeplink 값이 없을 경우 null
     */
    public String getDeeplink() {
        return deeplink;
    }

    /**
     * 딥링크로 전달된 URI Scheme을 가져올 수 있습니다.
     * @return 딥링크 URI Scheme, deeplink 값이 없을 경우 null
     */
    public Uri getDeeplinkUri() {
        if (CommonUtils.isNullOrEmpty(deeplink)) {
            return null;
        }

        try {
            return Uri.parse(deeplink);
        } catch (Exception e) {
            AbxLog.e(e, false);
        }

        return null;
    }

    /**
     * 딥링크 정보를 가져올 수 있습니다.
     * @return 디코딩된 딥링크 스트링, deeplink 값이 없을 경우 null
     */
    public String getUrlDecodedDeeplink() {
        Uri deeplinkUri = getUrlDecodedDeeplinkUri();
        // When decoding or parsing gives nothing, the raw deeplink is returned, so this yields
        // null only when deeplink is null.
        if (CommonUtils.isNull(deeplinkUri)) return deeplink;

        return deeplinkUri.toString();
    }

    /**
     * 딥링크로 전달된 URI Scheme을 가져올 수 있습니다.
     * @return 디코딩된 딥링크 URI Scheme, deeplink 값이 없을 경우 null
     */
    public Uri getUrlDecodedDeeplinkUri() {
        if (CommonUtils.isNullOrEmpty(deeplink)) {
            return null;
        }

        try {
            return Uri.parse(Uri.decode(deeplink));
        } catch (Exception e) {
            AbxLog.e(e, false);
        }

        return null;
    }

    public void openViewByDeeplink() {
        Uri deeplinkUri;
        if (CommonUtils.isNullOrEmpty(deeplink)) {
            AbxLog.d("deeplink is empty", false);
            return;
        } else {
            try {
                deeplinkUri = Uri.parse(deeplink);
            } catch (Exception e) {
                AbxLog.d("deeplink parsing error", false);
                return;
            }
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is required because context may not be an Activity; starting from a
        // non-Activity context without it fails.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(deeplinkUri);

        // Throws if no activity can handle the URI; that is caught and logged here.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            AbxLog.d("deeplink open error", false);
        }
    }

    @Override
    public String toString() {
        return "Result{" +
                "deeplink='" + deeplink + '\'' +
                '}';
    }
}
