/*
 * Binds push-message items to promotion cards in a RecyclerView. Each card shows the notification
 * title and body. When the message carries promotion data, the card also shows its type, an
 * effective date, a preview image sized to its aspect ratio, and a grid of extra buttons that
 * report taps through the constructor callback. The context is captured in onCreateViewHolder and
 * read in onBindViewHolder, so binding relies on creation having run first.
 */
package promotion.ui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import app.model.ExtraButton
import app.model.MessageData
import app.model.PromoData as PromotionData
import fenralix.app.R
import util.dpToPx
import java.text.SimpleDateFormat

class PromotionAdapter (
    private val onClickListener : (ExtraButton) -> Unit
) : RecyclerView.Adapter<PromotionAdapter.PromotionViewHolder>() {
    /**
     * Read by getItemCount and onBindViewHolder; callers fill it and must notify the adapter after
     * changing it.
     */
    @JvmField val items: MutableList<MessageData> = ArrayList()

    /**
     * Reading this before any onCreateViewHolder call throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    /**
     * Looks up every child view once at inflation, so binding never searches the tree again.
     */
    class PromotionViewHolder(itemView :  View) : RecyclerView.ViewHolder(itemView) {
        val view: View = itemView
        val thumbView: ImageView = itemView.findViewById(R.id.iv_thumb)
        val titleView: TextView = itemView.findViewById(R.id.tv_title)
        val eventView: TextView = itemView.findViewById(R.id.tv_event)
        val contentView: TextView = itemView.findViewById(R.id.tv_content)
        val effectiveDateView: TextView = itemView.findViewById(R.id.tv_effective_date)
        val typeLayout: ConstraintLayout = itemView.findViewById(R.id.type_layout)
        val extraButtonLayout: GridLayout = itemView.findViewById(R.id.grid_layout_extra_button)
    }

    override fun onBindViewHolder(holder: PromotionViewHolder, position: Int) {
        val data = items[position]
        val context = context

        holder.titleView.text = data.notification?.title
        holder.contentView.text = data.notification?.body
        val promotionData : PromotionData? =  data.notification?.data
        // Holders are recycled, so both branches must set visibility; otherwise a card hidden for
        // an earlier item would stay hidden.
        if(promotionData == null ) {
            holder.typeLayout.visibility = View.GONE
            holder.thumbView.visibility = View.GONE
            holder.extraButtonLayout.visibility = View.GONE
            return
        } else {
            holder.typeLayout.visibility = View.VISIBLE
            holder.thumbView.visibility = View.VISIBLE
            holder.extraButtonLayout.visibility = View.VISIBLE
        }

        holder.eventView.text = promotionData.type

        // Any parse failure is caught and ignored, and a null or empty date also leaves the text
        // untouched, so in either case the field keeps its previous text.
        try {
            promotionData.effectiveDate?.takeIf { it.isNotEmpty() }?.let { dateString ->
                val format = SimpleDateFormat("yyyy/mm/dd")
                val date = format.parse(dateString)
                holder.effectiveDateView.text = date?.let { format.format(it) }
            }
        }catch (e : Exception) {

        }

        val imageLayoutParams = holder.thumbView.layoutParams as ConstraintLayout.LayoutParams
        // For example, width 16 and height 9 give "16:9", and ConstraintLayout sizes the thumbnail
        // to that ratio.
        imageLayoutParams.dimensionRatio = "${promotionData.previewImages?.width}:${promotionData.previewImages?.height}"
        // Assigning the params back requests a new layout with the updated ratio.
        holder.thumbView.layoutParams = imageLayoutParams

        // The corner radius is 10 dp, converted to pixels by dpToPx.
        Glide.with(context)
            .load(promotionData.previewImages?.link)
            .apply(
                RequestOptions()
                    .transform(RoundedCorners("10".dpToPx())))
            .into(holder.thumbView)

        // The cleared grid drops buttons left over from the item this holder last showed.
        holder.extraButtonLayout.removeAllViews()
        // A null or empty button list leaves the grid empty after
        // removeAllViews.
        promotionData.extraButtons?.forEachIndexed { index, button ->
            val buttonTextView  = TextView(context).apply {
                background = ResourcesCompat.getDrawable(context.resources, R.drawable.bg_radius_10_gray, null)
                typeface = ResourcesCompat.getFont(context, R.font.yoon_gothic_740)
                textSize = 13f
                setTextColor(context.resources.getColor(R.color.black_two))
                text = button.title
                gravity = Gravity.CENTER
                setPadding(0,"14".dpToPx(),0,"14".dpToPx())
            }
            // The layout depends on the button count and the index, so 3 buttons give index 0 a 5
            // dp end margin, index 1 a 5 dp start margin, and index 2 a span of two columns.
            val layoutParams = GridLayout.LayoutParams()
            // With an even count, every button gets weight 1, and alternating end and start
            // margins leave a 10 dp gap between neighbours.
            if(promotionData.extraButtons!!.size % 2 == 0) {
                layoutParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                if(index % 2 == 0) {
                    layoutParams.marginEnd = "5".dpToPx()
                }else {
                    layoutParams.marginStart = "5".dpToPx()
                }
            }else {
                // With an odd count, the last button starts at column 0 and spans two columns with
                // weight 2.
                if(index == promotionData.extraButtons!!.size - 1) {
                    layoutParams.columnSpec = GridLayout.spec(0, 2, 2f)
                }else {
                    layoutParams.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    if(index % 2 == 0) {
                        layoutParams.marginEnd = "5".dpToPx()
                    }else {
                        layoutParams.marginStart = "5".dpToPx()
                    }
                }
            }
            // Keeps a 10 dp gap between rows.
            layoutParams.bottomMargin = "10".dpToPx()
            buttonTextView.layoutParams = layoutParams
            // Each button gets its own listener, built from the adapter's callback and that
            // button.
            buttonTextView.setOnClickListener(PromotionClickListener(onClickListener, dto = button))

            holder.extraButtonLayout.addView(buttonTextView)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PromotionViewHolder {
        // Stores the parent's context for onBindViewHolder to use.
        context = parent.context
        // attachToRoot is false because RecyclerView attaches the holder's view itself.
        return PromotionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_fcm_promotion,parent,false))
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
