package com.peltelin.AcademiaDoPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.peltelin.AcademiaDoPro.lazyImages.ImageLoaderImageGroupClass;
import com.peltelin.AcademiaDoPro.library.ClassItem;
import com.peltelin.AcademiaDoPro.library.Constants;
import com.peltelin.AcademiaDoPro.library.ConstantsNew;
import com.peltelin.AcademiaDoPro.library.CustomListViewClassesAdapter;
import com.peltelin.AcademiaDoPro.printerLibrary.BluetoothPrinterFactory;
import com.peltelin.AcademiaDoPro.printerLibrary.ClientPrinter;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import backend.Backend;

/** Issue 6: group classes – log in, choose a class, book, reprint, cancel, staff print mode. */
@RunWith(RobolectricTestRunner.class)
public class GroupClassesTest {
    private static final TimeZone ZONE = TimeZone.getDefault();
    /** The screens started, to play their lifecycle as Android does. */
    private static final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<>();
    private SharedPreferences prefs;

    @BeforeClass
    public static void backend() {
        TestSupport.startBackend();
    }

    /**
     * A classes tablet with a Wi-Fi printer set (used only where use_printer is on). Its clock stands
     * near midday (the time zone), so the backend's sessions, set relative to now, all fall today.
     */
    @Before
    public void tablet() {
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - LocalTime.now(ZoneOffset.UTC).getHour())));
        Backend.reset();
        screens.clear();
        ConstantsNew.allOptions.clear();
        ConstantsNew.allOptionsIds.clear();
        prefs = TestSupport.prefs();
        prefs.edit().putString("gymName", "Academia do Pro - Centro").putInt("ModusOperandi", 1).putInt("printer_mod", 0)
                .putString("printer_ip", "127.0.0.1").putString("ModoConexao", "Wi-Fi").commit();
    }

    @After
    public void clock() {
        TimeZone.setDefault(ZONE);
    }

    // ---- job 1: log in ----

    @Test
    public void memberNumberLoginShowsTodaysClassesOfTheChosenStudios() {
        prefs.edit().putString("classRoomID", "2").putString("showName", "Sim").commit();
        OnVirtualGymChooseClasses choose = login(R.id.editTextNumSocio, "123");
        assertEquals("Ana Silva - 123", text(choose, R.id.textViewNumSocio));
        assertEquals("[Yoga]", tiles(choose).toString());
        assertTrue(text(grid(choose).getChildAt(0), R.id.textNextGroupClasse).matches("PRÓXIMA AULA: \\d\\d:\\d\\d"));
    }

    @Test
    public void usernameAndPasswordLogin() {
        prefs.edit().putString("cardAndLogin", "YES").putString("visibleLoginTipoLogin2", "S").putString("tipoLogin2", "Credências de entrada na aplicação").commit();
        VirtualGymLoginClassActivity login = loginScreen();
        assertEquals(View.VISIBLE, login.findViewById(R.id.editTextPassword).getVisibility());
        ((EditText) login.findViewById(R.id.editTextUsername)).setText("ana.silva");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("Segredo12");
        login.findViewById(R.id.bt_connectClass).performClick();
        OnVirtualGymChooseClasses choose = choose(login);
        assertEquals("123", text(choose, R.id.textViewNumSocio));
        assertEquals("[Pilates, Yoga]", tiles(choose).toString());
    }

    /** Issue 16: credentials sent with nothing typed name no member, not one of those without an account. */
    @Test
    public void emptyCredentialsLogNobodyIn() {
        prefs.edit().putString("onlyCard", "YES").putString("visibleLoginTipoLogin2", "S").putString("tipoLogin2", "Credências de entrada na aplicação").commit();
        VirtualGymLoginClassActivity login = loginScreen();
        login.findViewById(R.id.bt_connectClass).performClick();
        OnVirtualGymChooseClasses choose = choose(login);
        assertTrue(okDialog().contains("Por favor verifique o número de sócio inserido"));
        assertLoggedOut(choose);
    }

    @Test
    public void cardTagTypedWithEnterLogsIn() {
        prefs.edit().putString("cardAndLogin", "YES").putString("visibleLoginTipoLogin2", "N").commit();
        VirtualGymLoginClassActivity login = loginScreen();
        EditText tag = login.findViewById(R.id.editTextNumSocioRFID);
        assertEquals(View.VISIBLE, tag.getVisibility());
        tag.setText("00AB12CE");
        tag.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("124", text(choose(login), R.id.textViewNumSocio));
    }

    /** Issue 23: a tag typed for a DECIMAL reader that isn't hex shows the read error, in the tag field and in the member field. */
    @Test
    public void typedTagThatIsNotHexForADecimalReaderShowsTheReadError() {
        prefs.edit().putString("cardAndLogin", "YES").putString("visibleLoginTipoLogin2", "N").putString("TipoRFID", "DECIMAL").commit();
        VirtualGymLoginClassActivity login = loginScreen();
        EditText tag = login.findViewById(R.id.editTextNumSocioRFID);
        tag.setText("00AB#2CD");
        tag.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Erro ao ler o cartão", ShadowToast.getTextOfLatestToast());

        prefs.edit().putString("visibleLoginTipoLogin2", "S").putString("VendorIDRFID", "1155").commit();
        login = loginScreen();
        EditText number = login.findViewById(R.id.editTextNumSocio);
        number.setText("00AB#2CE");
        ShadowToast.reset();
        number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Erro ao ler o cartão", ShadowToast.getTextOfLatestToast());
        assertNull(lastStarted(login));
    }

    /** Issue 23: the typed login's text fields take text: the username, and the member field with a card reader set. */
    @Test
    public void usernameAndMemberFieldWithACardReaderTakeText() {
        prefs.edit().putString("tipoLogin2", "Credências de entrada na aplicação").commit();
        EditText username = loginScreen().findViewById(R.id.editTextUsername);
        assertEquals(InputType.TYPE_CLASS_TEXT, username.getInputType() & InputType.TYPE_MASK_CLASS);

        prefs.edit().remove("tipoLogin2").putString("VendorIDRFID", "1155").commit();
        EditText number = loginScreen().findViewById(R.id.editTextNumSocio);
        assertEquals(InputType.TYPE_CLASS_TEXT, number.getInputType() & InputType.TYPE_MASK_CLASS);
    }

    /** Issue 23: a member's login drops the member number an earlier staff login left. */
    @Test
    public void memberLoginDropsTheNumberAStaffLoginLeft() {
        staffLogin();
        assertTrue(prefs.contains("numSocio"));
        VirtualGymLoginClassActivity login = loginScreen();
        EditText number = login.findViewById(R.id.editTextNumSocio);
        number.setText("123");
        number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertFalse(prefs.contains("numSocio"));
    }

    @Test
    public void refusedLoginsShowTheirDialogAndLogOut() throws Exception {
        prefs.edit().putString("gymName", "Ginásio Desconhecido").commit();
        Backend.data().getJSONObject("classes").getJSONArray("holidays")
                .put(new JSONObject().put("dia", new SimpleDateFormat("MM-dd").format(Calendar.getInstance().getTime()))
                        .put("descricao", "Feriado").put("horaAbertura", "").put("horaEncerramento", ""));
        String[][] cases = {{"numSocio", "999", "Por favor verifique o número de sócio inserido"},
                {"numSocio", "125", "não se encontra como cliente ativo"}, {"numSocio", "302", "encontra como pendente"},
                {"tagRFID", "00CC0303", "encontra como suspenso"}, {"imprimirAulas", "3", "não possui permissão"},
                {"numSocio", "304", "Para o seu plano de aulas, na(s) próxima(s) 2 hora(s), não existem aulas"},
                {"username", "ana.silva", "o ginásio não possui aulas de grupo disponíveis"}};
        for (String[] c : cases) {
            Intent intent = new Intent().putExtra(c[0], c[1]).putExtra("password", "Segredo12");
            OnVirtualGymChooseClasses choose = Robolectric.buildActivity(OnVirtualGymChooseClasses.class, intent).setup().get();
            settle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(c[1], shadowOf(dialog).getMessage().toString().contains(c[2]));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertLoggedOut(choose);
        }
    }

    @Test
    public void loginReplyNamingASurveyShowsIt() {
        classesOf("305");
        assertEquals("Inquérito de Satisfação", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    // ---- job 2: open a class ----

    @Test
    public void tileOpensTheClassWithItsSessions() {
        OnVirtualGymClassActivity ovca = openClass(login(R.id.editTextNumSocio, "123"), "Pilates");
        assertEquals("Pilates", text(ovca, R.id.modalidade_titulo));
        assertEquals("50 min", text(ovca, R.id.duracaoTextView));
        assertEquals("250 kcal", text(ovca, R.id.caloriasTextView));
        assertEquals(4, ((ListView) ovca.findViewById(R.id.listClassesListView)).getAdapter().getCount());
        assertEquals("RESERVAS\nFECHADAS", text(row(ovca, 0), R.id.textViewMensagem));
        assertEquals(View.GONE, row(ovca, 0).findViewById(R.id.itemMarcacao).getVisibility());
        View open = row(ovca, 1);
        assertEquals("RESERVAR", text(open, R.id.botaoMarcacao));
        assertEquals("Joana Reis 4 vagas 1/1  2/4", text(open, R.id.itemProfessorClassString) + " " + text(open, R.id.itemVagasClass)
                + " " + text(open, R.id.preResevaVagas) + " " + text(open, R.id.reservaVagas));
        assertEquals("AULA\nCOMPLETA", text(row(ovca, 2), R.id.textViewMensagem));
    }

    // ---- job 3: book ----

    @Test
    public void bookingWithWifiPrinterPrintsTheTicketAndCloses() throws Exception {
        prefs.edit().putBoolean("use_printer", true).commit();
        OnVirtualGymClassActivity ovca = openClass(login(R.id.editTextNumSocio, "123"), "Pilates");
        try (TestSupport.WifiPrinter printer = new TestSupport.WifiPrinter()) {
            row(ovca, 1).findViewById(R.id.botaoMarcacao).performClick();
            String ticket = printed(printer, ovca);
            assertTrue(ticket, ticket.startsWith("\u001Ba\u0001\u001B!\u0033Pilates\n\u001Ba\u0001\u001B!\u0003(Prof. Joana Reis)"));
            assertTrue(ticket, ticket.contains("\u001Ba\u0000\u001B!\u0000N.: 123\n\u001Ba\u0000\u001B!\u0000Estudio 1 - N.Reserva - 9005\n"));
        }
        assertTrue(reservations().contains("\"id\":9005,\"sessao\":32,\"pre\":false,\"numSocio\":\"123\""));
        assertTrue(prefs.contains("btReservar"));
    }

    @Test
    public void bookingWithoutPrinterShowsTheMessageThenCloses() throws Exception {
        OnVirtualGymClassActivity ovca = openClass(login(R.id.editTextNumSocio, "123"), "Pilates");
        row(ovca, 1).findViewById(R.id.botaoMarcacao).performClick();
        assertEquals("Reserva efectuada com sucesso.", okDialog());
        assertTrue(ovca.isFinishing());
        assertTrue(reservations().contains("\"numSocio\":\"123\""));
    }

    @Test
    public void fullSessionIsRefused() throws Exception {
        OnVirtualGymClassActivity ovca = openClass(login(R.id.editTextNumSocio, "123"), "Pilates");
        View last = row(ovca, 3);
        assertEquals(View.VISIBLE, last.findViewById(R.id.botaoMarcacao).getVisibility());
        // Someone else takes the last place meanwhile.
        Backend.data().getJSONObject("classes").getJSONArray("reservations").put(new JSONObject()
                .put("id", 9100).put("sessao", 34).put("numSocio", "124").put("nome", "Bruno Costa").put("pre", false));
        last.findViewById(R.id.botaoMarcacao).performClick();
        assertEquals("A aula está completa, não podem ser levantadas mais reservas.", okDialog());
    }

    @Test
    public void bookingWindowBeforeOpenAndClosed() {
        // Yoga's only session opens for booking 5 minutes before it starts, in 30 minutes.
        OnVirtualGymClassActivity ovca = openClass(login(R.id.editTextNumSocio, "123"), "Yoga");
        row(ovca, 0).findViewById(R.id.botaoMarcacao).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Inscrições Fechadas", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("só abrem 5 minutos antes e as pré-reservas só abrem 10 minutos antes."));

        prefs.edit().putString("preResStart", "-60").putString("preResEnd", "-30").putString("resStart", "-30").putString("resEnd", "5").commit();
        CustomListViewClassesAdapter adapter = new CustomListViewClassesAdapter(ovca, new ArrayList<>(), "");
        assertEquals(-1, adapter.checkDate(inMinutes(90)));
        assertEquals(1, adapter.checkDate(inMinutes(10)));
        assertEquals(-2, adapter.checkDate(inMinutes(-10)));
    }

    // ---- job 4: reprint and cancel ----

    @Test
    public void reprintThenCancelFreesThePlace() throws Exception {
        prefs.edit().putBoolean("use_printer", true).commit();
        OnVirtualGymChooseClasses choose = login(R.id.editTextNumSocio, "301");
        OnVirtualGymClassActivity ovca = openClass(choose, "Pilates");
        assertEquals("REIMPRIMIR RESERVA", text(row(ovca, 1), R.id.botaoMarcacao));
        try (TestSupport.WifiPrinter printer = new TestSupport.WifiPrinter()) {
            row(ovca, 1).findViewById(R.id.botaoMarcacao).performClick();
            String ticket = printed(printer, ovca);
            assertTrue(ticket, ticket.contains("N.: 301 - \u001Ba\u0000\u001B!\u0008REPETIDA\n") && ticket.contains("N.Reserva - 9001\n"));
        }
        ovca = openClass(choose, "Pilates");
        row(ovca, 1).findViewById(R.id.botaoCancelMarcacao).performClick();
        assertEquals("Reserva removida com sucesso.", okDialog());
        assertFalse(reservations().contains("\"id\":9001"));
    }

    @Test
    public void cancellingAnUnknownBookingShowsTheServersMessage() throws Exception {
        OnVirtualGymClassActivity ovca = openClass(login(R.id.editTextNumSocio, "301"), "Pilates");
        View own = row(ovca, 1);
        Backend.data().getJSONObject("classes").getJSONArray("reservations").remove(0);
        own.findViewById(R.id.botaoCancelMarcacao).performClick();
        assertEquals("A reserva indicada não existe.", okDialog());
    }

    // ---- job 5: staff print mode ----

    @Test
    public void staffPrintsTheSessionsReservationList() throws Exception {
        prefs.edit().putBoolean("use_printer", true).commit();
        OnVirtualGymClassActivity ovca = openClass(staffLogin(), "Pilates");
        assertEquals("IMPRIMIR", text(row(ovca, 1), R.id.botaoMarcacao));
        try (TestSupport.WifiPrinter printer = new TestSupport.WifiPrinter()) {
            row(ovca, 1).findViewById(R.id.botaoMarcacao).performClick();
            String list = printed(printer, ovca);
            assertTrue(list, list.contains("LISTA DE RESERVAS:\n\n\u001Ba\u0000\u001B!\u0000Marta Rocha\n\u001Ba\u0000\u001B!\u0000N.: 301 - Hora Reserva: "));
            assertFalse(list, list.contains("Bruno Costa"));
        }
    }

    @Test
    public void staffBooksAGuestWithAndWithoutName() throws Exception {
        prefs.edit().putBoolean("use_printer", true).commit();
        try (TestSupport.WifiPrinter printer = new TestSupport.WifiPrinter()) {
            for (String name : new String[] {"Rui", ""}) {
                OnVirtualGymChooseClasses choose = staffLogin();
                OnVirtualGymClassActivity ovca = openClass(choose, "Pilates");
                row(ovca, 1).findViewById(R.id.botaoMarcacaoConvidado).performClick();
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                ((EditText) dialog.findViewById(R.id.editText)).setText(name);
                dialog.getButton(name.isEmpty() ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
                printed(printer, ovca);
                // Back on the grid, the staff member is logged out.
                screens.get(choose).pause().stop().restart().start().resume();
                assertLoggedOut(choose);
            }
            assertTrue(printer.received().contains("\u001B!\u0008SOCIO CONVIDADO (RUI)\n"));
            assertTrue(printer.received().contains("\u001B!\u0008SOCIO CONVIDADO\n"));
        }
        assertTrue(reservations().contains("\"numSocio\":\"1000000\",\"nome\":\"Rui\""));
        assertTrue(reservations().contains("\"numSocio\":\"1000000\",\"nome\":\"Sócio Convidado\""));
    }

    // ---- job 6: leaving, and the settings code ----

    @Test
    public void backSairAndIdleTimersApplyTheLogoutRule() {
        ActivityController<OnVirtualGymChooseClasses> choose = classesOf("123");
        choose.get().onBackPressed();
        assertLoggedOut(choose.get());
        choose.pause().stop();

        choose = classesOf("123");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertLoggedOut(choose.get());
        choose.pause().stop();

        // The class screen's 30 s: back on the grid, the member is logged out.
        choose = classesOf("123");
        OnVirtualGymClassActivity ovca = openClass(choose.get(), "Pilates");
        choose.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(ovca.isFinishing());
        choose.restart().start().resume();
        assertLoggedOut(choose.get());
        choose.pause().stop();

        // "Primeiro ecrã" on a tablet of several areas: leaving goes back to the first screen only.
        prefs.edit().putString("logOutMode", "Primeiro ecrã").putInt("ModusOperandi", 0).commit();
        choose = classesOf("123");
        byText(choose.get().getWindow().getDecorView(), "Sair").performClick();
        assertTrue(choose.get().isFinishing());
        assertNull(lastStarted(choose.get()));
    }

    @Test
    public void settingsCodeOpensTheSettingsScreen() {
        VirtualGymLoginClassActivity login = loginScreen();
        EditText number = login.findViewById(R.id.editTextNumSocio);
        number.setText(Constants.CODIGO_ATUALIZAR_APP);
        number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(OnVirtualGymUpdateApp.class.getName(), lastStarted(login).getComponent().getClassName());
    }

    // ---- the tile image ----

    @Test
    public void imageLoaderGivesTheItemASmallImageOrNone() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ArrayList<String> served = new ArrayList<>();
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/pilates.jpg");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            exchange.getResponseBody().write(found ? png.toByteArray() : new byte[0]);
            exchange.close();
            synchronized (served) {
                served.add(exchange.getRequestURI().getPath());
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            ImageLoaderImageGroupClass loader = new ImageLoaderImageGroupClass(RuntimeEnvironment.getApplication());
            ClassItem missing = new ClassItem("Yoga", "yoga", null, ""), pilates = new ClassItem("Pilates", "pilates", null, "");
            loader.DisplayImage(url + "yoga.jpg", "yoga", missing);
            assertTrue(TestSupport.waitFor(() -> { synchronized (served) { return !served.isEmpty(); } }));
            loader.DisplayImage(url + "pilates.jpg", "pilates", pilates);
            assertTrue(TestSupport.waitFor(() -> pilates.getImagem() != null));
            Bitmap image = pilates.getImagem();
            assertEquals("200x150", image.getWidth() + "x" + image.getHeight());
            assertNull(missing.getImagem());
        } finally {
            server.stop(0);
        }
    }

    // ---- issue 22 ----

    /** A holiday giving only its opening hour keeps the sessions from that hour on, with and without a member. */
    @Test
    public void holidayWithOnlyAnOpeningHourListsTheSessionsFromIt() throws Exception {
        Backend.data().getJSONObject("classes").getJSONArray("holidays")
                .put(new JSONObject().put("dia", new SimpleDateFormat("MM-dd").format(Calendar.getInstance().getTime()))
                        .put("descricao", "Feriado").put("horaAbertura", inMinutes(-60)).put("horaEncerramento", ""));
        for (boolean staff : new boolean[] {false, true}) {
            OnVirtualGymClassActivity ovca = openClass(staff ? staffLogin() : login(R.id.editTextNumSocio, "123"), "Pilates");
            assertFalse(ovca.isFinishing());
            assertEquals(3, ((ListView) ovca.findViewById(R.id.listClassesListView)).getAdapter().getCount());
        }
    }

    /** The server's failure flag keeps its alert up until Ok, which closes the class screen. */
    @Test
    public void scheduleFailureAlertStaysUntilOk() {
        for (String imprimirAulas : new String[] {null, "1"}) {
            Intent intent = new Intent().putExtra("NomeDaAula", "Zumba").putExtra("imprimirAulas", imprimirAulas);
            OnVirtualGymClassActivity ovca = Robolectric.buildActivity(OnVirtualGymClassActivity.class, intent).setup().get();
            settle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Falha de comunicação", shadowOf(dialog).getTitle().toString());
            assertTrue(dialog.isShowing());
            assertFalse(ovca.isFinishing());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ovca.isFinishing());
        }
    }

    /** A row that showed a closed session, reused for an open one, shows its booking area undimmed. */
    @Test
    public void recycledClosedRowShowsTheOpenSessionsBooking() {
        OnVirtualGymClassActivity ovca = openClass(login(R.id.editTextNumSocio, "123"), "Pilates");
        ListView list = ovca.findViewById(R.id.listClassesListView);
        View reused = list.getAdapter().getView(1, row(ovca, 0), list);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.itemMarcacao).getVisibility());
        assertEquals("RESERVAR", text(reused, R.id.botaoMarcacao));
        assertNull(reused.findViewById(R.id.itemRelativeLayoutClasses).getBackground());
    }

    /** The staff list and a member's ticket, on a Bluetooth printer with Bluetooth off: retried, then the error shows. */
    @Test
    public void printsWithBluetoothOffEndInTheirErrorMessage() {
        prefs.edit().putBoolean("use_printer", true).putString("ModoConexao", "Bluetooth").commit();
        String[][] cases = {{"", "Ocorreu um erro na impressão do ticket."}, {"123", "Reserva efectuada, mas ocorreu um erro na impressão do ticket."}};
        for (String[] c : cases) {
            OnVirtualGymClassActivity ovca = openClass(c[0].isEmpty() ? staffLogin() : login(R.id.editTextNumSocio, c[0]), "Pilates");
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
            ClientPrinter.getSingletonInstance().getContext().setStrategy(new BluetoothPrinterFactory(ovca).createPrinter());
            row(ovca, 1).findViewById(R.id.botaoMarcacao).performClick();
            assertTrue(TestSupport.waitFor(() -> {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return !(dialog instanceof ProgressDialog) && dialog.isShowing() && c[1].equals(shadowOf(dialog).getMessage().toString());
            }));
        }
    }

    /** A member's ticket whose Bluetooth link fails on its lines: the link is closed before Bluetooth is restarted for the retry. */
    @Test
    @Config(shadows = PrintersTest.BtDevice.class)
    public void ticketFailingOnABluetoothLinkClosesItBeforeTheRetry() throws Exception {
        prefs.edit().putBoolean("use_printer", true).putInt("printer_mod", 1).putString("bluetooth_printer", "Impressora BT").putString("ModoConexao", "Bluetooth").commit();
        BluetoothSocket link = PrintersTest.pairedPrinter().createRfcommSocketToServiceRecord(PrintersTest.SPP);
        shadowOf(link).setOutputStream(new PrintersTest.FailingLink(len -> len > 3));
        OnVirtualGymClassActivity ovca = openClass(login(R.id.editTextNumSocio, "123"), "Pilates");
        row(ovca, 1).findViewById(R.id.botaoMarcacao).performClick();
        assertTrue(TestSupport.waitFor(() -> !BluetoothAdapter.getDefaultAdapter().isEnabled()));
        assertFalse(link.isConnected());
    }

    /** A failed list request gives the staff member a message and the button back. */
    @Test
    public void failedListRequestSaysSoAndReenablesTheButton() throws Exception {
        OnVirtualGymClassActivity ovca = openClass(staffLogin(), "Pilates");
        Backend.data().getJSONObject("classes").getJSONArray("sessions").remove(1);
        View print = row(ovca, 1).findViewById(R.id.botaoMarcacao);
        print.performClick();
        settle();
        assertEquals("Não foi possível fazer o pedido. Por favor, tente novamente", ShadowToast.getTextOfLatestToast());
        assertTrue(print.isEnabled());
    }

    /** A guest booking that fails on the server leaves the row's print button usable. */
    @Test
    public void failedGuestBookingKeepsThePrintButton() throws Exception {
        OnVirtualGymClassActivity ovca = openClass(staffLogin(), "Pilates");
        Backend.data().getJSONObject("classes").getJSONArray("activities").remove(0);
        View row = row(ovca, 1);
        row.findViewById(R.id.botaoMarcacaoConvidado).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals("Falhou a comunicação com o servidor.\n\nPor favor, tente novamente.", ShadowToast.getTextOfLatestToast());
        assertTrue(row.findViewById(R.id.botaoMarcacao).isEnabled());
        assertTrue(row.findViewById(R.id.botaoMarcacaoConvidado).isEnabled());
    }

    /** A list print that fails half-way closes its connection, so each retry reaches the printer. */
    @Test
    public void failedListPrintClosesTheConnectionForTheRetries() throws Exception {
        prefs.edit().putBoolean("use_printer", true).commit();
        OnVirtualGymClassActivity ovca = openClass(staffLogin(), "Pilates");
        Backend.data().getJSONObject("classes").getJSONArray("reservations").getJSONObject(0).put("data_registo", "");
        try (TestSupport.WifiPrinter printer = new TestSupport.WifiPrinter()) {
            row(ovca, 1).findViewById(R.id.botaoMarcacao).performClick();
            assertTrue(TestSupport.waitFor(() -> printer.received().split("LISTA DE RESERVAS", -1).length == 4));
            assertEquals("Ocorreu um erro na impressão do ticket.", okDialog());
        }
    }

    /** A reprint for a gym of the printer list puts the member's line on the left. */
    @Test
    public void reprintForAGymOfThePrinterListAlignsTheMemberLine() throws Exception {
        prefs.edit().putBoolean("use_printer", true).putString("showName", "Sim").commit();
        String[] gyms = Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER;
        Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER = new String[] {"AcademiaDoPro"};
        try (TestSupport.WifiPrinter printer = new TestSupport.WifiPrinter()) {
            OnVirtualGymClassActivity ovca = openClass(login(R.id.editTextNumSocio, "301"), "Pilates");
            row(ovca, 1).findViewById(R.id.botaoMarcacao).performClick();
            String ticket = printed(printer, ovca);
            assertTrue(ticket, ticket.contains("\u001Ba\u0000\u001B!\u0000MARTA ROCHA - \n\u001Ba\u0000\u001B!\u0008REPETIDA\n"));
        } finally {
            Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER = gyms;
        }
    }

    /** The tiles' image timers end with the grid. */
    @Test
    public void tileTimersEndWithTheGrid() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<OnVirtualGymChooseClasses> choose = classesOf("123");
        ArrayList<Thread> timers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        assertEquals(tiles(choose.get()).size(), timers.size());
        choose.pause().stop().destroy();
        for (Thread timer : timers) {
            timer.join(10000);
            assertFalse(timer.isAlive());
        }
    }

    // ---- helpers ----

    /** The launcher of a classes tablet opens the class login; the test gets behind its licence check. */
    private static VirtualGymLoginClassActivity loginScreen() {
        int toasts = ShadowToast.shownToastCount();
        VirtualGymLoginClassActivity login = (VirtualGymLoginClassActivity) next(Robolectric.buildActivity(OnVirtualGymChooseTabletMode.class).setup().get());
        assertTrue(TestSupport.waitFor(() -> ShadowToast.shownToastCount() > toasts));
        login.makeValid(true);
        return login;
    }

    private static OnVirtualGymChooseClasses login(int field, String value) {
        VirtualGymLoginClassActivity login = loginScreen();
        ((EditText) login.findViewById(field)).setText(value);
        login.findViewById(R.id.bt_connectClass).performClick();
        return choose(login);
    }

    private static OnVirtualGymChooseClasses staffLogin() {
        VirtualGymLoginClassActivity login = loginScreen();
        login.findViewById(R.id.linearLayoutLoginFuncionario).performClick();
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(ConstantsNew.LOGIN_FUNCIONARIO_AULAS);
        login.findViewById(R.id.bt_connectClass).performClick();
        return choose(login);
    }

    private static OnVirtualGymChooseClasses choose(Activity login) {
        OnVirtualGymChooseClasses choose = (OnVirtualGymChooseClasses) next(login);
        settle();
        return choose;
    }

    private static OnVirtualGymClassActivity openClass(OnVirtualGymChooseClasses choose, String name) {
        GridLayout grid = grid(choose);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (text(grid.getChildAt(i), R.id.text).equals(name)) {
                grid.getChildAt(i).performClick();
            }
        }
        OnVirtualGymClassActivity ovca = (OnVirtualGymClassActivity) next(choose);
        settle();
        return ovca;
    }

    private static ActivityController<OnVirtualGymChooseClasses> classesOf(String numSocio) {
        ActivityController<OnVirtualGymChooseClasses> choose = Robolectric.buildActivity(OnVirtualGymChooseClasses.class, new Intent().putExtra("numSocio", numSocio)).setup();
        settle();
        return choose;
    }

    /** The screen started last (the queue of started screens is the application's, not the screen's). */
    private static Intent lastStarted(Activity from) {
        Intent last = null;
        for (Intent intent; (intent = shadowOf(from).getNextStartedActivity()) != null; ) {
            last = intent;
        }
        return last;
    }

    private static Activity next(Activity from) {
        Intent intent = lastStarted(from);
        try {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            screens.put(screen.get(), screen);
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Idles until the screen's progress dialog is gone, that is until its reply was handled. */
    private static void settle() {
        assertTrue(TestSupport.waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return !(dialog instanceof ProgressDialog && dialog.isShowing());
        }));
    }

    /** Waits for the reply's dialog, presses its Ok and gives its message. */
    private static String okDialog() {
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(dialog).getMessage().toString();
    }

    /** Waits until the printer has the whole job (it ends with the cut) and the screen closed. */
    private static String printed(TestSupport.WifiPrinter printer, Activity screen) {
        assertTrue(TestSupport.waitFor(() -> screen.isFinishing() && printer.received().endsWith("\u001Bi")));
        return printer.received();
    }

    private static void assertLoggedOut(Activity screen) {
        assertTrue(screen.isFinishing());
        assertEquals(VirtualGymLoginClassActivity.class.getName(), lastStarted(screen).getComponent().getClassName());
    }

    private static GridLayout grid(Activity choose) {
        return choose.findViewById(R.id.mainGridLayout);
    }

    private static ArrayList<String> tiles(Activity choose) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < grid(choose).getChildCount(); i++) {
            names.add(text(grid(choose).getChildAt(i), R.id.text));
        }
        return names;
    }

    private static View row(Activity ovca, int position) {
        ListView list = ovca.findViewById(R.id.listClassesListView);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(Object parent, int id) {
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static View byText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = byText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String inMinutes(int minutes) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, minutes);
        return new SimpleDateFormat("HH:mm").format(time.getTime());
    }

    private static String reservations() throws Exception {
        JSONArray all = Backend.data().getJSONObject("classes").getJSONArray("reservations");
        return all.toString();
    }
}
