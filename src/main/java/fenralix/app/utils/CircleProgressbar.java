/*
 * Custom view that shows a circular progress bar with a percentage badge placed on its rim. The
 * constructor inflates the layout, sizes the container from styled attributes, and positions the
 * badge. setPercent later moves the badge and updates the bar using the radius and offset computed
 * at construction, so the circle size is fixed then.
 */
package fenralix.app.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.printsquare.CircleProgressbarAttrs;
import app.render.PageRenderer;
import app.text.TextFormatter;

import fenralix.app.R;
import fenralix.app.R;

public class CircleProgressbar extends LinearLayout {

	public ProgressBar progressBar;

	public RelativeLayout container;

	public TextView badgeText;

	/**
	 * Values from 0 to 100 place the badge on the rim; a value above 100 matches no branch and
	 * leaves the badge at the container's top-left corner.
	 */
	public int percent;

	/**
	 * Inset of the circle from the container edge, 21dp in pixels; adding it back converts circle
	 * coordinates to container coordinates.
	 */
	public int offset;

	public int radius;

	public CircleProgressbar(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater
				.inflate(R.layout.circle_progressbar, this, false);
		addView(view);

		container = view.findViewById(R.id.layoutContainer);
		progressBar = view.findViewById(R.id.progressLoading);
		badgeText = view.findViewById(R.id.txtBadge);

		TypedArray attributeArray
				= getContext().obtainStyledAttributes(attrs, CircleProgressbarAttrs.attrs);
		setTypeArray(attributeArray);
	}

	private void setTypeArray(TypedArray attributeArray) {

		// Styled attribute index 1 is the width and index 0 the height, each defaulting to 200dp.
		// The cast below requires the container's parent to be a LinearLayout.
		float width = attributeArray.getDimension(1, (
				float) PageRenderer
				.dpToPx(getContext(), 200));
		float height = attributeArray.getDimension(0, (float)
				PageRenderer.dpToPx(getContext(), 200));

		// set progressbar view size
		LayoutParams layoutParams = (LayoutParams) container
				.getLayoutParams();

		layoutParams.width = (int) width;
		layoutParams.height = (int) height;

		container.setLayoutParams(layoutParams);

		offset = PageRenderer.dpToPx(getContext(), 21);

		percent = attributeArray.getInt(2, 0);
		badgeText.setText(percent + "%");

		int x = 0;
		int y = 0;

		// Only the width sets the radius, shrunk by the same 21dp inset; the height never affects
		// where the badge goes.
		int r = (int) ((width / 2) - (PageRenderer.dpToPx(getContext(), 21)));
		radius = r;
		int c = r;

		// angle within the current quarter, truncated to whole degrees
		double seta = (percent % 25);
		seta = (int) (seta * 90) / 25;
		// Each quarter starts at a compass point and runs clockwise in screen coordinates: 0 is at
		// the top, 25 at the right, 50 at the bottom, 75 at the left, and 100 back at the top. For
		// example, with width 200px at 1x density, r = 79, and percent 30 gives angle 18, so x =
		// 79 + 79*cos18 = 154 and y = 79 + 79*sin18 = 103.
		if (percent < 25) {
			x = (int) (r + c * Math.sin(Math.toRadians(seta)));
			y = (int) (r - c * Math.cos(Math.toRadians(seta)));
		} else if (percent < 50) {
			x = (int) (r + c * Math.cos(Math.toRadians(seta)));
			y = (int) (r + c * Math.sin(Math.toRadians(seta)));
		} else if (percent < 75) {
			x = (int) (r - c * Math.sin(Math.toRadians(seta)));
			y = (int) (r + c * Math.cos(Math.toRadians(seta)));
		} else if (percent < 100) {
			x = (int) (r - c * Math.cos(Math.toRadians(seta)));
			y = (int) (r - c * Math.sin(Math.toRadians(seta)));
		} else if (percent == 100) {
			x = (int) (r + c * Math.sin(Math.toRadians(0)));
			y = (int) (r - c * Math.cos(Math.toRadians(0)));
		}

		RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) badgeText
				.getLayoutParams();
		// Subtracting 20dp moves the badge's top-left corner up and left of the rim point; in the
		// example the margins come out as 155 and 104.
		mLayoutParams.leftMargin = x + offset - PageRenderer.dpToPx(getContext(), 20);
		mLayoutParams.topMargin = y + offset - PageRenderer.dpToPx(getContext(), 20);

		badgeText.setLayoutParams(mLayoutParams);

		progressBar.setProgress(percent);

	}

	/**
	 * Get percent
	 *
	 * @return percent
	 */
	public int getPercent() {
		return percent;
	}

	/**
	 * setPercent
	 *
	 * @param percent the percent to show
	 */
	public void setPercent(int percent) {
		this.percent = percent;

		// set percent to text
		TextFormatter.setText(new StringBuilder(), this.percent, "%", badgeText);

		int x = 0;
		int y = 0;

		// The radius is not recomputed here; it stays what the constructor derived from the width
		// attribute.
		int r = radius;
		int c = r;

		// angle within the current quarter, truncated to whole degrees
		double seta = (percent % 25);
		// Integer division drops the fraction, so percent 13 gives 1170 / 25 = 46 degrees rather
		// than 46.8.
		seta = (int) (seta * 90) / 25;

		if (percent < 25) {
			x = (int) (r + c * Math.sin(Math.toRadians(seta)));
			y = (int) (r - c * Math.cos(Math.toRadians(seta)));
		} else if (percent < 50) {
			x = (int) (r + c * Math.cos(Math.toRadians(seta)));
			y = (int) (r + c * Math.sin(Math.toRadians(seta)));
		} else if (percent < 75) {
			x = (int) (r - c * Math.sin(Math.toRadians(seta)));
			y = (int) (r + c * Math.cos(Math.toRadians(seta)));
		} else if (percent < 100) {
			x = (int) (r - c * Math.cos(Math.toRadians(seta)));
			y = (int) (r - c * Math.sin(Math.toRadians(seta)));
		} else if (percent == 100) {
			x = (int) (r + c * Math.sin(Math.toRadians(0)));
			y = (int) (r - c * Math.cos(Math.toRadians(0)));
		}

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) badgeText.getLayoutParams();
		layoutParams.leftMargin = x + offset - PageRenderer.dpToPx(getContext(), 20);
		layoutParams.topMargin = y + offset - PageRenderer.dpToPx(getContext(), 20);

		badgeText.setLayoutParams(layoutParams);

		progressBar.setProgress(this.percent);
	}
}
