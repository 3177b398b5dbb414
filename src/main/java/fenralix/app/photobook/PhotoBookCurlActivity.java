/*
 * Shows the photo book's rendered pages one ViewPager item at a time and lets the user step
 * through them, go back to the cover screen or save the book into the cart. onCreate reads the
 * Project and the new-make flag from the intent and needs the static pages list to be filled. It
 * also publishes the book's page records through curlPages before it builds the adapter. Page
 * changes all pass through onPageSelected, which keeps currentPage and the captions in step. The
 * next and previous buttons are throttled by navigationEnabled and enableHandler. Save runs
 * CurlTask, which writes the cover preview and the cart record and then shows the cart prompt.
 */
package fenralix.app.photobook;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import app.background.PhotoBookPagerAdapter;
import app.cart.CartStore;
import app.model.BookPage;
import app.model.ProjectPage;
import app.model.Project;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.CartMoveConfirmDialog;
import app.upload.ConfirmDialog;
import app.upload.LoadingDialog;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

/**
 * Page preview and edit screen of the photo book: the rendered pages (built by the cover screen)
 * in a ViewPager of page fragments, previous/next buttons, back to the cover screen, and save
 * into the cart.
 */
public class PhotoBookCurlActivity extends FenralixBaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /** Pages shown; the cover screen builds them before it starts this screen. */
    public static Vector<BookPage> pages;
    /** The book's page records while this screen is open (the settings screen reorders photos in them). */
    public static Vector<ProjectPage> curlPages;

    public Project photoBook;
    /**
     * Carried back unchanged to the cover screen when the user returns there.
     */
    public boolean newMake;
    /** The page fragment shows the "write text" help once, then clears this. */
    public boolean showWriteTextHelp = true;
    /**
     * Index of the shown ViewPager item; 0 is the cover spread.
     */
    public int currentPage = 0;
    public boolean navigationEnabled = true;
    public ViewPager viewPager;
    public PhotoBookPagerAdapter pageAdapter;

    /** Re-enables the page buttons 100 ms after a tap, which drops rapid repeats. */
    public Handler enableHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            navigationEnabled = true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.snsbookedit);
        // Keeps the display awake while the user edits.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        photoBook = (Project) getIntent().getSerializableExtra("PHOTO_BOOK");
        newMake = getIntent().getBooleanExtra("NEW_MAKE", false);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnSave).setOnClickListener(this);
        findViewById(R.id.btnGoNextPage).setOnClickListener(this);
        findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
        viewPager = findViewById(R.id.viewpager);
        // With no pages or no book there is nothing to page through, so the screen closes and
        // curlPages keeps its earlier value.
        if (pages == null || pages.size() < 1 || photoBook == null) {
            finish();
            return;
        }
        // This is the same Vector object, so photo reorders made through curlPages change the
        // photoBook.pages that CurlTask saves.
        curlPages = photoBook.pages;
        // The adapter's item count is pages.size(), so ViewPager positions line up with the
        // indices of pages.
        pageAdapter = new PhotoBookPagerAdapter(getSupportFragmentManager(), pages.size(), this, photoBook, viewPager, false);
        viewPager.setAdapter(pageAdapter);
        viewPager.addOnPageChangeListener(this);
        // currentPage is still 0 here, so the screen opens on the cover.
        viewPager.setCurrentItem(currentPage);
        showPageTitles();
    }

    /** Left and right captions: the cover, then two numbered pages per spread. */
    public void showPageTitles() {
        TextView left = findViewById(R.id.txtLeftPageTitle);
        TextView right = findViewById(R.id.txtRightPageTitle);
        if (left == null || right == null) return;
        if (currentPage == 0) {
            left.setText("커버-뒤");
            right.setText("커버-앞");
        } else {
            // Two numbered pages per spread. For example, currentPage 1 shows pages 1 and 2, and
            // currentPage 3 shows pages 5 and 6.
            left.setText((currentPage * 2 - 1) + "페이지");
            right.setText((currentPage * 2) + "페이지");
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Runs for swipes and for setCurrentItem calls from the buttons alike, so currentPage
        // always follows what is on screen.
        currentPage = position;
        showPageTitles();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onBackPressed() {
        // Nothing is discarded until the user confirms; dismissing the dialog without confirming
        // leaves the user on this screen.
        final Dialog dialog = new ConfirmDialog(this, "편집중이던 내용을 저장하지 않고\n커버 설정으로 이동하시겠습니까?");
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The cover screen gets the current photoBook, edits included, along with the
                // original newMake flag.
                if (((ConfirmDialog) dialogInterface).confirmed) {
                    Intent intent = new Intent(PhotoBookCurlActivity.this, PhotoBookCoverActivity.class);
                    intent.putExtra("PHOTO_BOOK", photoBook);
                    intent.putExtra("NEW_MAKE", newMake);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnBack) {
            onBackPressed();
            return;
        }
        // Back and save come before the throttle check, so rapid taps do not block them.
        if (id == R.id.btnSave) {
            new CurlTask().execute();
            return;
        }
        // A second page tap within 100 ms of the first is ignored.
        if (!navigationEnabled) return;
        navigationEnabled = false;
        if (id == R.id.btnGoNextPage) {
            // The last position is pages.size() - 1. For example, with 10 pages a next tap on
            // position 9 only shows the notice.
            if (currentPage >= pages.size() - 1) {
                Toast.makeText(this, "마지막 페이지 입니다", Toast.LENGTH_SHORT).show();
            } else {
                viewPager.setCurrentItem(currentPage + 1);
            }
        } else if (id == R.id.btnGoPrevPage) {
            if (currentPage == 0) {
                Toast.makeText(this, "첫 페이지 입니다", Toast.LENGTH_SHORT).show();
            } else {
                viewPager.setCurrentItem(currentPage - 1);
            }
        }
        // Sent after every accepted page tap, including ones that only show a notice, so
        // navigation always turns back on.
        enableHandler.sendEmptyMessageDelayed(0, 100);
    }

    /**
     * Saves the book into the cart: the cover preview as "<createdTime>.png" in the photo book
     * folder, then the book record with its cart row. Then asks whether to open the cart
     * (CurlDismissListener).
     */
    public class CurlTask extends AsyncTask<Void, Void, Void> {
        public final PhotoBookCurlActivity activity = PhotoBookCurlActivity.this;
        public LoadingDialog progressDialog;

        @Override
        public void onPreExecute() {
            progressDialog = new LoadingDialog(PhotoBookCurlActivity.this);
            // Not cancelable, so the dialog cannot be dismissed while the cart is being written.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The first page is the cover spread. If rendering or writing the file throws, the
                // error is logged and the cart save below still runs, just without a fresh
                // preview.
                Bitmap thumbnail = PageRenderer.renderPageBitmap(PhotoBookCurlActivity.this, photoBook, pages.get(0));
                if (thumbnail != null) {
                    // For example, a createdTime of 42 writes the file 42.png under photobookPath.
                    File file = new File(String.format("%s%s.png", StoragePaths.photobookPath, String.valueOf(photoBook.createdTime)));
                    FileOutputStream out = new FileOutputStream(file);
                    thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The store is opened before saveBook and its dbHelper is closed after it, all on the
            // background thread.
            CartStore store = new CartStore(PhotoBookCurlActivity.this);
            store.open();
            store.saveBook(photoBook, null, PhotoBookCurlActivity.this);
            store.dbHelper.close();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // dismiss can throw IllegalArgumentException when the dialog's window is no longer
            // attached; the error is logged so the cart prompt still appears.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            progressDialog = null;
            Dialog dialog = new CartMoveConfirmDialog(PhotoBookCurlActivity.this, "장바구니에 저장이 완료되었습니다");
            dialog.show();
            dialog.setOnDismissListener(new CurlDismissListener(this));
        }
    }
}
