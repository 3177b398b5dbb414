/*
 * Shows one page of the card being edited as a preview image with a clickable box laid over each
 * photo frame. Page data comes from the static CardEditActivity.cardPages list at pageIndex. A tap
 * on an empty frame starts photo selection in the activity. A tap on a filled frame stores its
 * index in selectedIndex and places a popup whose change and edit buttons act on that index.
 * refreshPage builds the frames and runs from refreshHandler 100 ms after onCreateView, and a
 * local broadcast hides the popup between onCreate and onDestroy.
 */
package fenralix.app.transparentphotocard;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import broadcast.LocalBroadcastHelper;

import fenralix.app.R;
import fenralix.app.sticker.StickerPhotoEditActivity;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

public class CardEditPageFragment extends Fragment {
    public Context context;
    public int pageIndex;
    /**
     * Hides this page's popup whenever the "transphotocard_popup_dismiss" action is broadcast, so
     * another part of the app can close it.
     */
    public class PopupDismissReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            popupLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Frame index of the last filled frame that was tapped; the popup's change and edit buttons
     * read it, so it must be set before the popup is shown.
     */
    public int selectedIndex;
    /**
     * Null when the constructor ran before the page existed in cardPages; refreshPage reloads it
     * from the list each time.
     */
    public PhotoCardLoader card;
    public RelativeLayout pageView;
    public RelativeLayout frameLayout;
    public LinearLayout popupLayout;
    public ImageView cardImage;
    /**
     * Any message runs refreshPage; onCreateView posts one with a delay so the page view has been
     * laid out and has a width.
     */
    public Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            refreshPage();
        }
    };
    public PopupDismissReceiver dismissReceiver = new PopupDismissReceiver();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("transphotocard_popup_dismiss");
        // A fragment that the system recreates (rotation, process restore) comes from the
        // no-argument constructor: it takes its activity as the context, and its page index from
        // the arguments that the two-argument constructor set.
        if (context == null) {
            context = getActivity();
            pageIndex = getArguments().getInt("pageIndex");
        }
        // Registered for the popup-dismiss action only; onDestroy unregisters it with the same
        // context.
        LocalBroadcastHelper.getInstance(context).registerReceiver(dismissReceiver, filter);
    }

    public CardEditPageFragment() {
        super();    // required for fragment
    }

    /**
     * Looks the page up at construction; an index at or past the end of cardPages leaves card null
     * rather than throwing.
     */
    @SuppressLint("ValidFragment")
    public CardEditPageFragment(Context context, int index) {
        this.context = context;
        pageIndex = index;
        Bundle args = new Bundle();
        args.putInt("pageIndex", index);
        setArguments(args);
        if (pageIndex < CardEditActivity.cardPages.size()) {
            card = CardEditActivity.cardPages.get(pageIndex);
        } else {
            card = null;
        }
    }

    /**
     * Rebuilds all frame boxes from scratch and hides any open popup; it does nothing more if the
     * page index no longer exists in cardPages.
     */
    public void refreshPage() {
        popupLayout.setVisibility(View.GONE);
        if (pageIndex >= CardEditActivity.cardPages.size()) return;

        card = CardEditActivity.cardPages.get(pageIndex);
        int maxLength = 512;
        // The preview file name comes from the page data and is read from the transparent-preview
        // folder, with 512 passed as the size limit.
        Bitmap bitmap = AppUtils.loadBitmap(StoragePaths.transPreviewPath + card.imageFileName, maxLength);
        cardImage.setImageBitmap(bitmap);

        // Before layout this width is 0, which makes every frame box 0 by 0; the delayed refresh
        // avoids that. For example, a width of 334 gives a ratio of 2.0, so a frame with left 10
        // gets a 20 px margin.
        int w = pageView.getWidth();
        // frame coordinates are based on a card width of 167
        float ratio = (float)w / 167;
        // Clearing first keeps repeated refreshes from stacking duplicate frame boxes.
        frameLayout.removeAllViews();
        for (int i = 0; i < card.frames.size(); i++) {
            PhotoCardLoader.PageElement frame = card.frames.get(i);
            LinearLayout newFrame = new LinearLayout(context);
            // Added before its params are read: addView with no params gives the child the parent
            // RelativeLayout's default params, which makes the cast below valid.
            frameLayout.addView(newFrame);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) newFrame.getLayoutParams();
            params.leftMargin = (int) (frame.left * ratio);
            params.topMargin = (int) (frame.top * ratio);
            params.width = (int) (frame.width * ratio);
            params.height = (int) (frame.height * ratio);
            newFrame.setLayoutParams(params);
            // A frame counts as filled only when photos has an entry at that index and the
            // entry is not null. Indexes past the end of the list count as empty.
            if (i <= card.photos.size()-1 && card.photos.get(i) != null) {    // image exists
                // nothing to add
            } else {    // image not set
                // An empty frame gets a centred plus icon as its only child.
                newFrame.setGravity(Gravity.CENTER);
                ImageView plusButton = new ImageView(context);
                newFrame.addView(plusButton);
                plusButton.setImageResource(R.drawable.icon_yello_circle_plus);
                plusButton.setScaleType(ImageView.ScaleType.MATRIX);
            }
            // The click listener reads the frame index back from this tag, not from the loop
            // variable.
            newFrame.setTag(i); // store frame index
            newFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // While the popup is open, a tap on any frame only closes it.
                    if (popupLayout.getVisibility() == View.VISIBLE) {
                        popupLayout.setVisibility(View.GONE);
                    } else {
                        int index = (int) view.getTag();
                        // Checks again at click time whether the frame is filled, because photos
                        // may have changed since the last refresh.
                        if (index > card.photos.size()-1 || card.photos.get(index) == null) {    // image not set
                            ((CardEditActivity) getActivity()).startPhotoSelect(index);
                        } else {    // image exists
                            selectedIndex = index;
                            // Places the popup at the frame centre, shifted left by 50 dp and up
                            // by 35 dp and clamped at 0. With a ratio of 2.0 and a frame at 10,20
                            // sized 40 by 30, the centre is at 60,70; if the shifts come to 100
                            // and 70 px, both end at 0.
                            float ratio = (float) pageView.getWidth() / 167;
                            int left = (int) (card.frames.get(index).left * ratio);
                            int top = (int) (card.frames.get(index).top * ratio);
                            int width = (int) (card.frames.get(index).width * ratio);
                            int height = (int) (card.frames.get(index).height * ratio);
                            left += width/2;
                            top += height/2;
                            left -= AppUtils.dipToPx(context, 50);
                            top -= AppUtils.dipToPx(context, 35);
                            if (left < 0) left = 0;
                            if (top < 0) top = 0;
                            popupLayout.setVisibility(View.VISIBLE);
                            // The cast requires the popup's parent in the layout to be a
                            // LinearLayout.
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) popupLayout.getLayoutParams();
                            params.leftMargin = left;
                            params.topMargin = top;
                            popupLayout.setLayoutParams(params);
                        }
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageView = (RelativeLayout) inflater.inflate(R.layout.card_edit_page, container, false);
        cardImage = pageView.findViewById(R.id.imageCard);
        frameLayout = pageView.findViewById(R.id.layoutFrame);
        popupLayout = pageView.findViewById(R.id.layoutPopup);
        // Change photo closes the popup and restarts selection for the frame in selectedIndex.
        pageView.findViewById(R.id.layoutPhotoChange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupLayout.setVisibility(View.GONE);
                ((CardEditActivity)getActivity()).startPhotoSelect(selectedIndex);
            }
        });
        // Edit opens the photo editor for selectedIndex on the activity's currentPage, not this
        // fragment's pageIndex. The activity receives the result under request code 17.
        pageView.findViewById(R.id.layoutPhotoEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupLayout.setVisibility(View.GONE);
                CardEditActivity act = ((CardEditActivity)getActivity());
                act.editPosition = selectedIndex;
                if (act.currentPage < CardEditActivity.cardPages.size()) {
                    PhotoCardLoader file = CardEditActivity.cardPages.get(act.currentPage);
                    float pageWidth = file.getPageWidth();
                    float pageHeight = file.getPageHeight();
                    // Page and sticker sizes are fixed at "3x5", and PageRenderer gets a preview
                    // height of 150 to compute the minimum sticker width and height.
                    String pageSize = "3x5";
                    float stickerWidth = file.frames.get(selectedIndex).width;
                    float stickerHeight = file.frames.get(selectedIndex).height;
                    String stickerSize = "3x5";
                    int previewHeight = 150;
                    int minWidth = PageRenderer.computeScaledWidth(previewHeight, pageWidth, pageHeight, pageSize,
                            stickerWidth, stickerSize);
                    int minHeight = PageRenderer.computeScaledHeight(previewHeight, pageWidth, pageHeight, pageSize,
                            stickerHeight, stickerSize);
                    Intent intent = new Intent(act, StickerPhotoEditActivity.class);
                    // Passes the photo entry and the frame's raw geometry in card units; the
                    // editor gets the ratio-scaled values only as MIN_WIDTH and MIN_HEIGHT.
                    intent.putExtra("STICKER_FILE", file.photos.get(selectedIndex));
                    intent.putExtra("FRAME_LEFT", file.frames.get(selectedIndex).left);
                    intent.putExtra("FRAME_TOP", file.frames.get(selectedIndex).top);
                    intent.putExtra("FRAME_WIDTH", file.frames.get(selectedIndex).width);
                    intent.putExtra("FRAME_HEIGHT", file.frames.get(selectedIndex).height);
                    intent.putExtra("MIN_WIDTH", minWidth);
                    intent.putExtra("MIN_HEIGHT", minHeight);
                    intent.putExtra("IMAGE_MODE", 1);
                    act.startActivityForResult(intent, 17);
                }
            }
        });
        // Delays the first refresh by 100 ms so pageView has a measured width when the frames are
        // scaled.
        refreshHandler.sendEmptyMessageDelayed(0, 100);
        return pageView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so broadcasts stop reaching a destroyed
        // fragment.
        LocalBroadcastHelper.getInstance(context).unregisterReceiver(dismissReceiver);
    }
}
