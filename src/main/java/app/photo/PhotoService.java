/*
 * Static helpers for the photo feature, plus a singleton service that returns app config. Several
 * helpers download XML catalogs to a local file named by buildIconUrl and parse them with DOM:
 * theme entries, icon entries and an update version. hasPendingUpdates compares that remote data
 * with product info saved in preferences to decide whether a refresh is needed. Prices are stored
 * and looked up as a JSON array preference. Other helpers cover a retried check-in API call,
 * bearer-token header rewriting, a FIPS compatibility check, integer state predicates and small
 * byte-level parsers.
 */
package app.photo;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;
import android.widget.EditText;

import app.common.CaseHandler;
import app.common.RemoteCall;
import app.common.RemoteLog;

import app.model.BookPrice;
import app.model.ContentItem;
import app.model.StringPair;

import androidx.lifecycle.NodeAndFile;

import app.render.AppUtils;
import app.render.StoragePaths;

import app.beacon.api.ApiClient;
import app.beacon.api.ApiEndpoint;
import app.beacon.api.ApiResponse;
import app.beacon.log.BeaconLog;
import app.beacon.model.CheckInRequest;
import app.beacon.model.CheckInResponse;
import app.beacon.model.CheckInResult;
import app.beacon.net.ClientRegistry;
import app.beacon.request.RequestEnvelope;

import app.http.HttpRequest;

import com.tordano.beacon.BeaconJson;

import app.support.EmptyIterator;
import app.support.EmptyIterable;
import app.support.ApiException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import app.crypto.FipsSupport;

import common.AppServices;

import org.json.JSONArray;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import fenralix.app.R;

import services.ServiceHolder;
import services.ServiceInterface;
import services.ServiceRegistry;

import kotlin.jvm.internal.Intrinsics;

public class PhotoService implements BeaconJson, ServiceInterface {

    public static AppState store;
    public static final CaseHandler lock = new CaseHandler(1);

    /**
     * Downloads the theme catalog on every call, overwriting the local copy, then builds one
     * ContentItem per theme element from its child elements. Unknown children are ignored, and a
     * missing child leaves that field at the ContentItem default.
     */
    public static ArrayList loadThemes(Context context) {
        AppUtils.getServerUrl(context);
        ArrayList arrayList = new ArrayList();
        try {
            String buildIconUrl = buildIconUrl("https://downloads.example//download/idphoto/idphoto.asp");
            AppUtils.downloadFile("https://downloads.example//download/idphoto/idphoto.asp", buildIconUrl);
            // Only direct children of the root element are scanned, so theme elements nested
            // deeper are not read.
            NodeList childNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new FileInputStream(buildIconUrl)).getDocumentElement().getChildNodes();
            for (int i12 = 0; i12 < childNodes.getLength(); i12++) {
                if (childNodes.item(i12).getNodeType() == Node.ELEMENT_NODE && childNodes.item(i12).getNodeName().equals("theme")) {
                    ContentItem contentItem = new ContentItem();
                    NodeList childNodes2 = childNodes.item(i12).getChildNodes();
                    for (int i13 = 0; i13 < childNodes2.getLength(); i13++) {
                        Node item = childNodes2.item(i13);
                        if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("id")) {
                            String textContent = item.getTextContent();
                            if (textContent != null) {
                                contentItem.contentId = textContent;
                            }
                        } else if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("name")) {
                            String textContent2 = item.getTextContent();
                            if (textContent2 != null) {
                                contentItem.contentName = textContent2;
                            }
                        } else if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("path")) {
                            String textContent3 = item.getTextContent();
                            if (textContent3 != null) {
                                contentItem.contentPath = textContent3;
                            }
                        } else if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("size")) {
                            // size and hot are parsed without a null or format guard, so a
                            // NumberFormatException is not caught by the handlers below and
                            // reaches the caller.
                            contentItem.contentSize = Double.parseDouble(item.getTextContent());
                        } else if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("version")) {
                            String textContent4 = item.getTextContent();
                            if (textContent4 != null) {
                                contentItem.contentVersion = textContent4;
                            }
                        } else if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("hot")) {
                            contentItem.hotness = Integer.parseInt(item.getTextContent());
                        } else if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("desc")) {
                            String textContent5 = item.getTextContent();
                            if (textContent5 != null) {
                                contentItem.description = textContent5;
                            }
                        } else if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("img")) {
                            String textContent6 = item.getTextContent();
                            if (textContent6 != null) {
                                contentItem.imageUrl = textContent6;
                            }
                        } else if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("xml")) {
                            String textContent7 = item.getTextContent();
                            if (textContent7 != null) {
                                contentItem.xmlUrl = textContent7;
                            }
                        } else if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("book_size")) {
                            // Spaces are removed, so a book_size of 3 x 4 is stored as 3x4;
                            // bookSize is compared that way elsewhere.
                            contentItem.bookSize = item.getTextContent().replaceAll(" ", "");
                        } else if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals("book_type")) {
                            contentItem.bookType = item.getTextContent();
                        }
                    }
                    arrayList.add(contentItem);
                }
            }
        } catch (IOException e12) {
            e12.printStackTrace();
        } catch (ParserConfigurationException e13) {
            e13.printStackTrace();
        } catch (SAXException e14) {
            e14.printStackTrace();
        }
        return arrayList;
    }

    /**
     * Unlike loadThemes, downloads the icon catalog only when no local copy exists, so a cached
     * file is reused until it is deleted.
     */
    public static ArrayList loadIcons(Context context) {
        AppUtils.getServerUrl(context);
        ArrayList arrayList = new ArrayList();
        String buildIconUrl = buildIconUrl("https://downloads.example//download/idphoto/icon/icon.xml");
        if (!NodeAndFile.exists(buildIconUrl)) {
            AppUtils.downloadFile("https://downloads.example//download/idphoto/icon/icon.xml", buildIconUrl);
        }
        try {
            NodeList childNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new FileInputStream(buildIconUrl)).getDocumentElement().getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE && childNodes.item(i).getNodeName().equals("icon")) {
                    NodeList childNodes2 = childNodes.item(i).getChildNodes();
                    for (int i10 = 0; i10 < childNodes2.getLength(); i10++) {
                        // Keeps only item elements inside an icon element whose type attribute
                        // equals icon; each becomes a pair of its lastupdate attribute and its
                        // text.
                        if (childNodes2.item(i10).getNodeType() == Node.ELEMENT_NODE && childNodes2.item(i10).getNodeName().equals("item") && childNodes2.item(i10).getAttributes().getNamedItem("type").getTextContent().equals("icon")) {
                            StringPair stringPair = new StringPair();
                            String textContent = childNodes2.item(i10).getAttributes().getNamedItem("lastupdate").getTextContent();
                            if (textContent != null) {
                                stringPair.first = textContent;
                            }
                            String textContent2 = childNodes2.item(i10).getTextContent();
                            if (textContent2 != null) {
                                stringPair.second = textContent2;
                            }
                            arrayList.add(stringPair);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e10) {
            e10.printStackTrace();
        } catch (SAXException e11) {
            e11.printStackTrace();
        }
        return arrayList;
    }

    /**
     * Returns true when the saved product info may be stale. That is the case when the saved
     * version is blank or unparsable, differs from the remote update_version, or the saved list is
     * empty or a different length. It is also the case when any remote theme is missing from the
     * saved list, has a different version there, or has no local XML file. Both loadThemes and
     * loadUpdateVersion download the catalog again.
     */
    public static boolean hasPendingUpdates(Context context) {
        ArrayList arrayList = new ArrayList();
        ArrayList arrayList2 = new ArrayList();
        ArrayList loadThemes = loadThemes(context);
        arrayList.addAll(loadThemes);
        ArrayList arrayList3 = new ArrayList();
        String prefString = AppUtils.getPrefString(context, "printID_updated_product_info");
        // The saved product info is a JSON array of ContentItem objects written under the same
        // preference key.
        if (prefString != null && !prefString.equals("")) {
            try {
                JSONArray jSONArray = new JSONArray(prefString);
                for (int i = 0; i < jSONArray.length(); i++) {
                    arrayList3.add(new ContentItem(jSONArray.getJSONObject(i), 0));
                }
            } catch (Exception unused) {
            }
        }
        arrayList2.addAll(arrayList3);
        String loadUpdateVersion = loadUpdateVersion(context);
        String prefString2 = AppUtils.getPrefString(context, "printID_updated_product_info_version");
        if (prefString2 == "") {
            return true;
        }
        float parseFloat;
        float parseFloat2;
        try {
            // Versions are compared as floats, so 1.0 and 1 count as equal while 1.1 and 1.10 also
            // match.
            parseFloat = Float.parseFloat(loadUpdateVersion);
            parseFloat2 = Float.parseFloat(prefString2);
        } catch (Exception unused2) {
            return true;
        }
        if (parseFloat != parseFloat2) {
            return true;
        }
        if (arrayList2.size() <= 0) {
            return true;
        }
        if (arrayList2.size() != arrayList.size()) {
            return true;
        }
        // For example, with remote themes A v2 and B v1 against saved A v1 and B v1, theme A
        // returns true at the version check. Matching ids also require the theme's XML file to
        // exist locally.
        Iterator it = loadThemes.iterator();
        while (it.hasNext()) {
            ContentItem contentItem = (ContentItem) it.next();
            boolean found = false;
            Iterator it2 = arrayList2.iterator();
            while (it2.hasNext()) {
                ContentItem contentItem2 = (ContentItem) it2.next();
                if (contentItem.contentId.equals(contentItem2.contentId)) {
                    if (!contentItem.contentVersion.equals(contentItem2.contentVersion)) {
                        return true;
                    }
                    found = true;
                }
            }
            if (!found) {
                return true;
            }
            if (!AppUtils.fileExists(buildIconUrl(contentItem.xmlUrl))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a check-in request and maps the CheckInResponse body into a CheckInResult. Failed
     * attempts are retried up to three times in total, and the last error is kept as the exception
     * to throw.
     */
    public static CheckInResult requestApi(String key, String type, String data) {
        try {
            CheckInRequest checkInRequest = new CheckInRequest();
            checkInRequest.key = key;
            checkInRequest.data = data;
            checkInRequest.type = type;
            // Double-checked lazy creation of the shared ApiClient, guarded by the ClientRegistry
            // class lock, so concurrent first calls create only one client.
            if (ApiClient.instance == null) {
                synchronized (ClientRegistry.class) {
                    if (ApiClient.instance == null) {
                        ApiClient.instance = new ApiClient();
                    }
                }
            }
            ApiClient apiClient = ApiClient.instance;
            RequestEnvelope envelope = new RequestEnvelope(ApiEndpoint.PCIAD_3001_DMR_CHECK_IN, checkInRequest, 4);
            Objects.requireNonNull(apiClient);
            // Default error thrown if no attempt records a more specific one; code -1 marks an
            // unknown failure.
            ApiException apiException = new ApiException("알 수 없는 오류", -1);
            int attempt = 0;
            while (attempt < 3) {
                ApiResponse response;
                try {
                    response = apiClient.execute(envelope, CheckInResponse.class);
                    // A non-2xx status uses up an attempt and records the server message and code.
                    // The full response is logged only on the third failure.
                    if (response.code / 100 != 2) {
                        if (++attempt == 3) {
                            BeaconLog.logError(BeaconJson.WRITER.toJson(response));
                        }
                        apiException = new ApiException(response.message, response.code);
                        continue;
                    }
                    String successMessage = ((ApiEndpoint) envelope.endpoint).toString() + " 요청 성공";
                    Pattern pattern = BeaconLog.tagPattern;
                    if (successMessage != null) {
                        Log.println(4, BeaconLog.tag(), successMessage);
                    }
                    Object body = response.body;
                    if (body != null) {
                        BeaconJson.WRITER.toJson(body);
                    }
                } catch (SocketTimeoutException unused) {
                    // A timeout uses up an attempt and records status 408, so after three timeouts
                    // the caller sees code 408.
                    attempt++;
                    apiException = new ApiException("응답시간 초과", 408);
                    continue;
                } catch (IOException e) {
                    // Other I/O errors use up an attempt and record code -2, with the exception
                    // message or the default text.
                    attempt++;
                    String message = e.getMessage() != null ? e.getMessage() : "알 수 없는 오류";
                    apiException = new ApiException(message, -2);
                    continue;
                }
                if (response.code / 100 != 2) {
                    throw new ApiException("Unsuccessful API Request", response.code);
                }
                Object body = response.body;
                // A 2xx response without a body is an error rather than an empty result.
                if (body == null) {
                    throw new ApiException("No Data", response.code);
                }
                CheckInResponse checkInResponse = (CheckInResponse) body;
                CheckInResult result = new CheckInResult();
                result.checkInId = checkInResponse.checkInId;
                result.status = checkInResponse.status;
                result.title = checkInResponse.title;
                result.content = checkInResponse.content;
                result.link = checkInResponse.link;
                result.image = checkInResponse.image;
                return result;
            }
            // Reached only after three failed attempts; throws the error from the last one.
            throw apiException;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Returns a rebuilt request whose only Authorization header is Bearer followed by the token.
     * Existing Authorization headers are removed first so that none are duplicated.
     */
    public static final HttpRequest withBearerToken(HttpRequest request, String accessToken) {
        Intrinsics.checkNotNullParameter(accessToken, "accessToken");
        HttpRequest.Builder builder = new HttpRequest.Builder(request);
        builder.headers.removeAll("Authorization");
        String value = Intrinsics.stringPlus("Bearer ", accessToken);
        builder.headers.add("Authorization", value);
        return builder.build();
    }

    /**
     * Decides whether a key format may be used under the current FIPS mode. Format 1 is allowed
     * only when FIPS-only mode is off. Any other format is always allowed when FIPS-only mode is
     * off; when it is on, that format is allowed only if Conscrypt reports a BoringSSL FIPS build.
     */
    public static boolean isFipsCompatible(int keyFormatVersion) {
        if (keyFormatVersion - 1 != 0) {
            if (FipsSupport.isFipsOnly()) {
                Boolean booleanValue;
                try {
                    // Looked up by reflection so that the class is not needed at compile time; any
                    // lookup or invoke failure is logged and counts as not FIPS-capable.
                    booleanValue = (Boolean) Class.forName("org.conscrypt.Conscrypt").getMethod("isBoringSslFIPSBuild").invoke(null);
                } catch (Exception unused) {
                    FipsSupport.logger.logp(Level.INFO, "com.google.crypto.tink.config.internal.TinkFipsUtil", "checkConscryptIsAvailableAndUsesFipsBoringSsl", "Conscrypt is not available or does not support checking for FIPS build.");
                    booleanValue = Boolean.FALSE;
                }
                if (!booleanValue) {
                    return false;
                }
            }
            return true;
        }
        return !FipsSupport.isFipsOnly();
    }

    /**
     * Shared singleton; the class has no explicit constructor, so other instances are possible but
     * not used here.
     */
    public static final PhotoService instance = new PhotoService();

    /**
     * Attribute ids in styleable order; a caller reading styled attributes gets values back by
     * position in this array, so reordering changes which index holds which attribute.
     */
    public static final int[] recyclerViewStyleable = {
            android.R.attr.orientation,
            android.R.attr.clipToPadding,
            android.R.attr.descendantFocusability,
            R.attr.fastScrollEnabled,
            R.attr.fastScrollHorizontalThumbDrawable,
            R.attr.fastScrollHorizontalTrackDrawable,
            R.attr.fastScrollVerticalThumbDrawable,
            R.attr.fastScrollVerticalTrackDrawable,
            R.attr.layoutManager,
            R.attr.reverseLayout,
            R.attr.spanCount,
            R.attr.stackFromEnd
    };
    /**
     * Shared empty iterator and iterable instances, so callers need not allocate new empty ones.
     */
    public static final Iterator emptyIterator = new EmptyIterator();
    public static final Iterable emptyIterable = new EmptyIterable();

    @Override
    public Object getAppConfig()
    {
        ServiceRegistry serviceRegistry = ServiceHolder.instance;
        // Reads the config value through AppServices; the registry looked up on the line before is
        // not used.
        return AppServices.instance.get().getConfigValue();
    }

    /**
     * Returns the given header bytes followed by two 8-byte values in native byte order. The first
     * value is a 16-bit count taken from bytes 10 (low) and 11 (high), scaled by 1e9 / 48000. The
     * second value is the fixed 80000000. The array must hold at least 12 bytes.
     */
    public static List buildFrameList(byte[] audioHeaders) {
        int samplesLow = audioHeaders[11] & 0xFF;
        int samplesHigh = audioHeaders[10] & 0xFF;
        // For example, byte 10 = 0x38 and byte 11 = 0x01 give 0x0138 = 312, and 312 * 1000000000 /
        // 48000 = 6500000. Multiplying by the long literal keeps the product in long range.
        long sampleRate = ((samplesLow << 8) | samplesHigh) * 1000000000L / 48000L;
        byte[] outputHeader = longToBytes(80000000L);
        List<byte[]> frames = new ArrayList(3);
        frames.add(audioHeaders);
        frames.add(longToBytes(sampleRate));
        frames.add(outputHeader);
        return frames;
    }

    /**
     * Downloads the catalog again and returns the text of the first root child named
     * update_version. It returns 0 when that child is absent or the download or parse fails, so
     * the version check in hasPendingUpdates never sees null from here.
     */
    public static String loadUpdateVersion(Context context) {
        AppUtils.getServerUrl(context);
        new ArrayList();
        String buildIconUrl = buildIconUrl("https://downloads.example//download/idphoto/idphoto.asp");
        AppUtils.downloadFile("https://downloads.example//download/idphoto/idphoto.asp", buildIconUrl);
        try {
            NodeList childNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new FileInputStream(buildIconUrl)).getDocumentElement().getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                // Text and other non-element nodes have names like #text, so checking the name
                // alone is enough to skip them.
                if (childNodes.item(i).getNodeName().equals("update_version")) {
                    return childNodes.item(i).getTextContent();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e2) {
            e2.printStackTrace();
        } catch (SAXException e3) {
            e3.printStackTrace();
        }
        return "0";
    }

    /**
     * Looks up the saved price array and returns the first entry whose size equals str. A missing
     * preference, malformed JSON or no match all give null, because every exception is swallowed.
     */
    public static BookPrice loadPrice(Context context, String str) {
        try {
            JSONArray jSONArray = new JSONArray(AppUtils.getPrefString(context, "printIDPhotoPrice"));
            for (int i = 0; i < jSONArray.length(); i++) {
                if (str.equals(jSONArray.getJSONObject(i).getString("size"))) {
                    return new BookPrice(jSONArray.getJSONObject(i));
                }
            }
        } catch (Exception unused) {
        }
        return null;
    }

    /**
     * Maps a remote file to its local cache path in idPhotoPath, always with an .xml extension.
     * For example, a source ending in idphoto.asp maps to idPhotoPath + idphoto.xml.
     */
    public static String buildIconUrl(String str) {
        String fileNameWithoutExtension = AppUtils.getFileNameWithoutExtension(str);
        return String.format("%s%s%s", StoragePaths.idPhotoPath, fileNameWithoutExtension, ".xml");
    }

    public static boolean hasInputType(EditText editText) {
        // Input type 0 is the Android TYPE_NULL value, meaning the field accepts no text input.
        return editText.getInputType() != 0;
    }

    /**
     * Reads in 1 KB chunks until end of stream and returns every byte read; the stream is left
     * open for the caller to close.
     */
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while (true) {
            int read = inputStream.read(buffer);
            if (read == -1) {
                break;
            }
            outputStream.write(buffer, 0, read);
        }
        return outputStream.toByteArray();
    }

    /**
     * Overwrites the whole price array read by loadPrice under the same preference key.
     */
    public static void savePrices(Context context, JSONArray jSONArray) {
        AppUtils.setPrefString(context, "printIDPhotoPrice", jSONArray.toString());
    }

    /**
     * Does nothing when the reference holds no target. Otherwise it invokes the call on the
     * current target and logs, rather than propagates, RemoteException and NullPointerException.
     */
    public static void invokeRemote(AtomicReference atomicReference, RemoteCall remoteCall) {
        Object obj = atomicReference.get();
        if (obj == null) {
            return;
        }
        try {
            if (false) {
                throw new RemoteException();
            }
            remoteCall.invoke(obj);
        } catch (RemoteException e) {
            RemoteLog.logError("#007 Could not call remote method.", e);
        } catch (NullPointerException e) {
            RemoteLog.logWarning("NullPointerException occurs when invoking a method from a delegating listener.", e);
        }
    }

    public static boolean isRetryableState(int state) {
        // States 2, 3 and 7 are the retryable ones; none of them is terminal by isTerminalState.
        return state == 2 || state == 7 || state == 3;
    }

    /**
     * True when moving from state i to i2 is not allowed. States 4 and 5 allow only themselves.
     * State 6 allows only 6 or 5. State 3 rejects 1, 2, 7 and 8, and state 2 rejects 1 and 8.
     * Every other source state allows anything; for example, 3 to 6 is allowed, while 6 to 4 is
     * not.
     */
    public static boolean isInvalidTransition(int i, int i2) {
        if (i == 5) {
            return i2 != 5;
        }
        if (i == 6) {
            return i2 != 6 && i2 != 5;
        }
        if (i == 4) {
            return i2 != 4;
        }
        if (i == 3) {
            return i2 == 2 || i2 == 7 || i2 == 1 || i2 == 8;
        }
        if (i == 2) {
            return i2 == 1 || i2 == 8;
        }
        return false;
    }

    public static boolean isTerminalState(int state) {
        // Matches the source states whose outgoing transitions isInvalidTransition restricts to
        // staying put, apart from 6 moving to 5.
        return state == 5 || state == 6 || state == 4;
    }

    public static long parseTocDuration(byte b, byte b2) {
        // Masking turns the signed byte into 0..255 so that the shifts below see no sign bits.
        int low = b & 0xFF;
        // Frame count comes from the low two bits, or from the second byte when they are 3.
        int format = low & 0x03;
        int count = switch (format) {
            case 0 -> 1;
            case 1, 2 -> 2;
            default -> b2 & 0x3F;
        };
        // The top five bits, 0..31, select one of three unit tables, and their low two bits pick
        // the step inside it.
        int enc = low >> 3;
        int mult = enc & 0x03;
        // From 16 up, units are 2500, 5000, 10000 or 20000. From 12 to 15, units are 10000 or
        // 20000. Below 12, units are 10000, 20000 or 40000, or 60000 when mult is 3. For example,
        // b = 0xFC gives count 1 and enc 31, so 2500 << 3 = 20000. Also, b = 0x03 with b2 = 0x05
        // gives count 5 and unit 10000, so the result is 50000.
        long unit = (enc >= 16) ? 2500L << mult :
                (enc >= 12) ? 10000L << (mult & 1) :
                        (mult == 3) ? 60000L : 10000L << mult;
        return count * unit;
    }

    public static byte[] longToBytes(long x) {
        // Uses the platform's native byte order, so the same value yields different byte sequences
        // on big-endian and little-endian devices.
        return ByteBuffer.allocate(Long.BYTES).order(ByteOrder.nativeOrder()).putLong(x).array();
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T  {
        // The cast to T is unchecked and erased, so any throwable, checked or not, is thrown
        // as-is. The RuntimeException return type only lets callers write throw rethrow(x).
        throw (T) thrown;
    }
}
