/*
 * Opens SNSSettingActivity when the settings text is tapped, starting it from the Context of that
 * TextView rather than from the dialog.
 */
package app.fcm;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import fenralix.app.SNSSettingActivity;

public final class SettingClickListener implements View.OnClickListener {

    public final TextView view;

    @Override
    public final void onClick(View v) {
        TextView settingButton = this.view;
        settingButton.getContext().startActivity(new Intent(settingButton.getContext(), SNSSettingActivity.class));
    }

    public SettingClickListener(TextView view) {
        this.view = view;
    }
}
