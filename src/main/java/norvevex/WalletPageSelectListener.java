/*
 * Keeps the wallet selection screen in step with the selected item: it records the position,
 * falling back to 0 when it is past the end of itemNames, shows that name on the select button,
 * and hides the previous or next page button at the first or last item.
 */
package norvevex;

import android.view.View;
import android.widget.AdapterView;

import fenralix.app.R;
import fenralix.app.photoprint.wallet.ProductWalletSelectActivity;

public class WalletPageSelectListener implements AdapterView.OnItemSelectedListener {
	
	public final ProductWalletSelectActivity activity;

	public WalletPageSelectListener(ProductWalletSelectActivity activity) {
		this.activity = activity;
	}

    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
    	activity.selectedPosition = position;
    	// 범위를 벗어나면 맨 앞으로 적용
    	if(position >= activity.itemNames.length) {
    		activity.selectedPosition = 0;
    	}
    	activity.selectButton.setText(activity.itemNames[activity.selectedPosition]);
		activity.gallery.clearDisappearingChildren();
    	// 앞, 뒤 버튼 표시 처리
    	activity.gallery.clearAnimation();
    	activity.findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
    	activity.findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);
    	// These checks use the raw position, so an out-of-range position leaves both page buttons
    	// visible.
    	if(position == 0) {
    		activity.findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
    	}
    	if(position == activity.itemNames.length - 1) {
    		activity.findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
    	}
    }

    public void onNothingSelected(AdapterView<?> parent) { }
}
