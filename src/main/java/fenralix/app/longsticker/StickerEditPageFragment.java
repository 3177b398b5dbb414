package fenralix.app.longsticker;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

/**
 * One page of the long sticker editor. It draws the page preview, lays a clickable box over each
 * image frame, and shows a small popup for changing or editing a slot's photo.
 */
public class StickerEditPageFragment extends Fragment {

    /**
     * The page is read from the shared LongStickerEditActivity.stickers list by index. An index
     * past the end leaves page null; refreshPage checks the index again before it uses the page.
     */
    @SuppressLint("ValidFragment")
    public StickerEditPageFragment(Context context, int index) {
        this.context = context;
        pageIndex = index;
        if (index < LongStickerEditActivity.stickers.size())
            page = LongStickerEditActivity.stickers.get(index);
        else
            page = null;
    }

    /**
     * Empty constructor for the framework to use when it recreates the fragment. Context and
     * pageIndex stay unset in that case.
     */
    public StickerEditPageFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (context == null)
            context = getActivity();

        // 안드로이드 UI - 팝업 닫히기 메시지 수신하기
        IntentFilter f = new IntentFilter();
        // The dismiss broadcast is sent as a local broadcast. The receiver is registered here in
        // onCreate and unregistered in onDestroy, so the two calls must stay paired.
        f.addAction(StoragePaths.longStickerPopupDismissKey);
        // 안드로이드 - LocalBroadcastHelper에 receiver를 등록한다.
        LocalBroadcastHelper.getInstance(context).registerReceiver(popupReceiver, f);
    }

    // 팝업 닫기 메시지를 받으면 popupLayout 을 숨기는 수신자
    public class PopupHideReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // popupLayout 을 숨긴다.
            popupLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Created with the fragment so that register and unregister get the same instance.
     */
    public PopupHideReceiver popupReceiver = new PopupHideReceiver();

    /**
     * Rebuilds the preview and the frame overlays from the current stickers list. It needs the
     * views from onCreateView and a measured pageView width. Before layout the width is zero,
     * which makes every box zero-sized.
     */
    public void refreshPage() {
        // LinearLayout popupLayout을 비가시적으로 만든다.
        popupLayout.setVisibility(View.GONE);
        // The list can shrink after this fragment was made. In that case the page is left as it
        // was drawn.
        if (pageIndex >= LongStickerEditActivity.stickers.size()) {
            return;
        }
        // pageIndex 위치의 StickerPage를 추출
        page = LongStickerEditActivity.stickers.get(pageIndex);
        // StoragePaths.longStickerPreviewPath + page.fileName 파일을 512 크기로 Bitmap 이미지로 불러온다.
        Bitmap bm = AppUtils.loadBitmap(StoragePaths.longStickerPreviewPath + page.fileName, 512);
        // imageView에 bm (Bitmap이미지)을 보여준다.
        imageView.setImageBitmap(bm);
        // pageView 의 너비를 기준으로 배율을 계산
        float zoom = pageView.getWidth() / 167.0F;

        // 기존 프레임 뷰를 모두 제거한다.
        frameLayout.removeAllViews();
        // 모든 이미지 프레임에 대해
        for ( int i = 0; i < page.imageFrames.size(); i++) {
            // imageFrames 의 i번째 ImageFrame 정보를 추출
            StickerPage.ImageFrame frame = page.imageFrames.get(i);
            // LinearLayout 객체 생성
            LinearLayout frameChild = new LinearLayout(context);
            // The child is added first so that it gets RelativeLayout.LayoutParams from
            // frameLayout. The cast below relies on this.
            frameLayout.addView(frameChild);

            // RelativeLayout.LayoutParams 를 추출하여
            RelativeLayout.LayoutParams clayout = (RelativeLayout.LayoutParams)frameChild.getLayoutParams();
            // 추출된 클라이앙트의 layout을 옮기는 부분이다.
            clayout.leftMargin = (int)(frame.left * zoom);
            // Frame coordinates use a 167-unit page width scaled to pixels. For example, with a
            // 501 px pageView, zoom is 3, so x=10 gives a 30 px margin.
            clayout.topMargin = (int)(frame.top * zoom);
            clayout.width = (int)(frame.width * zoom);
            clayout.height = (int)(frame.height * zoom);
            frameChild.setLayoutParams(clayout);

            // Slots may outnumber the entries in items. The bounds check keeps this lookup in
            // range.
            if (i <= page.items.size() - 1) {
                page.items.get(i);
            }

            // 자식 레이아웃 태그에 i 값을 대입한다.
            frameChild.setTag(i);
            // 자식 레이아웃이 클릭될때 호출되는 콜백객체를 생성한다.
            // 생성된 클릭 콜백 객체는 자식 레이아웃 frameChild에 할당된다.
            frameChild.setOnClickListener(new View.OnClickListener() {
                // 자식 레이아웃 frameChild가 클릭될때 호출됨.
                @Override
                public void onClick(View view) {
                    // 팝업이 열려 있으면 닫기만 한다.
                    if (popupLayout.getVisibility() == View.VISIBLE) {
                        // popupLayout의 visibility 에 GONE 속성을 할당한다.
                        popupLayout.setVisibility(View.GONE);
                        // A tap while the popup is open only closes it and does not select the new
                        // slot.
                        return;
                    }
                    // frameChild의 태그를 추출한다 (기존 i값)
                    int position = (int)view.getTag();
                    // 사진이 없는 슬롯이면 사진 선택 화면을 연다.
                    if (position > page.items.size() - 1 || page.items.get(position) == null) {
                        // position 슬롯의 사진을 선택한다.
                        ((LongStickerEditActivity)getActivity()).pickPhotoForSlot(position);
                        // selectedIndex is left untouched here, so the popup buttons still act on
                        // the last slot with a photo.
                        return;
                    }
                    // selectedIndex 필드값에 position 값을 대입한다.
                    selectedIndex = position;
                    // pageView의 너비를 기준으로 배율을 계산한다.
                    float zoom = pageView.getWidth() / 167.0F;
                    // 프레임 중심을 기준으로 팝업 위치를 계산한다.
                    int x = (int) (page.imageFrames.get(position).left * zoom);
                    int y = (int) (page.imageFrames.get(position).top * zoom);
                    int w = (int) (page.imageFrames.get(position).width * zoom);
                    int h = (int) (page.imageFrames.get(position).height * zoom);
                    // The popup is centred on the frame using offsets of 50 dp and 35 dp, then
                    // clamped so it never starts above or left of the page.
                    int px = x + w / 2;
                    int py = y + h / 2;
                    int popupX = px - AppUtils.dipToPx(context, 50);
                    int popupY = py - AppUtils.dipToPx(context, 35);
                    if (popupX < 0)
                        popupX = 0;
                    if (popupY < 0)
                        popupY = 0;
                    // popupLayout을 VISIBLE(가시적)으로 설정한다.
                    popupLayout.setVisibility(View.VISIBLE);
                    // 팝업 위치를 옮긴다.
                    LinearLayout.LayoutParams clayout = (LinearLayout.LayoutParams)popupLayout.getLayoutParams();
                    clayout.leftMargin = popupX;
                    clayout.topMargin = popupY;
                    popupLayout.setLayoutParams(clayout);
                }
            });
        }
    }

    public LinearLayout popupLayout;
    public int pageIndex;
    public StickerPage page;
    public RelativeLayout frameLayout;
    public ImageView imageView;
    public RelativeLayout pageView;
    public int selectedIndex;
    public Context context;

    /**
     * Used to run refreshPage after a short delay, once pageView has had time to be laid out and
     * has a real width.
     */
    public Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            refreshPage();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // pageView  및 imageView  변수에 card_edit_page 에 대한  레이아웃을 할당한다.
        pageView = (RelativeLayout) inflater.inflate(R.layout.card_edit_page, container, false);
        imageView = pageView.findViewById(R.id.imageCard);
        frameLayout = pageView.findViewById(R.id.layoutFrame);
        popupLayout = pageView.findViewById(R.id.layoutPopup);
        // Replaces the photo in the slot last chosen through the popup.
        pageView.findViewById(R.id.layoutPhotoChange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupLayout.setVisibility(View.GONE);
                ((LongStickerEditActivity)getActivity()).pickPhotoForSlot(selectedIndex);
            }
        });
        // Opens the photo editor for the selected slot. It uses the activity's current page, not
        // this fragment's page, so the two must match when this runs.
        pageView.findViewById(R.id.layoutPhotoEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupLayout.setVisibility(View.GONE);
                LongStickerEditActivity activity = (LongStickerEditActivity)getActivity();
                int slot = selectedIndex;
                // Saved on the activity so that the result of request 17 can be matched to its
                // slot.
                activity.selectedSlot = slot;
                StickerPage current = LongStickerEditActivity.stickers.get(activity.currentPage);
                // 프레임 크기에 맞는 최소 사진 크기를 계산한다.
                int minWidth = PageRenderer.computeScaledWidth(150, current.getWidth(), current.getHeight(), StoragePaths.photoSizeSpec, current.imageFrames.get(slot).width, StoragePaths.photoSizeSpec);
                int minHeight = PageRenderer.computeScaledHeight(150, current.getWidth(), current.getHeight(), StoragePaths.photoSizeSpec, current.imageFrames.get(slot).height, StoragePaths.photoSizeSpec);
                Intent intent = new Intent(activity, StickerPhotoEditActivity.class);
                intent.putExtra("STICKER_FILE", current.items.get(slot));
                intent.putExtra("FRAME_LEFT", current.imageFrames.get(slot).left);
                intent.putExtra("FRAME_TOP", current.imageFrames.get(slot).top);
                intent.putExtra("FRAME_WIDTH", current.imageFrames.get(slot).width);
                intent.putExtra("FRAME_HEIGHT", current.imageFrames.get(slot).height);
                intent.putExtra("MIN_WIDTH", minWidth);
                intent.putExtra("MIN_HEIGHT", minHeight);
                // The editor is started from the activity, so the result goes to the activity and
                // not to this fragment.
                intent.putExtra("IMAGE_MODE", 1);
                activity.startActivityForResult(intent, 17);
            }
        });
        // 100ms 후에 refreshPage 가 호출되도록 refreshHandler 에 메시지를 보낸다.
        refreshHandler.sendEmptyMessageDelayed(0, 100);
        return pageView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 안드로이드 메시지 수신 객체를 해제함
        LocalBroadcastHelper.getInstance(context).unregisterReceiver(popupReceiver);
    }
}
