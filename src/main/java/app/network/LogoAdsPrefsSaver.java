package app.network;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Objects;

import api.AdsConfigProvider;

import app.model.AdsInfo;

import fenralix.app.LogoActivity;

public final class LogoAdsPrefsSaver implements Runnable {

    public final LogoActivity activity;

    public LogoAdsPrefsSaver(LogoActivity logoActivity) {
        this.activity = logoActivity;
    }

    /**
     * Copies the current ad banner and URL into the "fenralix_photo" preferences. Any failure is
     * printed and swallowed, so earlier stored values stay in place.
     */
    @Override
    public final void run() {
        LogoActivity logoActivity = this.activity;
        int i = LogoActivity.defaultCode;
        Objects.requireNonNull(logoActivity);
        try {
            SharedPreferences.Editor edit = logoActivity.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).edit();
            AdsInfo adsInfo = AdsConfigProvider.getAdsInfo();
            edit.putString("ads_banner", adsInfo.getAdsBanner());
            edit.putString("ads_url", adsInfo.getAdsUrl());
            // apply() writes in the background and does not report errors.
            edit.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
