package app.render;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

public class HostnameAllowList implements org.apache.http.conn.ssl.X509HostnameVerifier {
    // the socket's session must pass the session check
    @Override
    public void verify(String hostname, SSLSocket socket) throws java.io.IOException {
        if (!verify(hostname, socket.getSession()))
            throw new javax.net.ssl.SSLException("Host not accepted: " + hostname);
    }

    // no additional checks on a certificate or on given names either; the session check decides
    @Override
    public void verify(String hostname, java.security.cert.X509Certificate certificate) {
    }

    @Override
    public void verify(String hostname, String[] cns, String[] subjectAlts) {
    }

    // accepts only hosts whose name contains one of the listed parts and that the
    // platform's host-name verification accepts for the session's certificate
    @Override
    public boolean verify(String hostname, SSLSession session) {
        // Both must pass: a listed name part and the platform's certificate hostname check.
        return isListedHost(hostname)
                && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

    private static boolean isListedHost(String hostname) {
        // Matching is by substring anywhere in the name, not by exact host or domain suffix.
        if (hostname.contains("printshop"))
            return true;
        if (hostname.contains("onestore"))
            return true;
        if (hostname.contains("printshopphoto"))
            return true;
        if (hostname.contains("kakaoYOUR_KAKAO_APP_KEY"))
            return true;
        if (hostname.contains("graph.facebook.com"))
            return true;
        return false;
    }
}
