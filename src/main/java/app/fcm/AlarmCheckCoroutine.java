/*
 * Suspend lambda that posts the user's notification state to the server: it reads account and
 * device values from the shared preferences, builds a query string and a form-parameter list, and
 * posts them through AppUtils.postFormEucKr. The dialog it holds supplies only the Context. create
 * and invoke each build a fresh instance for the same dialog, and invoke runs the body straight
 * through with no suspension point.
 */
package app.fcm;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import http.RequestParam;

import java.io.IOException;
import java.util.ArrayList;

import kotlin.Unit;

import http.HttpParam;

import app.network.StringUtils;

import kotlin.jvm.functions.Function2;

import app.render.AppUtils;

@kotlin.coroutines.jvm.internal.DebugMetadata(c = "fenralix.app.talk.FCMMessageDialog$initListener$4$1$1", f = "FCMMessageDialog.kt", l = {}, m = "invokeSuspend")
public final class AlarmCheckCoroutine extends kotlin.coroutines.jvm.internal.SuspendLambda implements Function2<Object, Object, Object> {

    public final FCMMessageDialog dialog;

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows if the coroutine was resumed with a failure; on a normal start the body runs
        // once and finishes.
        kotlin.ResultKt.throwOnFailure(result);
        Dialog dialog = this.dialog;
        int i = FCMMessageDialog.DEFAULT_VALUE;
        // Reads the same "fenralix_photo" preferences file the dialog writes, so the
        // pushNotificationFlag saved by AcceptClickListener is visible here.
        SharedPreferences sharedPreferences = dialog.getContext().getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        AppUtils.getServerUrl(dialog.getContext());
        // Missing keys fall back to empty strings, so the query always carries the sns_site,
        // sns_id, sns_key and frkey fields, possibly with empty values.
        String url = StringUtils.newBuilder(StringUtils.newBuilder(StringUtils.newBuilder(StringUtils.newBuilder(
                "https://app100.photoservice.example/" + "/api/alarm.class.asp?mode=alarm_check2", "&sns_site=")
                .append(sharedPreferences.getString("user_sns_site", "")).toString(), "&sns_id=")
                .append(sharedPreferences.getString("user_sns_id", "")).toString(), "&sns_key=")
                .append(sharedPreferences.getString("user_sns_key", "")).toString(), "&frkey=")
                .append(sharedPreferences.getString("friend_invitation", "")).toString() + "&ver=9.0.7";
        ArrayList<HttpParam> params = new ArrayList<>();
        params.add(new RequestParam("login_id", sharedPreferences.getString("autologin_userid", "")));
        params.add(new RequestParam("user_gcm", sharedPreferences.getString("gcm_reg_id", "")));
        params.add(new RequestParam("user_imei", sharedPreferences.getString("unique_id", "")));
        // gcm_flag is "1" when pushNotificationFlag is true and "0" otherwise, including when the
        // key was never written.
        params.add(sharedPreferences.getBoolean("pushNotificationFlag", false) ? new RequestParam("gcm_flag", "1")
                : new RequestParam("gcm_flag", "0"));
        // Only IOException is caught and printed; the coroutine still returns Unit, so a failed
        // post is neither retried nor reported to the UI. Other exceptions propagate to whatever
        // launched it.
        try {
            AppUtils.postFormEucKr(dialog.getContext(), url, params);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object scope, Object continuation) {
        // Builds a new instance bound to the given continuation and runs it to completion
        // synchronously; the scope argument is not used.
        kotlin.coroutines.Continuation completion = (kotlin.coroutines.Continuation) continuation;
        AlarmCheckCoroutine coroutine = new AlarmCheckCoroutine(dialog, completion);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    public AlarmCheckCoroutine(FCMMessageDialog dialog, kotlin.coroutines.Continuation<? super AlarmCheckCoroutine> completion) {
        super(2, (kotlin.coroutines.Continuation) completion);
        this.dialog = dialog;
    }

    @Override
    public final kotlin.coroutines.Continuation<Unit> create(Object value, kotlin.coroutines.Continuation<?> completion) {
        return (kotlin.coroutines.Continuation<Unit>) (kotlin.coroutines.Continuation) new AlarmCheckCoroutine(dialog, (kotlin.coroutines.Continuation) completion);
    }
}
