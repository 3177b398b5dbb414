/*
 * Mirror of MessageClickListener: it animates the tapped tab, shows the promotion list and hides
 * the message list, so exactly one of the two lists is visible after a tap.
 */
package app.fcm;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import fenralix.app.R;

public final class PromotionClickListener implements View.OnClickListener {

    public final LinearLayout layout;
    public final FCMMessageDialog dialog;

    @Override
    public final void onClick(View view) {
        LinearLayout layout = this.layout;
        FCMMessageDialog dialog = this.dialog;
        layout.startAnimation(AnimationUtils.loadAnimation(layout.getContext(), R.anim.anim_click_button));
        ViewGroup promotionRecyclerView = dialog.promotionRecyclerView;
        // The hidden list is GONE, so it takes no space.
        promotionRecyclerView.setVisibility(View.VISIBLE);
        ViewGroup messageRecyclerView = dialog.messageRecyclerView;
        messageRecyclerView.setVisibility(View.GONE);
    }

    /**
     * layout is the tab view that receives the animation; FCMMessageDialog passes the same view it
     * registers this listener on.
     */
    public PromotionClickListener(LinearLayout layout, FCMMessageDialog dialog) {
        this.layout = layout;
        this.dialog = dialog;
    }
}
