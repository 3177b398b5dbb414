package app.network;

import app.gif.LogoCallback;

import fenralix.app.LogoActivity;

/**
 * Marks the logo screen as ready to navigate once the callback fires, whatever the result code.
 */
public final class LogoReadyListener implements LogoCallback {

    public final LogoActivity activity;

    public LogoReadyListener(LogoActivity logoActivity) {
        this.activity = logoActivity;
    }

    @Override
    public final void onResult(int i) {
        this.activity.navigationReady = true;
    }
}
