/*
 * Each listener is bound to one button's data when it is constructed, and the clicked view itself
 * is ignored.
 */
package promotion.ui

import android.view.View
import app.model.ExtraButton

/**
 * Click on one extra button of a promotion: hands that button to the adapter's listener.
 */
class PromotionClickListener(
    private val onClickListener: (ExtraButton) -> Unit,
    private val dto: ExtraButton
) : View.OnClickListener {
    override fun onClick(view: View) {
        onClickListener(dto)
    }
}
