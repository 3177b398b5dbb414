/*
 * Switches the dialog to its message list: the tapped tab plays the click animation, the promotion
 * list is set GONE and the message list VISIBLE.
 */
package app.fcm;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import fenralix.app.R;

public final class MessageClickListener implements View.OnClickListener {

    public final LinearLayout layout;
    public final FCMMessageDialog dialog;

    @Override
    public final void onClick(View view) {
        LinearLayout layout = this.layout;
        FCMMessageDialog dialog = this.dialog;
        // The animation is loaded fresh on each tap and plays on the tab view passed to the
        // constructor, not on the lists.
        layout.startAnimation(AnimationUtils.loadAnimation(layout.getContext(), R.anim.anim_click_button));
        ViewGroup promotionRecyclerView = dialog.promotionRecyclerView;
        // Swapping these would leave both tabs showing the
        // same list.
        promotionRecyclerView.setVisibility(View.GONE);
        ViewGroup messageRecyclerView = dialog.messageRecyclerView;
        messageRecyclerView.setVisibility(View.VISIBLE);
    }

    public MessageClickListener(LinearLayout layout, FCMMessageDialog dialog) {
        this.layout = layout;
        this.dialog = dialog;
    }
}
