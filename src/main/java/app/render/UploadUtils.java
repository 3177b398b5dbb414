/*
 * Helpers for uploading cart images. requestUploadPresign posts an rsid and a file name to a
 * storage endpoint and parses the JSON reply into a PresignResult. uploadFile PUTs a file with
 * OkHttp to a given URL, and uploadResultMessage turns a response into a success text.
 * buildUploadUrl and its aliases derive a nested folder path from an id.
 */
package app.render;

import android.util.Log;

import com.google.gson.Gson;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.render.PresignResult;
import org.apache.http.HttpResponse;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class UploadUtils {

    public static String uploadResultMessage(Response response) {
        // A null response or a null body yields the empty string.
        if (response == null || response.body() == null) {
            return "";
        }
        int code = response.code();
        // Only 200 and 201 count as success. Every other code yields "".
        return code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED ? "Upload PUT Success" : "";
    }


    public static PresignResult requestUploadPresign(String rsid, String fileName) throws IOException {
        ArrayList<org.apache.http.NameValuePair> params = new ArrayList<>();
        params.add(new org.apache.http.message.BasicNameValuePair("rsid", rsid));
        params.add(new org.apache.http.message.BasicNameValuePair("files", fileName));
        // The types field is always sent as "1".
        params.add(new org.apache.http.message.BasicNameValuePair("types", String.valueOf(1)));

        org.apache.http.client.HttpClient client = AppUtils.createDefaultClient();
        org.apache.http.client.methods.HttpEntityEnclosingRequestBase request = new org.apache.http.client.methods.HttpPost("https://spod3.printshop.example/Storage/UploadCartPresignedURL");

        PresignResult presignResult = null;
        try {
            // The form is encoded as euc-kr, and the reply below is decoded with the same charset.
            request.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(params, "euc-kr"));
            HttpResponse httpResponse = client.execute(request);
            // Any status other than 200 leaves the result null.
            if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                org.apache.http.HttpEntity responseBody = httpResponse.getEntity();
                if (responseBody != null) {
                    String body = AppUtils.readStream(responseBody.getContent(), "euc-kr");
                    Gson gson = new Gson();
                    org.json.JSONTokener lexer = new org.json.JSONTokener(body);
                    org.json.JSONObject wrapper = new org.json.JSONObject(lexer);
                    // org.json parses the body first and Gson maps the re-serialized text.
                    // Malformed JSON throws JSONException, which the last catch turns into a
                    // result carrying errorMessage.
                    presignResult = gson.fromJson(wrapper.toString(), PresignResult.class);
                }
            }
        } catch (IOException e) {
            // Connect and socket timeouts are rethrown to the caller. Other IOExceptions are
            // swallowed and return null. Callers therefore see a parsed result, a result with
            // errorMessage, null, or a thrown timeout.
            if (e instanceof org.apache.http.conn.ConnectTimeoutException || e instanceof SocketTimeoutException) {
                throw e;
            }
        } catch (Exception e) {
            e.printStackTrace();
            final PresignResult result = new PresignResult();
            result.errorMessage = e.toString();
            presignResult = result;
        }

        return presignResult;
    }

    public static Response uploadFile(String fullApi, File selectedFile) throws IOException {
        Request.Builder builder = new Request.Builder();
        builder.url(fullApi);
        MediaType mediaType = MediaType.parse("image/*");
        builder.method("PUT", RequestBody.create(mediaType, selectedFile));
        Request uidRequest2 = builder.build();

        final TimeUnit sec = TimeUnit.SECONDS;
        final OkHttpClient.Builder bb = new OkHttpClient.Builder();
        // Connect and read wait up to 60 seconds each. The write timeout is 10 seconds.
        bb.connectTimeout(60L, sec);
        bb.readTimeout(60L, sec);
        bb.writeTimeout(10L, sec);
        final OkHttpClient client = bb.build();
        Call response1 = client.newCall(uidRequest2);
        try (Response response2 = response1.execute()) {
            if (!response2.isSuccessful()) {
                // A non-2xx reply is reported as SocketTimeoutException, so callers handle it the
                // same way as a timeout.
                throw new SocketTimeoutException();
            }
            return response2;
        }
    }

    public static String buildUploadUrl(String destinationPath, String id) {
        String result = destinationPath;

        try {
            // With id "ABCDEFGH99" the groups are "ABCD", "EF" and "GH", giving destinationPath +
            // "ABCD/EF/GH/ABCDEFGH99/image/". An id shorter than 8 characters, or a null id,
            // throws. That is caught, and destinationPath is returned unchanged.
            final String group1 = id.substring(0, 4);
            final String group2 = id.substring(4, 6);
            final String group3 = id.substring(6, 8);
            result += group1 + "/" + group2 + "/" + group3 + "/" + id + "/image/";
        } catch (Exception e) {
            Log.d("TAG", "getPartUrlUploadSource: " + e.getMessage());
        }

        return result;
    }
    /**
     * All four aliases pass their arguments straight to buildUploadUrl.
     */
    public static String appendPath(String destinationPath, String id) { return buildUploadUrl(destinationPath, id); }
    public static String getUploadPath(String destinationPath, String id) { return buildUploadUrl(destinationPath, id); }
    public static String getUploadUrl(String destinationPath, String id) { return buildUploadUrl(destinationPath, id); }
    public static String joinUrl(String destinationPath, String id) { return buildUploadUrl(destinationPath, id); }
}
