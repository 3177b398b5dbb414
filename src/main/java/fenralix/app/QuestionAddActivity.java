/*
 * Lets the user write a support inquiry, attach up to three photos and post it to the server.
 * onCreate wires the buttons, builds a device string, clears the shared BookmarkStore.bookmarks
 * selection and starts InquiryTypeTask. When that task succeeds, the fetched types fill the
 * spinner, and each spinner choice sets inquiryMode, the subject and the template text. The photo
 * button opens a selector activity that leaves its choice in BookmarkStore.bookmarks;
 * onActivityResult turns those bookmarks into PhotoInfo paths shown in three thumbnail slots.
 * Saving checks the input, then InquirySubmitTask posts a euc-kr multipart form and finishes with
 * RESULT_OK when the server reports success.
 */
package fenralix.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import mail.body.FileDataSource;
import mail.body.TextDataSource;
import client.HttpClient;
import client.UrlConnectionHttpClient;
import mime.MediaType;
import app.model.BookmarkStore;
import app.model.EntryList;
import multipart.FormBuilder;
import app.print.PhotoInfo;
import app.render.AppUtils;
import app.render.StoragePaths;
import request.HttpRequest;
import request.HttpRequestBase;
import response.HttpResponse;
import app.upload.LoadingDialog;

import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.id.SelectMainActivity;

/**
 * selectedImages and BookmarkStore.bookmarks are kept index-aligned: entry i of each describes the
 * photo shown in thumbnail slot i.
 */
public class QuestionAddActivity extends FenralixBaseActivity {

    /**
     * Filled by InquiryTypeTask in server order; spinner position i always refers to
     * inquiryTypes.get(i).
     */
    public ArrayList<InquiryType> inquiryTypes;
    public EditText titleEdit;
    public EditText contentEdit;
    public Spinner titleSpinner;
    /**
     * Subject sent for every mode except 99; stays null until the spinner reports a selection.
     */
    public String selectedTitle;
    public LinearLayout imageListLayout;

    public Button fileSelectButton;

    /**
     * Starts at 0 until a type is selected; it is sent as inquiry_mode, and 99 switches the
     * subject to the typed title.
     */
    public int inquiryMode;
    /**
     * Has the form versionName/MODEL/RELEASE, or stays empty if the package lookup fails.
     */
    public String deviceInfo;

    public CheckBox privacyCheckbox;

    /**
     * Matched in onActivityResult to recognise the photo selector's result.
     */
    public int imageRequestCode = 1;

    public ArrayList<PhotoInfo> selectedImages = new ArrayList<>();
    /**
     * Parallel view-id tables for the three slots, so slot i uses imageViews[i],
     * imageCloseButtons[i] and imageLayouts[i].
     */
    public int imageViews[] = {R.id.imgFile1, R.id.imgFile2, R.id.imgFile3};
    public int imageCloseButtons[] = {R.id.imgFileClose1, R.id.imgFileClose2, R.id.imgFileClose3};
    public int imageLayouts[] = {R.id.layoutFile1, R.id.layoutFile2, R.id.layoutFile3};

    public class InquiryType {
        public int inquiryMode;
        public String inquiryType;
        public String content;
    }

    /**
     * Builds the spinner from the type names in list order, so a selected position maps straight
     * back into inquiryTypes. With no types it returns early and leaves the spinner as it is.
     */
    public void setupTitleSpinner() {
        ArrayAdapter titleAdapter = ArrayAdapter.createFromResource(this, R.array.question_titles, android.R.layout.simple_spinner_item);
        if(inquiryTypes.size() == 0) {
            return;
        }
        ArrayList<String> titles = new ArrayList<>();
        // Sized to the list so toArray fills this array instead of allocating a new one.
        String titleArray[] = new String[inquiryTypes.size()];
        for(int i = 0; i < inquiryTypes.size(); i++) {
            titles.add(inquiryTypes.get(i).inquiryType);
        }
        String titleItems[] = titles.toArray(titleArray);
        ArrayAdapter<String> titleAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, titleItems);

        titleAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        titleSpinner.setAdapter(titleAdapter2);
        titleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                inquiryMode = inquiryTypes.get(position).inquiryMode;
                // Mode 99 takes a title typed by the user instead of the type's name
                if(inquiryMode != 99) {
                    selectedTitle = inquiryTypes.get(position).inquiryType;
                }

                // The typed-title row is shown only in mode 99 and hidden for every other type.
                findViewById(R.id.layoutTitle).setVisibility(inquiryMode == 99 ? View.VISIBLE : View.GONE);
                // Replaces whatever the user had typed with the selected type's HTML template, so
                // changing the type discards the current text.
                contentEdit.setText(Html.fromHtml(inquiryTypes.get(position).content));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.question_add);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        inquiryTypes = new ArrayList<>();
        titleEdit = findViewById(R.id.editTitle);
        contentEdit = findViewById(R.id.editContent);
        titleSpinner = findViewById(R.id.spinnerTitle);
        imageListLayout = findViewById(R.id.layoutImageList);
        fileSelectButton = findViewById(R.id.btnFileSelect);
        privacyCheckbox = findViewById(R.id.privacyAgreeCheckbox);

        fileSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QuestionAddActivity.this, SelectMainActivity.class);
                // Asks for at most three photos, matching the three thumbnail slots.
                intent.putExtra("IMG_COUNT", 3);
                intent.putExtra("MIN_WIDTH", 0);
                intent.putExtra("MIN_HEIGHT", 0);
                intent.putExtra("FROM_QUESTION", true);
                QuestionAddActivity.this.startActivityForResult(intent, imageRequestCode);
            }
        });

        deviceInfo = "";
        try {
            deviceInfo = getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "/" + Build.MODEL + "/" + Build.VERSION.RELEASE;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        findViewById(R.id.editTitle).setVisibility(View.VISIBLE);
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: consent, then the title (mode 99 only), then the content.
                // The first failure shows a toast and stops the submit.
                if(!privacyCheckbox.isChecked()) {
                    Toast.makeText(QuestionAddActivity.this, "개인정보 수집에 동의해주세요.", Toast.LENGTH_SHORT).show();
                    return;
                }

                if(inquiryMode == 99 && androidx.appcompat.widget.PrefsAndText.textLength(titleEdit) == 0) {
                    Toast.makeText(QuestionAddActivity.this, "문의 제목을 입력해 주십시오.", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(androidx.appcompat.widget.PrefsAndText.textLength(contentEdit) == 0) {
                    Toast.makeText(QuestionAddActivity.this, "문의 내용을 입력해 주십시오.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // 소프트 키보드 내리기
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                // Both fields are asked to hide the keyboard, since either one may hold focus
                // before the loading dialog appears.
                imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
                new InquirySubmitTask().execute();
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel also returns RESULT_OK, the same result a successful submit gives.
                setResult(RESULT_OK);
                finish();
            }
        });

        // At this point the list is empty, so this call hides the image row.
        updateImageLayout();

        for(int i = 0 ; i < imageCloseButtons.length;i++) {
            // Captured so each close button removes the photo at its own slot.
            final int index = i;
            findViewById(imageCloseButtons[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(selectedImages.size() > index) {
                        // Removing from both lists keeps them aligned. Later photos shift down one
                        // slot, and positionY is renumbered from 1. Example: with three photos,
                        // closing slot 2 leaves two photos with positionY 1 and 2, and the third
                        // slot is then hidden.
                        selectedImages.remove(index);
                        BookmarkStore.bookmarks.remove(index);
                        for(int y = 0 ; y < BookmarkStore.bookmarks.size();y++ ) {
                            BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(y);
                            bookmark.positionY = y + 1;
                        }
                        loadImages();
                        updateImageLayout();
                    }
                }
            });
        }

        // Cleared before any selection so an earlier screen's picks are not carried in. The
        // selector activity fills this list again.
        BookmarkStore.bookmarks.clear();
        new InquiryTypeTask().execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == imageRequestCode)
        {
            // Rebuilt from scratch on every result, using the whole current bookmark list.
            selectedImages.clear();
            // Loads the album cache when it is empty so findItem can resolve gallery photos.
            if(PhotoCache.items == null || PhotoCache.items.size() < 1) {
                PhotoCache.loadAlbums(this);
            }

            for(int i = 0 ; i < BookmarkStore.bookmarks.size() ; i++) {
                BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(i);
                PhotoInfo photoInfo = new PhotoInfo();
                long timestamp;
                // Page 0 means a gallery photo found in PhotoCache by bookId. Any other page
                // indexes BookmarkStore.sessions, uses bookId as the entry index, and builds the
                // path as snsSharePaths[page] plus the entry label.
                if(bookmark.page == 0) {
                    PhotoCache.PhotoItem p = PhotoCache.findItem(bookmark.bookId);
                    if(p.path != null) {
                        photoInfo.path = p.path;
                    }
                    timestamp = p.id;
                } else {
                    EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(bookmark.page).entries.elementAt(bookmark.bookId.intValue());
                    String imagePath = StoragePaths.snsSharePaths[bookmark.page];
                    imagePath += entry.label;
                    if(imagePath != null) photoInfo.path = imagePath;
                    timestamp = entry.entryId;
                }
                // Taken from the cached item id for gallery photos, or from the entry id
                // otherwise.
                photoInfo.timestamp = timestamp;


                selectedImages.add(photoInfo);
            }

            loadImages();
            updateImageLayout();
        }
    }

    /**
     * Shows or hides the image row and sizes the row and the photo button to the screen width.
     */
    public final void updateImageLayout() {
        if(selectedImages.size() == 0) {
            imageListLayout.setVisibility(View.GONE);
        } else {
            imageListLayout.setVisibility(View.VISIBLE);
            for(int i = 0 ; i < selectedImages.size() ; i++) {
                findViewById(imageLayouts[i]).setVisibility(View.VISIBLE);
            }
            // Unused slots are made INVISIBLE rather than GONE, so they keep their space and the
            // filled slots stay the same width.
            for(int i = selectedImages.size() ; i < 3;i++) {
                findViewById(imageLayouts[i]).setVisibility(View.INVISIBLE);
            }

            DisplayMetrics dm= new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int dpWidth = dm.widthPixels;

            int margin = AppUtils.dipToPx(this, 132.0F);
            // Three thumbnails share the width left after a 132dp margin. Example: 1080px wide at
            // density 3 gives (1080 - 396) / 3 = 228px. The row height becomes 228px, and the
            // button width becomes 30 + 456 = 486px.
            int imgSize = (dpWidth - margin) / 3;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)imageListLayout.getLayoutParams();
            params.height = imgSize;
            imageListLayout.setLayoutParams(params);

            params = (LinearLayout.LayoutParams) fileSelectButton.getLayoutParams();
            params.width = AppUtils.dipToPx(this, 10.0F) + (imgSize * 2);
            fileSelectButton.setLayoutParams(params);
        }
    }

    /**
     * Slots past the list size keep their old image, but updateImageLayout hides them. The length
     * check keeps extra entries from indexing past the three slots.
     */
    public final void loadImages() {
        for(int i = 0 ; i < selectedImages.size(); i++) {
            PhotoInfo photoInfo = selectedImages.get(i);
            if(i < imageViews.length) {
                imageLoader.displayImage("file://" + photoInfo.path, (ImageView) findViewById(imageViews[i]), displayOptions, null);
            }
        }
    }

    /**
     * Posts the inquiry as a multipart form. The loading dialog is shown before the request and
     * dismissed in every outcome of onPostExecute.
     */
    public class InquirySubmitTask extends AsyncTask<Void, Long, Void> {
        public LoadingDialog progressDialog;

        public String responseBody = null;

        @Override
        public void onPreExecute() {
            progressDialog = new LoadingDialog(QuestionAddActivity.this);
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... params2) {
            SharedPreferences prf = QuestionAddActivity.this.getSharedPreferences("fenralix_photo", MODE_PRIVATE);
            AppUtils.getServerUrl(QuestionAddActivity.this);

            // Identity values from preferences are added to the query string and are empty when a
            // key is missing.
            String finalUrl = "https://app100.example//api/board.class.asp?mode=app_inquiry_write_s2"
                    + "&sns_site=" + prf.getString("user_sns_site", "")
                    + "&sns_id=" + prf.getString("user_sns_id", "")
                    + "&sns_key=" + prf.getString("user_sns_key", "")
                    + "&frkey=" + prf.getString("friend_invitation", "");


            try {
                HttpClient httpClient = new UrlConnectionHttpClient();

                HttpRequestBase request = new HttpRequest(finalUrl);

                ProgressRequestBody body = new ProgressRequestBody(2);

                // Every text part is encoded as euc-kr, the same charset used to decode the
                // response.
                TextDataSource userIdPart = new TextDataSource(prf.getString("autologin_userid", ""), "text/plain", Charset.forName("euc-kr"));
                body.addPart("user_id", userIdPart);

                TextDataSource inquiryModePart = new TextDataSource(String.valueOf(inquiryMode), "text/plain", Charset.forName("euc-kr"));
                body.addPart("inquiry_mode", inquiryModePart);

                TextDataSource subjectPart;
                // Mode 99 sends the typed title; any other mode sends the selected type's name.
                if(inquiryMode == 99) {
                    subjectPart = new TextDataSource(titleEdit.getText().toString(), "text/plain", Charset.forName("euc-kr"));
                } else {
                    subjectPart = new TextDataSource(selectedTitle, "text/plain", Charset.forName("euc-kr"));
                }

                body.addPart("subject", subjectPart);

                TextDataSource contentPart = new TextDataSource(contentEdit.getText().toString(), "text/plain", Charset.forName("euc-kr"));
                body.addPart("content", contentPart);

                TextDataSource deviceInfoPart = new TextDataSource(deviceInfo, "text/plain", Charset.forName("euc-kr"));
                body.addPart("device_info", deviceInfoPart);


                for (int y = 0; y < selectedImages.size(); y++) {
                    PhotoInfo photoInfo = selectedImages.get(y);
                    // Every photo uses the same field name, ufiles, with a numbered file name such
                    // as ufiles2 plus the PhotoInfo extension. Each is declared as image/jpeg.
                    FileDataSource photoPart = new FileDataSource(new File(photoInfo.path), new MediaType("image/jpeg", null), "ufiles" + (y + 1) + "." + photoInfo.getFileExtension());
                    body.addPart("ufiles", photoPart);
                }
                request.body = body;

                HttpResponse timeoutResponse = httpClient.send(request).execute();

                // responseBody stays null if the send throws IOException or returns no response,
                // and onPostExecute treats null as failure.
                if(timeoutResponse != null) {
                    responseBody =  AppUtils.readStream(timeoutResponse.getBody(), "euc-kr");
                }

            } catch (IOException e2) {
                e2.printStackTrace();
            }

            return null;
        }


        @Override
        public void onPostExecute(Void result) {
            if (responseBody == null) {
                progressDialog.dismiss();
                Toast.makeText(QuestionAddActivity.this, "문의등록에 실패하였습니다.\n잠시후 다시 시도해 주십시오.", Toast.LENGTH_SHORT).show();
            }
            else {
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    // The server's result_msg is shown whatever the result. Only "success" closes
                    // the screen with RESULT_OK; otherwise the user stays and can retry.
                    Toast.makeText(QuestionAddActivity.this, jsonObject.getString("result_msg"), Toast.LENGTH_SHORT).show();

                    if(jsonObject.getString("result").equals("success")) {
                        setResult(RESULT_OK);
                        finish();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Also reached after a JSONException, so the dialog is dismissed for malformed
                // replies too.
                progressDialog.dismiss();
            }
        }
    }

    // Multipart body that logs how many bytes have been written so far
    public class ProgressRequestBody extends FormBuilder {
        public ProgressRequestBody(int type) {
            super(type);
        }

        /**
         * Counts only through the three-argument write. FilterOutputStream sends single-byte
         * writes straight to the wrapped stream, so those bytes are not added to bytesWritten.
         */
        public class CountingOutputStream extends FilterOutputStream {

            public long bytesWritten = 0;

            public CountingOutputStream(OutputStream out) {
                super(out);
            }

            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                out.write(buffer, offset, length);
                bytesWritten += length;
                // Logs the running total after each chunk. The count starts at zero for each
                // writeTo call.
                Log.d("XFERLOG", "transferred = " + bytesWritten);
            }
        }

        @Override
        public void writeTo(OutputStream outputStream) throws IOException {
            CountingOutputStream cos = new CountingOutputStream(outputStream);
            getMultipart().body.writeTo(cos, true);
        }

    }


    /**
     * Fetches the inquiry types as euc-kr JSON and rebuilds inquiryTypes and the spinner from
     * them.
     */
    public class InquiryTypeTask extends AsyncTask<Void, Long, Void> {
        public LoadingDialog progressDialog;

        public String responseBody = null;

        @Override
        public void onPreExecute() {
            progressDialog = new LoadingDialog(QuestionAddActivity.this);
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... params2) {
            QuestionAddActivity.this.getSharedPreferences("fenralix_photo", MODE_PRIVATE);
            AppUtils.getServerUrl(QuestionAddActivity.this);

            String finalUrl = "https://app100.example//api/board.class.asp?mode=app_inquiry_type";

            try {
                responseBody =  AppUtils.getEucKrPage(QuestionAddActivity.this, finalUrl);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }


        @Override
        public void onPostExecute(Void result) {
            if (responseBody == null) {
                progressDialog.dismiss();
                Toast.makeText(QuestionAddActivity.this, "문의목록 로딩에 실패하였습니다.\n잠시후 다시 시도해 주십시오.", Toast.LENGTH_SHORT).show();
            }
            else {
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    // result_msg is shown on every parsed reply, including successful ones.
                    Toast.makeText(QuestionAddActivity.this, jsonObject.getString("result_msg"), Toast.LENGTH_SHORT).show();

                    if(jsonObject.getString("result").equals("success")) {
                        JSONArray inquiryArray = jsonObject.getJSONArray("inquiry");
                        // Cleared before parsing. Each entry needs inquiry_mode, inquiry_type,
                        // subject and content, and a missing key throws JSONException. Entries
                        // parsed before the failure stay in the list, but setupTitleSpinner is
                        // never reached.
                        inquiryTypes.clear();
                        for(int i = 0 ; i < inquiryArray.length() ; i++) {
                            JSONObject typeJson = inquiryArray.getJSONObject(i);
                            InquiryType inquiryType = new InquiryType();
                            inquiryType.inquiryMode = typeJson.getInt("inquiry_mode");
                            inquiryType.inquiryType = typeJson.getString("inquiry_type");
                            typeJson.getString("subject");
                            inquiryType.content = typeJson.getString("content");
                            inquiryTypes.add(inquiryType);
                        }
                        // Runs only after every entry has parsed, so the spinner never shows a
                        // partial list.
                        setupTitleSpinner();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                progressDialog.dismiss();
            }
        }
    }
}
