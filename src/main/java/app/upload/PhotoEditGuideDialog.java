/*
 * Guide dialog that shows a product-specific note about double-sided printing and reports whether
 * the user pressed OK. The constructor picks the message from the product id, and onCreate places
 * it in the content view. Both buttons route to this class's onClick.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import fenralix.app.R;

public class PhotoEditGuideDialog extends Dialog implements View.OnClickListener{

	public String message = "";
	public boolean confirmed = false;
	
	public PhotoEditGuideDialog() {
		super(null);
	}

	public PhotoEditGuideDialog(Context context, int iProductId) {
		super(context);
		// Only product ids 26 and 18 have a guide message
		if (iProductId == 26)
			message = "포토카드는 편집화면에 보이는 방향 그대로 양면 인쇄로 제작됩니다. (긴쪽으로 넘김)\n\n "
				+		  "만약 가로로 편집을 하시는 경우 뒷면 방향을유의하여 편집해 주세요.";
		else if (iProductId == 18)
			message = "포토엽서는 편집화면에 보이는 방향 그대로 양면 인쇄로 제작됩니다. (긴쪽으로 넘김)\n\n "
					+		  "만약 가로로 편집을 하시는 경우 뒷면 방향을유의하여 편집해 주세요.";
		else
			return;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature is requested before the content view is set, since window features
		// must be requested before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		super.onCreate(savedInstanceState);
		this.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		setContentView(R.layout.dlg_photoedit_guide);
		((TextView)findViewById(R.id.txtContent)).setText(message);
		findViewById(R.id.btnClose).setOnClickListener(this);
		findViewById(R.id.btnOk).setOnClickListener(this);
	}

	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		// There is no break here: OK sets confirmed and then falls through to the Close case,
		// which dismisses.
		case R.id.btnOk:
			confirmed = true;
		case R.id.btnClose:
			this.dismiss();
		}
		
	}

}
