/*
 * Sends crash reports to a remote endpoint as URL-encoded form POSTs over HTTPS, and falls back to
 * a local file when the device is offline or the upload fails. The shared instance must get `init`
 * with a non-null context first, because that call sets the context, crash log and file store that
 * the other methods use. `reportCrash` either takes a fresh report or reloads the stored one. It
 * then hands the report to a background task that calls `send`, which calls `postReport`. When
 * `postReport` fails, it calls `saveReport`, so the report is kept for a later attempt.
 */
package com.kakao.ad.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.Time;

import com.kakao.ad.adid.TlsSocketFactory;
import com.kakao.ad.log.AdLog;

import config.BuildConfig;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public final class CrashReporter {

    /**
     * Process-wide instance returned by `getInstance`. The constructor is public too, so other
     * instances can exist beside it.
     */
    private static final CrashReporter instance = new CrashReporter();

    /**
     * Set once by a successful `init`. It makes repeat `init` calls no-ops and blocks
     * `flushReports` until the context exists.
     */
    private boolean initialized;
    private Context context;

    private CrashLogWriter crashLog;
    private CrashFileStore fileStore;

    public CrashReporter() {
        this.initialized = false;
        this.crashLog = null;
        this.fileStore = null;
    }

    /**
     * Joins the pairs as `key=value&key=value`, encoding both sides as UTF-8, so a value `a b`
     * becomes `a+b`. Pair order follows HashMap iteration and is not fixed. An empty map yields an
     * empty string.
     */
    private String toQueryString(final HashMap<String, String> params) throws UnsupportedEncodingException {
        final StringBuilder query = new StringBuilder();

        boolean hasParam = false;
        for (final Map.Entry<String, String> param : params.entrySet()) {
            if (hasParam) {
                query.append("&");
            } else {
                hasParam = true;
            }

            query.append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append("=")
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }

        return query.toString();
    }

    /**
     * The referer is left out because `postReport` sends it as a request header instead. Null
     * values become empty strings, and each key is the enum constant's string form in lower case.
     */
    private static HashMap<String, String> toParamMap(EnumMap<ReportField, String> reportContent) {
        HashMap<String, String> params = new HashMap<String, String>();

        String value;
        for (Map.Entry<ReportField, String> entry : reportContent.entrySet()) {
            if (entry.getKey() == ReportField.REFERER) {
                continue;
            }
            value = entry.getValue();
            if (value == null) {
                value = "";
            }
            params.put(entry.getKey().toString().toLowerCase(), value.toString());
        }

        return params;
    }

    /**
     * Static entry point used by the background task in `reportCrash`.
     */
    public static void send(final CrashReporter crashReporter, final CrashReport report) {
        crashReporter.postReport(report);
    }

    public static CrashReporter getInstance() {
        return instance;
    }

    /**
     * Every Throwable is caught, including a bad URL, an I/O error or a non-2xx status. Each one
     * is logged and the report is saved for a later retry.
     */
    private void postReport(final CrashReport report) {
        try {
            final URL url = new URL("https://reports.example/api/upload/REPORT_API_KEY");

            final HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            if (conn instanceof HttpsURLConnection)
                ((HttpsURLConnection) conn).setSSLSocketFactory(TlsSocketFactory.INSTANCE);

            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            // The response body is never read; only the status code is checked.
            conn.setDoInput(false);
            conn.setReadTimeout(10 * 1000);
            conn.setConnectTimeout(10 * 1000);

            conn.setRequestProperty("User-Agent", getUserAgent());
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            if (report.getString(ReportField.REFERER) != null) {
                conn.setRequestProperty("REFERER", report.getString(ReportField.REFERER));
            }

            final byte[] rawData = toQueryString(toParamMap(report)).getBytes(BuildConfig.ENCODING);
            // The body length is known in advance, so it is streamed with a fixed Content-Length
            // instead of being buffered or chunked.
            conn.setFixedLengthStreamingMode(rawData.length);

            // Once the stream is opened, the connection is released whether sending succeeds or not
            try {
                final DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                try {
                    os.write(rawData);
                } finally {
                    // A failure while closing is swallowed, so the status check still runs and the
                    // connection is still disconnected.
                    try {
                        os.close();
                    } catch (Throwable ignored) {
                    }
                }

                final int resp = conn.getResponseCode();
                // The condition reduces to accepting only 200 to 299. A 204 passes, while a 302 or
                // 500 throws and leads to the report being saved.
                if ((resp != HttpURLConnection.HTTP_OK) && (resp < HttpURLConnection.HTTP_OK || resp > 299)) {
                    throw new IOException("Invalid HTTP response [" + resp + ", " + conn.getResponseMessage() + "]");
                }
            } finally {
                conn.disconnect();
            }
        } catch (Throwable t) {
            AdLog.INSTANCE.error("Failed to send a crash report", t);
            saveReport(report);
        }
    }

    /**
     * Gives a string such as `MobileReportLibrary (Linux; U; Android 12; en-US)`, built from the
     * OS release and the default locale.
     */
    private static String getUserAgent() {
        return String.format("MobileReportLibrary (Linux; U; Android %s; %s-%s)",
                Build.VERSION.RELEASE,
                Locale.getDefault().getLanguage(),
                Locale.getDefault().getCountry());
    }

    public void flushReports() {
        if (!initialized) {
            return;
        }
        ReportQueue.getInstance().flush(context);
    }

    /**
     * Returns early if already initialized or if the context is null, so a null context leaves the
     * reporter uninitialized. The wall-clock time at this point is passed to the crash log writer.
     */
    public void init(Context context) {
        if (initialized) {
            return;
        }

        if (context == null) {
            return;
        }

        this.context = context;

        final Time wallClockNow = new Time();
        wallClockNow.setToNow();

        this.crashLog = new CrashLogWriter(this.context, wallClockNow);
        this.fileStore = new CrashFileStore(this.context);
        this.initialized = true;

    }

    /**
     * Only reports that carry a service value are stored, always under the same file name.
     */
    public void saveReport(CrashReport report) {
        if (report.get(ReportField.SERVICE) != null) {
            fileStore.save(report, "crash_info.xml");
        }
    }

    public CrashLogWriter getCrashLog() {
        return this.crashLog;
    }

    /**
     * Needs `init` first, because it reads `context` and `fileStore`. With a network, a null
     * argument means resending the stored report. That report is deleted before sending, and a
     * failed send saves it again. Offline, only a non-null report is saved.
     */
    @SuppressLint("MissingPermission")
    public void reportCrash(final CrashReport report) {
        final ConnectivityManager connectManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = connectManager.getActiveNetworkInfo();

        boolean isConnected = (activeNetwork != null && activeNetwork.isConnected());

        if (isConnected) {
            CrashReport reportToSend = report;

            if (reportToSend == null) {
                reportToSend = fileStore.load("crash_info.xml");
                if (reportToSend == null) return;
                this.fileStore.delete("crash_info.xml");
            }

            if (reportToSend.getString(ReportField.SERVICE) == null) {
                return;
            }

            // Copies the report into a final local so the anonymous Runnable can capture it.
            final CrashReport reportToSend_final = reportToSend;

            // The upload runs on AsyncTask's background executor, which keeps network I/O off the
            // calling thread.
            AsyncTask.execute(new Runnable() {

                @Override
                public void run() {
                    CrashReporter.send(CrashReporter.this, reportToSend_final);
                }
            });
        } else {
            if (report != null)
                getInstance().saveReport(report);
        }
    }
}
