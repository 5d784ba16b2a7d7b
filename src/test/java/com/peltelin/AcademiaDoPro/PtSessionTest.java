/*
 * Robolectric tests drive the PT-session login screen, the session screen and the PT photo loader
 * against an in-process test backend. They check started intents, dialogs, toasts, printed tickets
 * and the reservations the backend stores. Every login starts in loginScreen, which waits out the
 * licence toast and calls makeValid(true); the test then types a field and taps bt_connect, and
 * nextSessionIntent catches the intent for OnVirtualGymPtSession, which the test builds itself.
 * The backend starts once per class, and its data, the ConstantsNew option lists and the
 * ClientPrinter singleton are reset before every test. Results arrive after clicks return, so most
 * checks go through TestSupport.waitFor.
 */
package com.peltelin.AcademiaDoPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltelin.AcademiaDoPro.lazyImages.ImageLoaderImageProf;
import com.peltelin.AcademiaDoPro.library.Constants;
import com.peltelin.AcademiaDoPro.library.ConstantsNew;
import com.peltelin.AcademiaDoPro.printerLibrary.BluetoothPrinterFactory;
import com.peltelin.AcademiaDoPro.printerLibrary.ClientPrinter;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PtSessionTest {

    @BeforeClass
    public static void backend() {
        // The backend is started once for the whole class; freshState only wipes its data between
        // tests.
        TestSupport.startBackend();
    }

    @Before
    public void freshState() {
        // Each test starts from the backend's seed data. The seed holds two reservations, which is
        // why one successful booking makes reservations().length() equal 3 and an undone booking
        // leaves it at 2.
        Backend.reset();
        ConstantsNew.allOptions.clear();
        ConstantsNew.allOptionsIds.clear();
        // The printer singleton is dropped before each test, so a printer strategy set in one test
        // (the Bluetooth case sets one on its context) does not carry into the next.
        ClientPrinter.getSingletonInstance().removeSingletonInstance();
    }

    // ---- login ----

    @Test
    public void memberNumberLoginOpensNewStyleSessionWithPackAndPt() throws Exception {
        // A null intent builds the login screen as if opened directly, unlike wifiPrinterAt, which
        // passes the launcher's intent.
        OnVirtualGymPTSessionLogin login = loginScreen(null);
        Intent next = logIn(login, R.id.editTextNumSocio, "401");
        // Member 401 holds a pack, so the session intent carries versionOfPt "1". Credential and
        // single-session logins carry "0".
        assertEquals("1", next.getStringExtra("versionOfPt"));
        assertEquals("7", next.getStringExtra("numeroFuncinario"));
        // The token saved in preferences must match the one the backend holds for member 401, read
        // back through findMember with a numSocio body.
        assertEquals(backend.Backend.findMember(new backend.Backend.Request("", null, "{\"numSocio\":\"401\"}")).getString("token"),
                TestSupport.prefs().getString("accessToken", null));
        OnVirtualGymPtSession session = Robolectric.buildActivity(OnVirtualGymPtSession.class, next).setup().get();
        assertEquals("401", text(session, R.id.textViewNumSocio));
        assertEquals("Rui", text(session, R.id.textViewNomeProf));
        // The pack offers exactly one tile, 60 minutes long. Old-style sessions show three tiles,
        // the first being 30'.
        assertEquals(1, tiles(session).getChildCount());
        assertEquals("60'", ((TextView) tiles(session).getChildAt(0).findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void credentialsLoginOpensOldStyleSessionWithTheSessionOptions() {
        // cardAndLogin together with visibleLoginTipoLogin3 and the credentials tipoLogin3
        // switches the screen to username and password, hiding the member-number field.
        TestSupport.prefs().edit().putString("cardAndLogin", "YES").putString("visibleLoginTipoLogin3", "S")
                .putString("tipoLogin3", "Credências de entrada na aplicação").commit();
        OnVirtualGymPTSessionLogin login = loginScreen(null);
        assertEquals(View.GONE, login.findViewById(R.id.editTextNumSocio).getVisibility());
        ((EditText) login.findViewById(R.id.editTextUsername)).setText("ana.silva");
        // logIn types only one field, so the username is set first and the password goes in
        // through the helper.
        Intent next = logIn(login, R.id.editTextPassword, "Segredo12");
        assertEquals("0", next.getStringExtra("versionOfPt"));
        assertEquals("123", next.getStringExtra("numeroSocio"));
        OnVirtualGymPtSession session = Robolectric.buildActivity(OnVirtualGymPtSession.class, next).setup().get();
        assertEquals(3, tiles(session).getChildCount());
        assertEquals("30'", ((TextView) tiles(session).getChildAt(0).findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void cardTypedWithEnterLogsIn() {
        TestSupport.prefs().edit().putString("cardAndLogin", "YES").commit();
        OnVirtualGymPTSessionLogin login = loginScreen(null);
        EditText card = login.findViewById(R.id.editTextUsernameRFID);
        assertEquals(View.VISIBLE, card.getVisibility());
        card.setText("00AB12CE");
        // A key-down Enter on the card field starts the login without a tap; card 00AB12CE
        // resolves to member 124.
        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("124", nextSessionIntent(login).getStringExtra("numeroSocio"));
    }

    /** Issue 23: with a card reader set up, the typed member number takes text, and no card login goes out without a card. */
    @Test
    public void tabletWithACardReaderSendsNoCardLoginWithoutACard() {
        // With matching vendor IDs and a DECIMAL TipoRFID a card reader counts as configured. The
        // member-number field must still report a text input class, masked out with
        // TYPE_MASK_CLASS.
        TestSupport.prefs().edit().putString("VendorIDRFID", "1155").putString("VendorIDRFIDSaved", "1155").putString("TipoRFID", "DECIMAL")
                .putString("cardAndLogin", "YES").putString("visibleLoginTipoLogin3", "S").commit();
        OnVirtualGymPTSessionLogin login = loginScreen(null);
        EditText numSocio = login.findViewById(R.id.editTextNumSocio);
        EditorInfo keyboard = new EditorInfo();
        numSocio.onCreateInputConnection(keyboard);
        assertEquals(InputType.TYPE_CLASS_TEXT, keyboard.inputType & InputType.TYPE_MASK_CLASS);
        // A value containing '#' gives the card-read error toast, and the connect button stays
        // enabled for another try.
        numSocio.setText("00AB#2CD");
        numSocio.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(TestSupport.waitFor(() -> "Erro ao ler o cartão".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(login.findViewById(R.id.bt_connect).isEnabled());

        // In credentials mode with no reader type, Enter on the password while the username is
        // empty yields the username prompt toast instead of a request.
        TestSupport.prefs().edit().remove("TipoRFID").putString("tipoLogin3", "Credências de entrada na aplicação").commit();
        login = loginScreen(null);
        EditText password = login.findViewById(R.id.editTextPassword);
        password.setText("Segredo12");
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Introduz o teu username.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedLoginsShowTheirDialogs() {
        OnVirtualGymPTSessionLogin login = loginScreen(null);
        // Member 499 gets the generic failure dialog and member 125 the inactive-member dialog
        // naming them; neither starts a screen.
        type(login, R.id.editTextNumSocio, "499");
        login.findViewById(R.id.bt_connect).performClick();
        assertDialog("Falha ao realizar o login.", "Por favor, tente novamente.");
        type(login, R.id.editTextNumSocio, "125");
        login.findViewById(R.id.bt_connect).performClick();
        assertDialog("Sócio inativo", "A inscrição de Carla Dias não está ativa.\nPor favor, dirija-se à receção.");
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void usedUpPackAsksAndGoesOnOldStyleOnlyOnYes() {
        OnVirtualGymPTSessionLogin login = loginScreen(null);
        type(login, R.id.editTextNumSocio, "402");
        login.findViewById(R.id.bt_connect).performClick();
        AlertDialog ask = assertDialog("Pack de sessões esgotadas.", "O seu pack de sessões de PT está esgotado.\nDeseja marcar uma sessão avulsa?");
        // Declining the single-session offer starts nothing and re-enables the button, so the same
        // member can be typed again.
        press(ask, AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(login.findViewById(R.id.bt_connect).isEnabled());

        type(login, R.id.editTextNumSocio, "402");
        login.findViewById(R.id.bt_connect).performClick();
        press(assertDialog("Pack de sessões esgotadas.", "O seu pack de sessões de PT está esgotado.\nDeseja marcar uma sessão avulsa?"), AlertDialog.BUTTON_POSITIVE);
        // Accepting continues old-style (versionOfPt "0") with the nickname Eva, and the booking
        // then adds one reservation to the seed's two.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals("0", next.getStringExtra("versionOfPt"));
        assertEquals("Eva", next.getStringExtra("nickName"));
        OnVirtualGymPtSession session = Robolectric.buildActivity(OnVirtualGymPtSession.class, next).setup().get();
        tiles(session).getChildAt(0).performClick();
        assertDialog("Reserva de sessão PT", "Reserva efetuada com sucesso");
        assertEquals(3, reservations().length());
    }

    // ---- booking ----

    @Test
    public void newStyleBookingTakesASessionOfThePackAndOkLogsOut() {
        OnVirtualGymPtSession session = session("401");
        tiles(session).getChildAt(0).performClick();
        // After a pack booking the dialog reports 9 sessions left, and the progress spinner must
        // already be gone.
        AlertDialog done = assertDialog("Reserva de sessão PT", "Sessão de PT reservada. Restam 9 sessões no seu pack.");
        assertFalse(spinnerShowing());
        // Index 2 is the booking just made, after the two seeded ones. Its numSocio,
        // numFuncionario, duracao and idPagamento are joined with slashes so one assert checks all
        // four.
        JSONObject booked = reservations().optJSONObject(2);
        assertEquals("401/7/60/55", booked.optString("numSocio") + "/" + booked.optString("numFuncionario") + "/" + booked.optString("duracao") + "/" + booked.optString("idPagamento"));
        // OK on the confirmation ends the session and returns to the login screen.
        press(done, AlertDialog.BUTTON_POSITIVE);
        assertLoggedOut(session);
    }

    @Test
    public void newStyleBookingPrintsTheTicketOnAWifiPrinter() throws Exception {
        // The fake Wi-Fi printer is closed by try-with-resources even when an assert fails.
        try (TestSupport.WifiPrinter printer = new TestSupport.WifiPrinter()) {
            OnVirtualGymPtSession session = session("401", wifiPrinterAt("127.0.0.1"));
            tiles(session).getChildAt(0).performClick();
            assertDialog("Reserva de sessão PT", "Sessão de PT reservada. Restam 9 sessões no seu pack.");
            // The pack ticket must name the PT and the member number.
            assertTicket(printer, "(Prof: Rui)", "N.: 401");
        }
    }

    @Test
    public void ticketFailingWithBluetoothSwitchedOffEndsInTheBookingStandsMessage() {
        // wifiPrinterAt writes ModoConexao "Wifi", so the Bluetooth override has to come after it.
        Intent loginIntent = wifiPrinterAt("127.0.0.2");
        TestSupport.prefs().edit().putString("ModoConexao", "Bluetooth").commit();
        // With the adapter switched off the ticket cannot go out. The booking still stands (3
        // reservations) and only the message reports the print error.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        OnVirtualGymPtSession session = session("401", loginIntent);
        tiles(session).getChildAt(0).performClick();
        assertTrue(TestSupport.waitFor(() -> "Reserva efetuada com sucesso, mas ocorreu um erro na impressão do ticket."
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        assertEquals(3, reservations().length());
    }

    @Test
    public void oldStyleBookingWithoutPrinterShowsTheMessage() {
        OnVirtualGymPtSession session = session("123");
        // For member 123 the third tile books 60 minutes; an old-style booking stores an empty
        // idPagamento, hence the trailing slash.
        tiles(session).getChildAt(2).performClick();
        assertDialog("Reserva de sessão PT", "Reserva efetuada com sucesso");
        JSONObject booked = reservations().optJSONObject(2);
        assertEquals("123/7/60/", booked.optString("numSocio") + "/" + booked.optString("numFuncionario") + "/" + booked.optString("duracao") + "/" + booked.optString("idPagamento"));
    }

    /** Issue 18: a PT booking doesn't throw the next member out of the class grid. */
    @Test
    public void classGridOpenedAfterAPtBookingStaysOpen() {
        OnVirtualGymPtSession session = session("123");
        tiles(session).getChildAt(2).performClick();
        assertDialog("Reserva de sessão PT", "Reserva efetuada com sucesso");
        // A different member opens the class grid right after the booking, and the grid must not
        // be finishing.
        Activity grid = Robolectric.buildActivity(OnVirtualGymChooseClasses.class, new Intent().putExtra("numSocio", "124")).setup().get();
        assertFalse(grid.isFinishing());
    }

    @Test
    public void oldStyleBookingPrintsTheTicketOnAWifiPrinter() throws Exception {
        try (TestSupport.WifiPrinter printer = new TestSupport.WifiPrinter()) {
            OnVirtualGymPtSession session = session("124", wifiPrinterAt("127.0.0.1"));
            tiles(session).getChildAt(0).performClick();
            // The old-style ticket shows the duration of the first tile, 30', and the member
            // number.
            assertTicket(printer, "Duracao: 30'", "N.: 124");
            assertDialog("Reserva de sessão PT", "Reserva efetuada com sucesso");
            assertEquals(3, reservations().length());
        }
    }

    @Test
    public void bookingABusyPtIsRefused() {
        OnVirtualGymPtSession first = session("123");
        // Member 123 books PT 7, so PT 7 is busy for the later attempts.
        tiles(first).getChildAt(2).performClick();
        assertDialog("Reserva de sessão PT", "Reserva efetuada com sucesso");
        OnVirtualGymPtSession second = session("124");
        tiles(second).getChildAt(0).performClick();
        // A second old-style member is refused with the busy message, and the count stays at 3.
        assertDialog("Falha ao fazer a reserva de PT", "Lamentamos mas não foi possível efetuar a reserva do seu PT, porque ele já se encontra ocupado\nPor favor, tente novamente mais tarde.");
        assertEquals(3, reservations().length());
        OnVirtualGymPtSession newStyle = session("401");
        tiles(newStyle).getChildAt(0).performClick();
        // A pack member asking for the same PT is refused under the login-failure title, with the
        // spinner closed.
        assertDialog("Falha ao realizar o login.", "O seu PT já se encontra ocupado.\nPor favor, tente novamente mais tarde.");
        assertFalse(spinnerShowing());
    }

    /** The printer unreachable, or a Bluetooth link failing on the ticket's lines (then closed): the booking is undone. */
    @Test
    @Config(shadows = PrintersTest.BtDevice.class)
    public void oldStyleBookingIsUndoneWhenThePrinterIsUnreachable() throws Exception {
        OnVirtualGymPtSession session = session("123", wifiPrinterAt("127.0.0.2"));
        tiles(session).getChildAt(1).performClick();
        press(assertDialog("Falha ao fazer a reserva de PT", "Lamentamos mas não foi possível efetuar a reserva do seu PT.\nPor favor volte a tentar reservar"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, reservations().length());

        TestSupport.prefs().edit().putString("bluetooth_printer", "Impressora BT").commit();
        BluetoothSocket link = PrintersTest.pairedPrinter().createRfcommSocketToServiceRecord(PrintersTest.SPP);
        // The paired printer's socket gets a FailingLink output stream, whose predicate on write
        // length decides which writes fail.
        shadowOf(link).setOutputStream(new PrintersTest.FailingLink(len -> len > 3));
        // Robolectric keeps one started-activity queue for the application. Intents left from the
        // first half would otherwise be picked up by nextSessionIntent.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        session = session("123");
        // The Bluetooth strategy is installed on the singleton's context after the session screen
        // exists, so this booking's ticket goes over the failing link.
        ClientPrinter.getSingletonInstance().getContext().setStrategy(new BluetoothPrinterFactory(session).createPrinter());
        tiles(session).getChildAt(1).performClick();
        assertDialog("Falha ao fazer a reserva de PT", "Lamentamos mas não foi possível efetuar a reserva do seu PT.\nPor favor volte a tentar reservar");
        assertEquals(2, reservations().length());
        // After the failed print the socket must have been closed.
        assertFalse(link.isConnected());
    }

    // ---- the session screen ----

    @Test
    public void changingPtShowsTheirNicknameAndBooksWithThem() {
        OnVirtualGymPtSession session = session("401");
        // The change button opens a list titled "Escolha um funcionário" in which entry 1 is Eva.
        session.findViewById(R.id.imageButtonChangeEmp).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Escolha um funcionário", shadowOf(list).getTitle().toString());
        assertEquals("Eva", list.getListView().getAdapter().getItem(1).toString());
        shadowOf(list).clickOnItem(1);
        assertEquals("Eva", text(session, R.id.textViewNomeProf));
        tiles(session).getChildAt(0).performClick();
        assertDialog("Reserva de sessão PT", "Sessão de PT reservada. Restam 9 sessões no seu pack.");
        // Picking Eva updates the shown name, and the booking is stored with numFuncionario 9
        // instead of the default 7.
        assertEquals("9", reservations().optJSONObject(2).optString("numFuncionario"));
    }

    @Test
    public void sessionLogsOutByButtonBackAndFifteenSecondsIdle() {
        OnVirtualGymPtSession byButton = session("401");
        java.util.ArrayList<View> sair = new java.util.ArrayList<>();
        // The Sair button is found by its visible text rather than by an id.
        byButton.getWindow().getDecorView().findViewsWithText(sair, "Sair", View.FIND_VIEWS_WITH_TEXT);
        sair.get(0).performClick();
        assertLoggedOut(byButton);

        OnVirtualGymPtSession byBack = session("401");
        byBack.onBackPressed();
        assertLoggedOut(byBack);

        OnVirtualGymPtSession idle = session("401");
        // At 14 idle seconds the screen is still open, and one more second logs out. The timeout
        // lies in (14 s, 15 s].
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertFalse(idle.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertLoggedOut(idle);
    }

    @Test
    public void npsSurveyOpensWhenTheLoginNamesOne() {
        OnVirtualGymPTSessionLogin login = loginScreen(null);
        // Member 403's login carries questionnaire id 3, and opening the session then shows the
        // satisfaction survey dialog.
        Intent next = logIn(login, R.id.editTextNumSocio, "403");
        assertEquals(3, next.getIntExtra("idQuestionariosNPS", 0));
        Robolectric.buildActivity(OnVirtualGymPtSession.class, next).setup();
        assertEquals("Inquérito de Satisfação", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    // ---- staff ----

    @Test
    public void staffSettingsCodeRegistrationAndClassBooking() {
        // useOldMenu is set so the class-choice button shows on a fresh login screen.
        TestSupport.prefs().edit().putBoolean("useOldMenu", true).commit();
        OnVirtualGymPTSessionLogin login = loginScreen(null);
        login.findViewById(R.id.linearLayoutLoginFuncionario).performClick();
        // With the staff layout selected, the app-update code in the password field opens
        // OnVirtualGymUpdateApp instead of a PT session.
        type(login, R.id.editTextPassword, Constants.CODIGO_ATUALIZAR_APP);
        login.findViewById(R.id.bt_connect).performClick();
        assertStarted(login, OnVirtualGymUpdateApp.class);

        login.findViewById(R.id.bt_regist).performClick();
        assertStarted(login, OnVirtualGymRegistActivity.class);

        login = loginScreen(null);
        assertEquals(View.VISIBLE, login.findViewById(R.id.buttonChooseClass).getVisibility());
        login.findViewById(R.id.buttonChooseClass).performClick();
        assertStarted(login, VirtualGymLoginClassActivity.class);
    }

    // ---- the PT's photo ----

    @Test
    public void photoLoaderShowsTheLastRequestAndKeepsTheImageOnFailure() throws Exception {
        // release holds back the slow image; missing fires once the 404 has been sent.
        CountDownLatch release = new CountDownLatch(1), missing = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the fast request be served while the slow handler blocks on the
        // latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The path picks the image size, 3 px for slow.png and 5 px for fast.png. Any other
            // path gets 0, meaning a 404 with no body. The widths tell which response the view
            // shows.
            int side = path.equals("/slow.png") ? 3 : path.equals("/fast.png") ? 5 : 0;
            try {
                if (side == 3) {
                    release.await();
                }
                byte[] body = side == 0 ? new byte[0] : png(side);
                // A length of -1 tells HttpServer no body follows, matching the empty array
                // written for the 404.
                exchange.sendResponseHeaders(side == 0 ? 404 : 200, side == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
                if (side == 0) {
                    missing.countDown();
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the pool thread can end.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            ImageLoaderImageProf loader = new ImageLoaderImageProf(RuntimeEnvironment.getApplication());
            ImageView view = new ImageView(RuntimeEnvironment.getApplication());
            loader.DisplayImage(base + "/slow.png", view);
            loader.DisplayImage(base + "/fast.png", view);
            // fast.png is requested second and arrives first, so the view shows width 5 while
            // slow.png is still held.
            assertTrue(TestSupport.waitFor(() -> width(view) == 5));

            release.countDown();
            // Releasing slow.png and running whatever the loader posts must leave width 5, so a
            // stale result loses to the last request.
            awaitPost(10000);
            assertEquals(5, width(view));

            loader.DisplayImage(base + "/missing.png", view);
            assertTrue(TestSupport.waitFor(() -> missing.getCount() == 0));
            // After the 404 the view must keep the 5-px image; awaitPost returns after 500 ms if
            // nothing is posted.
            awaitPost(500);
            assertEquals(5, width(view));
        } finally {
            // The latch is released again so a handler still blocked can finish before stop(0).
            release.countDown();
            server.stop(0);
        }
    }

    // ---- helpers ----

    /** The PT login screen behind the licence check (which the backend refuses), started by intent or as the menu starts it. */
    private static OnVirtualGymPTSessionLogin loginScreen(Intent intent) {
        // Toasts are reset so the wait below sees this screen's licence toast, not one left by an
        // earlier screen.
        ShadowToast.reset();
        OnVirtualGymPTSessionLogin login = Robolectric.buildActivity(OnVirtualGymPTSessionLogin.class, intent).setup().get();
        // The backend refuses the licence check, which shows a "Uso inválido da app" toast.
        // makeValid(true) is called only after that, so the check cannot undo it.
        assertTrue(TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Uso inválido da app")));
        login.makeValid(true);
        return login;
    }

    /** Types the last field and taps Entrar; returns the PT screen's intent. */
    private static Intent logIn(Activity login, int field, String value) {
        type(login, field, value);
        login.findViewById(R.id.bt_connect).performClick();
        return nextSessionIntent(login);
    }

    private static Intent nextSessionIntent(Activity login) {
        // peek waits without taking the intent; get then takes it off the queue so later checks
        // see the next one.
        assertTrue(TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(OnVirtualGymPtSession.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static OnVirtualGymPtSession session(String numSocio) {
        return session(numSocio, null);
    }

    private static OnVirtualGymPtSession session(String numSocio, Intent loginIntent) {
        Intent next = logIn(loginScreen(loginIntent), R.id.editTextNumSocio, numSocio);
        return Robolectric.buildActivity(OnVirtualGymPtSession.class, next).setup().get();
    }

    /** Configures a Wi-Fi ticket printer and starts the app in PT mode; returns the login screen's intent. */
    private static Intent wifiPrinterAt(String ip) {
        // ModusOperandi 6 makes the tablet-mode launcher open the PT login, as asserted below. The
        // printer keys select Wi-Fi printing at the given address.
        TestSupport.prefs().edit().putInt("ModusOperandi", 6).putInt("printer_mod", 0).putString("printer_ip", ip)
                .putBoolean("use_printer", true).putString("ModoConexao", "Wifi").commit();
        Activity launcher = Robolectric.buildActivity(OnVirtualGymChooseTabletMode.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(OnVirtualGymPTSessionLogin.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void type(Activity activity, int field, String value) {
        ((EditText) activity.findViewById(field)).setText(value);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ViewGroup tiles(Activity session) {
        return session.findViewById(R.id.mainGridLayout);
    }

    private static AlertDialog assertDialog(String title, String message) {
        // The wait matches on a showing dialog's title, so an earlier dialog that is still the
        // latest does not satisfy it. The message is checked only afterwards.
        assertTrue(TestSupport.waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
        }));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static boolean spinnerShowing() {
        // The spinner counts as showing if any shown ProgressDialog is still visible.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the button posts, such as logging out or starting
        // the next screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertLoggedOut(Activity session) {
        // A logout means the session is finishing and the next started screen is the PT login.
        assertTrue(session.isFinishing());
        assertStarted(session, OnVirtualGymPTSessionLogin.class);
    }

    private static void assertStarted(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }

    private static void assertTicket(TestSupport.WifiPrinter printer, String... lines) {
        // The received data must contain ESC followed by 'i' before the ticket is read. It is then
        // checked for the "Sessao de PT" heading and each given line, with the whole ticket as the
        // failure message.
        assertTrue(TestSupport.waitFor(() -> printer.received().contains("\u001Bi")));
        String ticket = printer.received();
        assertTrue(ticket, ticket.contains("Sessao de PT"));
        for (String line : lines) {
            assertTrue(ticket, ticket.contains(line));
        }
    }

    private static JSONArray reservations() {
        // Reservations live in the backend data under pt.reservations.
        return Backend.data().optJSONObject("pt").optJSONArray("reservations");
    }

    private static int width(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Anything other than a BitmapDrawable, including no drawable, counts as width 0.
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    /** Waits (at most ms) for a background thread to post to the main looper, then runs what it posted. */
    private static void awaitPost(long ms) throws InterruptedException {
        // Sleeps in 20 ms steps while the main looper has nothing queued and the deadline has not
        // passed. The final idle runs whatever arrived, or does nothing on timeout.
        for (long end = System.currentTimeMillis() + ms; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] png(int side) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB square of the given side is encoded as PNG, so the decoded width equals
        // side.
        ImageIO.write(new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
