package fenralix.app.dravelin;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * 상품 제작 Dialog 닫힘 리스너
 * 
 */
public class ProductDismissListener implements DialogInterface.OnDismissListener {
	/**
	 * Holds the ProgressTicker whose activity is used when the dialog closes.
	 */
	public final DraveLinMakeProductActivity.MakeTask owner;
	
    /**
     * 닫힘 리스너 생성자
     * @param a_owner ProgressTicker 객체
     */
    public ProductDismissListener(DraveLinMakeProductActivity.MakeTask a_owner) {
        owner = a_owner;
    }
    
    /**
     * 디자인 선택 화면으로 이동하고 현재 화면을 종료한다.
     * @param dialog 대화 상자 객체
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Every dismissal, for whatever reason, returns to design selection and finishes the
        // current activity.
        Intent intent = new Intent(owner.activity, DraveLinDesignSelectActivity.class);
        owner.activity.startActivity(intent);
        owner.activity.finish();
    }
}
