/*
 * A GradientDrawable filled with one opaque colour whose corner radius is kept in a public State
 * holder and pushed into the drawable when it is invalidated.
 */
package drawable;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

/**
 * Light grey rounded placeholder shown while an icon loads. setRadius sets the corner radius at
 * once; a radius put into state.cornerRadius takes effect on the next invalidateSelf.
 */
public class RoundedImageDrawable extends GradientDrawable {

    public static class State {
        public float cornerRadius;
    }

    public final State state = new State();

    public RoundedImageDrawable(Context context) {
        setColor(0xFFE0E0E0);
    }

    public void setRadius(float radius) {
        state.cornerRadius = radius;
        setCornerRadius(radius);
    }

    @Override
    public void invalidateSelf() {
        // state is still null while GradientDrawable's own constructor runs, because field
        // initializers run after super(). When the stored radius differs, it is applied and
        // super.invalidateSelf is skipped on this call.
        if (state != null && getCornerRadius() != state.cornerRadius) {
            setCornerRadius(state.cornerRadius);
            return;
        }
        super.invalidateSelf();
    }
}
