/*
 * Robolectric tests of the reservation areas chosen by "currentModeId": member login, the options
 * screen it opens, and booking with or without a ticket printer. Each helper feeds the next.
 * login(type) builds the login screen, waits for the refused-licence toast and forces it valid.
 * typeNumber submits a member number. options(login) waits for the intent the login started and
 * builds that options screen from it. Results are checked in the dialogs shown, the ticket text a
 * local printer received, and the reservations the backend stored. Before each test the backend
 * data is reset and the side-menu settings and static ConstantsNew lists are rebuilt the same way.
 */
package com.peltelin.AcademiaDoPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.peltelin.AcademiaDoPro.library.Constants;
import com.peltelin.AcademiaDoPro.library.ConstantsNew;
import com.peltelin.AcademiaDoPro.printerLibrary.ClientPrinter;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class GenericReservationTest {

    @BeforeClass
    public static void backend() {
        TestSupport.startBackend();
    }

    private SharedPreferences prefs;

    /** The side menu's lists as the first login screen builds them from these settings (types 1, 4 and 5). */
    @Before
    public void settings() {
        // Each test starts from the backend's initial data, so the reservation counts asserted
        // below hold whatever ran before.
        Backend.reset();
        prefs = TestSupport.prefs();
        // Names and ids are parallel comma lists: the i-th name goes with the i-th id, e.g.
        // "Massagem" with "4".
        prefs.edit().putString("gymName", "Academia do Pro - Centro").putString("modusOperandiNew", "Planos de Treino,Massagem,Avaliação Física")
                .putString("modusOperandiNewIds", "1,4,5").commit();
        // The static lists keep entries from earlier tests, so they are cleared before being
        // filled in the same order as the settings.
        ConstantsNew.allOptions.clear();
        ConstantsNew.allOptionsIds.clear();
        ConstantsNew.allOptions.addAll(Arrays.asList("Planos de Treino", "Massagem", "Avaliação Física"));
        ConstantsNew.allOptionsIds.addAll(Arrays.asList("1", "4", "5"));
    }

    /** The login screen of a reservation type as the side menu opens it, behind the (refused) licence check. */
    private OnVirtualGymGenericLoginActivity login(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnVirtualGymGenericLoginActivity.class).putExtra("currentModeId", type);
        OnVirtualGymGenericLoginActivity login = Robolectric.buildActivity(OnVirtualGymGenericLoginActivity.class, intent).setup().get();
        // Any toast will do here: the refused licence check shows one before the screen is forced
        // valid.
        assertTrue(TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        login.makeValid(true);
        return login;
    }

    private static void typeNumber(Activity login, String numSocio) {
        ((EditText) login.findViewById(R.id.editTextNumSocio)).setText(numSocio);
        login.findViewById(R.id.bt_connect).performClick();
    }

    /** The options screen the login opened, started as Android starts it. */
    private static OnVirtualGymGenericActivity options(Activity login) {
        Intent[] next = new Intent[1];
        // The intent is stored through an array because the lambda cannot assign a local variable.
        assertTrue(TestSupport.waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null));
        assertEquals(OnVirtualGymGenericActivity.class.getName(), next[0].getComponent().getClassName());
        // Robolectric records the started activity without creating it, so the options screen is
        // built here from that same intent.
        return Robolectric.buildActivity(OnVirtualGymGenericActivity.class, next[0]).setup().get();
    }

    private OnVirtualGymGenericActivity options(String type, String numSocio) {
        OnVirtualGymGenericLoginActivity login = login(type);
        typeNumber(login, numSocio);
        return options(login);
    }

    private static View tile(Activity options, int i) {
        // Tile i is the i-th child of the grid, so tile 0 is the first option listed.
        return ((GridLayout) options.findViewById(R.id.mainGridLayout)).getChildAt(i);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for a dialog other than the one given (null: any) and returns it. */
    private static AlertDialog dialogAfter(AlertDialog before) {
        // The new dialog is told apart by reference, so an older dialog still on record does not
        // count. With null, any dialog counts, but waitFor still fails if none is shown.
        assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != before));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        // Title and message are joined with ": ". A dialog titled "Reserva" with message "Reserva
        // efetuada com sucesso" gives "Reserva: Reserva efetuada com sucesso".
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    /** A Wi-Fi ticket printer on this machine, set up as the launcher sets it from the settings. */
    private TestSupport.WifiPrinter printer() throws Exception {
        TestSupport.WifiPrinter printer = new TestSupport.WifiPrinter();
        prefs.edit().putBoolean("use_printer", true).putInt("printer_mod", 0).putString("printer_ip", "127.0.0.1").commit();
        ClientPrinter client = ClientPrinter.getSingletonInstance();
        // The launcher is not run in these tests, so the singleton client gets its socket
        // directly, with the same mode 0 and address as the settings.
        client.getContext().setStrategy(client.generatePrinterSocket(0, RuntimeEnvironment.getApplication(), "127.0.0.1"));
        return printer;
    }

    private static JSONArray reservations() throws Exception {
        return Backend.data().getJSONObject("generic").getJSONArray("reservations");
    }

    private static JSONObject lastReservation() throws Exception {
        // The newest reservation is the last entry; with none stored, getJSONObject(-1) throws.
        return reservations().getJSONObject(reservations().length() - 1);
    }

    @Test
    public void loginByNumberOpensTheTypesOptionsAndEmployees() {
        // "Sim" makes the options screen show the member's name, which is asserted below.
        prefs.edit().putString("showName", "Sim").commit();
        OnVirtualGymGenericActivity options = options("4", "123");

        // The login turned id "4" into its name through the parallel side-menu lists.
        assertEquals("Massagem", options.getIntent().getStringExtra("currentModeDesc"));
        assertEquals("123", text(options, R.id.textViewNumSocio));
        assertEquals("Ana Silva", text(options, R.id.textViewNomeSocio));
        assertEquals("Rui", text(options, R.id.textViewNomeProf));
        assertEquals(View.VISIBLE, options.findViewById(R.id.imageButtonChangeEmp).getVisibility());
        assertEquals("Massagem de relaxamento 30 min", ((TextView) tile(options, 0).findViewById(R.id.text)).getText().toString());
        // The second option is drawn as a web view instead of plain text.
        assertEquals(View.VISIBLE, tile(options, 1).findViewById(R.id.relativeLayoutWebView).getVisibility());
        // No dialog at all: no error, and no survey for member 123.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void credentialsLoginWhenTheSettingsChoseItForThisArea() {
        // The area's login choices are keyed by its id, so these settings apply to area 4 only.
        prefs.edit().putString("tipoLogin4", "Credências de entrada na aplicação").putString("visibleLoginTipoLogin4", "S").putString("cardAndLogin", "YES").commit();
        OnVirtualGymGenericLoginActivity login = login("4");
        assertEquals(View.GONE, login.findViewById(R.id.editTextNumSocio).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.editTextUsername).getVisibility());
        // Issue 23: the username is typed as text.
        EditorInfo keyboard = new EditorInfo();
        login.findViewById(R.id.editTextUsername).onCreateInputConnection(keyboard);
        // Only the class bits are compared, so variation flags on the field do not matter.
        assertEquals(InputType.TYPE_CLASS_TEXT, keyboard.inputType & InputType.TYPE_MASK_CLASS);

        ((EditText) login.findViewById(R.id.editTextUsername)).setText("ana.silva");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("Errada");
        login.findViewById(R.id.bt_connect).performClick();
        // A wrong password leaves the screen where it is and shows the not-found dialog.
        assertEquals("Reserva: Sócio não encontrado. Verifique os dados introduzidos.", message(dialogAfter(null)));

        ((EditText) login.findViewById(R.id.editTextUsername)).setText("ana.silva");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("Segredo12");
        login.findViewById(R.id.bt_connect).performClick();
        assertEquals("123", text(options(login), R.id.textViewNumSocio));
    }

    @Test
    public void cardTagTypedWithEnterLogsIn() {
        // With a reader vendor id set, the login shows the card field.
        prefs.edit().putString("VendorIDRFID", "1234").putString("VendorIDRFIDSaved", "1234").commit();
        OnVirtualGymGenericLoginActivity login = login("4");
        EditText card = login.findViewById(R.id.editTextUsernameRFID);
        assertEquals(View.VISIBLE, card.getVisibility());

        // The tag is typed in lower case and still finds member 124.
        card.setText("00ab12ce");
        // A single Enter key-down submits the card field with no button click.
        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("124", text(options(login), R.id.textViewNumSocio));
    }

    @Test
    public void bookingWithAWifiPrinterPrintsTheTicketAndCloses() throws Exception {
        try (TestSupport.WifiPrinter printer = printer()) {
            OnVirtualGymGenericActivity options = options("4", "123");
            tile(options, 0).performClick();

            // Both conditions are polled together: the screen closes and the ticket carries the
            // member number.
            assertTrue(TestSupport.waitFor(() -> options.isFinishing() && printer.received().contains("N.: 123")));
            String ticket = printer.received();
            assertTrue(ticket, ticket.contains("Massagem\n") && ticket.contains("(Prof: Rui)") && ticket.contains(" - Relaxamento 30 min"));
            // The three stored fields are joined with "/", so "123/41/7" checks member, option and
            // employee in one assertion.
            assertEquals("123/41/7", lastReservation().getString("numSocio") + "/" + lastReservation().get("idOpcoesReserva") + "/" + lastReservation().get("numFuncionario"));
        }
    }

    /** A Bluetooth printer whose link fails on the ticket's lines: the ticket job closes the link. */
    @Test
    @Config(shadows = PrintersTest.BtDevice.class)
    public void bookingWhoseBluetoothTicketFailsClosesTheLink() throws Exception {
        prefs.edit().putBoolean("use_printer", true).putString("bluetooth_printer", "Impressora BT").commit();
        BluetoothSocket link = PrintersTest.pairedPrinter().createRfcommSocketToServiceRecord(PrintersTest.SPP);
        // The predicate on write length picks which writes on the link fail; here, writes of more
        // than three bytes.
        shadowOf(link).setOutputStream(new PrintersTest.FailingLink(len -> len > 3));
        ClientPrinter client = ClientPrinter.getSingletonInstance();
        // Mode 1 with an empty address builds the Bluetooth socket for the paired printer.
        client.getContext().setStrategy(client.generatePrinterSocket(1, RuntimeEnvironment.getApplication(), ""));
        OnVirtualGymGenericActivity options = options("4", "123");
        tile(options, 0).performClick();
        assertTrue(TestSupport.waitFor(options::isFinishing));
        // the ticket job was queued before the screen closed; a task queued after it runs once it is done
        CountDownLatch printed = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(printed::countDown);
        // A ten-second bound keeps a stuck ticket job from hanging the test.
        assertTrue(printed.await(10, TimeUnit.SECONDS));
        // The ticket job closed the link after its write failed.
        assertFalse(link.isConnected());
    }

    @Test
    public void bookingWithoutAPrinterShowsTheServersMessageThenCloses() throws Exception {
        OnVirtualGymGenericActivity options = options("4", "124");
        tile(options, 0).performClick();

        AlertDialog dialog = dialogAfter(null);
        assertEquals("Reserva: Reserva efetuada com sucesso: Massagem de relaxamento 30 min com Rui.", message(dialog));
        assertEquals("124", lastReservation().getString("numSocio"));
        // The screen closes only after the dialog's OK button is pressed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.waitFor(options::isFinishing));
    }

    @Test
    public void switchedEmployeeIsShownBookedAndNamedOnTheTicket() throws Exception {
        try (TestSupport.WifiPrinter printer = printer()) {
            OnVirtualGymGenericActivity options = options("4", "123");
            options.findViewById(R.id.imageButtonChangeEmp).performClick();
            // Item 1 is the second employee offered, Marta, whose id is 8.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

            assertEquals("Marta", text(options, R.id.textViewNomeProf));
            // The image loader's private request map links each view to the URL it was asked to
            // load. The photo view must point at employee 8's picture.
            Map<View, String> photos = ReflectionHelpers.getField(ReflectionHelpers.getField(options, "imageLoader"), "requests");
            assertTrue(photos.get(options.findViewById(R.id.imageViewFoto)).endsWith("/employees/8.jpg"));

            tile(options, 0).performClick();
            assertTrue(TestSupport.waitFor(() -> printer.received().contains("N.: 123")));
            assertTrue(printer.received().contains("(Prof: Marta)"));
            // The reservation stores the switched employee, not the default one.
            assertEquals("8", lastReservation().getString("numFuncionario"));
        }
    }

    @Test
    public void optionsCloseAfterFifteenSecondsIdle() {
        OnVirtualGymGenericActivity options = options("4", "123");
        // After 14 idle seconds the screen is still open; one more second reaches the 15-second
        // limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertFalse(options.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(options.isFinishing());
    }

    @Test
    public void npsSurveyOpensWhenTheLoginReplyNamesOne() {
        // Member 501's login reply names a survey, so its dialog opens over the options screen.
        options("4", "501");
        assertEquals("Inquérito de Satisfação", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void settingsCodeInEmployeeModeOpensTheSettings() {
        OnVirtualGymGenericLoginActivity login = login("4");
        // Switching to employee mode makes the password field take the update code.
        login.findViewById(R.id.linearLayoutLoginFuncionario).performClick();
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(Constants.CODIGO_ATUALIZAR_APP);
        login.findViewById(R.id.bt_connect).performClick();

        assertEquals(OnVirtualGymUpdateApp.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sideMenuSwitchesArea() {
        OnVirtualGymGenericLoginActivity login = login("4");
        ListView menu = login.findViewById(R.id.listViewMenu);
        // Menu item 2 is the third entry, "Avaliação Física" with id "5". It reopens this login
        // screen for that area and closes the current one.
        menu.getAdapter().getView(2, null, menu).findViewById(R.id.buttonUnSelected).performClick();
        Intent other = shadowOf(login).getNextStartedActivity();
        assertEquals(OnVirtualGymGenericLoginActivity.class.getName(), other.getComponent().getClassName());
        assertEquals("5", other.getStringExtra("currentModeId"));
        assertTrue(login.isFinishing());

        // Item 0, id "1", leads to the training-plan login instead.
        menu.getAdapter().getView(0, null, menu).findViewById(R.id.buttonUnSelected).performClick();
        assertEquals(VirtualGymLoginActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bookingIsRefusedWhenTheOptionIsFullOrTheMemberHasOneToday() throws Exception {
        OnVirtualGymGenericActivity options = options("4", "123");
        // The second option is full, so tapping its web view is refused.
        tile(options, 1).findViewById(R.id.viewWebView).performClick();
        AlertDialog full = dialogAfter(null);
        assertEquals("RESERVA: Lamentamos, mas já não há vagas para Massagem desportiva 60 min hoje.", message(full));

        // A fresh options screen for member 502, who already has a massage booked today.
        tile(options("4", "502"), 0).performClick();
        assertEquals("RESERVA: Já tem uma reserva de Massagem para hoje.", message(dialogAfter(full)));
        // The count is still the reset data's 2, so neither refused attempt stored anything.
        assertEquals(2, reservations().length());
    }

    @Test
    public void typeBookedAtLoginPrintsOrShowsItsResultWithoutOptions() throws Exception {
        // Type 5 books as soon as the member logs in, without an options screen.
        OnVirtualGymGenericLoginActivity login = login("5");
        try (TestSupport.WifiPrinter printer = printer()) {
            typeNumber(login, "123");
            assertTrue(TestSupport.waitFor(() -> printer.received().contains("N.: 123")));
            assertTrue(printer.received().contains("Avaliacao Fisica\n"));
        }
        // With use_printer off, the result is shown in a dialog instead of printed.
        prefs.edit().putBoolean("use_printer", false).commit();
        typeNumber(login, "124");
        AlertDialog booked = dialogAfter(null);
        assertEquals("Reserva: Reserva efetuada com sucesso", message(booked));

        // Member 123 booked this type earlier in this test, so the second try is refused.
        typeNumber(login, "123");
        assertEquals("Reserva: Já tem uma reserva de Avaliação Física para hoje.", message(dialogAfter(booked)));
        assertNull(shadowOf(login).getNextStartedActivity());
        // 4 is the reset data's 2 plus the two bookings that succeeded; the refused one added
        // nothing.
        assertEquals(4, reservations().length());
    }
}
