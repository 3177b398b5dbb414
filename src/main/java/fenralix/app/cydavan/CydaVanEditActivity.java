/*
 * Shows the photo-cell editor for one phone case. The case layout comes from the BookData in the
 * "PHONE_CASE_INFO" extra and the photos from the "key_param_array" list. onCreate exits when no
 * photos arrive; otherwise it posts layoutHandler. That handler polls until the container is
 * measured, fixes baseWidth and baseHeight, and fits the container to the page aspect ratio.
 * rebuildLayout then inflates the layout for the frame count, sets cell weights from frame
 * positions, and links the drag controller and layer. It calls loadCellImages to draw backgrounds
 * and icons, and fills each cell with a bitmap of its photo. selectedCell is the shared target for
 * selectCell and rotateSelectedCell.
 */
package fenralix.app.cydavan;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import app.model.BookData;
import app.model.ImageItem;

import app.cart.FrameDb;

import app.render.AppUtils;

import app.cydavan.download.FinishClickListener;
import app.cydavan.download.RotateClickListener;
import app.cydavan.download.RotateResetClickListener;
import app.cydavan.download.SaveEditClickListener;
import app.cydavan.download.ZoomInClickListener;
import app.cydavan.download.ZoomOutClickListener;

import imagetarget.ImageViewTarget;
import imagerequest.ImageRequestManager;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.drag.CydaVanDragController;
import fenralix.app.drag.CydaVanDragLayer;
import fenralix.app.drag.CydaVanImageCell;

public class CydaVanEditActivity extends FenralixBaseActivity {
    /**
     * The single highlighted cell; the child at index 1 of its parent FrameLayout is shown as its
     * selection mark. It is null until rebuildLayout picks the first cell.
     */
    public CydaVanImageCell selectedCell = null;
    public CydaVanDragController dragController;
    public BookData caseInfo;
    /**
     * Chooses between first-time setup (button wiring and auto-selecting cell 0) and a plain
     * rebuild in layoutHandler.
     */
    public boolean firstLoad = true;
    public ArrayList<ImageItem> imageItems = new ArrayList<ImageItem>();
    /**
     * The first nonzero measured size of captured_layout_parent, and 0 before that. Later layout
     * passes reuse it, so resizing the container does not feed back into its own size.
     * loadCellImages scales backgrounds by it.
     */
    public float baseWidth=0;
    public float baseHeight=0;

    public CydaVanDragLayer dragLayer;
    public FrameLayout capturedLayout;
    public RelativeLayout backgroundLayer, markLayer;

    /**
     * Four parallel arrays where index i belongs to frame i; with eight entries each, they cover
     * exactly the 1 to 8 frame layouts chosen in rebuildLayout.
     */
    public static final int[] IMAGE_CELL_IDS =
            {R.id.image_cell1, R.id.image_cell2, R.id.image_cell3, R.id.image_cell4,
                    R.id.image_cell5, R.id.image_cell6, R.id.image_cell7, R.id.image_cell8};
    public static final int[] LEFT_IMAGE_IDS =
            {R.id.imgLeft1, R.id.imgLeft2, R.id.imgLeft3, R.id.imgLeft4,
                    R.id.imgLeft5, R.id.imgLeft6, R.id.imgLeft7, R.id.imgLeft8};
    public static final int[] TOP_IMAGE_IDS =
            {R.id.imgTop1, R.id.imgTop2, R.id.imgTop3, R.id.imgTop4,
                    R.id.imgTop5, R.id.imgTop6, R.id.imgTop7, R.id.imgTop8};
    public static final int[] RIGHT_LAYOUT_IDS =
            {R.id.layoutRight1, R.id.layoutRight2, R.id.layoutRight3, R.id.layoutRight4,
                    R.id.layoutRight5, R.id.layoutRight6, R.id.layoutRight7, R.id.layoutRight8};
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cydavan_edit);
        caseInfo = (BookData)getIntent().getSerializableExtra("PHONE_CASE_INFO");

        imageItems = (ArrayList<ImageItem>)getIntent().getSerializableExtra("key_param_array");

        // An absent or empty photo list ends the screen before any layout polling starts.
        if (imageItems == null || imageItems.size() < 1) {
            finish();
            return;
        }
        // The first measurement is tried after 100 ms; layoutHandler keeps re-posting until the
        // view has a width.
        layoutHandler.sendEmptyMessageDelayed(0, 100);
        Button btn_save = findViewById(R.id.btn_save);
        btn_save.setText("적용");
    }
    /**
     * Removes any child with the drag_layer id before inflating, so repeated rebuilds do not stack
     * drag layers inside capturedLayout.
     */
    public final void rebuildLayout() {
        View child = null;
        int childCount = capturedLayout.getChildCount();
        for(int i=0;i<childCount;i++){
            if(capturedLayout.getChildAt(i).getId()==R.id.drag_layer)
                capturedLayout.removeViewAt(i);
        }

        int numCells = caseInfo.imageFrames.size();
        int layoutId = -999;
        // Pick the layout to inflate
        switch(numCells)
        {
            case 1:
                layoutId = R.layout.cydavan_1_1;
                break;
            case 2:
                layoutId = R.layout.cydavan_2_1;
                break;
            case 3:
                layoutId = R.layout.cydavan_3_1;
                break;
            case 4:
                layoutId = R.layout.cydavan_4_1;
                break;
            case 5:
                layoutId = R.layout.cydavan_5_1;
                break;
            case 6:
                layoutId = R.layout.cydavan_6_1;
                break;
            case 7:
                layoutId = R.layout.cydavan_7_1;
                break;
            case 8:
                layoutId = R.layout.cydavan_8_1;
                break;
        }
        // Frame counts outside 1 to 8, including 0, leave the id at -999 and return before the
        // cells, drag layer or backgrounds are touched.
        if(layoutId==-999)
            return;
        LayoutInflater inflater=LayoutInflater.from(this);
        // With a non-null root, inflate attaches the layout to capturedLayout and returns
        // capturedLayout itself, so the lookups below search the whole container.
        child=inflater.inflate(layoutId, capturedLayout);
        child.setVisibility(View.VISIBLE);

        // Set the cell weights from the frame positions relative to the page size
        // Apply the same program over horizontal and vertical alike
        for(int i = 0; i < numCells; i++)
        {
            View leftView= child.findViewById(LEFT_IMAGE_IDS[i]);
            View rightLayout= child.findViewById(RIGHT_LAYOUT_IDS[i]);
            View topView= child.findViewById(TOP_IMAGE_IDS[i]);
            View imageCell= child.findViewById(IMAGE_CELL_IDS[i]);

            // Horizontal weights are 1200 times a fraction of page width, and vertical weights are
            // 1800 times a fraction of page height. For example, pageWidth 600 with posX 150 and
            // width 300 gives left 300 and right 600. pageHeight 900 with posY 90 gives top 180.
            float leftWeight = 1200 * (caseInfo.imageFrames.get(i).posX / caseInfo.pageWidth);
            setLayoutWeight(leftView, leftWeight);
            float rightWeight = 1200*(caseInfo.imageFrames.get(i).width / caseInfo.pageWidth);
            setLayoutWeight(rightLayout, rightWeight);
            float topWeight = 1800*(caseInfo.imageFrames.get(i).posY / caseInfo.pageHeight);
            setLayoutWeight(topView, topWeight);
            float imageCellWeight = 1800*(caseInfo.imageFrames.get(i).height / caseInfo.pageHeight);
            setLayoutWeight(imageCell, imageCellWeight);
        }
        // Init for drag and drop

        if (dragController == null) {
            dragController = new CydaVanDragController(this);
        }
        dragLayer = findViewById(R.id.drag_layer);
        dragLayer.setDragController(dragController);
        dragController.dragLayer = dragLayer;
        loadCellImages();


        // Fill with image and choose the first item
        if (imageItems == null || imageItems.size() < 1) {
            this.finish();
        } else {
            for (int i = 0; i < numCells; i++) {
                FrameLayout imageCell = findViewById(IMAGE_CELL_IDS[i]);
                CydaVanImageCell cellImage = (CydaVanImageCell)(imageCell.getChildAt(0));
                cellImage.setDragController(dragController);

                // Requires at least as many photos as frames; with fewer, get(i) throws
                // IndexOutOfBoundsException.
                ImageItem item = imageItems.get(i);
                BookData.BookFrame frame = caseInfo.imageFrames.get(i);
                // The cell keeps a new ImageItem built from the list element rather than the
                // element itself.
                ImageItem itemCopy = new ImageItem(item);
                cellImage.cellState = itemCopy;
                // sourceIndex starts at the photo's stored orientation, and rotateSelectedCell
                // later adds to it modulo 360.
                int imageOrientation = cellImage.sourceIndex = cellImage.cellState.orientation;
                Bitmap bitmap = AppUtils.loadBitmapRotated(itemCopy.filePath, 1000, imageOrientation);
                cellImage.setImageBitmap(bitmap);
                // offsetX and offsetY hold the loaded bitmap's pixel size; rotateSelectedCell
                // refreshes them after a rotation.
                cellImage.offsetX = bitmap.getWidth();
                cellImage.offsetY = bitmap.getHeight();
                cellImage.pageBounds = frame;
                // Only the first cell is selected automatically, and only on the first load while
                // nothing is selected yet.
                if (firstLoad && i == 0 && selectedCell == null) {
                    selectedCell = cellImage; // Select first cell
                    ((FrameLayout)selectedCell.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
                }
            }
        }
    }
    /**
     * The view must carry LinearLayout.LayoutParams, otherwise the cast throws ClassCastException.
     */
    public final void setLayoutWeight(View view, float weight){
        LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)view.getLayoutParams();
        lp.weight=weight;
        view.setLayoutParams(lp);
    }
    // Waits until the layout is measured, then fits it to the case ratio and builds the cells

    public Handler layoutHandler = new Handler() {
        public void handleMessage(Message msg) {
            View iLayout= findViewById(R.id.captured_layout_parent);
            float nWidth = iLayout.getWidth();
            float nHeight = iLayout.getHeight();
			if(nWidth>0)
			{
                if(baseWidth==0){
                    baseWidth=nWidth;
                    baseHeight=nHeight;
                }
                else {
                    nWidth=baseWidth;
                    nHeight=baseHeight;
                }

                RelativeLayout.LayoutParams params =(RelativeLayout.LayoutParams) iLayout.getLayoutParams();
                // Fits the page into the measured box. For example, page 600×900 gives ratio 1.5.
                // A box of 1000×1200 (ratio 1.2) is height-bound and becomes 800×1200. A box of
                // 1000×2000 (ratio 2.0) is width-bound and becomes 1000×1500.
                float fRatio = caseInfo.pageHeight / caseInfo.pageWidth;
                float fHRatio = nHeight / nWidth;
                if( fRatio > fHRatio ){
                    params.width = (int)(nHeight / fRatio);
                    params.height = (int)nHeight;
                }else{
                    params.height = (int)(nWidth * fRatio);
                    params.width = (int)nWidth;
                }
                iLayout.setLayoutParams(params);

                if(firstLoad){
                    FrameDb db = new FrameDb(CydaVanEditActivity.this);
                    db.open();
                    db.getFrames();
                    db.db.close();

                    capturedLayout = findViewById(R.id.captured_layout);
                    backgroundLayer = findViewById(R.id.ly_bg);
                    markLayer = findViewById(R.id.ly_mk);

                    // Listeners are attached only on the first load; each gets this activity and
                    // works on the shared state such as selectedCell.
                    findViewById(R.id.btn_back).setOnClickListener(new FinishClickListener(CydaVanEditActivity.this));
                    findViewById(R.id.btn_save).setOnClickListener(new SaveEditClickListener(CydaVanEditActivity.this));
                    findViewById(R.id.btn_rotate_right).setOnClickListener(new RotateClickListener(CydaVanEditActivity.this));
                    findViewById(R.id.btn_zoomin).setOnClickListener(new ZoomInClickListener(CydaVanEditActivity.this));
                    findViewById(R.id.btn_zoomout).setOnClickListener(new ZoomOutClickListener(CydaVanEditActivity.this));
                    findViewById(R.id.btn_format).setOnClickListener(new RotateResetClickListener(CydaVanEditActivity.this));
                    rebuildLayout();
                } else {
                    rebuildLayout();
                    // loadCellImages has already run inside rebuildLayout, so this second call
                    // replaces the background and mark views once more.
                    loadCellImages();
                }
                // Hides the loading overlay and stops the loadingHandler5 loop once the layout has
                // been built.
                if(findViewById(R.id.layoutLoading)!=null)
                    findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                loadingHandler5.removeMessages(0);
            }else
				layoutHandler.sendEmptyMessageDelayed(0, 100);

        }
    };

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Back only finishes this screen, without saving edits.
        this.finish();
    }
    /**
     * Hides the previous cell's mark and shows the new one's. Passing the already selected cell
     * hides its mark and then shows it again.
     */
    public void selectCell(CydaVanImageCell cell){
        if(selectedCell!=null){
            ((FrameLayout)selectedCell.getParent()).getChildAt(1).setVisibility(View.GONE);
        }
        selectedCell=cell;
        ((FrameLayout)cell.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
    }
    public void loadCellImages(){
        // Backgrounds are scaled to the page size fitted in layoutHandler.
        float scale = Math.min(baseHeight/caseInfo.pageHeight, baseWidth/caseInfo.pageWidth);
        backgroundLayer.removeAllViews();
        markLayer.removeAllViews();
        try {
            for (BookData.BookBackground back : caseInfo.backgrounds) {
                String fullPath = back.getFullPath();
                FileInputStream fi = new FileInputStream(fullPath);
                BitmapDrawable drawable = new BitmapDrawable(fi);
                ImageView imgv = new ImageView(this);
                imgv.setScaleType(ImageView.ScaleType.FIT_XY);
                // Each view spans from 0 to the item's far edge, and left/top padding pushes the
                // image to its position. For example, posX 30 and width 300 at scale 1.333 give a
                // view 440 wide with padding 40, leaving 400 px of image.
                int width = (int)(back.posX*scale+back.width*scale);
                int height = (int)(back.posY*scale+back.height*scale);

                LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(width, height);
                imgv.setLayoutParams(lParams);
                imgv.setPadding((int)(back.posX*scale), (int)(back.posY*scale), 0, 0);
                imgv.setImageDrawable(drawable);
                backgroundLayer.addView(imgv);
            }

            // Icons go to markLayer in the same way that backgrounds go to backgroundLayer.
            for (BookData.BookIcon icon : caseInfo.icons) {
                String fullPath = icon.getFullPath();
                FileInputStream fi = new FileInputStream(fullPath);
                BitmapDrawable drawable = new BitmapDrawable(fi);
                ImageView imgv = new ImageView(this);
                imgv.setScaleType(ImageView.ScaleType.FIT_XY);

                int width = (int)(icon.posX*scale+icon.width*scale);
                int height = (int)(icon.posY*scale+icon.height*scale);

                LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(width, height);
                imgv.setLayoutParams(lParams);
                imgv.setPadding((int)(icon.posX*scale), (int)(icon.posY*scale), 0, 0);
                imgv.setImageDrawable(drawable);
                markLayer.addView(imgv);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
    /**
     * Requires a selected cell showing a BitmapDrawable. Rotating by 90 turns a 400×300 bitmap
     * into a 300×400 one.
     */
    public void rotateSelectedCell(int rotateDegree) {
        int width=0;
        int height=0;

        Matrix matrix=null;

        BitmapDrawable drawable = (BitmapDrawable) selectedCell.getDrawable();
        Bitmap bitmap = drawable.getBitmap();
        if(bitmap==null)
            return;

        width=bitmap.getWidth();
        height=bitmap.getHeight();
        matrix=new Matrix();
        matrix.postRotate(rotateDegree);
        try {
            Bitmap newBitMap = Bitmap.createBitmap(bitmap, 0, 0, width,
                    height, matrix, true);
            BitmapDrawable oldDrawable=drawable;
            Bitmap oldBitmap=oldDrawable.getBitmap();
            // The old bitmap is recycled only after the rotated copy exists; on OutOfMemoryError
            // the cell keeps its old bitmap and a toast is shown.
            oldBitmap.recycle();
            oldDrawable.setCallback(null);

            // The view's image matrix is saved before the bitmap swap and restored afterwards,
            // keeping the cell's zoom and pan.
            Matrix oldImageMatrix = selectedCell.getImageMatrix();
            selectedCell.setImageBitmap(newBitMap);
            selectedCell.setImageMatrix(oldImageMatrix);
            // Store the size of the rotated bitmap
            selectedCell.offsetX=newBitMap.getWidth();
            selectedCell.offsetY=newBitMap.getHeight();
        } catch (OutOfMemoryError e) {
            Toast.makeText(this, "메모리 부족으로 인해 사진을 회전할수 없습니다.", Toast.LENGTH_SHORT).show();
        }
        // Runs whether or not the rotation succeeded. The angle accumulates modulo 360, so 270
        // plus 90 gives 0.
        selectedCell.fitImageToView();
        selectedCell.sourceIndex=(selectedCell.sourceIndex+rotateDegree)%360;
    }
    /**
     * Each message reloads the loading_icon resource into imgLoading and re-posts itself every 100
     * ms until layoutHandler removes message 0 or imgLoading is absent.
     */
    public Handler loadingHandler5 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(findViewById(R.id.imgLoading)==null)
                return;
            try {
                ImageViewTarget imageViewTarget = new ImageViewTarget(findViewById(R.id.imgLoading));
                ImageRequestManager.with(CydaVanEditActivity.this).load(R.raw.loading_icon).into(imageViewTarget);
            } catch (Exception e) {
                e.printStackTrace();
            }


            Log.e("LoadingImageHandler", "Cur Image index = " + 0);

            loadingHandler5.sendEmptyMessageDelayed(0, 100);
        }
    };

}
