package com.peltelin.AcademiaDoPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.net.ConnectivityManager;

import com.peltelin.AcademiaDoPro.library.ConstantsNew;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowUsbRequest;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Backend;

/**
 * Issue 11: a USB serial card reader (vendor id in VendorIDRFID, 9600 8N1) on each login screen that
 * listens for one. The reader sends each card as text ending in CR LF, in one packet; Robolectric
 * completes a USB request only when its buffer is full, so the reader's packets are that long.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrintersTest.Usb.class, CardReaderTest.ReaderLine.class, CardReaderTest.ReaderRequest.class})
public class CardReaderTest {
    private static final int READ = "00AB12CD\r\n".length();
    private static final List<Class<? extends Activity>> LOGINS = Arrays.asList(VirtualGymLoginActivity.class,
            VirtualGymLoginClassActivity.class, OnVirtualGymPTSessionLogin.class, OnVirtualGymGenericLoginActivity.class);
    private static final List<Class<? extends Activity>> NEXT = Arrays.asList(VirtualGymListExercisesActivity.class,
            OnVirtualGymChooseClasses.class, OnVirtualGymPtSession.class, OnVirtualGymGenericActivity.class);

    /** The reader's request for a packet: asked for again each time the reader handed a packet on. */
    @Implements(UsbRequest.class)
    public static class ReaderRequest extends ShadowUsbRequest {
        static final AtomicInteger queued = new AtomicInteger();

        @Implementation
        protected boolean queue(ByteBuffer buffer) {
            queued.incrementAndGet();
            return super.queue(buffer);
        }
    }

    /** The reader's lines the screens hold: each is claimed when opened and left when closed. */
    @Implements(UsbDeviceConnection.class)
    public static class ReaderLine extends PrintersTest.UsbLine {
        static final Set<ReaderLine> open = ConcurrentHashMap.newKeySet();

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            open.add(this);
            return super.claimInterface(usbInterface, force);
        }

        @Implementation
        protected void close() {
            open.remove(this);
        }
    }

    @BeforeClass
    public static void backend() {
        TestSupport.startBackend();
    }

    private SharedPreferences prefs;

    /** A tablet with the reader set up in the settings and plugged in. */
    @Before
    public void tablet() {
        prefs = TestSupport.prefs();
        prefs.edit().putString("gymName", "Academia do Pro - Centro").putString("VendorIDRFID", "1155").putString("VendorIDRFIDSaved", "1155").commit();
        ConstantsNew.allOptions.clear();
        ConstantsNew.allOptionsIds.clear();
        ShadowUsbManager.reset();
        ReaderLine.open.clear();
        PrintersTest.usbDevice("/dev/bus/usb/001/003", 1155, new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, READ, 0));
    }

    /**
     * Member 123's card read by the reader logs Ana in on every login screen, in each TipoRFID mode:
     * the gym keeps the tag as its readers' mode gives it (hex as read, hex read as decimal, decimal
     * read as hex), so the server finds her only if the read is converted once, as a typed tag is.
     */
    @Test
    public void cardReadByTheSerialReaderLogsTheMemberInOnEachLoginScreenInEachMode() throws Exception {
        String[][] modes = {{null, "00AB12CD", "00AB12CD"}, {"DECIMAL", "00AB12CD", "11211469"}, {"HEXADECIMALCONV", "11211469", "AB12CD"}};
        for (Class<? extends Activity> screen : LOGINS) {
            for (String[] mode : modes) {
                Backend.reset();
                member("123").put("tagRFID", mode[2]);
                SharedPreferences.Editor editor = prefs.edit().remove("loginUser").remove("numSocio");
                (mode[0] == null ? editor.remove("TipoRFID") : editor.putString("TipoRFID", mode[0])).commit();

                ActivityController<? extends Activity> login = swipe(screen, mode[1]);
                assertEquals(screen.getSimpleName() + " " + mode[0], "123", loggedIn(login.get()));
                login.pause().stop().destroy();
            }
        }
    }

    /** Issue 18: after an unreadable card, the screen reads the next card. */
    @Test
    public void unreadableCardShowsItsMessageAndTheNextCardIsRead() throws Exception {
        Backend.reset();
        member("123").put("tagRFID", "11211469");
        prefs.edit().putString("TipoRFID", "DECIMAL").commit();
        for (Class<? extends Activity> screen : LOGINS) {
            prefs.edit().remove("loginUser").remove("numSocio").commit();
            ShadowToast.reset();
            ActivityController<? extends Activity> login = swipe(screen, "00AB#2CD");
            assertTrue(screen.getSimpleName(), TestSupport.waitFor(() -> "Erro ao ler o cartão".equals(ShadowToast.getTextOfLatestToast())));
            assertNull(shadowOf(login.get()).getNextStartedActivity());
            read("00AB12CD");
            assertEquals(screen.getSimpleName(), "123", loggedIn(login.get()));
            login.pause().stop().destroy();
        }
    }

    /** Issue 17: with the licence refused, a card read logs nobody in; once behind the check, the next card does. */
    @Test
    public void cardReadOnAScreenWhoseLicenceWasRefusedLogsNobodyIn() throws Exception {
        for (Class<? extends Activity> screen : LOGINS) {
            prefs.edit().remove("loginUser").remove("numSocio").commit();
            ReaderRequest.queued.set(0);
            ActivityController<? extends Activity> login = open(screen);
            assertTrue(TestSupport.waitFor(() -> ReaderRequest.queued.get() == 1));
            read("00AB12CD");
            // The reader asks for the next packet once it handed Ana's card to the screen; the screen has then had it.
            assertTrue(TestSupport.waitFor(() -> ReaderRequest.queued.get() == 2));
            makeValid(login.get());
            read("00AB12CE");
            assertEquals(screen.getSimpleName(), "124", loggedIn(login.get()));
            login.pause().stop().destroy();
        }
    }

    /**
     * Issue 23: a login screen another screen covered reads cards again when it is back in front,
     * through the one line it opened again: the one it held while covered was let go.
     */
    @Test
    public void loginScreenBackInFrontReadsThroughOneReaderLine() throws Exception {
        Backend.reset();
        for (Class<? extends Activity> screen : LOGINS) {
            prefs.edit().remove("loginUser").remove("numSocio").remove("TipoRFID").commit();
            ActivityController<? extends Activity> login = open(screen);
            login.pause().stop();
            int toasts = ShadowToast.shownToastCount();
            login.restart().start().resume();
            assertTrue(TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts));
            assertEquals(screen.getSimpleName(), 1, ReaderLine.open.size());
            makeValid(login.get());
            read("00AB12CD");
            assertEquals(screen.getSimpleName(), "123", loggedIn(login.get()));
            login.pause().stop().destroy();
        }
    }

    /** Issue 23: the class login keeps its reader on a tablet whose reader was set before the saved copy of its id existed. */
    @Test
    public void classLoginWithoutASavedReaderIdReadsTheCard() throws Exception {
        Backend.reset();
        prefs.edit().remove("VendorIDRFIDSaved").remove("loginUser").remove("numSocio").remove("TipoRFID").commit();
        ActivityController<? extends Activity> login = swipe(VirtualGymLoginClassActivity.class, "00AB12CD");
        assertEquals("123", loggedIn(login.get()));
        login.pause().stop().destroy();
    }

    /** Issue 23: a card read on the class login with the network gone shows the alert, with no spinner left over the screen. */
    @Test
    public void classLoginCardReadWithoutNetworkLeavesNoSpinner() throws Exception {
        prefs.edit().remove("loginUser").remove("numSocio").remove("TipoRFID").commit();
        ActivityController<? extends Activity> login = open(VirtualGymLoginClassActivity.class);
        makeValid(login.get());
        shadowOf((ConnectivityManager) login.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        read("00AB12CD");
        String noConnection = login.get().getString(R.string.no_conection);
        assertTrue(TestSupport.waitFor(() -> {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            return alert != null && noConnection.equals(String.valueOf(shadowOf(alert).getTitle()));
        }));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
        login.pause().stop().destroy();
    }

    /** Opens the login screen behind its licence check (refused by the backend) and passes a card over the reader. */
    private static ActivityController<? extends Activity> swipe(Class<? extends Activity> screen, String card) {
        ActivityController<? extends Activity> controller = open(screen);
        makeValid(controller.get());
        read(card);
        return controller;
    }

    /** Opens the login screen once the licence was refused, as the top of its task. */
    private static ActivityController<? extends Activity> open(Class<? extends Activity> screen) {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        int toasts = ShadowToast.shownToastCount();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("currentModeId", "4");
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        Activity login = controller.get();
        assertTrue(TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(login, screen);
        shadowOf((ActivityManager) login.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
        return controller;
    }

    private static void makeValid(Activity login) {
        try {
            login.getClass().getMethod("makeValid", boolean.class).invoke(login, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The reader sends a card. */
    private static void read(String card) {
        PrintersTest.UsbLine.last.writeIncomingData((card + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    /** The member the screen logged in, by what it hands its next screen (the class login hands on the tag). */
    private String loggedIn(Activity login) throws Exception {
        Intent[] next = new Intent[1];
        assertTrue(TestSupport.waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null));
        assertEquals(NEXT.get(LOGINS.indexOf(login.getClass())).getName(), next[0].getComponent().getClassName());
        if (next[0].hasExtra("tagRFID")) {
            JSONArray members = Backend.members();
            for (int i = 0; i < members.length(); i++) {
                if (members.getJSONObject(i).getString("tagRFID").equalsIgnoreCase(next[0].getStringExtra("tagRFID").trim())) {
                    return members.getJSONObject(i).getString("numSocio");
                }
            }
            return null;
        }
        return next[0].hasExtra("numeroSocio") ? next[0].getStringExtra("numeroSocio") : prefs.getString("numSocio", null);
    }

    private static JSONObject member(String numSocio) throws Exception {
        JSONArray members = Backend.data().getJSONObject("gym").getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getString("numSocio").equals(numSocio)) {
                return members.getJSONObject(i);
            }
        }
        throw new AssertionError(numSocio);
    }
}
