/*
 * Edits a photo book's cover: its title and creator text, cover photo, theme and book settings,
 * and shows the cover page rendered as a bitmap. On create, the Project from the intent is checked
 * in the background against the theme list for a newer version of its theme. After that check, and
 * after any prompt it raises, a handler polls until the cover view has a height and then starts
 * the first render. Each render may rebuild the static page list PhotoBookCurlActivity.pages from
 * the Project, and always draws page 0 of that list. Results from the theme, settings and photo
 * screens update both photoBook.pages and that static list, which are matched by index, and then
 * start a new render. The reloadPending flag carries a pending theme reload from those handlers
 * into the next rebuild, which clears it.
 */
package fenralix.app.photobook;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.catalog3.LayoutStore;
import app.catalog3.ThemeLoader;
import app.cart.ThemeDbAdapter;
import app.background.FontDownloadConfirmDialog;
import imagerequest.ImageRequestManager;
import imagetarget.ImageViewTarget;
import app.model.BookPage;
import app.model.BookSettings;
import app.model.BookmarkStore;
import app.model.PlacedImage;
import app.model.ProjectPage;
import app.model.Project;
import app.model.TextElement;
import app.render.PageRenderer;
import app.upload.OkMessageDialog;

import fenralix.app.CartActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

public class PhotoBookCoverActivity extends FenralixBaseActivity implements View.OnClickListener
{
    /**
     * Request codes tell onActivityResult which child screen returned. They must stay distinct,
     * because the handler tests them in turn and takes the first match.
     */
    public int requestThemeCode = 1;
    public int requestSettingsCode = 2;
    public int requestImageCode = 3;

    /**
     * These flags are recomputed on each settings result. reloadPending is also set by onCreate
     * and by a theme result, and is read and reset by CoverRenderTask when it rebuilds pages.
     */
    public boolean albumChanged = false;
    public boolean coverModeChanged = false;
    public boolean reloadPending = false;
    /**
     * The project being edited. It comes in as an intent extra, is replaced whole by the settings
     * screen's result, and is passed on to the next screen or the child screens.
     */
    public Project photoBook;
    public boolean newMake = false;

    /**
     * The text CoverRenderTask shows while it runs. Each caller sets it just before starting a
     * task.
     */
    public String loadingMessage = "포토북 생성 중입니다";

    public ImageView coverView;
    public EditText titleEdit;
    public EditText contentEdit;

    /**
     * Only RESULT_OK results are handled, so a cancelled child screen leaves every field and page
     * untouched. For the three handled codes, the data intent is read without a null check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if( resultCode == Activity.RESULT_OK )
        {
            if( requestCode == requestSettingsCode )
            {
                // The settings screen hands back a whole Project. The old font and cover-mode
                // values are captured first, so the changes can be detected once photoBook is
                // replaced.
                Project _book_config = (Project) data.getSerializableExtra("PHOTO_BOOK");
                boolean isChangeOrder = data.getBooleanExtra("IS_CHANGE_ORDER", false);
                boolean isSelectTheme = data.getBooleanExtra("IS_SELECT_THEME", false);

                String themeName = photoBook.title;
                String albumName = photoBook.fontName;
                boolean coverMode = photoBook.enabled;
                photoBook = _book_config;

                // When the settings screen reports a theme choice, the next rebuild is asked to
                // reload. Non-cover pages that have no texts also get new texts from their frames.
                if( isSelectTheme )
                    this.reloadPending = true;
                else
                    this.reloadPending = false;

                if( !albumName.equals(_book_config.fontName) )
                    albumChanged = true;
                else
                    albumChanged = false;

                if( coverMode != photoBook.enabled )
                    coverModeChanged = true;
                else
                    coverModeChanged = false;

                // Walks the shared BookPage list by index and writes into photoBook.pages at the
                // same index. The project therefore needs at least as many pages as that list.
                for( int i = 0; i < PhotoBookCurlActivity.pages.size(); i++)
                {
                    BookPage _bookPage = PhotoBookCurlActivity.pages.get(i);

                    ProjectPage page2 = photoBook.pages.get(i);
                    // Every page takes the book's theme name (title) and startIndex. Its layout,
                    // selection and image list come from the matching BookPage. The image list is
                    // assigned by reference, so both models share one list object.
                    page2.name = _book_config.title;
                    page2.imageIndex = _book_config.startIndex;
                    page2.layoutId = _bookPage.layoutId;
                    page2.selected= _bookPage.selected;
                    page2.images = _bookPage.images;

                    // On a page of type 1 during a reload, the first project page's texts are
                    // cleared. Each image on the page is also unlocked and its contrast,
                    // saturation, hue and blur are set back to 0.
                    if( _bookPage.pageType == 1 )
                    {
                        if( reloadPending )
                        {
                            photoBook.pages.get(0).texts.clear();

                            for( int j = 0; j < page2.images.size(); j++)
                            {
                                page2.images.get(j).locked = false;
                                page2.images.get(j).contrast = 0;
                                page2.images.get(j).saturation = 0;
                                page2.images.get(j).hue = 0;
                                page2.images.get(j).blur = 0;
                            }
                        }
                    }
                    else
                    {
                        // Builds one TextElement per text frame, in frame order, so project text j
                        // lines up with text frame j. The order-text step below relies on that
                        // when it indexes both lists by j.
                        if( reloadPending && page2.texts.size() < 1 )
                        {
                            for( int j = 0; j < _bookPage.textFrames.size(); j++)
                            {
                                TextElement te = new TextElement();

                                te.color = _bookPage.textFrames.get(j).red;
                                te.lineCount = _bookPage.textFrames.get(j).green;
                                te.sortIndex = _bookPage.textFrames.get(j).blue;
                                te.text = _bookPage.textFrames.get(j).text;

                                te.posX = _bookPage.textFrames.get(j).left;
                                te.posY = _bookPage.textFrames.get(j).top;
                                te.width  = _bookPage.textFrames.get(j).width;
                                te.height = _bookPage.textFrames.get(j).height;

                                te.alignment = _bookPage.textFrames.get(j).align;
                                te.fontName = _bookPage.textFrames.get(j).fontName;

                                te.verticalAlign = _bookPage.textFrames.get(j).verticalAlign;
                                te.caption = _bookPage.textFrames.get(j).group;
                                te.frameType = _bookPage.textFrames.get(j).frameType;
                                te.sortKey = _bookPage.textFrames.get(j).style;

                                page2.texts.add(te);
                            }
                        }
                    }
                }

                // apply cover mode and font to all pages
                if( albumChanged || coverModeChanged )
                {
                    for(int i = 0; i < photoBook.pages.size(); i++)
                    {
                        ProjectPage page = photoBook.pages.get(i);

                        // Rotation is 1 when the book's enabled flag is set and 0 otherwise. The
                        // same value is written to the BookPages below, so both models agree.
                        if(coverModeChanged)
                        {
                            if(photoBook.enabled)
                                page.rotation = 1;
                            else
                                page.rotation = 0;
                        }

                        if( albumChanged )
                        {
                            for(int j = 0; j < page.texts.size(); j++)
                            {
                                page.texts.get(j).fontName = photoBook.fontName;
                            }
                        }
                    }

                    // The BookPages are updated directly because a settings result without a theme
                    // change renders without a rebuild. The render then reads these objects as
                    // they are.
                    for(int i = 0; i < PhotoBookCurlActivity.pages.size(); i++ )
                    {
                        BookPage bp = PhotoBookCurlActivity.pages.get(i);
                        if(coverModeChanged)
                        {
                            if(photoBook.enabled)
                                bp.rotation = 1;
                            else
                                bp.rotation = 0;
                        }

                        if( albumChanged )
                        {
                            for(int j = 0; j < bp.textFrames.size(); j++)
                            {
                                bp.textFrames.get(j).fontName = photoBook.fontName;
                            }
                        }
                    }
                }

                // Each text frame with frameType 10 takes the label of the image whose frame has
                // the same group. For example, a text frame in group A, on a page whose image
                // frames are grouped B and A, takes images.get(1).label. Only the first matching
                // image frame is used, even if its image is null.
                if( isChangeOrder )
                {
                    for( int i = 0; i < PhotoBookCurlActivity.pages.size(); i++ )
                    {
                        for(int j = 0; j < PhotoBookCurlActivity.pages.get(i).textFrames.size();j++)
                        {
                            BookPage.TextFrame textFrame = PhotoBookCurlActivity.pages.get(i).textFrames.get(j);
                            if(textFrame.frameType == 10) // Order Text 설정인 경우
                            {
                                for( int k = 0; k < PhotoBookCurlActivity.pages.get(i).imageFrames.size(); k++)
                                {
                                    if( PhotoBookCurlActivity.pages.get(i).imageFrames.get(k).group.equals(textFrame.group))
                                    {
                                        if( PhotoBookCurlActivity.pages.get(i).images.get(k) != null )
                                        {
                                            textFrame.text = PhotoBookCurlActivity.pages.get(i).images.get(k).label;
                                            // The project text is updated only when the project
                                            // page has more than j texts. Otherwise only the
                                            // BookPage frame changes.
                                            if( photoBook.pages != null && photoBook.pages.size() > 0 && photoBook.pages.get(i).texts.size() > j )
                                            {
                                                photoBook.pages.get(i).texts.get(j).text = textFrame.text;
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // After order texts are refreshed, reset() is called on every placed image of
                    // the book.
                    for( PlacedImage img : photoBook.images )
                    {
                        img.reset();
                    }
                }

                loadingMessage = "디자인 변경 중입니다";

                // The task rebuilds pages only if a theme was selected. In every other case it
                // just re-renders the cover from the updated page objects.
                new CoverRenderTask(reloadPending).execute();

            }
            else if (requestCode == requestThemeCode)
            {
                String strTheme = data.getStringExtra("themename");
                // islocal defaults to 1 when the extra is absent. A missing or empty theme name
                // returns before any state changes, so nothing is rendered.
                int islocal = data.getIntExtra("islocal",1);

                Log.e("ThemeSetting", "islocal = " + islocal);

                if (strTheme == null || strTheme.equals(""))
                    return;

                // title holds the theme name. startIndex holds the islocal value, which is later
                // passed as the second argument of buildPages.
                photoBook.title = strTheme;
                photoBook.startIndex = islocal;

                // A theme change always forces a rebuild with reload on the next render.
                reloadPending = true;

                photoBook.pages.get(0).texts.clear();

                for( int i = 0; i < PhotoBookCurlActivity.pages.size(); i++ )
                {
                    BookPage _bookPage = PhotoBookCurlActivity.pages.get(i);

                    ProjectPage page2 = photoBook.pages.get(i);
                    page2.name = strTheme;
                    page2.imageIndex = islocal;
                    page2.layoutId = _bookPage.layoutId;
                    page2.selected= _bookPage.selected;
                    page2.images = _bookPage.images;

                    // Unlike the settings path, this branch reads the page type from the
                    // ProjectPage, not from the BookPage.
                    if( page2.pageType == 1)
                    {
                        for( int j = 0; j < page2.images.size(); j++)
                        {
                            page2.images.get(j).locked = false;

                            page2.images.get(j).contrast = 0;
                            page2.images.get(j).saturation = 0;
                            page2.images.get(j).hue = 0;
                            page2.images.get(j).blur = 0;
                        }
                    }
                }

                loadingMessage = "디자인 변경 중입니다";

                new CoverRenderTask(reloadPending).execute();
            }
            else if(requestCode == requestImageCode)
            {
                // A photo result replaces slot 0 of the cover page's images and of
                // photoBook.images. It then re-renders without a rebuild, since only the picture
                // changed.
                PlacedImage imgItem = (PlacedImage) data.getSerializableExtra("SelFile");

                if( imgItem != null)
                {
                    BookPage page = PhotoBookCurlActivity.pages.get(0);

                    // Slot 0 is removed only when it exists. The insert at 0 then always leaves
                    // the new photo first.
                    if( page.images.size() > 0 )
                        page.images.remove(0);
                    page.images.add(0, imgItem);
                    photoBook.images.remove(0);
                    photoBook.images.insertElementAt(imgItem,0);

                    loadingMessage = "커버사진 변경중입니다";
                    new CoverRenderTask(false).execute();
               }
            }
        }
    }

    /**
     * A new book goes back to the theme chooser with its cover size and the theme name "-1". An
     * existing book goes to the cart instead. In both cases this screen finishes with no
     * transition animation.
     */
    @Override
    public void onBackPressed() {
        Intent intent;
        if (newMake) {
            //수정주문이 아닌 새로운 주문 만들기인경우
            intent = new Intent(PhotoBookCoverActivity.this, PhotoBookThemeMainActivity.class);
            intent.putExtra("CoverSize", photoBook.layoutType);
            intent.putExtra("themeName", "-1"); //아무테마도 선택 하지 않은상태
        }
        else {
            intent = new Intent(PhotoBookCoverActivity.this, CartActivity.class);
        }

        this.startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View view)
    {
        // Clicks are dispatched by view id. Any other id is ignored.
        if( view.getId() == R.id.btnBack )
        {
            onBackPressed();
        }
        else if( view.getId() == R.id.btnNext )
        {
            // directory holds the title and is set only when the title is applied with
            // btnChangeTitle. Text typed into the field but never applied does not count here.
            if( photoBook.directory.equals("") )
            {
                OkMessageDialog dlg = new OkMessageDialog(PhotoBookCoverActivity.this, "포토북 제목을 입력해 주십시오." );

                dlg.show();
                return;
            }

            // Passes the edited project and the new-book flag on, and closes this screen.
            Intent intent = new Intent(this, PhotoBookCurlActivity.class);
            intent.putExtra("PHOTO_BOOK", photoBook);
            intent.putExtra("NEW_MAKE", newMake);
            this.startActivity(intent);

            finish();
            overridePendingTransition(0,0);
        }
        else if( view.getId() == R.id.btnChangeImage )
        {
            Intent intent;

            // The shared bookmark list is cleared before photo selection opens. The chosen photo
            // returns under requestImageCode.
            BookmarkStore.bookmarks.clear();

            intent = new Intent(PhotoBookCoverActivity.this, PhotoSelectMainActivity.class);
            intent.putExtra("CHANGE_PHOTOBOOK_PHOTO", true);
            intent.putExtra("PHOTO_BOOK", photoBook);
            intent.putExtra("TITLE", "커버 사진 선택");
            this.startActivityForResult(intent, requestImageCode);
        }
        else if( view.getId() == R.id.btnChangeTitle )
        {
            // Hides the keyboard from both fields before any validation message is shown.
            InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);

            // Title must be 1 to 25 and creator at most 10, measured by PrefsAndText.textLength.
            if( androidx.appcompat.widget.PrefsAndText.textLength(titleEdit) == 0 )
            {
                showMessage("제목을 입력해 주세요.");
                return;
            }

            // A 26-character title stops here, before directory, tag or the cover change.
            if( androidx.appcompat.widget.PrefsAndText.textLength(titleEdit) > 25 )
            {
                showMessage("제목을 25자 이내로 입력해 주세요.");
                return;
            }

            if( androidx.appcompat.widget.PrefsAndText.textLength(contentEdit) > 10 )
            {
                showMessage("만든이를 10자 이내로 입력해 주세요.");
                return;
            }

            // directory and tag store the title and creator. Only the text changes, so the render
            // reuses the current pages.
            photoBook.directory = titleEdit.getText().toString();
            photoBook.tag = contentEdit.getText().toString();

            loadingMessage = "제목을 적용중입니다.";
            new CoverRenderTask(false).execute();

        }
        else if( view.getId() == R.id.btnChangeAlbum)
        {
            // The theme chooser gets the current theme and cover size. Its choice returns under
            // requestThemeCode.
            Intent intent = new Intent(PhotoBookCoverActivity.this, PhotoBookThemeMainActivity.class);
            intent.putExtra("themeName", photoBook.title);
            intent.putExtra("CoverSize", photoBook.layoutType);
            this.startActivityForResult(intent, requestThemeCode);
        }
        else if( view.getId() == R.id.btnSetting )
        {
            // Scans every slot on every page for a null image and stops at the first one. The flag
            // is reset for each page, but the outer break keeps its last true value.
            boolean isEmptyExists = false;

            for( int i = 0; i < PhotoBookCurlActivity.pages.size(); i++)
            {
                isEmptyExists = false;
                for( int j = 0; j < PhotoBookCurlActivity.pages.get(i).images.size(); j++)
                {
                    if( PhotoBookCurlActivity.pages.get(i).images.get(j) == null )
                    {
                        isEmptyExists = true;
                        break;
                    }
                }
                if( isEmptyExists )
                    break;
            }

            // Settings opens only when every image slot is filled. Otherwise a short toast is
            // shown and nothing starts.
            if( isEmptyExists )
            {
                Toast.makeText(this, "빈 사진틀이  있습니다.\n사진을 모두 채워주세요.", Toast.LENGTH_SHORT).show();
                return;
            }

            Intent intent = new Intent(PhotoBookCoverActivity.this, PhotoBookSettingActivity.class);

            intent.putExtra("PHOTO_BOOK", photoBook);
            this.startActivityForResult(intent, requestSettingsCode);
        }
    }

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        this.setContentView(R.layout.photobookcover);
        // The project must arrive under PHOTO_BOOK, since its fields are read right after without
        // a null check.
        this.photoBook = (Project) this.getIntent().getSerializableExtra("PHOTO_BOOK");
        newMake = this.getIntent().getBooleanExtra("NEW_MAKE", false);
        // A new book starts with reloadPending set, so its first rebuild passes reload to
        // buildPages and builds texts from the theme.
        reloadPending = newMake;

        // A negative createdTime means it was never set. It then takes the millisecond time,
        // the book's id: its record, cart row and cover picture are found by it.
        if( this.photoBook.createdTime < 0 )  // timestamp not set yet, use current time
        {
            this.photoBook.createdTime = System.currentTimeMillis();
        }

        LinearLayout layoutMain = findViewById(R.id.layoutList);
        coverView = findViewById(R.id.imgRightCoverBack);
        titleEdit = findViewById(R.id.editTitle);
        contentEdit = findViewById(R.id.editContent);

        ImageView imgLoading = findViewById(R.id.imgLoading);
        // Loads the animated loading icon into the image shown during background work.
        ImageViewTarget imageViewTarget = new ImageViewTarget(imgLoading);

        ImageRequestManager.with( this ).load(R.raw.loading_icon).into(imageViewTarget);

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.btnChangeImage).setOnClickListener(this);
        findViewById(R.id.btnChangeTitle).setOnClickListener(this);
        findViewById(R.id.btnChangeAlbum).setOnClickListener(this);
        findViewById(R.id.btnSetting).setOnClickListener(this);

        // Fills the fields with the stored title (directory) and creator (tag).
        titleEdit.setText(photoBook.directory);
        contentEdit.setText(photoBook.tag);

        titleEdit.setSelected(false);

        // Each hint is cleared while its field has focus and restored when focus leaves.
        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    titleEdit.setHint("");
                } else {
                    titleEdit.setHint("제목을 입력하세요");
                }
            }
        });

        contentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus){
                    contentEdit.setHint("");
                }else {
                    contentEdit.setHint("만든이를 입력하세요");
                }
            }
        });

        // setFilters replaces any filters set on these fields, so the emoji filter is the only one
        // on each.
        titleEdit.setFilters(new InputFilter[]{emojiFilter});
        contentEdit.setFilters(new InputFilter[]{emojiFilter});

        if (LayoutStore.coverLayouts == null)
        {
        }


        // Starts the chain: the theme check runs first, and its onPostExecute starts the size
        // polling that runs the first render.
        new ThemeCheckTask().execute();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Polls every 100 ms until coverView has a height. It then pins that height in its
     * LinearLayout params and starts the first render with a rebuild. The cast requires the view's
     * parent to be a LinearLayout.
     */
    public Handler sizeWaitHandler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            int h = coverView.getHeight();

            if( h > 0 )
            {
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) coverView.getLayoutParams();
                param.height = h;
                coverView.setLayoutParams(param);

                // Drops any other queued poll, so one layout pass leads to exactly one first
                // render.
                sizeWaitHandler.removeMessages(0);

                new CoverRenderTask(true).execute();
            }
            else
            {
                sizeWaitHandler.sendEmptyMessageDelayed(0, 100);
            }
        }
    };

    /**
     * Builds the cover image off the main thread. When rebuildPages is true, the static page list
     * is rebuilt first from photoBook with the current reloadPending. Page 0 is always rendered.
     * The main layout is hidden in onPreExecute and shown again in onPostExecute.
     */
    public class CoverRenderTask extends AsyncTask<Void, Void, Void>
    {
        public Bitmap coverBitmap = null;
        public boolean rebuildPages = true;

        @Override
        public void onPreExecute() {

            super.onPreExecute();

            if( findViewById(R.id.txtLoading) != null )
                ((TextView) findViewById(R.id.txtLoading)).setText( loadingMessage );

            if( findViewById(R.id.layoutMain) != null )
                findViewById(R.id.layoutMain).setVisibility(View.GONE);

            if( findViewById(R.id.layoutLoading) != null )
                findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);

            if( coverBitmap != null )
            {
                if( !coverBitmap.isRecycled() )
                    coverBitmap.recycle();

                coverBitmap = null;
            }
        }

        public CoverRenderTask(boolean rebuild)
        {
            rebuildPages = rebuild;
        }

        @Override
        public Void doInBackground(final Void... params) {

            if( rebuildPages )
            {
                // Replaces the static page list seen by every screen. reloadPending is then
                // cleared, so only this one rebuild reloads.
                PhotoBookCurlActivity.pages = photoBook.buildPages(PhotoBookCoverActivity.this, photoBook.startIndex, false, reloadPending );

                reloadPending = false;

            }

            // Page 0 of the list is the cover and is drawn with the current project settings.
            coverBitmap = PageRenderer.renderPageBitmap(PhotoBookCoverActivity.this, photoBook, PhotoBookCurlActivity.pages.get(0));

            return null;
        }

        @Override
        public void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // A cancelled task leaves the loading view up and does not touch the cover view.
            if( isCancelled() )
                return;

            if( coverBitmap != null )
            {
                // layoutType picks the frame: 2 gets addCoverShadow, and 3, 5, 6 and 8 get
                // addShadowFrame, both given the theme name. For example, a book of type 5 shows
                // its cover inside a shadow frame, while type 1 shows the bare bitmap.
                if(photoBook.layoutType == 2)
                    coverView.setImageBitmap(PageRenderer.addCoverShadow(PhotoBookCoverActivity.this, coverBitmap, photoBook.title));
                else if(photoBook.layoutType == 3 ||
                        photoBook.layoutType == 5 ||
                        photoBook.layoutType == 8 ||
                        photoBook.layoutType == 6)
                    coverView.setImageBitmap(PageRenderer.addShadowFrame(PhotoBookCoverActivity.this, coverBitmap, photoBook.title));
                else    // default case
                    coverView.setImageBitmap(coverBitmap);
            }

            if( findViewById(R.id.layoutMain) != null )
                findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);

            if( findViewById(R.id.layoutLoading) != null )
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);

            // Removes any queued what=0 message from the inherited loadingHandler, such as the one
            // posted three seconds after the theme dialog closes.
            loadingHandler.removeMessages(0);

        }
    }

    /**
     * GIVEN CONSTANT VARIABLES FOR EMOJI CHECKING
     */
    public int[] emojiCodes = { 0x2049, 0x2194, 0x2195, 0x2196, 0x2197, 0x2198, 0x2199,
            0x21a9, 0x231a, 0x231b, 0x23e9, 0x23ea, 0x23eb, 0x23ec, 0x23f0, 0x23f3, 0x25ab,
            0x25b6, 0x25c0, 0x263a, 0x2663, 0x2666, 0x2660, 0x26fa, 0x2716,
            0x2733, 0x2734, 0x2755, 0x2795, 0x2796, 0x2797, 0x27a1, 0x27b0,
            0x2934, 0x2935, 0x2b05, 0x2b06, 0x2b07, 0x2b1b, 0x3030, 0x3297, 0xd83c, 0xd83d
    };

    /**
     * Checks inserted text one char at a time. One char in the 0x2648 to 0x2653 range or in
     * emojiCodes drops the whole insertion. For example, pasting "ab" plus a char equal to 0x263a
     * inserts nothing, not just "ab". Returning null keeps the input as typed.
     */
    public InputFilter emojiFilter = new InputFilter()
    {
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            boolean isEmojiOk = true;

            // An empty source is what a deletion passes in, so it is let through at once.
            if(source.equals("")) // for backspace
                return null;

            char ca_ch = 0;

            for (int index = 0; index < source.length(); index++) {
                char ch = source.charAt(index);
                if (ch >= '\u2648' && ch <= '\u2653') {
                    isEmojiOk = false;
                }
                for (int j = 0; j < emojiCodes.length; j++) {
                    if (ch == emojiCodes[j]) {
                        isEmojiOk = false;
                    }
                }
                if (isEmojiOk == false) {
                    // Keeps the first rejected char only for the log line below, which prints its
                    // numeric value.
                    ca_ch = ch;
                    break;
                }
            }
            if (isEmojiOk == false) {
                showMessage("이모티콘 문자는 사용하실수 없습니다.");
                Log.e("PhotoBookCover Activity", "invalid character ascii = " + (int) ca_ch);
                // Returning an empty string replaces the inserted range with nothing, after the
                // user has been shown a message.
                return "";
            }
            return null;
        }
    };

    /**
     * Set by ThemeCheckTask when the loaded theme list has a newer version of the book's theme.
     * When it stays null, no prompt appears and rendering starts at once.
     */
    public BookSettings matchedTheme = null;

    /**
     * Compares the version of the book's theme in the local theme database with the version in
     * ThemeLoader's list for the same layout size. The result goes to matchedTheme, and
     * onPostExecute then either prompts or starts the size polling.
     */
    public class ThemeCheckTask extends AsyncTask<Void, Void, Void>
    {
		public final PhotoBookCoverActivity activity = PhotoBookCoverActivity.this;
        @Override
        public void onPreExecute()
        {
            ((TextView) findViewById(R.id.txtLoading)).setText("포토북 테마버젼을 확인하는 중입니다.");

            findViewById(R.id.layoutMain).setVisibility(View.GONE);
            findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);

            matchedTheme = null;
        }

        @Override
        public Void doInBackground(final Void... params)
        {
            // Stays 0 when the theme is missing from the local database, so any loader version
            // above 0 counts as newer.
            int localStampTime = 0;

            // theme check
            ThemeDbAdapter tda = new ThemeDbAdapter(PhotoBookCoverActivity.this);
            tda.open();

            // The helper is closed right after the query, before the list is scanned.
            ArrayList<BookSettings> themes = tda.getThemes(photoBook.layoutType);

            tda.dbHelper.close();

            for(BookSettings ts: themes)
            {
                if( ts.name.equals(photoBook.title) )
                {
                    localStampTime = ts.version;
                    // A theme with a non-zero lock flag or a priceType other than 2 ends the check
                    // with matchedTheme still null, so no prompt appears.
                    if( ts.locked != 0 || ts.priceType != 2 )  // lock 된 테마 이거나 무료 테마가 아닐 경우
                        return null;

                    break;
                }
            }

            // Takes the first loader theme with the same name and a higher version. For example,
            // local version 3 and loader version 5 set matchedTheme, while equal versions leave it
            // null.
            ThemeLoader tl = new ThemeLoader(PhotoBookCoverActivity.this, PageRenderer.getSizeLabel(photoBook.layoutType));

            for(BookSettings ts: tl.themes)
            {
                if( ts.name.equals(photoBook.title) )
                {
                    if( ts.version > localStampTime ) // 테마버젼이 더 높으면
                    {
                        matchedTheme = ts;
                        break;
                    }
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result)
        {
            // The loading view is dismissed before the cancel check, so the main layout comes back
            // even for a cancelled task.
            if( findViewById(R.id.layoutMain) != null )
                findViewById(R.id.layoutMain).setVisibility(View.VISIBLE);

            if( findViewById(R.id.layoutLoading) != null )
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);

            loadingHandler.removeMessages(0);

            if( isCancelled() )
                return;

            // With no newer theme, size polling starts right away. Otherwise the confirm dialog is
            // shown, and only when it is dismissed is polling started, along with a loadingHandler
            // message three seconds later.
            if( matchedTheme == null )
            {
                sizeWaitHandler.sendEmptyMessageDelayed(0, 100);
            }
            else
            {
                FontDownloadConfirmDialog ddlg = new FontDownloadConfirmDialog(PhotoBookCoverActivity.this, matchedTheme);
                ddlg.show();
                ddlg.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface)
                    {
                        loadingHandler.sendEmptyMessageDelayed(0, 3000);
                        sizeWaitHandler.sendEmptyMessageDelayed(0, 100);
                    }
                });
            }
        }
    }
}
