/*
 * Shows a toast on the logo screen, with a duration argument of 4000, saying data is being
 * optimized and asking the user to wait.
 */
package app.network;

import toast.ToastHelper;

import fenralix.app.LogoActivity;

public class LogoOptimizeToastTask implements Runnable {

    public final LogoActivity activity;

    public LogoOptimizeToastTask(LogoActivity logoActivity) {
        this.activity = logoActivity;
    }

    @Override
    public void run() {
        int i = ToastHelper.defaultDuration;
        ToastHelper.makeText(this.activity, "     데이터 최적화 중입니다.     \n     잠시만 기다려주세요.     ", 4000).show();
    }
}
