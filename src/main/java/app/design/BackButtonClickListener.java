/*
 * Forwards a click to the onBackPressed method of the activity given to the constructor. The
 * action code picks which of three activity types that object is cast to, so the code and the
 * activity must agree or onClick throws ClassCastException.
 */
package app.design;

import android.view.View;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.magnet.MagnetMakeProductActivity;
import fenralix.app.newcalendar.newcalendar_s8.CalendarS8_MakeProductActivity;
import fenralix.app.sticker.StickerDesignUpdateActivity;
import fenralix.app.sticker.StickerProject;

public final class BackButtonClickListener implements android.view.View.OnClickListener
{

/**
 * Chooses the branch in onClick: 0 is the magnet activity, 1 is the calendar activity, and every
 * other value is the sticker update activity.
 */
public final int action;
public final Object activity;

/**
 * The caller must pass an activity whose concrete type matches the action code, because onClick
 * casts it without checking.
 */
public BackButtonClickListener(FenralixBaseActivity publogbasectivity, int i)
{
    action = i;
    activity = publogbasectivity;
}

@Override
public final void onClick(View view)
{
    switch(action)
    {
    // Any code other than 0 or 1 lands here, so action 2 and action -1 both treat the activity as
    // StickerDesignUpdateActivity.
    default:
        StickerDesignUpdateActivity stickerdesignupdateactivity = (StickerDesignUpdateActivity)activity;
        StickerProject stickerproject = StickerDesignUpdateActivity.currentSticker;
        stickerdesignupdateactivity.onBackPressed();
        return;

    case 0:
        MagnetMakeProductActivity magnetmakeproductactivity = (MagnetMakeProductActivity)activity;
        StickerProject stickerproject1 = MagnetMakeProductActivity.sticker;
        magnetmakeproductactivity.onBackPressed();
        return;

    case 1:
        CalendarS8_MakeProductActivity calendars8_makeproductactivity = (CalendarS8_MakeProductActivity)activity;
        int i = calendars8_makeproductactivity.stage;
        calendars8_makeproductactivity.onBackPressed();
        return;
    }
}
}
