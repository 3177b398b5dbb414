/*
 * Shows a short guide with a three-second countdown, then opens AiroSelectImageActivity for the
 * product type taken from the intent. countHandler ticks once a second and redraws the remaining
 * seconds. On the third tick it launches the next screen and finishes. The start button launches
 * that screen at once and sets stopped, so later ticks do nothing.
 */
package fenralix.app.airophotobook;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

public class AiroDesignSelectActivity extends FenralixBaseActivity implements
		OnClickListener {
	
	/**
	 * Seconds elapsed; the text shows 3 minus this value.
	 */
	public int tickCount = 0;

	public boolean stopped = false;

	public int productType;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnStart: {
			stopped = true;
			Intent intent = new Intent(AiroDesignSelectActivity.this,
					AiroSelectImageActivity.class);
			intent.putExtra("Product", productType);
			startActivityForResult(intent, 0);
		}
			break;

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.airo_design_select);
		productType = getIntent().getIntExtra("Product", 3);

		findViewById(R.id.btnStart).setOnClickListener(this);

		TextView desc = findViewById(R.id.txtCount);
		desc.setText(Html.fromHtml("이 안내는 <font color='#fece29'>" + (3 - tickCount)
				+ "초</font> 뒤 사라집니다"));

		countHandler.sendEmptyMessageDelayed(0, 1000);

	}
	
	// Counts the guide down for three seconds, then opens the image selection.
	public Handler countHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// After the start button or a back press, any pending or newly sent tick ends here.
			if (stopped)
				return;
			
			tickCount++;
			// Ticks arrive at about 1, 2 and 3 seconds: the first two show 2 and 1, and the third
			// launches.
			if (tickCount == 3) {
				Intent intent = new Intent(AiroDesignSelectActivity.this,
						AiroSelectImageActivity.class);
				intent.putExtra("Product", productType);
				startActivityForResult(intent, 0);
				finish();
			} else {
				TextView desc = findViewById(R.id.txtCount);
				if (desc != null)
					desc.setText(Html.fromHtml("이 안내는 <font color='#fece29'>"
							+ (3 - tickCount) + "초</font> 뒤 사라집니다"));
				countHandler.sendEmptyMessageDelayed(0, 1000);
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 && resultCode == RESULT_OK) {
			// Restarts the countdown, but once stopped has been set by the start button this tick
			// is ignored.
			countHandler.sendEmptyMessageDelayed(0, 1000);
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		stopped = true;
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
