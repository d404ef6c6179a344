package io.localprint.hp1020;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's part of a test run: the app's native library folder, test PDFs and a printer. */
final class Host {
    /** Points the app's native library folder at the encoder stand-ins, as the installer does. */
    static void install() {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                System.getProperty("native.dir");
    }

    /** An A4 PDF of the given pages, each a white page with a black box near its top left. */
    static File pdf(int pages) throws IOException {
        File file = File.createTempFile("test", ".pdf");
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.addRect(100, 600, 200, 150);
                    content.fill();
                }
            }
            document.save(file);
        }
        return file;
    }

    /** A content:// URI for a file in the temporary folder, served as a file manager would. */
    static Uri document(File file) {
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        return Uri.parse("content://" + Documents.AUTHORITY + "/" + file.getName());
    }

    public static final class Documents extends ContentProvider {
        static final String AUTHORITY = "io.localprint.hp1020.test.documents";

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "application/pdf"; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] arguments,
                                      String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(System.getProperty("java.io.tmpdir"),
                    uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
    }

    /** The first view under root that shows exactly this text, or starts with it. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return (T) found;
            }
        }
        return null;
    }

    static <T extends View> T find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** The control that a caption labels. */
    static <T extends View> T labelled(View root, String caption) {
        TextView label = find(root, caption);
        return root.findViewById(label.getLabelFor());
    }

    /** The newest message logged under the tag that starts as given, or null. */
    static String logged(String tag, String start) {
        return ShadowLog.getLogsForTag(tag).stream().map(entry -> entry.msg)
                .filter(message -> message.startsWith(start)).reduce((older, newer) -> newer).orElse(null);
    }

    /** Runs the main looper until the condition holds, as work from other threads posts back. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A raw TCP printer on 127.0.0.1 that keeps each connection's bytes as one job. */
    static final class Printer implements AutoCloseable {
        final ServerSocket server;
        final List<byte[]> jobs = new CopyOnWriteArrayList<>();

        Printer() throws IOException {
            server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
            Thread thread = new Thread(() -> {
                try {
                    while (true) {
                        try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                            ByteArrayOutputStream job = new ByteArrayOutputStream();
                            in.transferTo(job);
                            if (job.size() > 0) jobs.add(job.toByteArray());
                        }
                    }
                } catch (IOException closed) {
                    // The test is over.
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        int port() {
            return server.getLocalPort();
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }
}
