/*
 * Shows one page of an apparel design inside the editor's ViewPager and rebuilds it as
 * touch-editable stickers. refreshPage fits the mockup for the current side's area into the view
 * and derives scale, the pixels per page unit. It then allocates work bitmaps, and
 * drawPageElements turns the frames of pageData into stickers on multiTouchView. loadBorderImages
 * adds the side's overlay images. Sticker edits come back through the resize methods, which
 * convert pixels to page units, write them into the frame and call refreshPage again, so the
 * frames in ApparelEditActivity.pages hold the geometry between rebuilds. Refreshes are retried
 * through refreshHandler every 100 ms until the layout has a measured size, and releaseBitmaps
 * runs before each rebuild and when the view is destroyed.
 */
package fenralix.app.apparel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Backgrounds;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import app.model.BookmarkStore;

import app.galrilio.ui.PageImage;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.sticker.ControlSticker;

import fenralix.app.R;
import fenralix.app.apparel.ApparelTemplate.ApparelArea;
import fenralix.app.apparel.ApparelTemplate.ApparelSide;
import fenralix.app.apparel.PageLayout.Frame;
import fenralix.app.apparel.PageLayout.IconFrame;
import fenralix.app.apparel.PageLayout.ImageFrame;
import fenralix.app.apparel.PageLayout.TextFrame;
import fenralix.app.general.InputTextLandActivity;
import fenralix.app.general.LandOnePhotoSelectActivity;
import fenralix.app.general.PortOnePhotoSelectActivity;
import fenralix.app.stick.TextNewEditView;

public class ApparelPageFragment extends Fragment {

    public View rootView;


    public ImageView backgroundImage;

    /**
     * Position of this page in ApparelEditActivity.pages and in the side's areas, backImages and
     * frontImages lists; refreshPage clamps it to the last page.
     */
    public int pageIndex;


    /**
     * Page model being edited, reloaded from ApparelEditActivity.pages on every refresh; drawing
     * reads it and the resize methods write into its frames.
     */
    public PageLayout pageData;
    public FrameLayout capturedLayout;
    public Context context;
    public ViewPager viewPager;
    public LinearLayout baseLayout;
    /**
     * Design holding the sides; the side whose sideName equals info.brand supplies the area and
     * overlay images for this page.
     */
    public BookData editorState;
    public ImageView transparentImage;
    public ImageView pageEffectImage;
    public ImageView iconImage;
    public ImageView lowIconImage;


    public Drawable backgroundDrawable;
    public Bitmap backgroundBitmap;
    /**
     * Measured size of pageEffectLayout in pixels. Zero on both means it has not been measured
     * yet, and refreshPage then fits it to the area's aspect ratio. onDestroyView resets both to
     * zero.
     */
    public float viewWidth = 0;
    public float viewHeight = 0;
    public RelativeLayout rootLayout;
    public RelativeLayout containerLayout;

    public RelativeLayout pageEffectLayout;

    /**
     * Frame index of the selected sticker, or -1 for none; the text edit button and the selection
     * restore after a redraw both read it.
     */
    public int selectedIndex = -1;


    /**
     * Page size in pixels, that is pageWidth and pageHeight times scale.
     */
    public float scaledWidth = 0, scaledHeight = 0;

    public TextNewEditView multiTouchView;

    /**
     * Copies of the page size, set by updateBaseSize.
     */
    public float baseWidth = 0, baseHeight = 0;
    /**
     * Page size in page units from pageData, reloaded by updateBaseSize before scale is computed.
     */
    public float pageWidth = 0, pageHeight = 0;
    /**
     * Work bitmaps sized to captured_layout_parent, allocated anew on each refresh and recycled by
     * releaseBitmaps.
     */
    public Bitmap captureBitmap;
    public Bitmap canvasBitmap;



    public LinearLayout borderContainer;
    public ImageView resizeBorderImage;

    /**
     * Any message runs refreshPage; messages are posted with a 100 ms delay to retry until the
     * layout has been measured. The no-argument Handler constructor binds it to the looper of the
     * thread that creates the fragment.
     */
    public Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            refreshPage();
        }
    };


    public ApparelPageFragment() {
        super();

    }

    /**
     * Also stores pageIndex in the arguments, since a fragment recreated by the system comes
     * through the no-argument constructor and reads it back in onCreateView.
     */
    @SuppressLint("ValidFragment")
    public ApparelPageFragment(Context context, int pageIndex,
                               BookData state,
                               ViewPager viewPager) {
        this.context = context;

        this.pageIndex = pageIndex;
        this.editorState = state;

        this.viewPager = viewPager;
        Bundle args = new Bundle();
        args.putInt("pageIndex", pageIndex);
        setArguments(args);
    }

    /**
     * Pixels per page unit, set by refreshPage. Page coordinates are multiplied by it to draw, and
     * sticker sizes are divided by it to store. It stays 1 until the first successful refresh.
     */
    public float scale = 1;

    /**
     * Launches the text input activity for the text frame at idx with its text, font, size,
     * alignment and colour, using request code 21 so the hosting activity receives the result.
     * Frames with maxLines 12 open nothing. The casts assume idx points at a TextFrame.
     */
    public void openTextEditor(int idx) {
        viewPager.getCurrentItem();

        if (((TextFrame) pageData.frames.get(idx)).maxLines != 12) {
            Intent locIntent = new Intent(context, InputTextLandActivity.class);

            // The id picks title or maker mode, and only title mode passes enter as false. Other
            // frames choose phone or address mode by kind2 14 or 13.
            if (((TextFrame) pageData.frames.get(idx)).id.equals("book_textbox_seneca")) {
                locIntent.putExtra("isTitle", true);
                locIntent.putExtra("enter", false);
            } else if (((TextFrame) pageData.frames.get(idx)).id.equals("book_textbox_writer")) {
                locIntent.putExtra("isMaker", true);
                locIntent.putExtra("enter", true);
            } else {
                if (((TextFrame) pageData.frames.get(idx)).kind2 == 14) {
                    locIntent.putExtra("isPhone", true);
                    locIntent.putExtra("enter", true);
                } else if (((TextFrame) pageData.frames.get(idx)).kind2 == 13) {
                    locIntent.putExtra("isAddress", true);
                    locIntent.putExtra("enter", true);
                } else {
                    locIntent.putExtra("enter", true);
                }
            }
            locIntent.putExtra("isWidth", true);
            // The frame's padding is sent as the width extra.
            locIntent.putExtra("width", ((TextFrame) pageData.frames.get(idx)).padding);

            locIntent.putExtra("idx", idx);
            // Carriage returns are turned into newlines so the editor shows the stored line
            // breaks.
            locIntent.putExtra("strText", ((TextFrame) pageData.frames.get(idx)).text.replaceAll("\\r", "\n"));
            locIntent.putExtra("strFont", ((TextFrame) pageData.frames.get(idx)).fontName);
            locIntent.putExtra("fontSize", ((TextFrame) pageData.frames.get(idx)).fontSize);
            // Alignment is coded as CENTER 0, LEFT 1, anything else 2.
            if (((TextFrame) pageData.frames.get(idx)).align == Align.CENTER)
                locIntent.putExtra("textAlign", 0);
            else if (((TextFrame) pageData.frames.get(idx)).align == Align.LEFT)
                locIntent.putExtra("textAlign", 1);
            else
                locIntent.putExtra("textAlign", 2);

            // Color.rgb packs the frame's three colour components into one opaque ARGB int.
            locIntent.putExtra("fontColor", android.graphics.Color.rgb(((TextFrame) pageData.frames.get(idx)).colorRed,
                                                                       ((TextFrame) pageData.frames.get(idx)).colorGreen,
                                                                       ((TextFrame) pageData.frames.get(idx)).colorBlue));

            getActivity().startActivityForResult(locIntent, 21);
        }
    }

    /**
     * Rebuilds the page from the model. Bitmaps are released first, so every call starts from an
     * empty page; with no pages the method stops right after that.
     */
    public void refreshPage() {
        releaseBitmaps();

        if (ApparelEditActivity.pages == null || ApparelEditActivity.pages.size() < 1) return;


        // pageIndex is clamped to the last page so a shortened page list still shows a page.
        if (pageIndex >= ApparelEditActivity.pages.size())
            pageIndex = ApparelEditActivity.pages.size() - 1;

        // pageData is reloaded from the editor's shared list, so changes made elsewhere show on
        // the next refresh.
        pageData = ApparelEditActivity.pages.get(pageIndex);

        View capturedLayoutParent = rootLayout.findViewById(R.id.captured_layout_parent);
        updateBaseSize();
        // Measures pageEffectLayout only when both cached values are zero; later calls reuse the
        // fitted size from the previous pass.
        if ((viewHeight == 0) && (viewWidth == 0)) {

            viewWidth = pageEffectLayout.getWidth();
            viewHeight = pageEffectLayout.getHeight();
        }

        // Until the layout has a width, the else branch reposts the refresh after 100 ms.
        if (viewWidth > 0) {
            RelativeLayout.LayoutParams relParams =
                    (RelativeLayout.LayoutParams) containerLayout.getLayoutParams();

            RelativeLayout.LayoutParams envparams =
                    (RelativeLayout.LayoutParams) pageEffectLayout.getLayoutParams();


            // Get layout information
            ApparelArea area = getPageInfo(pageIndex);

            // area.top / area.left is used as the mockup's height-to-width ratio. If the view is
            // taller than that ratio, the width limits: a 1000x1500 view with an area 500 wide by
            // 600 gives ratio 1.2, so the mockup becomes 1000x1200 and every area value is
            // multiplied by 1000 / 500 = 2. Otherwise the height limits, and the factor is
            // viewHeight / area.top.
            if ((viewHeight / viewWidth) >= (area.top / area.left)) {

                envparams.width = (int) viewWidth;
                envparams.height = (int) (viewWidth * (area.top / area.left));
                viewHeight = (int) (viewWidth * (area.top / area.left));

                // The container for the printable region takes offsetX by offsetY, placed at
                // right+scaleX and bottom+scaleY, all converted with the same factor.
                relParams.width = (int) (area.offsetX * (viewWidth / area.left));
                relParams.height = (int) (area.offsetY * (viewWidth / area.left));
                relParams.leftMargin = (int) ((area.right + area.scaleX) * (viewWidth / area.left));
                relParams.topMargin = (int) ((area.bottom + area.scaleY) * (viewWidth / area.left));
                // scale makes the page fill the region's width: with offsetX 200, factor 2 and
                // pageWidth 400, scale = 400 / 400 = 1.
                scale = viewWidth * ((area.offsetX) / area.left) / pageWidth;
            } else {
                envparams.height = (int) viewHeight;
                envparams.width = (int) (viewHeight / (area.top / area.left));
                viewWidth = (int) (viewHeight / (area.top / area.left));

                relParams.width = (int) (area.offsetX * (viewHeight / area.top));
                relParams.height = (int) (area.offsetY * (viewHeight / area.top));
                relParams.leftMargin = (int) ((area.right + area.scaleX) * (viewHeight / area.top));
                relParams.topMargin = (int) ((area.bottom + area.scaleY) * (viewHeight / area.top));
                // In this branch the page fills the region's height instead.
                scale = viewHeight * ((area.offsetY) / area.top) / pageHeight;
            }
            containerLayout.setLayoutParams(relParams);
            pageEffectLayout.setLayoutParams(envparams);


            scaledWidth = pageWidth * scale;
            scaledHeight = pageHeight * scale;

            // A size of zero or less retries after 100 ms instead of creating bitmaps.
            if (scaledWidth <= 0) {
                refreshHandler.sendEmptyMessageDelayed(0, 100);
                return;
            }

            float scaleDate = 1;

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) capturedLayoutParent.getLayoutParams();

            getPageInfo(pageIndex);
            // Fits a box with the page's height-to-width ratio inside the scaled size. The scaled
            // size already has that ratio, so the result matches it up to rounding.
            float layoutRatio = pageData.getHeight() / pageData.getWidth();


            if ((scaledHeight / scaledWidth) >= layoutRatio) {
                params.width = (int) (scaledWidth * scaleDate);
                params.height = (int) (scaledWidth * scaleDate * layoutRatio);
            } else {
                params.height = (int) (scaledHeight * scaleDate);
                params.width = (int) ((scaledHeight * scaleDate) / layoutRatio);
            }
            capturedLayoutParent.setLayoutParams(params);



            // Both bitmaps are sized to the fitted box and recycled by the next releaseBitmaps
            // call.
            captureBitmap = Bitmap.createBitmap(params.width, params.height, Bitmap.Config.ARGB_8888);
            canvasBitmap = Bitmap.createBitmap(params.width, params.height, Bitmap.Config.ARGB_8888);

            // Stickers are drawn before multiTouchView gets its pager and editor links. The
            // overlay images load last because they use the fitted viewWidth and viewHeight.
            drawPageElements();
            multiTouchView.viewPager = viewPager;
            multiTouchView.apparelEditor = this;
            loadBorderImages();
        } else {
            refreshHandler.sendEmptyMessageDelayed(0, 100);
        }
    }

    /**
     * Marks the frame at idx as selected and shows the dotted border. For an image frame it finds
     * the frame's position among image frames, stores it in pageData.selectedIndex, and opens the
     * photo picker if that slot has no photo yet. An idx past the last frame only clears
     * pageData.selectedIndex.
     */
    public void selectElement(int idx) {
        selectedIndex = idx;
        pageData.selectedIndex = -1;

        baseLayout.setBackgroundResource(R.drawable.dotted_border);

        if (selectedIndex >= pageData.frames.size()) {
            return;
        }
        Frame frame = pageData.frames.get(selectedIndex);
        float x = 0, y = 0;

        if (frame.kind == 1) {
            ImageFrame iconFrame = (ImageFrame) frame;

            // Counts only kind-1 frames so frameIdx indexes pageData.items, which holds one entry
            // per image frame: for frames [text, image, icon, image], selecting frame 3 gives
            // frameIdx 1.
            int frameIdx = -1;
            for (int i = 0; i < pageData.frames.size(); i++) {
                Frame tmp = pageData.frames.get(i);
                if (tmp.kind == 1) {
                    frameIdx++;

                    if (tmp.equals(iconFrame)) {
                        pageData.selectedIndex = frameIdx;

                        break;
                    }
                }
            }

            try {
                // A null slot means no photo has been picked for this frame yet.
                if (frameIdx != -1 && pageData.items.get(frameIdx) == null) {
                    ApparelSide side = null;
                    for (ApparelSide s : editorState.info.sides) {
                        if (s.sideName.equals(editorState.info.brand)) {
                            side = s;
                            break;
                        }
                    }

                    ApparelArea area = getPageInfo(pageIndex);
                    // 0.03937008 converts the area's millimetres to inches. The size string and
                    // 150 go to PageRenderer to get the minimum photo size in pixels for this
                    // frame.
                    float widthx = area.offsetX * 0.03937008f;
                    float heightx = area.offsetY * 0.03937008f;
                    String dimen = String.format("%fx%f", widthx, heightx);
                    int scaleLine = 150;
                    int pixsixWidth = PageRenderer.computeScaledWidth(scaleLine, pageData.getWidth(),
                                                                      pageData.getHeight(),
                                                                      dimen,
                                                                      iconFrame.width,
                                                                      dimen);
                    int pixsixHeight = PageRenderer.computeScaledHeight(scaleLine, pageData.getWidth(),
                                                                        pageData.getHeight(),
                                                                        dimen,
                                                                        iconFrame.height,
                                                                        dimen);

                    BookmarkStore.bookmarks.clear();
                    Intent one_photo = null;
                    one_photo = new Intent(context, PortOnePhotoSelectActivity.class);
                    // editorState.scale 13 selects the landscape picker, and anything else the
                    // portrait one. The result returns to the hosting activity with request code
                    // 15.
                    if (editorState.scale == 13)
                        one_photo = new Intent(context, LandOnePhotoSelectActivity.class);

                    one_photo.putExtra("ALLOW", true);
                    one_photo.putExtra("MIN_WIDTH", pixsixWidth);
                    one_photo.putExtra("MIN_HEIGHT", pixsixHeight);
                    getActivity().startActivityForResult(one_photo, 15);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        } else if (frame.kind == 3) {
            TextFrame textFrame = (TextFrame) frame;

            if (textFrame.maxLines != 12) {
                x = pageData.getWidth();
                y = pageData.getHeight();
            }
        }

    }

    /**
     * Rebuilds the stickers in multiTouchView from pageData.frames. The list is cleared, icon,
     * text and image frames are added with their frame index, and the earlier selection is
     * restored at the end. It also writes the text frames' fitted sizes and date text back into
     * the model.
     */
    public void drawPageElements() {
        transparentImage.setVisibility(ImageView.GONE);

        try {
            String bgName = pageData.getBackgroundFilename();

            // The background is decoded at about a quarter of the page's pixel size; any failure
            // leaves the page without a background.
            backgroundBitmap = PageRenderer.decodeSampledBitmap(StoragePaths.apparelBackgroundPath + bgName, (int) scaledWidth / 4, (int) scaledHeight / 4);

            backgroundDrawable = new BitmapDrawable(backgroundBitmap);
            backgroundDrawable.setBounds(0, 0, (int) scaledWidth, (int) scaledHeight);
            backgroundImage.setImageDrawable(backgroundDrawable);
        } catch (Exception e) {

        }
        Canvas canvas = new Canvas(canvasBitmap);

        // The selection is restored only when a sticker was selected and selectedIndex was set.
        int selectedIndexBackup = -1;
        if (multiTouchView.selectedEntity != null) {
            if (selectedIndex != -1) {
                selectedIndexBackup = selectedIndex;
            }
        }
        multiTouchView.invalidate();
        // All stickers are rebuilt, so sticker state not stored in pageData does not survive a
        // redraw.
        multiTouchView.entities.clear();

        float pageWidth = pageData.getWidth();
        float pageDataHeight = pageData.getHeight();
        // icon_index numbers every frame, matching its position in pageData.frames, while
        // image_index counts only kind-1 frames and indexes pageImages. Every branch must
        // increment icon_index, or the indexes get out of step.
        int icon_index = 0, image_index = 0;

        for (Frame frame : pageData.frames) {
            int l, t, r, b;
            // Frame edges converted to pixels: left 50, width 100 and scale 2 give l 100 and r
            // 300.
            l = ((int) ((frame.left) * scale));
            t = ((int) ((frame.top) * scale));
            r = ((int) ((frame.left + frame.width) * scale));
            b = ((int) ((frame.top + frame.height) * scale));


            if (frame.kind == 2) // icon frame
            {
                IconFrame iconFrame = (IconFrame) frame;

                int width = r - l;
                int height = b - t;
                Bitmap bitmap = PageRenderer.decodeSampledBitmap(StoragePaths.apparelIconPath + iconFrame.filename, width, height);

                // A caption containing flipx mirrors the icon, and one containing rotate180 turns
                // it over.
                if (iconFrame.caption != null && !iconFrame.caption.equals("")) // flip x, y
                {
                    bitmap = PageRenderer.flipBitmap(bitmap, iconFrame.caption.contains("flipx"), iconFrame.caption.contains("rotate180"));
                }


                BitmapDrawable drawable = new BitmapDrawable(bitmap);

                // Icons pass their alpha where text stickers pass their angle.
                multiTouchView.addStickerWithButtons(getActivity(), drawable, true, false, l, t,
                        iconFrame.width * scale, iconFrame.height * scale, iconFrame.alpha, icon_index);

                icon_index++;
            } else if (frame.kind == 3) // text frame
            {
                TextFrame textFrame = (TextFrame) frame;
                float paginatorWidth = textFrame.width;

                // Text frames with no width get no sticker, but icon_index still advances so later
                // stickers keep matching pageData.frames.
                if (paginatorWidth <= 0) {
                    icon_index++;
                    continue;
                }

                float paginatorHeight = textFrame.height;
                float textLeft = 0 + textFrame.left;
                float textTop = 0 + textFrame.top;

                String strTxt = textFrame.text;
                int txtSz = textFrame.fontSize;

                int red = textFrame.colorRed;
                int green = textFrame.colorGreen;
                int blue = textFrame.colorBlue;
                String font = textFrame.fontName;
                Align align = textFrame.align;

                // Every text frame except book_textbox_seneca is forced to top alignment, so
                // middle and bottom only reach that frame.
                if (!textFrame.id.equals("book_textbox_seneca")) textFrame.verticalAlign = "top";

                // kind2 8 replaces the stored text with the current formatted date on every draw;
                // kinds 7, 8 and 11 always render in nanumgothic.
                if (textFrame.kind2 == 5 || textFrame.kind2 == 6) {
                    textFrame.text = strTxt;
                } else if (textFrame.kind2 == 7) {
                    textFrame.text = strTxt;
                    Log.w("PB_PageFrag", "GlobalConst.TEXT_TYPE_AUTHOR" + textFrame.text);
                    font = "nanumgothic";
                } else if (textFrame.kind2 == 8) {
                    font = "nanumgothic";
                    strTxt = PageRenderer.formatDate(new Date());
                    textFrame.text = strTxt;
                } else if (textFrame.kind2 == 11) {
                    font = "nanumgothic";
                }

                int fontColor = Color.rgb(red, green, blue);

                // Text is wrapped to the frame width, rendered with a factor of 4 and divided by 4
                // when scaled to pixels: a rendered width of 800 at scale 1.5 becomes 800 / 4 *
                // 1.5 = 300 pixels.
                String texts = PageRenderer.wrapText(context, strTxt, font, fontColor, txtSz, paginatorWidth, align);
                Bitmap bitmapScale;
                float downscaleFactor;
                downscaleFactor = 4.0f;
                int pre_w, pre_h;
                bitmapScale = PageRenderer.createScaledTextBitmap(context, texts, font, fontColor, txtSz, paginatorWidth, align, downscaleFactor);
                pre_w = (int) ((bitmapScale.getWidth() / 4.0f) * scale);
                pre_h = (int) ((bitmapScale.getHeight() / 4.0f) * scale);
                Bitmap result_biap = AppUtils.scaleBitmap(context, pre_w, pre_h, bitmapScale, 0);
                float new_h = result_biap.getHeight();

                // If the rendered text is taller than the frame, the frame height grows to fit it,
                // so the vertical offsets below are never negative.
                if ((new_h) > (paginatorHeight * scale)) {
                    paginatorHeight = (new_h) / scale;
                }

                // vertical alignment: middle or bottom
                if (textFrame.verticalAlign.equals("middle")) {
                    // Offset in page units: a frame height of 100 with text 120 pixels tall at
                    // scale 2 (60 units) leaves 40, so middle moves the text down 20 and bottom
                    // moves it down 40.
                    float yd = paginatorHeight - (new_h / scale);
                    float yPos = yd / 2.0f;
                    textTop = textTop + yPos;
                } else if (textFrame.verticalAlign.equals("bottom")) {
                    float yd = paginatorHeight - (new_h / scale);
                    float yPos = yd;
                    textTop = textTop + yPos;
                }

                // keep the text box within the page size
                if ((paginatorWidth) > (pageWidth * 0.9)) {
                    paginatorWidth = (pageWidth * 0.9f);
                }
                textFrame.width = paginatorWidth;

                if ((paginatorHeight) > (pageDataHeight * 0.95)) {
                    paginatorHeight = (pageDataHeight * 0.95f);
                }
                textFrame.height = paginatorHeight;

                BitmapDrawable drawable = new BitmapDrawable(result_biap);

                // Text stickers are placed from textLeft and textTop and take the scaled bitmap's
                // own size.
                multiTouchView.addStickerWithButtons(getActivity(), drawable, false, true,
                        textLeft * scale, textTop * scale,
                        result_biap.getWidth(),
                        result_biap.getHeight(),
                        textFrame.angle,
                        icon_index);

                icon_index++;
            } else if (frame.kind == 1) // user image
            {
                ImageFrame imageFrame = (ImageFrame) frame;

                float f_left = imageFrame.left * scale;
                float f_top = imageFrame.top * scale;
                float f_width = imageFrame.width * scale;
                float f_height = imageFrame.height * scale;


                float line_width = imageFrame.strokeWidth;
                String imagePath = "";

                // image_index walks pageData.items in step with the kind-1 frames; imagePath stays
                // empty when the slot is missing or null.
                if (pageData.items.size() > image_index && pageData.items.get(image_index) != null) {
                    imagePath = pageData.items.get(image_index).name;
                }

                PageImage pageImage = pageData.items.get(image_index);
                PageImage pageImage_mask = pageData.items.get(image_index);

                // With no photo yet, a blank placeholder takes the frame's place, and both indexes
                // advance before the loop moves on.
                if (pageImage == null) {
                    Drawable dr = context.getResources().getDrawable(R.drawable.blank1);
                    multiTouchView.addStickerWithButtons(getActivity(), dr, true, false,
                            f_left, f_top, f_width, f_height, 0,
                            icon_index);
                    icon_index++;
                    image_index++;

                    continue;
                }

                Bitmap bitmap = null;

                Bitmap image = null;
                // Unrotated photos are loaded with a 1024 limit and the frame's aspect ratio
                // f_height / f_width passed to loadBitmapAspect.
                if (pageImage.rotated == false) {
                    BitmapDrawable aspect = new BitmapDrawable(context.getResources(),
                            AppUtils.loadBitmapAspect(imagePath, 1024, pageImage.type2,
                                    1.0f, f_height / f_width));
                    image = aspect.getBitmap();
                } else {
                    bitmap = AppUtils.loadBitmapRotated(imagePath, 1024, pageImage.type2);

                    // This local scale shadows the field and maps the stored span endX - endY onto
                    // the bitmap width. A 2000-pixel bitmap over a span of 500 gives 4, so a frame
                    // left of 150 with endY 100 starts at pixel 200. The source rectangle is then
                    // clamped to the bitmap's edges.
                    float scale = bitmap.getWidth() / (pageImage.endX - pageImage.endY);

                    int srcX = (int) ((imageFrame.left - pageImage.endY) * scale);
                    int srcY = (int) ((imageFrame.top - pageImage.cropLeft) * scale);
                    int srcW = (int) (imageFrame.width * scale);
                    int srcH = (int) (imageFrame.height * scale);

                    if (srcX < 0) srcX = 0;
                    if (srcY < 0) srcY = 0;
                    if ((srcX + srcW) > bitmap.getWidth()) srcW = bitmap.getWidth() - srcX;
                    if ((srcY + srcH) > bitmap.getHeight()) srcH = bitmap.getHeight() - srcY;

                    image = Bitmap.createBitmap(bitmap, srcX, srcY, srcW, srcH);
                }

                Paint mPaint = new Paint();
                Paint mImagePaint = new Paint();

                mPaint.setAntiAlias(true);
                mPaint.setFilterBitmap(true);
                mPaint.setDither(true);
                mPaint.setSubpixelText(true);
                // DST_IN keeps the image only where the mask is opaque, so the mask shape cuts out
                // the photo.
                mPaint.setXfermode(new PorterDuffXfermode(Mode.DST_IN));


                mImagePaint.setAntiAlias(true);
                mImagePaint.setFilterBitmap(true);
                mImagePaint.setDither(true);
                mImagePaint.setSubpixelText(true);


                // The item's rotation value picks the mask shape from 0 to 5; any other value
                // falls back to the plain rectangle.
                int k = pageImage_mask.rotation;
                int mask;
                if (k == 0) {
                    mask = R.drawable.mask_rect;
                } else if (k == 1) {
                    mask = R.drawable.mask_ellips;
                } else if (k == 2) {

                    mask = R.drawable.mask_star;
                } else if (k == 3) {

                    mask = R.drawable.mask_trangle;
                } else if (k == 4) {

                    mask = R.drawable.mask_rect2;
                } else if (k == 5) {

                    mask = R.drawable.mask_rect3;
                } else {

                    mask = R.drawable.mask_rect;
                }

                Drawable mask_Dr = context.getResources().getDrawable(mask);
                Bitmap mask_bitmap = ((BitmapDrawable) mask_Dr).getBitmap();

                int mask_bitmap_width = mask_bitmap.getWidth();
                int mask_bitmap_height = mask_bitmap.getHeight();
                Rect img_rect = new Rect(0, 0, mask_bitmap_width, mask_bitmap_height);

                int image_w = image.getWidth();
                int image_h = image.getHeight();
                Rect image_bound = new Rect(0, 0, image_w, image_h);

                // overlayBitmap starts fully transparent; the photo is drawn into it, and the
                // mask, stretched over the whole image, then trims it.
                Bitmap overlayBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas commentCanvas = new Canvas(overlayBitmap);
                commentCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);

                commentCanvas.drawBitmap(image, 0, 0, null);
                commentCanvas.drawBitmap(mask_bitmap, img_rect, image_bound, mPaint);

                ApparelArea area = getPageInfo(pageIndex);
                float widthx = area.offsetX * 0.03937008f;
                float heightx = area.offsetY * 0.03937008f;
                String dimen = String.format("%fx%f", widthx, heightx);
                int scaleLine = 150;
                // Minimum pixel size for this frame, computed the same way as in selectElement.
                int pixsixWidth = PageRenderer.computeScaledWidth(scaleLine, pageData.getWidth(),
                                                                  pageData.getHeight(),
                                                                  dimen,
                                                                  imageFrame.width,
                                                                  dimen);
                int pixsixHeight = PageRenderer.computeScaledHeight(scaleLine, pageData.getWidth(),
                                                                    pageData.getHeight(),
                                                                    dimen,
                                                                    imageFrame.height,
                                                                    dimen);


                int orgW = pageImage_mask.imageWidth;
                int orgH = pageImage_mask.imageHeight;
                // If the photo's stored pixel size is below either minimum, a low-resolution alert
                // is drawn in the middle of the photo.
                if (((orgW < pixsixWidth) || (orgH < pixsixHeight))) {
                    try {
                        AssetManager assetManager = this.context.getAssets();

                        InputStream istr_img_mask = assetManager.open("utils/low_dimension_alert.png");

                        BufferedInputStream bufferedInputStream = new BufferedInputStream(istr_img_mask);

                        Drawable drawable = new BitmapDrawable(bufferedInputStream);

                        InputStream istr_img = assetManager.open("utils/low_dimension_alert.png");
                        // bitmap1 is decoded from a second stream only to check that the asset
                        // decodes; the drawable built from the first stream is the one drawn.
                        Bitmap bitmap1 = BitmapFactory.decodeStream(istr_img);

                        // The alert's side is a quarter of the shorter photo side: for 400x300 it
                        // is 75, drawn from (162, 112) to (237, 187).
                        float LowAlterImageSelectionWidthHeight = (overlayBitmap.getWidth() > overlayBitmap.getHeight() ? overlayBitmap.getHeight() : overlayBitmap.getWidth()) / 4;

                        // draw the low resolution alert in the centre of the image
                        if (bitmap1 != null) {
                            int startPixcelX = (int) ((overlayBitmap.getWidth() / 2) - (LowAlterImageSelectionWidthHeight / 2));
                            int endPixcelY = (int) ((overlayBitmap.getHeight() / 2) - (LowAlterImageSelectionWidthHeight / 2));
                            int finalsize_w = (int) (startPixcelX + LowAlterImageSelectionWidthHeight);
                            int finalsize_h = (int) (endPixcelY + LowAlterImageSelectionWidthHeight);

                            drawable.setBounds(startPixcelX, endPixcelY, finalsize_w, finalsize_h);
                            drawable.draw(commentCanvas);

                            bitmap1.recycle();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }


                // The drawable is bounded to the frame's pixel rectangle, and control1.layout
                // places the sticker there too.
                BitmapDrawable iconDrawable = new BitmapDrawable(overlayBitmap);
                iconDrawable.setBounds((int) f_left, (int) f_top,
                        (int) (f_width + f_left),
                        (int) (f_height + f_top));

                // photo sticker with rotate, close and scale buttons
                Context activity = getActivity();
                Bitmap rotateBitmap = BitmapFactory.decodeResource(multiTouchView.getResources(),
                        R.drawable.sticker_edit_rotate);
                BitmapDrawable rotateDrawable = new BitmapDrawable(multiTouchView.getResources(), rotateBitmap);
                Bitmap closeBitmap = BitmapFactory.decodeResource(multiTouchView.getResources(),
                        R.drawable.sticker_edit_close);
                BitmapDrawable closeDrawable = new BitmapDrawable(multiTouchView.getResources(), closeBitmap);
                Bitmap scaleBitmap = BitmapFactory.decodeResource(multiTouchView.getResources(),
                        R.drawable.sticker_edit_scale);
                BitmapDrawable scaleDrawable = new BitmapDrawable(multiTouchView.getResources(), scaleBitmap);

                // Photo stickers get rotate, close and scale buttons but can only be resized.
                // Their index is the frame's position, which the selection restore below matches
                // on.
                ControlSticker control1 = new ControlSticker(iconDrawable, activity.getResources(),
                        rotateDrawable, closeDrawable, scaleDrawable, false, false, true);
                control1.index = icon_index;
                control1.canRotate = false;
                control1.canResize = true;
                // The frame's line width stays in the page data (imageFrame.strokeWidth), which
                // draws the border; ControlSticker keeps no copy of it.
                multiTouchView.entities.add(control1);
                control1.layout(activity, f_left, f_top, f_width, f_height);
                multiTouchView.invalidate();
                icon_index++;

                image_index++;
                // The decoded photo can be recycled here because its pixels were drawn into
                // overlayBitmap.
                image.recycle();
            }
        }

        // Restores the selection by finding the rebuilt sticker with the same index. If that
        // index is gone, the selection is cleared instead of throwing.
        if (selectedIndexBackup != -1) {
            try {
                multiTouchView.selectedEntity = null;
                for (int i = 0; i < multiTouchView.entities.size(); i++) {
                    ControlSticker sticker = (ControlSticker) multiTouchView.entities.get(i);
                    if (sticker.index == selectedIndexBackup) multiTouchView.selectedEntity = sticker;
                }
                if (multiTouchView.selectedEntity == null) throw new IndexOutOfBoundsException();
                selectElement(selectedIndexBackup);
            } catch (Exception e) {
                multiTouchView.selectedEntity = null;
                selectedIndex = -1;
            }
        }

    }

    /**
     * Recycles the bitmap of a BitmapDrawable shown by the view and leaves other drawables alone.
     * The view still holds the drawable, so callers clear it afterwards.
     */
    public static void recycleImageBitmap(ImageView imageView) {
        Drawable dr = imageView.getDrawable();
        if (dr instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) dr).getBitmap();
            if (b != null) b.recycle();
        }
    }

    /**
     * Reloads pageWidth and pageHeight from pageData before refreshPage computes scale; baseWidth
     * and baseHeight get the same values.
     */
    public void updateBaseSize() {
        pageWidth = pageData.getWidth();
        pageHeight = pageData.getHeight();

        getPageInfo(pageIndex);

        baseWidth = pageWidth + 0;
        baseHeight = pageHeight + 0;
    }

    /**
     * Returns the area at pageIndex of the first side whose sideName equals info.brand, or null
     * when no side matches. An index beyond that side's areas throws.
     */
    public ApparelArea getPageInfo(int pageIndex) {
        for (ApparelSide s : editorState.info.sides) {
            if (s.sideName.equals(editorState.info.brand)) {
                return s.areas.get(pageIndex);
            }
        }

        return null;
    }

    /**
     * Stores an icon sticker's edit in page units. The size change is applied around the centre,
     * and then the drag offset is added: a width of 300 pixels at scale 2 is 150 units, so an old
     * width of 100 moves left by 25. alpha is stored and the page redrawn. A frame of another kind
     * at index throws ClassCastException.
     */
    public void resizeImageElement(float x, float y, float width, float height, float alpha, int index) {
        index += 0;
        IconFrame iconFrame = (IconFrame) pageData.frames.get(index);

        if (iconFrame == null) return;

        iconFrame.left -= (width / scale - iconFrame.width) / 2;
        iconFrame.top -= (height / scale - iconFrame.height) / 2;
        iconFrame.width = width / scale;
        iconFrame.height = height / scale;

        iconFrame.left += x / scale;
        iconFrame.top += y / scale;
        iconFrame.alpha = alpha;

        refreshPage();
    }

    /**
     * Applies the same conversion as resizeImageElement to a photo frame, storing the border line
     * width instead of alpha.
     */
    public void resizeStickerElement(float x, float y, float width, float height, float line_width, int index) {
        ImageFrame iconFrame = (ImageFrame) pageData.frames.get(index);


        if (iconFrame == null) return;

        iconFrame.left -= (width / scale - iconFrame.width) / 2;
        iconFrame.top -= (height / scale - iconFrame.height) / 2;
        iconFrame.width = width / scale;
        iconFrame.height = height / scale;

        iconFrame.left += x / scale;
        iconFrame.top += y / scale;
        iconFrame.strokeWidth = line_width;

        refreshPage();
    }

    /**
     * Stores a text sticker's edit. Angle and height are taken as given, width is kept, and the
     * drag offset moves the frame, which is then kept 8 units inside the page. With page width 500
     * and frame width 200, a left of 320 becomes 500 - 8 - 200 = 292. The far-edge checks run
     * last, so they win when the frame is wider than the page minus 16.
     */
    public void resizeTextElement(float x, float y, float height, float angle, int index) {
        TextFrame iconFrame = (TextFrame) pageData.frames.get(index);

        if (iconFrame == null) return;

        float w_max = pageWidth;
        float h_max = pageHeight;
        iconFrame.angle = angle;
        iconFrame.height = height / scale;

        iconFrame.left += x / scale;
        iconFrame.top += y / scale;

        float w = iconFrame.width;
        float h = iconFrame.height;

        if (iconFrame.left < 8) {
            iconFrame.left = 8;
        }
        if (iconFrame.top < 8) {
            iconFrame.top = 8;
        }
        if ((iconFrame.left + w) > (w_max - 8)) {
            iconFrame.left = w_max - 8 - w;
        }
        if ((iconFrame.top + h) > (h_max - 8)) {
            iconFrame.top = h_max - 8 - h;
        }


        refreshPage();
    }

    /**
     * Frees the page's bitmaps before a rebuild and when the view is destroyed. Each image view
     * has its bitmap recycled and is then emptied, the work bitmaps are recycled and set to null,
     * and a garbage collection is requested.
     */
    public void releaseBitmaps() {
        Backgrounds.clear(backgroundImage);
        recycleImageBitmap(backgroundImage);

        if (backgroundDrawable != null) {
            if (((BitmapDrawable) backgroundDrawable).getBitmap() != null)
                ((BitmapDrawable) backgroundDrawable).getBitmap().recycle();

            backgroundDrawable.setCallback(null);

            if (backgroundBitmap != null) {
                backgroundBitmap.recycle();
                backgroundBitmap = null;
            }
        }

        backgroundImage.setImageBitmap(null);

        Backgrounds.clear(pageEffectImage);
        recycleImageBitmap(pageEffectImage);

        pageEffectImage.setImageBitmap(null);

        Backgrounds.clear(iconImage);
        recycleImageBitmap(iconImage);

        iconImage.setImageBitmap(null);

        if (captureBitmap != null) captureBitmap.recycle();
        captureBitmap = null;


        Backgrounds.clear(lowIconImage);
        recycleImageBitmap(lowIconImage);

        lowIconImage.setImageBitmap(null);


        if (canvasBitmap != null) canvasBitmap.recycle();
        canvasBitmap = null;

        System.gc();
        Runtime.getRuntime().gc();
    }

    /**
     * Loads the side's overlay images for this page. The backImages entry is shown over the page
     * in pageEffectImage. A non-empty frontImages entry goes into resizeBorderImage and makes
     * borderContainer visible; otherwise the container is made invisible but keeps its space. Any
     * exception is swallowed and leaves the views as they were.
     */
    public void loadBorderImages() {
        try {

            ApparelSide s = null;
            for (ApparelSide a : editorState.info.sides) {
                if (a.sideName.equals(editorState.info.brand)) {
                    s = a;
                    break;
                }
            }

            float widthx, heightx;

            // If no side matches, s stays null and the exception ends in the catch below.
            float og_width = s.areas.get(pageIndex).offsetX;
            float og_height = s.areas.get(pageIndex).offsetY;

            // millimetres to inches
            widthx = og_width * 0.03937008f;
            heightx = og_height * 0.03937008f;


            Drawable front = null, back = null;

            String dimen = String.format("%fx%f", widthx, heightx);
            if (dimen.split("x").length > 1) {
                String backImageName = s.backImages.get(pageIndex);

                front = Drawable.createFromPath(StoragePaths.apparelBackgroundPath + backImageName);

                // frontImages may have no entry for this page; back then stays null and the border
                // container is hidden.
                if (s.frontImages.size() > pageIndex) {
                    String frontImageName = s.frontImages.get(pageIndex);

                    if (!frontImageName.equals("")) {
                        back = Drawable.createFromPath(StoragePaths.apparelBackgroundPath + frontImageName);
                    }
                }
            }

            if (front != null) {
                // Both overlays are bounded to the fitted viewWidth and viewHeight from
                // refreshPage.
                front.setBounds(0, 0, (int) viewWidth, (int) viewHeight);
                pageEffectImage.setImageDrawable(front);
            }


            if (back != null) {
                back.setBounds(0, 0, (int) viewWidth, (int) viewHeight);
                resizeBorderImage.setImageDrawable(back);
                borderContainer.setVisibility(LinearLayout.VISIBLE);
            } else {
                borderContainer.setVisibility(LinearLayout.INVISIBLE);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the page layout, binds its views and schedules the first refresh 100 ms later,
     * since no size has been measured yet.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fragment that the system recreates (rotation, process restore) comes from the
        // no-argument constructor: it takes its activity as the context, its page index from the
        // arguments, and the design and pager from the editor, which has set them up by now.
        if (context == null) {
            context = getActivity();
            pageIndex = getArguments().getInt("pageIndex");
            editorState = ApparelEditActivity.design;
            viewPager = ((ApparelEditActivity) context).viewPager;
        }


        rootLayout = (RelativeLayout) inflater.inflate(R.layout.apparel_edit_page, container, false);
        backgroundImage = rootLayout.findViewById(R.id.imvBg);
        transparentImage = rootLayout.findViewById(R.id.imvTrans);
        pageEffectImage = rootLayout.findViewById(R.id.imvPageEffect);
        capturedLayout = rootLayout.findViewById(R.id.captured_layout);
        containerLayout = rootLayout.findViewById(R.id.lyContainer);
        pageEffectLayout = rootLayout.findViewById(R.id.lyPageEffect);

        iconImage = rootLayout.findViewById(R.id.imvIcon);
        lowIconImage = rootLayout.findViewById(R.id.imvIcon_low);
        baseLayout = rootLayout.findViewById(R.id.captured_layout_base);
        multiTouchView = rootLayout.findViewById(R.id.viewMultitouch);

        LinearLayout lyTxtCtrlBar = rootLayout.findViewById(R.id.lyTextControlBar);
        borderContainer = rootLayout.findViewById(R.id.borderContainer);

        baseLayout = rootLayout.findViewById(R.id.captured_layout_base);
        resizeBorderImage = rootLayout.findViewById(R.id.imvResizeBorder);

        RelativeLayout rlTxtEdt = rootLayout.findViewById(R.id.btnTextEdit);
        // The text edit button opens the editor for the selected frame; with nothing selected (-1)
        // it does nothing.
        rlTxtEdt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int idx = selectedIndex;

                if (idx != -1) openTextEditor(idx);
            }
        });

        refreshHandler.sendEmptyMessageDelayed(0, 100);

        rootView = rootLayout;

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Pending refreshes are dropped first so none runs after the views are released, and the
        // cached size is reset so the next view is measured again.
        refreshHandler.removeCallbacksAndMessages(null);
        releaseBitmaps();
        viewWidth = 0;
        viewHeight = 0;
        super.onDestroyView();
    }

}
