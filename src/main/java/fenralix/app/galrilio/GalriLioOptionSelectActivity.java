/*
 * Lets the user pick cover type, book size, page count and leather colour for a chosen design,
 * shows a swipeable preview and a price, then opens the editor with a Book built from those
 * choices. onCreate reads the design, product id, page ranges, leather catalog and design bundle
 * from the Intent, builds the page labels and leather thumbnails, then calls refreshOptions. Every
 * change of cover, size, page count or leather updates the shared index fields and calls
 * refreshOptions again, which rebuilds the preview pages, price and check marks from that state.
 * Cover and size changes also recompute productId and may swap design for a matching variant from
 * designList.
 */
package fenralix.app.galrilio;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import app.galrilio.ui.Book;
import app.galrilio.ui.BookBundle;
import app.galrilio.ui.PageItem;

import imageloader.ImageLoader;
import image.ImageRequest;
import image.ImageTransformation;

import java.text.DecimalFormat;
import java.util.ArrayList;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.WebViewActivity;

import app.render.FlipperTouchListener;
import app.render.PageRenderer;
import app.render.AppUtils;

import app.upload.SelectOptionDialog;

/**
 * 다이카북 옵션을 선택한다.
 *
 * 페이지수, 커버, 가죽, 사이즈를 선택하고 제작을 시작한다.
 *
 */
public class GalriLioOptionSelectActivity extends FenralixBaseActivity implements View.OnClickListener, FlipperTouchListener.PageChangeListener {

    // 커버 종류 및 책크기
    public String[] coverCodes		= {"H", "S", "L"};
    /**
     * Index into coverCodes: 0 hard, 1 soft, 2 leather. Starts on soft cover. refreshOptions and
     * the make button treat -1 as no cover chosen.
     */
    public int coverIndex 			= 1;
    public String[] sizeCodes 	= {"6x6", "8x8", "10x10", "7x5", "10x8"};
    public String[] sizeInchLabels = {"6x6 inch", "8x8 inch", "10x10 inch", "7x5 inch", "10x8 inch"};
    public String[] sizeCmLabels 	= {"15cm x 15cm", "20cm x 20cm", "25cm x 25cm", "17.5cm x 12.2cm", "25cm x 20cm"};
    /**
     * sizeCodes, sizeInchLabels and sizeCmLabels are parallel arrays, all indexed by sizeIndex.
     * onCreate sets it to the product's size; 8x8 when none matches.
     */
    public int sizeIndex = 1;
    /**
     * Product code from PageRenderer.sizeCodeToId that carries both size and cover type;
     * getPaperSizeName2 and getCoverTypeCode read these back. It is recomputed on every cover or
     * size change and inside refreshOptions.
     */
    public int productId;

    /**
     * Index into pageNames. It also scales the per-page price in refreshOptions and the page count
     * in the built Book.
     */
    public int pageIndex			= 0;
    /**
     * Index into leatherData.groups and, in the same order, into the children of leatherLayout.
     */
    public int leatherIndex		= 0;

    // 선택된 디자인 정보 
    public BookData design;

    // 가능한 페이지 정보 
    public ArrayList<BookElement> 	coverRanges;
    /**
     * Page-count labels such as "24 P", filled once in onCreate from the soft-cover range. Read by
     * refreshOptions and the page dialog.
     */
    public String[]                    pageNames;
    /**
     * Each group supplies a selected and an unselected thumbnail, per-size preview images, and the
     * ids copied into the Book.
     */
    public DesignCatalog 			leatherData;

    // 미리보기
    public ViewFlipper 		previewFlipper;
    public FlipperTouchListener 		previewPager;
    /**
     * Design variants searched when cover or size changes, so the current design can move to the
     * variant for the new product.
     */
    public ArrayList<BookData> designList = new ArrayList<BookData>();

    // 미리보기 이미지 크기 (높이가 변화하기 때문에 너비에 따라 scale한다.)
    public ImageTransformation imageTransform = new ImageTransformation() {

        // Scales to the display width minus 10dp and keeps the aspect ratio. For example, w = 1050
        // and a 500x700 bitmap give a height of 1050/500*700 = 1470. The input is recycled only
        // when a new bitmap was made, because createScaledBitmap can return the input itself.
        @Override
        public Bitmap transform(Bitmap bitmap) {
            Bitmap result;
            int w;
            w = getWindowManager().getDefaultDisplay().getWidth() - PageRenderer.dpToPx(GalriLioOptionSelectActivity.this, 10.0f);
            result = Bitmap.createScaledBitmap(bitmap, w, (int)((float)w / (float)bitmap.getWidth()*bitmap.getHeight()), false);
            if(result != bitmap) { bitmap.recycle(); }
            return result;
        }

        // Constant key, so the computed width is not part of it.
        @Override
        public String key() { return "transformation desiredWidth"; }
    };

    public LinearLayout 			leatherLayout;

    public String 					categoryUrl;

    /**
     * Passed unchanged into Book.pageItems when the book is made.
     */
    public ArrayList<PageItem> designOptions = new ArrayList<PageItem>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.galrilio_option_select);

        // The starting design. Cover and size changes may replace it with an entry from
        // designList.
        design = (BookData) getIntent().getSerializableExtra("Design");
        productId = getIntent().getIntExtra("Product", 1);
        // The size shown and kept on a cover change is the product's own.
        for (int i = 0; i < sizeCodes.length; i++)
            if (sizeCodes[i].equals(PageRenderer.getPaperSizeName2(productId))) sizeIndex = i;
        // Page ranges per product kind. Only the product size's soft-cover entry is read below.
        coverRanges = (ArrayList<BookElement>) getIntent().getSerializableExtra("CoverRange");
        leatherData= (DesignCatalog) getIntent().getSerializableExtra("Leather");
        categoryUrl = getIntent().getStringExtra("Category_URL");

        // One bundle supplies both the page items and the design variants.
        BookBundle bundle = (BookBundle) getIntent().getSerializableExtra("DesingList");
        designOptions = bundle.items;

        designList = bundle.books;

        // 소프트커버 범위에서 페이지수 목록을 만든다.
        for(BookElement element : coverRanges) {
            // The kind matched is the size name plus "^S", e.g. "8x8^S". pageNames is set only
            // when such an entry exists.
            if(element.kind.equals(
                    PageRenderer.getPaperSizeName2(productId) + "^" + "S")) {
                pageNames = new String[element.points.size()];
                for(int j=0; j<element.points.size(); j++) {
                    // Each range point's index becomes a label, e.g. 24 gives "24 P".
                    // refreshOptions appends "ages" to it.
                    pageNames[j] = element.points.get(j).index + " P";
                }
            }
        }

        // All option rows and buttons go to this activity's onClick, except the leather items,
        // which get their own listeners below.
        previewFlipper = findViewById(R.id.flipper);
        ((TextView)findViewById(R.id.txtPage)).setOnClickListener(this);
        ((Button)findViewById(R.id.btnMake)).setOnClickListener(this);
        ((Button)findViewById(R.id.btnBack)).setOnClickListener(this);
        ((Button)findViewById(R.id.btnInformation)).setOnClickListener(this);
        findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
        findViewById(R.id.btnGoNextPage).setOnClickListener(this);

        findViewById(R.id.layoutSize).setOnClickListener(this);

        findViewById(R.id.layoutCoverHard).setOnClickListener(this);
        findViewById(R.id.layoutCoverSoft).setOnClickListener(this);
        findViewById(R.id.layoutCoverLeather).setOnClickListener(this);

        ((TextView) findViewById(R.id.txtDesign)).setText(design.fontFace);

        leatherLayout = findViewById(R.id.layoutLeathers);
        // Starts empty so child position k matches group k, which the click handler relies on.
        leatherLayout.removeAllViews();
        for(int i=0; i < leatherData.groups.size(); i++ ) {
            final DesignCatalog.DesignGroup group = leatherData.groups.get(i);
            View v = new View(GalriLioOptionSelectActivity.this);
            LayoutInflater inflater;
            inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.galrilio_leather_items, null);
            // The selected group shows backgroundFile and the others show layoutFile. Both images
            // go into the same imgLeather view.
            if(i == leatherIndex) {
                imageLoader.displayImage(group.backgroundFile,
                        v.findViewById(R.id.imgLeather), displayOptions);
            } else {
                imageLoader.displayImage(group.layoutFile,
                        v.findViewById(R.id.imgLeather), displayOptions);
            }
            final ViewGroup container = leatherLayout;
            // The tag holds the group index that the click handler reads back.
            v.setTag(i);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 선택한 가죽정보 활성화
                    int index = (Integer) v.getTag();
                    leatherIndex = index;
                    DesignCatalog.DesignGroup selectedGroup = leatherData.groups.get(index);
                    imageLoader.displayImage(selectedGroup.backgroundFile,
                            v.findViewById(R.id.imgLeather), displayOptions);
                    // 다른 가죽정보들은 비활성화
                    for(int k = 0; k < container.getChildCount(); k++) {
                        if(index == k) continue;
                        View kView = container.getChildAt(k);
                        DesignCatalog.DesignGroup otherGroup = leatherData.groups.get(k);
                        imageLoader.displayImage(otherGroup.layoutFile,
                                kView.findViewById(R.id.imgLeather), displayOptions);
                    }
                    // Redraws so a leather-cover preview uses the new group's image.
                    refreshOptions();
                }
            });
            leatherLayout.addView(v);
        }


        // First render of previews, labels and price from the initial state.
        refreshOptions();

    }

    @Override
    public void onBackPressed() {
        // 다이카북 디자인선택 화면으로 이동한다.
        Intent intent = new Intent(GalriLioOptionSelectActivity.this, GalriLioDesignSelectActivity.class);
        // Starts the design selection screen anew instead of returning to a back-stack entry.
        // finish removes this screen, and (0,0) suppresses the transition.
        startActivity(intent);
        finish();
        overridePendingTransition(0,0);
    }

    /**
     * Rebuilds the whole screen from coverIndex, sizeIndex, pageIndex, leatherIndex and design. It
     * is called after every option change and also rewrites productId so that its cover type
     * matches coverIndex.
     */
    public void refreshOptions() {

        ((TextView) findViewById(R.id.txtDetailTitle)).setText(design.fontFace);

        ArrayList<String> previewImages = new ArrayList();
        String 	image = null;

        if(coverIndex == 2) {
            if(coverIndex == 2) {
                // Keeps the size part of productId and sets the cover to leather, e.g. "8x8"
                // becomes "8x8^L".
                productId = PageRenderer.sizeCodeToId(
                        PageRenderer.getPaperSizeName2(productId) + "^" + "L");
                ((RelativeLayout)findViewById(R.id.layoutCoverKind)).setVisibility(View.VISIBLE);
                // Takes the first image of the chosen leather group whose imageId contains the
                // size name. The break keeps this to one cover preview; with no match the preview
                // starts at the inner pages.
                for(DesignCatalog.DesignImageInfo info : leatherData.groups.get(leatherIndex).images) {
                    if(info.imageId.contains(
                            PageRenderer.getPaperSizeName2(productId))) {
                        previewImages.add(info.fileName);
                        break;
                    }
                }
            }
        } else {
            ((RelativeLayout)findViewById(R.id.layoutCoverKind)).setVisibility(View.GONE);
            // The hard-cover preview comes from design.sizeLabel and the soft-cover preview from
            // design.commentText. productId is re-coded with H or S.
            if(coverIndex == 0) {
                image = design.sizeLabel;
                productId = PageRenderer.sizeCodeToId(
                        PageRenderer.getPaperSizeName2(productId) + "^" + "H");
            } else {
                image = design.commentText;
                productId = PageRenderer.sizeCodeToId(
                        PageRenderer.getPaperSizeName2(productId) + "^" + "S");
            }
            previewImages.add(image);
        }

        // Adds one preview URL per non-cover item. Cover items are skipped because the cover image
        // was added above.
        for(int i=0; i<design.coverItems.size(); i++) {
            if(design.coverItems.get(i).attrType.equals("cover")) continue;
            AppUtils.getServerUrl(this);
            previewImages.add("https://app.photobook.example/" + "download/galrilio_v2/preview/" +
                    design.coverItems.get(i).attrImage);
        }

        LayoutInflater inflater;

        // The flipper is cleared and refilled on each call, and previewPager is replaced so the
        // prev/next buttons act on the current pages.
        previewFlipper.removeAllViews();
        for(int i=0; i < previewImages.size(); i++) {
            inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View pageView = inflater.inflate(R.layout.galrilio_preview_node, null);
            ImageView imageItem = pageView.findViewById(R.id.imgPreview);
            imageItem.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            previewFlipper.addView(pageView);
            ImageRequest request = ImageLoader.get().load(previewImages.get(i));
            request.transform(imageTransform);
            request.into(imageItem, null);
            imageItem.setAdjustViewBounds(true);

            // Page 0 is the cover. Only the inner pages get the gray border.
            if(i != 0) {
                imageItem.setBackgroundResource(R.drawable.bg_rect_border_gray);
            }
        }
        previewPager = new FlipperTouchListener(GalriLioOptionSelectActivity.this, previewFlipper);
        previewFlipper.setOnTouchListener(previewPager);

        ((TextView)findViewById(R.id.txtInchSize)).setText(sizeInchLabels[sizeIndex]);
        ((TextView)findViewById(R.id.txtCmSize)).setText(sizeCmLabels[sizeIndex]);

        if(coverIndex == 0) {
            findViewById(R.id.imgPhotoHardChecked).setVisibility(View.VISIBLE);
            findViewById(R.id.imgTextHardChecked).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.txtHardCovertype)).setTextColor(Color.parseColor("#5DC2E8"));
        } else {
            findViewById(R.id.imgPhotoHardChecked).setVisibility(View.GONE);
            findViewById(R.id.imgTextHardChecked).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.txtHardCovertype)).setTextColor(Color.parseColor("#262626"));
        }

        if(coverIndex == 1) {
            findViewById(R.id.imgPhotoSoftChecked).setVisibility(View.VISIBLE);
            findViewById(R.id.imgTextSoftChecked).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.txtSoftCovertype)).setTextColor(Color.parseColor("#5DC2E8"));
        } else {
            findViewById(R.id.imgPhotoSoftChecked).setVisibility(View.GONE);
            findViewById(R.id.imgTextSoftChecked).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.txtSoftCovertype)).setTextColor(Color.parseColor("#262626"));
        }

        if(coverIndex == 2) {
            findViewById(R.id.imgPhotoLeatherChecked).setVisibility(View.VISIBLE);
            findViewById(R.id.imgTextLeatherChecked).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.txtLeatherCovertype)).setTextColor(Color.parseColor("#5DC2E8"));
        } else {
            findViewById(R.id.imgPhotoLeatherChecked).setVisibility(View.GONE);
            findViewById(R.id.imgTextLeatherChecked).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.txtLeatherCovertype)).setTextColor(Color.parseColor("#262626"));
        }

        ((TextView)findViewById(R.id.txtPage)).setText(pageNames[pageIndex] + "ages");

        // Each step of pageIndex adds one page price to the base. With pageIndex 3, sell is the
        // selling price plus 3 times the page price, and the discounted price adds the same amount
        // to the cover discount price.
        int sell = PageRenderer.getSellingPrice(GalriLioOptionSelectActivity.this, productId)
                + PageRenderer.getPagePrice(GalriLioOptionSelectActivity.this, productId) * pageIndex * 1;
        int discount = PageRenderer.getCoverDiscountPrice(GalriLioOptionSelectActivity.this, productId)
                + PageRenderer.getPagePrice(GalriLioOptionSelectActivity.this, productId) * pageIndex * 1;
        // Groups thousands, e.g. 25000 becomes "25,000원". The selling price is then struck through
        // so the discounted price reads as the current one.
        DecimalFormat formatter = new DecimalFormat("#,##0");
        ((TextView)findViewById(R.id.txtSellingPrice)).setText(
                formatter.format(sell) + "원");
        ((TextView)findViewById(R.id.txtSellingPrice)).
                setPaintFlags(((TextView)findViewById(R.id.txtSellingPrice)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        ((TextView)findViewById(R.id.txtDiscountPrice)).setText(
                formatter.format(discount) + "원");

        // Gray when no cover is chosen (-1), matching the guard in the btnMake case.
        if(coverIndex == -1) {
            ((Button)findViewById(R.id.btnMake)).setBackgroundColor(Color.parseColor("#9c9c9c"));
        } else {
            ((Button)findViewById(R.id.btnMake)).setBackgroundColor(Color.parseColor("#222450"));
        }
    }

    @Override
    public void onClick(View v) {
        final SelectOptionDialog dialog;
        switch(v.getId()) {
            // Opens on the current selection. pageIndex changes only when the dialog reports a
            // selection on dismiss.
            case R.id.txtPage:
                dialog = new SelectOptionDialog(GalriLioOptionSelectActivity.this,
                        pageNames, pageIndex);
                dialog.title = "페이지수 선택";
                dialog.show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dl) {
                        SelectOptionDialog d = (SelectOptionDialog)dl;
                        if(d.selected) {
                            pageIndex = d.selectedIndex;
                            refreshOptions();
                        }
                    }
                });
                break;
            case R.id.btnMake: {
                // Refuses to build a book without a cover choice.
                if(coverIndex == -1) {
                    Toast.makeText(this, "커버를 선택해주세요.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // 작업의 단위를 설정한다.
                Book book = new Book();
                book.version = productId;
                book.design = design;
                book.leatherData = leatherData;
                book.fontStyle = design.fontStyle;
                book.bookData = design;
                book.styleName = design.fontStyle;
                // bookId and the group fields come from the current leather group, whatever cover
                // type is chosen.
                book.bookId = leatherIndex;
                book.groupId = leatherData.groups.get(leatherIndex).groupId;
                book.groupName = leatherData.groups.get(leatherIndex).groupName;
                book.thumbnailName = leatherData.groups.get(leatherIndex).thumbnailName;
                // Page count from the page index, e.g. index 0 gives 16 and index 3 gives 22.
                book.maxPages = 16 + pageIndex * 2;
                book.pageItems = designOptions; // 디자인된 정보를 담는다.
                book.fontFace = design.fontFace;
                // 에디터 화면으로 이동한다.
                Intent intent = new Intent(GalriLioOptionSelectActivity.this, GalriLioDesignUpdateActivity.class);
                intent.putExtra("GalriLio", book);
                startActivity(intent);
                // The editor replaces this screen, and (0,0) suppresses the transition.
                finish();
                overridePendingTransition(0,0);
                break;
            }
            case R.id.btnBack:
                onBackPressed();
                break;
            case R.id.btnGoPrevPage:
                previewPager.showPrevious();
                break;
            case R.id.btnGoNextPage:
                previewPager.showNext();
                break;
            case R.id.btnInformation:
                Intent infoIntent = new Intent(GalriLioOptionSelectActivity.this, WebViewActivity.class);
                infoIntent.putExtra("TITLE", "상품안내");
                infoIntent.putExtra("URL", categoryUrl);
                startActivity(infoIntent);
                break;
            case R.id.layoutCoverHard:
            case R.id.layoutCoverSoft:
            case R.id.layoutCoverLeather:
                // Maps the tapped row to coverIndex: hard 0, soft 1, leather 2.
                if(v.getId() == R.id.layoutCoverHard) {
                    coverIndex = 0;
                } else if(v.getId() == R.id.layoutCoverSoft) {
                    coverIndex = 1;
                } else {
                    coverIndex = 2;
                }
                // Combines the current size with the new cover, e.g. "10x10" and "S" give the id
                // for "10x10^S".
                productId = PageRenderer.sizeCodeToId(
                        sizeCodes[sizeIndex] + "^" + coverCodes[coverIndex]);
                // 현재 디자인을 타 품목에 맞는 디자인으로 바꾼다.
                for(BookData book: designList) {
                    // Looks for a variant with the same font colour and font style whose
                    // frontImage contains "10x10^S" for hard or soft, or just "10x10" for leather.
                    // The first match wins; with none, design stays as it was.
                    if(design.fontColorName.equals(book.fontColorName) &&
                            book.frontImage.contains(PageRenderer.getPaperSizeName2(productId) + (PageRenderer.getCoverTypeCode(productId).equals("L") ? "" : "^" + PageRenderer.getCoverTypeCode(productId))) &&
                            book.fontStyle.equals(design.fontStyle)) {
                        design = book;
                        break;
                    }
                }
                refreshOptions();
                break;
            case R.id.layoutSize:
                // Lists the inch labels and starts on the current size.
                dialog = new SelectOptionDialog(GalriLioOptionSelectActivity.this,
                        sizeInchLabels, sizeIndex);
                dialog.title = "사이즈 선택";
                dialog.show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dl) {
                        SelectOptionDialog d = (SelectOptionDialog)dl;
                        if(d.selected) {
                            sizeIndex = d.selectedIndex;
                            // Keeps the cover type and changes only the size part of productId.
                            productId = PageRenderer.sizeCodeToId(
                                    sizeCodes[sizeIndex] + "^" + coverCodes[coverIndex]);
                            for(BookData book: designList) {
                                // Same matching rule as the cover case: leather matches on the
                                // size name alone, other covers on size plus "^" plus cover code.
                                if(PageRenderer.getCoverTypeCode(productId).equals("L")) {
                                    if(design.fontColorName.equals(book.fontColorName) &&
                                            book.frontImage.contains(PageRenderer.getPaperSizeName2(productId)) &&
                                            book.fontStyle.equals(design.fontStyle)) {
                                        design = book;
                                        break;
                                    }
                                } else {
                                    if(design.fontColorName.equals(book.fontColorName) &&
                                            book.frontImage.contains(PageRenderer.getPaperSizeName2(productId) + "^" + PageRenderer.getCoverTypeCode(productId)) &&
                                            book.fontStyle.equals(design.fontStyle)) {
                                        design = book;
                                        break;
                                    }
                                }
                            }
                            refreshOptions();
                        }
                    }
                });
                break;
        }
    }

    /**
     * Preview page changes leave every option and the price untouched.
     */
    @Override
    public void onPageChanged(int index) {

    }

}
