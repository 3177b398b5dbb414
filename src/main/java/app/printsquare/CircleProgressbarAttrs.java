/*
 * Non-instantiable holder for the two styleable arrays the progress views read their attributes
 * from.
 */
package app.printsquare;

import fenralix.app.R;

/**
 * The styleable attribute sets of the two progress views: CircleProgressbar reads height (0),
 * width (1) and percent (2); LoadingView reads its progress (0).
 */
public final class CircleProgressbarAttrs {
    /**
     * The field refers to the same array as R.styleable, not a copy.
     */
    public static final int[] attrs = R.styleable.CircleProgressbar;
    public static final int[] LOADING_VIEW = R.styleable.LoadingView;

    private CircleProgressbarAttrs() {
    }
}
