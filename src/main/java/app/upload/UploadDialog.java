/*
 * Prepares an order's files in a local folder and sends them to the server, one request per file,
 * while the dialog shows the combined percentage. start() picks the product's exporter by
 * productType, writes the XML and copies the photos into orderDir, then shows an UploadDialog
 * whose onCreate launches UploadTask. In the background, filesToSend lists the folder, each file
 * becomes an UploadBody posted by send(), and Listener turns bytes written into publishProgress
 * calls. The static folder and orderDir hold the state of the latest start() and are read by the
 * exporters, the task and any retry.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

import app.belrarel.BelrarelException;
import app.belrarel.BelrarelExporter;
import app.cart.CartStore;
import app.model.DocumentState;
import app.model.MediaItem;
import app.model.OrderItem;
import app.network.DbUploadUtils;
import app.print.PhotoInfo;
import app.render.PageRenderer;
import app.render.StoragePaths;
import fenralix.app.R;
import mail.body.FileDataSource;

/**
 * Uploads the files of an order: every file in orderDir (written by the product's exporter: the
 * belrarel.xml and the photos it names) is sent as a multipart POST to UPLOAD_URL + folder, one file
 * after the other, with the progress shown. A file that stalls for 30 s (TimeoutTask) or fails
 * stops the upload and shows the upload error dialog; "fix" there starts a RetryTask. done is
 * true once every file was sent. start() runs it for a cart row when the cart orders it.
 */
public class UploadDialog extends Dialog {

    /** The order's folder on the server (its basket number, yyyyMMdd first); the exporters read it under all three names. */
    public static String folder = "";
    /**
     * start() assigns it together with folder and uploadPath in one statement.
     */
    public static String uploadFolder = "";
    public static String uploadPath = "";
    /** The local folder whose files are uploaded: StoragePaths.uploadTempPath + the cart row's idx. */
    public static String orderDir = "";
    /** Where the files are posted, the folder appended. */
    public static final String UPLOAD_URL = "https://spod3.printshop.example/Storage/UploadCart?rsid=";

    public final Context context;
    /**
     * The basket number given to the constructor; the requests themselves post to UPLOAD_URL +
     * folder, not to this field.
     */
    public String basketNo2 = "";
    public String message = "";
    /**
     * Replaced by a new task in every onCreate; the cancel button and the error dialog's listener
     * both act on this reference.
     */
    public UploadTask uploadTask;
    public Object backgroundConfig;
    /**
     * Set from the task's result in onPostExecute, so it stays false while sending and after a
     * failure or stall.
     */
    public boolean done = false;
    /** Runs once every file was sent (start(): the cart row keeps the upload); a retry keeps it. */
    public Runnable onDone;
    private TextView txtMessage;
    private TextView txtPercent;
    private ProgressBar progress;

    public UploadDialog(Context context, String basketNo, String message) {
        super(context);
        this.context = context;
        this.basketNo2 = basketNo;
        this.message = message;
    }

    public UploadDialog(Context context) {
        this(context, "", "주문 파일을 올리는 중입니다.");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside taps are ignored, so btnCancel is the only way to stop the
        // upload by hand.
        setCancelable(false);
        setContentView(R.layout.dlg_upload);
        txtMessage = findViewById(R.id.txtMessage);
        txtPercent = findViewById(R.id.txtPercent);
        progress = findViewById(R.id.progressUpload);
        txtMessage.setText(message);
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel(true) marks the AsyncTask cancelled and interrupts its thread;
                // doInBackground checks isCancelled before each file, and a cancelled AsyncTask
                // calls onCancelled instead of onPostExecute, so no error dialog follows.
                if (uploadTask != null) uploadTask.cancel(true);
                dismiss();
            }
        });
        // Started once the views are looked up, so the first progress update already finds
        // progress and txtPercent set.
        uploadTask = new UploadTask();
        uploadTask.execute();
    }

    void showProgress(int percent) {
        // The null checks cover a call made before onCreate has found the views.
        if (progress != null) progress.setProgress(percent);
        if (txtPercent != null) txtPercent.setText(percent + "%");
    }

    /** Shows why the upload stopped; "fix" retries it (DismissListener). */
    void showUploadError() {
        UploadErrorDialog error = new UploadErrorDialog(context, "파일을 올리지 못했습니다.\n네트워크 상태를 확인해 주세요.", 0);
        error.setOnDismissListener(new DismissListener(uploadTask));
        error.show();
    }

    /** The files to send: the plain files of orderDir, by name. */
    static ArrayList<File> filesToSend() {
        ArrayList<File> list = new ArrayList<File>();
        File[] files = new File(orderDir).listFiles();
        // listFiles returns null when orderDir is missing or not a directory; the list is then
        // empty, and doInBackground sends nothing and returns true.
        if (files != null) {
            // File arrays sort by path name, so within one folder the files go in name order, for
            // example belrarel.xml before pp_0000.jpg before pp_0001.jpg.
            java.util.Arrays.sort(files);
            for (File f : files) if (f.isFile()) list.add(f);
        }
        return list;
    }

    public class UploadTask extends AsyncTask<Void, Integer, Boolean> {
        public final UploadDialog outer = UploadDialog.this;
        /**
         * Given the dialog itself; Listener.onTimeout calls its onCancel after setting cancelled.
         */
        public UploadCancelCallback callback = new TaskCallback(UploadDialog.this);
        /**
         * A flag of its own beside AsyncTask cancellation: send and doInBackground stop on it, yet
         * onPostExecute still runs and reads it to skip the error dialog. It is volatile because
         * it may be written from another thread.
         */
        public volatile boolean cancelled = false;

        /** One multipart request: its parts, the connection, and the stall timer. */
        public class UploadBody {
            public final UploadTask uploadTask = UploadTask.this;
            public HttpURLConnection request;
            public Timer timer;
            /**
             * Parallel lists: the part name at a position belongs to the file source at the same
             * position, and both are appended only by addPart.
             */
            private final ArrayList<String> names = new ArrayList<String>();
            private final ArrayList<FileDataSource> sources = new ArrayList<FileDataSource>();

            /** Counts what is written, for the progress and the stall check. */
            public class ProgressOutputStream extends FilterOutputStream {
                public final UploadBody body = UploadBody.this;
                /**
                 * volatile so that a reader on another thread sees the latest count written here.
                 */
                public volatile long bytesWritten = 0;
                public volatile long lastBytes = -1;
                public final long total;
                public final Listener listener;

                public ProgressOutputStream(OutputStream out, long total, Listener listener) {
                    super(out);
                    this.total = total;
                    this.listener = listener;
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                    // Counted only after the underlying write returns, so the bytes of a write
                    // that throws are not included.
                    bytesWritten += len;
                    listener.onProgress(bytesWritten, total);
                }

                @Override
                public void write(int b) throws IOException {
                    out.write(b);
                    bytesWritten++;
                }
            }

            public void addPart(String name, FileDataSource source) {
                names.add(name);
                sources.add(source);
            }

            /** Posts the parts to url; true when the server answered 200 or 201. */
            public boolean send(String url, Listener listener) throws IOException {
                // The current millisecond count gives each request a boundary of its own.
                String boundary = "----fenralix" + System.currentTimeMillis();
                long total = 0;
                // Only the files' lengths make up total, the denominator of the progress
                // percentage.
                for (FileDataSource s : sources) total += s.file.length();
                request = (HttpURLConnection) new URL(url).openConnection();
                request.setDoOutput(true);
                request.setRequestMethod("POST");
                // Chunked streaming sends the body in 8192-byte chunks as it is written, instead
                // of buffering it all to compute Content-Length, so a large photo is not held in
                // memory and progress follows the actual sending.
                request.setChunkedStreamingMode(8192);
                request.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                final ProgressOutputStream out = new ProgressOutputStream(request.getOutputStream(), total, listener);
                timer = new Timer();
                // The first check runs 30 s after the stream opens, then every 30 s until the
                // finally block cancels the timer.
                timer.schedule(new TimeoutTask(out), 30000, 30000);
                try {
                    for (int i = 0; i < sources.size(); i++) {
                        // A stop seen between parts ends the request before the next part is
                        // written.
                        if (cancelled) return false;
                        // For the part name files and a source named pp_0000.jpg, the header is
                        // the boundary line, then Content-Disposition: form-data; name="files";
                        // filename="pp_0000.jpg", then the content type line and a blank line
                        // before the bytes.
                        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + names.get(i)
                                + "\"; filename=\"" + sources.get(i).name + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
                        out.write(head.getBytes("UTF-8"));
                        sources.get(i).writeTo(out);
                        out.write("\r\n".getBytes("UTF-8"));
                    }
                    // The boundary followed by two dashes ends the multipart body.
                    out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
                    // Closing the stream completes the chunked body; getResponseCode then waits
                    // for the server's answer.
                    out.close();
                    int code = request.getResponseCode();
                    return code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED;
                } finally {
                    // Runs on every exit, the early return and an IOException included, so the
                    // timer is cancelled and disconnect is called each time.
                    timer.cancel();
                    request.disconnect();
                }
            }
        }

        /** Progress of the file being sent, and the stall notice. */
        public class Listener {
            private final int index, count;

            Listener(int index, int count) {
                this.index = index;
                this.count = count;
            }

            public void onProgress(long written, long total) {
                // part is the current file's percentage; a file with no bytes to send counts as
                // complete.
                int part = total > 0 ? (int) (written * 100 / total) : 100;
                // Example: the second of four files (index 1) at 50% gives (100 + 50) / 4 = 37;
                // Math.max keeps a count of zero from dividing by zero.
                publishProgress((index * 100 + part) / Math.max(1, count));
            }

            public void onTimeout() {
                // Setting cancelled first makes send return false at its next check, and keeps
                // onPostExecute from showing its own error dialog.
                cancelled = true;
                callback.onCancel();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            ArrayList<File> files = filesToSend();
            for (int i = 0; i < files.size(); i++) {
                // Checked before each file, so a stop takes effect at the next file at the latest.
                if (cancelled || isCancelled()) return false;
                // Every file gets its own body, connection and timer, and is its own POST to the
                // same address.
                UploadBody body = new UploadBody();
                // uploadFilePart receives the file, the empty body and the part name files; send
                // then posts whatever parts the body holds.
                DbUploadUtils.uploadFilePart(files.get(i), body, "files");
                try {
                    // A false result, from a response code other than 200 or 201 or from a stop,
                    // ends the whole upload at this file.
                    if (!body.send(UPLOAD_URL + folder, new Listener(i, files.size()))) return false;
                } catch (IOException e) {
                    // An IOException also returns false, which leads to the error dialog in
                    // onPostExecute unless cancelled was set.
                    e.printStackTrace();
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread, so it may update the views directly.
            showProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            done = ok;
            if (ok) {
                showProgress(100);
                // The dialog is dismissed before onDone runs, so onDone goes on to the next step
                // with this one closed.
                dismiss();
                if (onDone != null) onDone.run();
            } else if (!cancelled) {
                showUploadError();
            }
        }
    }

    /** Sends the order's files again, with the basket number and message of the first try. */
    public class RetryTask extends AsyncTask<Void, Void, Void> {
        public final String basketNo;
        public final String retryMessage;

        public RetryTask(String basketNo, String message) {
            this.basketNo = basketNo;
            this.retryMessage = message;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // The new dialog starts its own UploadTask in onCreate and sends from the static
            // folder and orderDir, which still hold the values of the last start().
            UploadDialog retry = new UploadDialog(context, basketNo, retryMessage);
            // Passing onDone on lets a successful retry finish the cart row as the first try would
            // have.
            retry.onDone = onDone;
            retry.show();
        }
    }

    /**
     * Uploads a cart row's order: its product's own exporter writes the order XML into
     * StoragePaths.uploadTempPath + the row's idx, its photos go beside under the names that XML
     * gives them (pp_0000 for the first, and the lower-cased extension), and the folder is sent under a
     * new basket number (today's date, the time and the idx). Once sent, the row keeps
     * upload_status 2, the basket number and the folder's address, and next runs. False when the
     * row's product has no exporter here.
     */
    public static boolean start(Context context, final OrderItem item, final Runnable next) {
        // The basket number is the 14-digit local time yyyyMMddHHmmss followed by the row's id, so
        // a row with id 42 gets 16 characters ending in 42.
        final String basketNo = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + item.id;
        folder = uploadFolder = uploadPath = basketNo;
        // The trailing slash lets file names be appended to orderDir directly.
        orderDir = StoragePaths.uploadTempPath + item.id + "/";
        PageRenderer.ensureDirectory(orderDir);
        CartStore cart = new CartStore(context);
        // Opened once for every exporter call, and closed in the finally block whatever happens.
        cart.open();
        try {
            // Each case fills some of these three, and the steps after the switch act on them:
            // files lists photos copied as pp_NNNN in order, images holds photos copied under
            // their memo, and photos names the cart table to load the list from when files stays
            // null.
            String photos = null;
            ArrayList<PhotoInfo> files = null;
            ArrayList<app.galrilio.ui.PageImage> images = null; // the stickers' and photo cards' photos, named by their memo
            switch (item.productType) {
            case 0:
                // the photo prints' order: PrintXmlBuilder (the print.xml template) takes each photo under its order name, pp_0000 first, with its preview's name
                if (item.sizeEntries.isEmpty()) return false;
                app.model.PrintXmlBuilder print = new app.model.PrintXmlBuilder(context);
                files = new ArrayList<PhotoInfo>();
                for (int i = 0; i < item.sizeEntries.size(); i++) {
                    app.model.PhotoItem entry = item.sizeEntries.get(i);
                    // Example: the third entry, a JPG, is written as pp_0002.jpg with the preview
                    // 03_preview.jpg; the photo number starts at 0 and the preview's at 1.
                    print.writeImageXml(entry, orderDir, String.format(Locale.US, "pp_%04d.", i) + entry.getExtension().toLowerCase(Locale.ENGLISH), String.format(Locale.US, "%02d_preview.jpg", i + 1));
                    // files records each entry's path in the same order, so the common loop after
                    // the switch copies each entry under the name its XML gives it.
                    files.add(new PhotoInfo());
                    files.get(i).path = entry.path;
                }
                // The document filled by writeImageXml is written unchanged into print.xml by a
                // default Transformer.
                javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform(new javax.xml.transform.dom.DOMSource(print.document),
                        new javax.xml.transform.stream.StreamResult(new File(orderDir + "print.xml")));
                break;
            case 19:
                // the 4-cut print: its writer fills the design's frames with the photos of the QUANEZO record
                BelrarelExporter.rebuildImageFrames(context, cart, item, orderDir, orderDir);
                files = item.cachedQuaneZo.items;
                break;
            case 5:
                BelrarelExporter.writeBelrarel(cart, item, orderDir, orderDir);
                // This case leaves files null, so the file list is loaded after the switch from
                // this cart table.
                photos = "PRINTFRAME";
                break;
            case 6:
                BelrarelExporter.buildBelrarelXml(cart, item, orderDir, orderDir);
                files = cart.<DocumentState>loadMetalframeInfo(item.id).images;
                break;
            case 14:
                BelrarelExporter.writeBookXml(cart, item, orderDir, orderDir);
                files = item.cachedBannerLayout.cartItems;
                break;
            case 22:
                BelrarelExporter.rewriteBelrarelFile(context, cart, item, orderDir, orderDir);
                files = item.cachedPoster.visibleFrame;
                break;
            case 21:
                // the sticker's writer (a tin case's and a smart tok's too: their editor saves them as stickers) names each photo by its memo
                fenralix.app.sticker.StickerProject sticker = item.getStickerInfo(cart);
                images = namePhotos(cart, item, "STICKER", sticker, sticker.stickerGroups, group -> group);
                BelrarelExporter.createStickerBelrarel(context, cart, item, orderDir);
                break;
            case 30:
                // the long sticker's writer, as the sticker's, names each photo by its memo
                app.sticker.ui.ProjectState longSticker = item.getLongStickerInfo(cart);
                images = namePhotos(cart, item, "LONGSTICKER", longSticker, longSticker.stickerInfos, info -> info.items);
                BelrarelExporter.exportLongSticker(context, cart, item, orderDir);
                break;
            case 12: {
                // the new photo book's (and the AI book's) record: its pages restored as its editor restores them from the cart;
                // each page's own writer (buildSvgPage) names its photos by their note (pp_0000 first), and the pages go into
                // belrarel.xml as the instagram book's writer collects its pages. The old photo book's record (Project) has no writer.
                Object record = cart.loadRecord("PHOTOBOOK", item.productRowId);
                // A record of any other type returns false, so nothing is uploaded.
                if (!(record instanceof help.PhotoBookData)) return false;
                help.PhotoBookData book = (help.PhotoBookData) record;
                app.belrarel.BelrarelWriter writer = new app.belrarel.BelrarelWriter(context);
                files = new ArrayList<PhotoInfo>();
                int photoCount = 0;
                // doubleSided decides whether buildPages or rebuildPages supplies the pages.
                for (fenralix.app.newphotobook.PhotoBookPage page : book.doubleSided ? book.buildPages(context, false) : book.rebuildPages(context, false)) {
                    for (int i = 0; i < page.items.size() && i < page.imageFrames.size(); i++) { // the writer's photos: those in a frame
                        app.model.PlacedImage photo = page.items.get(i);
                        if (photo == null) continue;
                        // photoCount runs across pages, so two photos on the first page and one on
                        // the second become pp_0000, pp_0001 and pp_0002.
                        photo.note = String.format(Locale.US, "pp_%04d", photoCount++);
                        copyPhoto(photo.filePath, photo.note, photo.getExtension());
                    }
                    // Notes are assigned before buildSvgPage runs, since the page's writer names
                    // photos by them.
                    page.buildSvgPage("", context);
                    writer.addPage(page.pageNode);
                }
                writer.save(orderDir + "belrarel.xml");
                break;
            }
            case 8: {
                // the instagram book's writer (exportBook) names each photo by its label: each photo of the INSTAGRAMBOOK
                // record is named by its place (pp_0000 first), once however many frames show it, and saved back
                fenralix.app.instagrambook.InstagramBook instaBook = item.getInstaBookInfo(cart);
                java.util.HashMap<String, String> named = new java.util.HashMap<String, String>();
                for (book.BookProject page : instaBook.pages) for (book.PageData photo : page.pages) {
                    if (photo == null) continue;
                    if (!named.containsKey(photo.filePath)) {
                        // named.size() before the put is the next free number, so the paths A, B,
                        // A get pp_0000, pp_0001 and pp_0000.
                        named.put(photo.filePath, String.format(Locale.US, "pp_%04d", named.size()));
                        copyPhoto(photo.filePath, named.get(photo.filePath), photo.getExtension());
                    }
                    photo.label = named.get(photo.filePath);
                }
                // Saved back before exportBook runs, so the record in the cart carries the new
                // labels.
                cart.saveRecord("INSTAGRAMBOOK", item.productRowId, instaBook);
                BelrarelExporter.exportBook(context, cart, item, orderDir);
                files = new ArrayList<PhotoInfo>();
                break;
            }
            case 2:
                // the inch frame's writer (photo.xml) names a device photo papp_0001 and a frame library picture by its address
                BelrarelExporter.writePhotoXml(context, cart, item, "https://files.example/storage/", folder, orderDir);
                files = new ArrayList<PhotoInfo>();
                // Only when the row has no library catalog is its device photo copied, as
                // papp_0001; files stays empty.
                if (item.loadLibraryCatalog() == null) {
                    app.model.MediaItem photo = cart.loadPrintFrame(item.id);
                    copyPhoto(photo.filePath, "papp_0001", photo.getExtension());
                }
                break;
            case 9:
                // the calendar (new and S8): its pages rebuilt from the CALENDAR record as saved (each page's own background,
                // layout and grid files, as the editors rebuild a calendar from the cart), each written by its own page
                // writer (writePage) into one belrarel.xml, its photos beside under the names the writer gives them (caption)
                app.calendar.ui.CalendarProject calendar = item.getCardInfo(cart);
                app.belrarel.BelrarelWriter writer = new app.belrarel.BelrarelWriter(context);
                int photoCount = 0;
                for (fenralix.app.newcalendar.CalendarPage page : calendar.buildPages(context, false)) {
                    // A page whose design did not load stops the whole preparation; the catch
                    // block shows the exception's title and message, and no upload starts.
                    if (!page.loaded) throw new BelrarelException("달력 업로드에 실패 하였습니다.", "달력 디자인 파일을 찾을 수 없습니다.\n수정을 눌러 디자인 파일을 업데이트 후 다시 이용바랍니다.");
                    for (app.calendar.ui.PhotoEdit photo : page.photos) if (photo != null) {
                        photo.caption = String.format(Locale.US, "pp_%04d", photoCount++);
                        copyPhoto(photo.filePath, photo.caption, photo.getExtension());
                    }
                    page.writePage(orderDir, context);
                    writer.addPage(page.page);
                }
                writer.save(orderDir + "belrarel.xml");
                files = new ArrayList<PhotoInfo>();
                break;
            case 26:
                // the photo card's writer (createBelrarelFile), as the sticker's, names each photo of its cards' sides by its memo
                cards.CardInfo card = item.getPrintItemInfo(cart);
                images = namePhotos(cart, item, "PHOTOCARD", card, card.cards, side -> side.images);
                BelrarelExporter.createBelrarelFile(context, cart, item, orderDir);
                break;
            case 25:
                // the transparent photo card's writer (createBelrarelFile2), as the sticker's, names each photo of its pages by its memo
                app.photocard.model.PhotoCardProject transparent = item.getTransparentInfo(cart);
                images = namePhotos(cart, item, "TRANSPHOTOCARD", transparent, transparent.pages, page -> page.photos);
                BelrarelExporter.createBelrarelFile2(context, cart, item, orderDir);
                break;
            case 13:
                if (item.getFrameInfo(cart) == null) return false; // a frame edited from the cart keeps no record here
                BelrarelExporter.writePhotoFrameXml(context, cart, item, orderDir);
                photos = "PHOTOFRAME";
                break;
            case 20:
                BelrarelExporter.exportCanvas(context, cart, item, orderDir);
                photos = "CANVASFRAME";
                break;
            case 23:
                BelrarelExporter.exportVelrovia(context, cart, item, orderDir);
                photos = "VELROVIA";
                break;
            case 24:
                BelrarelExporter.exportAluminum(context, cart, item, orderDir);
                photos = "ALUMINUM";
                break;
            case 28:
                BelrarelExporter.addImageFrames(context, cart, item, orderDir);
                photos = "Diagonal";
                break;
            case 29:
                BelrarelExporter.exportMask(context, cart, item, orderDir);
                photos = "MASK";
                break;
            case 10:
                // the galrilio book (pro, simple and old dica books too) as it opens from the cart: each page laid out by its page
                // writer (PageLayout.writePage, photos named by their memo: pp_0000 first), the pages collected into belrarel.xml
                files = new ArrayList<PhotoInfo>();
                images = new ArrayList<app.galrilio.ui.PageImage>();
                app.belrarel.BelrarelWriter book = new app.belrarel.BelrarelWriter(context);
                for (fenralix.app.galrilio.PageLayout page : item.getTemplateInfo(cart).createPageViews(context, false)) {
                    for (int i = 0; i < Math.min(page.images.size(), page.imageFrames.size()); i++) {
                        if (page.images.get(i) == null) continue;
                        // images.size() before the add is the next number, so the memo numbering
                        // runs across all pages.
                        page.images.get(i).memo = String.format(Locale.US, "pp_%04d", images.size());
                        images.add(page.images.get(i));
                    }
                    if (!page.loaded) throw new BelrarelException("포토북 업로드에 실패 하였습니다.", "포토북 디자인 파일을 찾을 수 없습니다.");
                    page.writePage(orderDir, context);
                    book.addPage(page.pageNode);
                }
                book.save(orderDir + "belrarel.xml");
                break;
            case 11:
                // the dravelin book's writer (widenBook) names each photo by its note: its place, pp_0000 first, kept in the DRAVELIN record it reads
                fenralix.app.dravelin.BookDocument kids = item.getKidsInfo(cart);
                files = new ArrayList<PhotoInfo>();
                ArrayList<app.model.PlacedImage> kidsPhotos = new ArrayList<app.model.PlacedImage>();
                for (fenralix.app.dravelin.PageXmlEditor page : kids.buildPages(context)) {
                    // as the editor's page keeps it (DraveLinPageFragment): a slot for every frame, an empty one null
                    while (page.pages.size() < page.imageFrames.size()) page.pages.add(null);
                    for (app.model.PlacedImage photo : page.pages) {
                        if (photo == null) continue;
                        // kidsPhotos.size() before the add is the next number, so the numbering
                        // runs across pages and skips empty slots.
                        photo.note = String.format(Locale.US, "pp_%04d", kidsPhotos.size());
                        kidsPhotos.add(photo);
                    }
                }
                // Saved after the notes are set and before widenBook runs; the photos are copied
                // only after the XML is written.
                cart.saveRecord("DRAVELIN", item.productRowId, kids);
                BelrarelExporter.widenBook(context, cart, item, orderDir);
                for (app.model.PlacedImage photo : kidsPhotos) {
                    copyPhoto(photo.filePath, photo.note, photo.getExtension());
                }
                break;
            case 16:
                // the elderen mug: its writer reads the design and photos its edit screen keeps in ELDEREN_INFO / _FILE
                BelrarelExporter.buildBelrarelXmlWithContext(context, cart, item, orderDir, orderDir);
                files = item.cachedAlbum.photos;
                break;
            case 3:
                // the phone case's writer reads the case it was made on (its library entry) and names each photo pc_0000, ...
                item.getCydaVanGoods(context);
                BelrarelExporter.writeBelrarelXml(context, cart, item, orderDir);
                files = new ArrayList<PhotoInfo>();
                ArrayList<app.model.ImageItem> casePhotos = cart.loadCydaVanFiles(item.id);
                for (int i = 0; i < casePhotos.size(); i++) {
                    // Phone case photos use the pc_ prefix, numbered by list position from
                    // pc_0000, not the pp_ names.
                    copyPhoto(casePhotos.get(i).filePath, String.format(Locale.US, "pc_%04d", i), casePhotos.get(i).getExtension());
                }
                break;
            case 7:
            case 17:
                // the photo pack's writer: its cover and pages from the pack's theme, thumbnails under the order's folder
                BelrarelExporter.uploadCydaVo(context, cart, item, orderDir, orderDir);
                files = cart.loadCydaVo(item.id).items;
                break;
            case 15:
                BelrarelExporter.writeBelrarelWithThumbnails(context, cart, item, orderDir, orderDir);
                files = item.cachedCard.visibleFrame;
                break;
            default:
                return false;
            }
            // Photos named by memo are copied under that memo, with image.name as the source path.
            if (images != null) for (app.galrilio.ui.PageImage image : images) {
                copyPhoto(image.name, image.memo, image.getExtension());
            }
            // Only when a case left files null: a memo-naming case gets an empty list, since its
            // photos were copied above, and the others load the list from the cart table in
            // photos.
            if (files == null) files = images != null ? new ArrayList<PhotoInfo>() : cart.loadCartFiles(photos, item.id);
            for (int i = 0; i < files.size(); i++) {
                // the n-th photo of the order, as its product's loader names it for the XML
                MediaItem media = files.get(i).toSaveData();
                // Example: the twelfth file, a PNG photo, is copied as pp_0011.png, the numbering
                // starting at pp_0000.
                copyPhoto(media.filePath, String.format("pp_%04d", i), media.getExtension());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A BelrarelException shows its title and message on two lines; any other exception
            // shows its string form.
            new UploadErrorDialog(context, e instanceof BelrarelException ? ((BelrarelException) e).title + "\n" + e.getMessage() : String.valueOf(e),
                    context.getResources().getDisplayMetrics().widthPixels).show();
            return true;
        } finally {
            // Runs on every path, the returns inside the switch included, so the store is closed
            // before the upload dialog opens.
            cart.dbHelper.close();
        }
        final UploadDialog dialog = new UploadDialog(context, basketNo, "주문 파일을 올리는 중입니다.");
        dialog.onDone = new Runnable() {
            @Override
            public void run() {
                item.uploadStatus = 2;
                item.nameText = basketNo;
                item.addressText = UPLOAD_URL + basketNo;
                // The store used to prepare the files is closed by now, so a new one is opened
                // just for this update.
                CartStore store = new CartStore(dialog.context);
                store.open();
                store.updateUploadProgress(item);
                store.dbHelper.close();
                next.run();
            }
        };
        // show() leads to onCreate, which starts the UploadTask; start() returns at once without
        // waiting for it.
        dialog.show();
        return true;
    }

    /** Copies the photo at path into the order's folder as name + "." + its extension, lower-cased. */
    private static void copyPhoto(String path, String name, String extension) throws IOException {
        // Example: pp_0003 with extension JPG writes orderDir + pp_0003.jpg; a file of that name
        // is overwritten, and the stream is closed even if writing fails.
        try (FileOutputStream out = new FileOutputStream(orderDir + name + "." + extension.toLowerCase(Locale.ENGLISH))) {
            new FileDataSource(new File(path)).writeTo(out);
        }
    }

    /**
     * The photos of a record that its writer names by their memo (the stickers', the photo cards'):
     * each group's photos, empty frames left out, get pp_0000, pp_0001, ... in turn, and the record
     * keeps them so, for the writer reads it from the cart.
     */
    private static <G> ArrayList<app.galrilio.ui.PageImage> namePhotos(CartStore cart, OrderItem item, String table, Object record,
            java.util.List<G> groups, java.util.function.Function<G, java.util.List<app.galrilio.ui.PageImage>> photosOf) {
        ArrayList<app.galrilio.ui.PageImage> images = new ArrayList<app.galrilio.ui.PageImage>();
        // Nulls are dropped before numbering, so the names have no gaps: photos A, null and B
        // across two groups become pp_0000 and pp_0001.
        for (G group : groups) for (app.galrilio.ui.PageImage image : photosOf.apply(group)) if (image != null) images.add(image);
        for (int i = 0; i < images.size(); i++) images.get(i).memo = String.format(Locale.US, "pp_%04d", i);
        // Saved to the given table under the row's productRowId, before the caller runs the
        // exporter that reads it.
        cart.saveRecord(table, item.productRowId, record);
        return images;
    }
}
