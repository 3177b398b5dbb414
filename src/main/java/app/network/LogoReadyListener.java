/*
 * Sets the logo activity's navigationReady flag when the GIF animation completes, whatever loop
 * number is reported; nothing here resets the flag.
 */
package app.network;

import pl.droidsonroids.gif.AnimationListener;

import fenralix.app.LogoActivity;

public final class LogoReadyListener implements AnimationListener {

    public final LogoActivity activity;

    public LogoReadyListener(LogoActivity logoActivity) {
        this.activity = logoActivity;
    }

    @Override
    public final void onAnimationCompleted(int i) {
        this.activity.navigationReady = true;
    }
}
