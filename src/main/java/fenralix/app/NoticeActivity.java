/*
 * Notice list screen that pages through a board API. Each NoticeListTask fetches page pageNo in
 * the background behind a LoadingDialog, and showNotices parses the JSON reply and appends one
 * expandable row per notice. pageNo and hasMorePages are the shared paging state. The more button
 * advances pageNo only while the last page was full, and a failed fetch leaves the list and the
 * button unchanged.
 */
package fenralix.app;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import app.render.AppUtils;
import app.upload.LoadingDialog;

/**
 * The notices (공지사항) that the home menu opens: pages of up to 10 notices from the board API, each
 * a row whose title opens and closes its text. The "more" button asks for the next page while the
 * last one was full.
 */
public class NoticeActivity extends FenralixBaseActivity implements View.OnClickListener {

    public LinearLayout listLayout;
    public View btnMore;
    /**
     * Starts at 1 and only grows, by one for each accepted more click.
     */
    public int pageNo = 1;
    /**
     * Cleared at the start of every showNotices call, so a reply that fails to parse or is not
     * "success" hides the more button.
     */
    public boolean hasMorePages = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice);

        listLayout = findViewById(R.id.layoutList);
        btnMore = findViewById(R.id.btnMore);
        btnMore.setOnClickListener(this);
        findViewById(R.id.btnBack).setOnClickListener(this);

        new NoticeListTask().execute();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnBack) {
            finish();
            overridePendingTransition(0, 0);
        } else if (id == R.id.btnMore) {
            // A click while the last page was short does nothing.
            if (hasMorePages) {
                pageNo++;
                new NoticeListTask().execute();
            }
        }
    }

    /** Adds one page of notices to the list; a page that is not "success" ends the paging. */
    public void showNotices(String response) {
        hasMorePages = false;
        try {
            JSONObject jObject = new JSONObject(response);
            if (jObject.getString("result").equals("success")) {
                JSONArray jsonArray = new JSONArray(jObject.getString("notice"));
                LayoutInflater inflater = LayoutInflater.from(this);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject row = jsonArray.getJSONObject(i);
                    // The title joins the mode and subject fields with a space.
                    String title = row.getString("mode") + " " + row.getString("subject");
                    View view = inflater.inflate(R.layout.notice_item, listLayout, false);
                    view.findViewById(R.id.layoutNoticeContent).setVisibility(View.GONE);
                    ((ImageView) view.findViewById(R.id.imgNoticeOpen)).setImageResource(R.drawable.minus_icon);
                    ((TextView) view.findViewById(R.id.txtNoticeTitle)).setText(title);
                    ((TextView) view.findViewById(R.id.txtNoticeDetail)).setText(row.getString("reg_date"));
                    ((TextView) view.findViewById(R.id.txtNoticeContent)).setText(Html.fromHtml(row.getString("content")));
                    View titleLayout = view.findViewById(R.id.layoutNoticeTitle);
                    // Integer.valueOf throws NumberFormatException on a non-numeric no; the
                    // exception is caught below, and rows already added stay in the list.
                    titleLayout.setTag(Integer.valueOf(row.getString("no")));
                    titleLayout.setTag(R.string.KEY_PARENT_VIEW, view);
                    titleLayout.setOnClickListener(new NoticeToggleListener(null));
                    listLayout.addView(view);
                }
                // A full page is taken to mean more may follow: 10 rows show the more button,
                // while 7 hide it.
                hasMorePages = jsonArray.length() >= 10;
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        // Runs even after an exception, so the button always matches hasMorePages.
        btnMore.setVisibility(hasMorePages ? View.VISIBLE : View.GONE);
    }

    /**
     * An inner class, so it reads pageNo when doInBackground runs, not when the task was created.
     */
    public class NoticeListTask extends AsyncTask<Void, Void, String> {
        public LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            loadingDialog = new LoadingDialog(NoticeActivity.this);
            loadingDialog.show();
        }

        @Override
        protected String doInBackground(Void... args) {
            AppUtils.getServerUrl(NoticeActivity.this);
            String url = "https://mobile.printshop.example//api/board.class.asp?mode=app_notice_list&page=" + pageNo;
            try {
                // On IOException the task yields null.
                return AppUtils.getEucKrPage(NoticeActivity.this, url);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            // Dismissed before the reply is used, whether or not a reply arrived.
            loadingDialog.dismiss();
            // A null reply skips showNotices, so the list, hasMorePages and the button stay as
            // they were.
            if (response != null) {
                showNotices(response);
            }
        }
    }
}
