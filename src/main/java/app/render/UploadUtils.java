package app.render;

import android.util.Log;

import com.google.gson.Gson;

import hf.b0_2;
import hf.c0_2;
import hf.f0_2;
import hf.h0_2;
import hf.x_2;
import hf.z;

import app.render.PresignResult;
import uf.r;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class UploadUtils {

    public static String uploadResultMessage(h0_2 response) {
        // Returns an empty string for a missing response or body and for any status other than 200
        // or 201.
        if (response == null || response.A == null) {
            return "";
        }
        int code = response.t;
        return code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED ? "Upload PUT Success" : "";
    }


    public static PresignResult requestUploadPresign(String rsid, String fileName) throws IOException {
        ArrayList<zg.i_2> params = new ArrayList<>();
        params.add(new zg.i_2("rsid", rsid));
        params.add(new zg.i_2("files", fileName));
        params.add(new zg.i_2("types", String.valueOf(1)));

        sg.g_2 client = AppUtils.createDefaultClient();
        zf.e_2 request = new zf.h_2("https://spod3.printshop.example/Storage/UploadCartPresignedURL");

        PresignResult presignResult = null;
        try {
            // Parameters and the response body are both encoded as euc-kr.
            request.C = new yf.a_2(params, "euc-kr");
            r httpResponse = client.a(request);
            if (httpResponse.z().b() == HttpURLConnection.HTTP_OK) {
                uf.j_2 responseBody = httpResponse.b();
                if (responseBody != null) {
                    String body = AppUtils.readString(responseBody.i(), "euc-kr");
                    Gson gson = new Gson();
                    ae.c_2.b_2 lexer = new ae.c_2.b_2(body);
                    ae.c_2 wrapper = new ae.c_2(lexer, null);
                    presignResult = gson.fromJson(wrapper.j.toString(), PresignResult.class);
                }
            }
        } catch (IOException e) {
            // These I/O errors propagate to the caller; any other IOException is swallowed and
            // null returned.
            if (e instanceof fg.e_2 || e instanceof SocketTimeoutException) {
                throw e;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Non-I/O failures come back as a result holding only the error text, so callers must
            // check errorMessage.
            final PresignResult result = new PresignResult();
            result.errorMessage = e.toString();
            presignResult = result;
        }

        return presignResult;
    }

    public static h0_2 uploadFile(String fullApi, File selectedFile) throws IOException {
        c0_2.a_2 builder = new c0_2.a_2();
        builder.g(fullApi);
        x_2 mediaType = x_2.c("image/*");
        builder.d("PUT", new f0_2(mediaType, selectedFile));
        c0_2 uidRequest2 = builder.a();

        final TimeUnit sec = TimeUnit.SECONDS;
        final z.b_2 bb = new z.b_2();
        // Sixty-second limits for two stages and ten for the third.
        bb.t = if_.e_2.c("timeout", 60L, sec);
        bb.u = if_.e_2.c("timeout", 60L, sec);
        bb.v = if_.e_2.c("timeout", 10L, sec);
        final z client = new z(bb);
        b0_2 response1 = (b0_2) client.a(uidRequest2);
        // The response is closed when the try exits, so callers get a closed response.
        try (h0_2 response2 = response1.a()) {
            // An unsuccessful status is reported as a timeout so callers handle both failures
            // alike.
            if (!response2.b()) {
                throw new SocketTimeoutException();
            }
            return response2;
        }
    }

    /**
     * Example: id "2024061512" gives destinationPath + "2024/06/15/2024061512/image/".
     */
    public static String buildUploadUrl(String destinationPath, String id) {
        String result = destinationPath;

        try {
            final String group1 = id.substring(0, 4);
            final String group2 = id.substring(4, 6);
            final String group3 = id.substring(6, 8);
            result += group1 + "/" + group2 + "/" + group3 + "/" + id + "/image/";
        } catch (Exception e) {
            Log.d("TAG", "getPartUrlUploadSource: " + e.getMessage());
        }

        return result;
    }
}
