package com.peltelin.AcademiaDoPro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared by the tests: the backend replacement, the app's preferences and waiting for replies. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the backend replacement (once) and points Constants.BASE_URL at it; call before Constants loads. */
    public static void startBackend() {
        try {
            backend.Backend.start();
            backend.Backend.reset();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
    }

    /** Idles the main looper, where loopj and AsyncTask deliver, until the condition holds (10 s at most). */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Clicks the first view of the screen that shows the text. */
    public static void click(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The items of the dialog showing. */
    public static List<String> shownItems() {
        ListAdapter adapter = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        return items;
    }

    /** Ticks or picks the named items of the dialog showing, then presses its OK, if it has one. */
    public static void choose(String... names) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (String name : names) {
            shadowOf(dialog).clickOnItem(shownItems().indexOf(name));
        }
        if (dialog.isShowing()) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A Wi-Fi ticket printer: a listener on 127.0.0.1:9100 (the port WifiPrinterSocket uses) that keeps
     * every byte it receives. Point the preference printer_ip at 127.0.0.1.
     */
    public static final class WifiPrinter implements AutoCloseable {
        private final ServerSocket server = new ServerSocket();
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();

        public WifiPrinter() throws Exception {
            server.setReuseAddress(true);
            for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(500)) {
                try {
                    server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 9100));
                    break;
                } catch (java.net.BindException inUse) {
                    if (System.currentTimeMillis() > end) {
                        throw inUse;
                    }
                }
            }
            Thread thread = new Thread(() -> {
                try {
                    while (true) {
                        try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                            byte[] buffer = new byte[1024];
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                synchronized (received) {
                                    received.write(buffer, 0, n);
                                }
                            }
                        }
                    }
                } catch (Exception closed) {
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        /** What the printer has received so far, as ISO-8859-1 text (commands included). */
        public String received() {
            synchronized (received) {
                return new String(received.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
            }
        }

        @Override
        public void close() throws Exception {
            server.close();
        }
    }
}
