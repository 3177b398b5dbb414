/*
 * Lists the photo-frame libraries of one category in a two-column grid and lets the user search
 * them, filter to liked ones and open one. onCreate reads the category and ChangePhoto flag from
 * the launching intent, loads the grouped list from PhotoFrameLibrary, sizes the columns and reads
 * liked ids from the LIBRARY_LIKE table. onResume binds a fresh CategoryGridAdapter over
 * libraryItems. The like toggle and search each replace libraryItems with a new query result, then
 * refreshView switches between the grid and the empty-state layout. Every exit starts another
 * screen, finishes this one and turns off the transition animation.
 */
package fenralix.app.photoframe;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.model.BookmarkStore;
import app.model.LayerInfo;

import app.cart.LibraryLikeDb;

import app.catalog3.PhotoFrameLibrary;

import app.render.PageRenderer;

import app.upload.OkMessageDialog;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

import com.squareup.picasso.Transformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class PhotoFrameLibraryCategoryActivity extends FenralixBaseActivity implements
        View.OnClickListener {

    /**
     * Reads libraryItems and likedIds from the enclosing activity on every call, so replacing the
     * list and notifying the adapter changes what the grid shows.
     */
    public class CategoryGridAdapter extends BaseAdapter {

        public LayoutInflater inflater;

        public CategoryGridAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // libraryItems is loaded in onCreate, before onResume creates this adapter.
            return libraryItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for every position; getView reads libraryItems directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            LayerInfo item = libraryItems.get(position);

            if (item == null)
                return null;

            // Inflates only when the grid offers no recycled view to reuse.
            if (view == null) {

                view = inflater.inflate(R.layout.sellibrarycategory_item,
                        null);
            }

            // posX/posY act as the item's aspect ratio. An item of 300x400 in a 500px column
            // gets a height of 666, plus 20dp for the label. Height is set on recycled views
            // too, so each cell takes its own item's height.
            int aspectHeight = item.posY;
            int aspectWidth = item.posX;

            int height = (int) (aspectHeight / ((float) aspectWidth / gridItemWidth));

            height += PageRenderer.dpToPx(
                    PhotoFrameLibraryCategoryActivity.this, 20);

            view.setLayoutParams(new AbsListView.LayoutParams(gridItemWidth,
                    height));

            ImageView thumbImage = view
                    .findViewById(R.id.thumbImage);

            // Loads the thumbnail from PhotoFrameLibrary.thumbUrl plus the item's source and
            // scales it with thumbTransform; an OutOfMemoryError thrown here is printed instead of
            // crashing.
            try {
                RequestCreator request = Picasso.get().load(
                        PhotoFrameLibrary.thumbUrl
                                + item.source);
                request.transform(thumbTransform);
                request.into(thumbImage, null);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            ((TextView) view.findViewById(R.id.txtLibraryTitle))
                    .setText(item.type);

            // 가격 표시
            ((TextView) view.findViewById(R.id.txtLibraryCount))
                    .setText(String.format("%,d", item.width) + "원");

            // The name and index are stored on the view, so the click handler reads the item this
            // cell currently shows.
            view.setTag(item.name);
            view.setTag(R.string.KEY_PARAM_1, item.index);

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The name becomes the catname extra and the index becomes the selflid extra
                    // for the photo screen.
                    String catname = (String) v.getTag();
                    int libIndex = ((Integer) v.getTag(R.string.KEY_PARAM_1))
                            .intValue();

                    Intent intent = new Intent(
                            PhotoFrameLibraryCategoryActivity.this,
                            PhotoFrameLibraryPhotoActivity.class);
                    intent.putExtra("catname", catname);
                    intent.putExtra("ChangePhoto", changePhoto);
                    intent.putExtra("selflid", libIndex);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                }
            });

            // Visibility is set both ways because a recycled cell may still show the previous
            // item's like state; contains compares the boxed index by value.
            if (likedIds.contains(item.index) == false) {
                view.findViewById(R.id.imgLike).setVisibility(
                        View.GONE);
            } else {
                view.findViewById(R.id.imgLike).setVisibility(
                        View.VISIBLE);
            }

            return view;
        }
    }

    /**
     * Library ids the user has liked, read in onCreate and used for the like icon and the
     * liked-only filter.
     */
    public ArrayList<Integer> likedIds = null;

    /**
     * Taken from the launching intent and passed on to the next screens.
     */
    public boolean changePhoto = false;
    public CategoryGridAdapter gridAdapter = null;

    public String categoryName = "";

    public ArrayList<LayerInfo> libraryItems = null;

    // create the thumb transformation object
    public Transformation thumbTransform = new Transformation() {

        @Override
        public Bitmap transform(Bitmap sourceBitmap) {
            
            getWindowManager().getDefaultDisplay();

            int margin = PageRenderer
                    .dpToPx(PhotoFrameLibraryCategoryActivity.this,
                            2);

            // create the desired size

            int desiredWidth = gridItemWidth - margin;
            // Keeps the source aspect ratio at 2dp less than the column width. Example: a 500 px
            // column and a 4 px margin give a width of 496, so a 300x400 source becomes 496 / 300
            // * 400 = 661 tall after truncation.
            int desiredHeight = (int) (desiredWidth / ((float) sourceBitmap
                    .getWidth()) * sourceBitmap.getHeight());

            // create the resized bitmap, then return it

            Bitmap bitmap = Bitmap.createScaledBitmap(sourceBitmap,
                    desiredWidth, desiredHeight, false);

            // Picasso requires the source to be recycled when a new bitmap is returned;
            // createScaledBitmap can return the same object, which must not be recycled.
            if (bitmap != sourceBitmap) {
                sourceBitmap.recycle();
            }

            return bitmap;
        }

        @Override
        public String key() {
            // Picasso adds this key to its cache key to tell transformed results apart.
            return "transformation desiredWidth";
        }
    };

    /**
     * Column width in pixels: the display width minus 45dp of spacing, halved, set in onCreate
     * before any thumbnail is scaled.
     */
    public int gridItemWidth;

    /**
     * While true, the grid lists only liked libraries, and searches keep this filter.
     */
    public boolean likeFilterOn = false;

    public EditText searchField;
    
    /**
     * Last submitted search text; the like toggle reuses it, so switching filters keeps the
     * search.
     */
    public String searchQuery = "";

    @Override
    public void onBackPressed() {
        // Back goes to the main screen rather than the previous activity, and keeps the
        // ChangePhoto flag.
        Intent intent = new Intent(this, PhotoFrameMainActivity.class);
        intent.putExtra("ChangePhoto", changePhoto);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {

        Intent intent = null;

        switch (v.getId()) {
        case R.id.btnBack:
            intent = new Intent(this, PhotoFrameMainActivity.class);
            intent.putExtra("ChangePhoto", changePhoto);
            break;

        case R.id.btnNext:
            // Next needs at least one bookmarked library; otherwise a dialog is shown and nothing
            // navigates. This intent does not carry ChangePhoto.
            if (BookmarkStore.bookmarks.size() == 0) {
                OkMessageDialog dialog = new OkMessageDialog(this,
                        "액자에 넣을 라이브러리를 선택해 주십시오.");
                dialog.show();
                return;
            }
            intent = new Intent(this, PhotoFrameSelectActivity.class);
            break;

        case R.id.btnLibraryLike: {

            // Toggles between the full category list and the liked-only list and swaps the button
            // image to match.
            if (likeFilterOn) {

                likeFilterOn = false;
                ((Button) findViewById(R.id.btnLibraryLike))
                        .setBackgroundResource(R.drawable.btn_library_favorite);

                libraryItems = PhotoFrameLibrary
                        .getGroupedLibraries(categoryName, searchQuery);
                refreshView();

            } else {

                likeFilterOn = true;

                ((Button) findViewById(R.id.btnLibraryLike))
                        .setBackgroundResource(R.drawable.btn_library_list);

                libraryItems = PhotoFrameLibrary.getGroupedLibrariesByIds(
                        categoryName, likedIds, searchQuery);
                refreshView();

            }
        }
            break;
            
        case R.id.btnSearch: {
                
            // Hides the keyboard before the search runs.
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
            
            searchQuery = searchField.getText().toString();
            
            if (likeFilterOn) {
                libraryItems = PhotoFrameLibrary.getGroupedLibrariesByIds(
                        categoryName, likedIds, searchQuery);
            } else {
                libraryItems = PhotoFrameLibrary.getGroupedLibraries(categoryName, searchQuery);
            }
            
            refreshView();
        }
            break;

        }

        // Only Back and a valid Next set an intent; like and search stay on this screen.
        if (intent != null) {
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sellibrarycategory);

        categoryName = getIntent().getStringExtra("catname");

        changePhoto = getIntent()
                .getBooleanExtra("ChangePhoto", false);

        libraryItems = PhotoFrameLibrary.getGroupedLibraries(
                categoryName, "");
        Log.e("Library Count", "" + libraryItems.size());

        Display display = getWindowManager().getDefaultDisplay();

        // Example: a 1080 px display at density 3 loses 135 px, leaving (1080 - 135) / 2 = 472 px
        // per column.
        gridItemWidth = (display.getWidth() - PageRenderer.dpToPx(this, 45))
                / 2;

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        
        // Next stays hidden, although onClick still handles it.
        findViewById(R.id.btnNext).setVisibility(View.GONE);
        
        findViewById(R.id.btnLibraryLike).setOnClickListener(this);

        findViewById(R.id.btnSearch).setOnClickListener(this);
        
        searchField = findViewById(R.id.editSearch);
        
        // With no libraries the user is sent back to the main screen; finish() does not return
        // from onCreate, so the like ids below are still read.
        if (libraryItems.size() == 0) {
            Toast.makeText(
                    PhotoFrameLibraryCategoryActivity.this,
                    "등록된 라이브러리가 없습니다.",
                    Toast.LENGTH_SHORT).show();
            Intent nextPage = new Intent(
                    PhotoFrameLibraryCategoryActivity.this,
                    PhotoFrameMainActivity.class);
            nextPage.putExtra("ChangePhoto", changePhoto);
            startActivity(nextPage);
            finish();
            overridePendingTransition(0, 0);
        }

        LibraryLikeDb likeHelper = new LibraryLikeDb(this);
        SQLiteDatabase likeDB = likeHelper.getWritableDatabase();

        ArrayList<Integer> idList = new ArrayList<Integer>();
        // Reads the flid column of every row in idx order; the empty selection string adds no
        // WHERE filter.
        Cursor cursor = likeDB.query("LIBRARY_LIKE", new String[] { "flid" },
                "", null, null, null, " idx asc");

        if (cursor != null) {

            // moveToFirst followed by getCount iterations visits each row once; with no rows, the
            // loop does not run.
            cursor.moveToFirst();

            for (int i = 0; i < cursor.getCount(); i++) {
                try {
                    // A row that fails to read is printed and skipped, and the loop still
                    // advances.
                    idList.add(cursor.getInt(cursor.getColumnIndex("flid")));
                } catch(Exception e) {
                    e.printStackTrace();
                }
                cursor.moveToNext();
            }
        }
        
        likedIds = idList;

        likeHelper.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new adapter is built on every resume, so the grid redraws from the current
        // libraryItems and likedIds.
        GridView gridView = findViewById(R.id.PhoneImageGrid);
        gridAdapter = new CategoryGridAdapter();
        gridView.setAdapter(gridAdapter);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Needs gridAdapter, which onResume creates; both the like and search handlers call this after
     * replacing libraryItems.
     */
    public final void refreshView() {
        
        if (libraryItems.size() == 0) {
            findViewById(R.id.PhoneImageGrid).setVisibility(View.GONE);
            findViewById(R.id.layoutNoexist).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.PhoneImageGrid).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutNoexist).setVisibility(View.GONE);
        }
        
        gridAdapter.notifyDataSetChanged();
    }

}
