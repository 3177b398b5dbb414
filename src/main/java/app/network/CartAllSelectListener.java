/*
 * Switches the cart between multi-delivery mode and normal mode when a toggle changes. It enables
 * or clears the mode's edit field, reloads the matching cart list and refreshes the selection.
 */
package app.network;

import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.upload.AlertMessageDialog;

import fenralix.app.CartActivity;
import fenralix.app.R;

public final class CartAllSelectListener implements CompoundButton.OnCheckedChangeListener {

    public final CartActivity activity;

    public CartAllSelectListener(CartActivity cartActivity) {
        this.activity = cartActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        CartActivity cartActivity = this.activity;
        if (isChecked) {
            cartActivity.multiDeliveryEdit.setEnabled(true);
            // Entering the mode shows a notice asking the user to reselect the products to order.
            new AlertMessageDialog(cartActivity, "알림", "다중배송 요청 시, 주문하실 상품을 다시 선택해주세요.").show();
            cartActivity.loadMultiDeliveryCart();
        } else {
            cartActivity.multiDeliveryEdit.setEnabled(false);
            cartActivity.multiDeliveryEdit.setText("");
            cartActivity.loadCart();
        }
        // Runs on both paths after the reload, and the select-all box is then unticked, so any
        // earlier full selection is dropped.
        cartActivity.updateSelection();
        ((CheckBox) cartActivity.findViewById(R.id.chkAllSelect)).setChecked(false);
    }
}
