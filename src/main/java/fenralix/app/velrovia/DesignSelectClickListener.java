/*
 * Switches the selected category when a category button is tapped. It records the button's tag as
 * the category index and shows the theme's subtitle image on that button. The other buttons get
 * their author image back, and then the design list refreshes.
 */
package fenralix.app.velrovia;

import android.view.View;
import android.widget.ImageView;

import app.galrilio.ui.BookInfo;

public class DesignSelectClickListener implements View.OnClickListener{

    public final VelroViaDesignSelectActivity activity;

    public DesignSelectClickListener(VelroViaDesignSelectActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v){
        int tag = (int)v.getTag();
        activity.categoryIndex = tag;
        BookInfo info = activity.themes.get(tag);
        activity.imageLoader.displayImage(info.subtitle, (ImageView)v, activity.displayOptions);

        // every other category button gets its unselected image back
        for(int i = 0; i < activity.categoryLayout.getChildCount(); i++){
            // Child i of categoryLayout is paired with themes entry i, so both must be in the same
            // order, and themes needs at least as many entries as there are children.
            if(tag == i) continue;

            View itemView = activity.categoryLayout.getChildAt(i);
            info = activity.themes.get(i);
            activity.imageLoader.displayImage(info.author, (ImageView)itemView, activity.displayOptions);
        }

        activity.adapter.notifyDataSetChanged();
    }
}
