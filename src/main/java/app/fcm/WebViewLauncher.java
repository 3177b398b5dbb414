/*
 * Click callback handed to PromotionAdapter: given an ExtraButton, it opens WebViewActivity with
 * the button's action under the "URL" extra, using the bound FCMMessageDialog's Context.
 */
package app.fcm;

import android.app.Dialog;
import android.content.Intent;

import app.model.ExtraButton;

import fenralix.app.WebViewActivity;

import kotlin.jvm.functions.Function1;

public final class WebViewLauncher extends kotlin.jvm.internal.FunctionReferenceImpl implements Function1 {
    @Override
    public Object invoke(Object p1) {
        // Any argument that is not an ExtraButton throws ClassCastException here.
        ExtraButton button = (ExtraButton) p1;
        Dialog dialog = (FCMMessageDialog) this.receiver;
        int i = FCMMessageDialog.DEFAULT_VALUE;
        Intent intent = new Intent(dialog.getContext(), WebViewActivity.class);
        intent.putExtra("URL", button.getAction());
        dialog.getContext().startActivity(intent);
        return kotlin.Unit.INSTANCE;
    }

    /**
     * receiver is the dialog; invoke casts it back to FCMMessageDialog.
     */
    public WebViewLauncher(Object receiver) {
        super(1, receiver, FCMMessageDialog.class, "setOnClickListener", "setOnClickListener(Lpublog/app/data/ExtraButtons;)V", 0);
    }
}
