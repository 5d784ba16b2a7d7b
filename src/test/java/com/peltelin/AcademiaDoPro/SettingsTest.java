/*
 * Exercises the staff settings screen (OnVirtualGymUpdateApp), the side menu shared by the login
 * screens and the launcher's area tiles, under Robolectric with the backend replacement.
 * Configuration lives in SharedPreferences and in static fields of OnVirtualGymConfigureTablet and
 * ConstantsNew. The @Before method clears those statics as a new process would and writes a tablet
 * configured with four modes. Helpers open the screens: login() gets past the licence refusal by
 * calling makeValid reflectively, and settings() waits until the modes and studios have loaded.
 * Tests then drive buttons and list dialogs through TestSupport's click and choose, and assert the
 * saved preferences, started intents and visible views.
 */
package com.peltelin.AcademiaDoPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.peltelin.AcademiaDoPro.TestSupport.choose;
import static com.peltelin.AcademiaDoPro.TestSupport.click;
import static com.peltelin.AcademiaDoPro.TestSupport.shownItems;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.peltelin.AcademiaDoPro.library.Constants;
import com.peltelin.AcademiaDoPro.library.ConstantsNew;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import backend.Backend;

/** Issue 10: the staff settings, the side menu between areas and the launcher's area tiles. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Mode names matching the ids 1 to 4 that setUp saves in modusOperandiNewIds; the side-menu
     * test expects rows in this order.
     */
    private static final String ALL_MODES = "Planos de Treino,Reserva de Aulas,Sessão de PT,Massagem";

    @BeforeClass
    public static void backend() {
        TestSupport.startBackend();
    }

    /**
     * Taken fresh in each test; commit() writes synchronously, so screens built afterwards read
     * the values.
     */
    private SharedPreferences prefs;

    /** A configured tablet with every area, and the statics of a new process. */
    @Before
    public void configuredTablet() {
        // Emptying modos and AllClassRoom matters because settings() polls their lengths; without
        // this, its wait could end on a previous test's load.
        newProcess();
        OnVirtualGymConfigureTablet.modos = new CharSequence[0];
        OnVirtualGymConfigureTablet.AllClassRoom = new CharSequence[0];
        OnVirtualGymConfigureTablet.seletedItemsRoomClass.clear();
        OnVirtualGymConfigureTablet.spinner_text_class_room.clear();
        prefs = TestSupport.prefs();
        prefs.edit().putString("gymName", "Academia do Pro - Centro").putInt("ModusOperandi", 5)
                .putString("modusOperandiNew", ALL_MODES).putString("modusOperandiNewIds", "1,2,3,4").commit();
    }

    @Test
    public void theCodeOpensTheSettingsFromEachLoginScreenAndAWrongCodeDoesNot() {
        // login() has already dismissed the licence refusal; the staff tile then reveals the code
        // field.
        Activity training = login(VirtualGymLoginActivity.class, null).get();
        training.findViewById(R.id.linearLayoutLoginFuncionario).performClick();
        // A wrong code starts no activity, so typeCode returns null.
        assertNull(typeCode(training, "1111", R.id.bt_connect));
        assertEquals(OnVirtualGymUpdateApp.class.getName(), typeCode(training, Constants.CODIGO_ATUALIZAR_APP, R.id.bt_connect));

        // The same settings code must work from the class, PT session and generic login screens,
        // each with its own connect button id.
        assertEquals(OnVirtualGymUpdateApp.class.getName(), staffCode(login(VirtualGymLoginClassActivity.class, null).get(), R.id.bt_connectClass));
        assertEquals(OnVirtualGymUpdateApp.class.getName(), staffCode(login(OnVirtualGymPTSessionLogin.class, null).get(), R.id.bt_connect));
        // The generic login needs currentModeId; "4" is the fourth id in the saved list, paired
        // with Massagem.
        Intent massagem = new Intent(RuntimeEnvironment.getApplication(), OnVirtualGymGenericLoginActivity.class).putExtra("currentModeId", "4");
        assertEquals(OnVirtualGymUpdateApp.class.getName(), staffCode(login(OnVirtualGymGenericLoginActivity.class, massagem).get(), R.id.bt_connect));
    }

    @Test
    public void settingsShowTheVersionTheSavedChoicesAndTheBackendLists() {
        // Written before the screen is built, so it renders these saved choices; the modes are
        // narrowed to ids 1 and 3.
        prefs.edit().putString("tipoImpresora", "58mm").putString("logOutMode", "Primeiro ecrã").putString("showName", "Sim")
                .putString("modusOperandiNew", "Planos de Treino,Sessão de PT").putString("modusOperandiNewIds", "1,3")
                .putString("visibleLoginTipoLogin", "S").putString("tipoLogin", "Credências de entrada na aplicação")
                .putString("visibleLoginTipoLogin3", "S").commit();
        Activity settings = settings();

        assertEquals("VERSÃO ATUAL - 1.0", text(settings, R.id.textViewVersion));
        assertEquals("58mm", text(settings, R.id.butaoSelecionarImpressora));
        assertEquals("Modo de LogOut\nPrimeiro ecrã", text(settings, R.id.botaoSelectLoginOutType));
        assertEquals("Mostrar nome na Senha e Login:\nSim", text(settings, R.id.botaoSelectShowName1));
        assertEquals("Modos:\n- Planos de Treino\n- Sessão de PT", text(settings, R.id.spinner_modes));
        assertEquals("Login nos Planos de Treino:\n- Credências de entrada na aplicação", text(settings, R.id.botaoSelectLoginType));
        // The PT area without a saved type shows the member number, as the other areas do.
        assertEquals("Login nas Sessões de PT:\n- Número de Sócio", text(settings, R.id.botaoSelectLoginType3));
        // linearButton5 is expected to be hidden with this configuration.
        assertEquals(View.GONE, settings.findViewById(R.id.linearButton5).getVisibility());

        click(settings, "Login nas Sessões de PT:");
        // The PT login-type dialog ticks only its first option, matching the member-number default
        // shown on the button.
        assertEquals(Arrays.asList(true, false), ticked());
        click(settings, "Modos:");
        // The dialog lists five backend modes, one more than ALL_MODES; ticks follow the saved ids
        // 1 and 3, at positions 0 and 2.
        assertEquals(Arrays.asList((ALL_MODES + ",Avaliação Física").split(",")), shownItems());
        assertEquals(Arrays.asList(true, false, true, false, false), ticked());
        click(settings, "Selecionar Estúdios");
        assertEquals(Arrays.asList("Estúdio 1", "Estúdio 2"), shownItems());
        // Opening the studios stores how many the backend returned, two here, and the configure
        // statics also receive the gym list.
        assertEquals(2, prefs.getInt("classRoomSize", 0));
        assertEquals(Arrays.asList("Academia do Pro - Centro", "Academia do Pro - Norte"), OnVirtualGymConfigureTablet.AllGyms);
    }

    @Test
    public void savedChoicesAreReadByTheirScreensAfterTheRestart() {
        // Mode 0 with training plans only; useCard and onlyCard are set so the save can be seen to
        // replace them with cardAndLogin.
        prefs.edit().putInt("ModusOperandi", 0).putString("modusOperandiNew", "Planos de Treino").putString("modusOperandiNewIds", "1")
                .putString("useCard", "YES").putString("onlyCard", "YES").commit();
        // The training login is kept under the settings: pausing it stands for the settings being
        // on top, and resuming it later triggers the restart.
        ActivityController<VirtualGymLoginActivity> training = login(VirtualGymLoginActivity.class, null);
        assertEquals(OnVirtualGymUpdateApp.class.getName(), staffCode(training.get(), R.id.bt_connect));
        training.pause();
        Activity settings = settings();

        click(settings, "Modos:");
        // The saved result keeps Planos de Treino, so these two modes are added to the one already
        // ticked.
        choose("Reserva de Aulas", "Massagem");
        click(settings, "Selecionar Estúdios");
        choose("Estúdio 2");
        click(settings, "Login nos Planos de Treino:");
        choose("Credências de entrada na aplicação");
        click(settings, "Modo de LogOut");
        choose("Primeiro ecrã");
        click(settings, "Mostrar nome na Senha e Login:");
        choose("Sim");
        click(settings, "Tamanho do menu");
        choose("20");
        click(settings, "Menu antigo");
        choose("Sim");
        click(settings, "Login com duas opções");
        // The two-option login dialog is accepted with its positive button.
        press(AlertDialog.BUTTON_POSITIVE);
        click(settings, "Guardar");

        assertTrue(settings.isFinishing());
        // For the saved set of modes 1, 2 and 4, ModusOperandi is expected to be 2.
        assertEquals(2, prefs.getInt("ModusOperandi", -1));
        assertEquals("Planos de Treino,Reserva de Aulas,Massagem", prefs.getString("modusOperandiNew", null));
        assertEquals("1,2,4", prefs.getString("modusOperandiNewIds", null));
        assertEquals("2", prefs.getString("classRoomID", null));
        assertEquals("Estúdio 2", prefs.getString("classRoomDescrition", null));
        assertEquals(1, prefs.getInt("classRoomSizeSelected", 0));
        assertEquals("Credências de entrada na aplicação", prefs.getString("tipoLogin", null));
        assertEquals("Primeiro ecrã", prefs.getString("logOutMode", null));
        assertEquals("Sim", prefs.getString("showName", null));
        // Accepting the two-option dialog saves cardAndLogin as YES and removes onlyCard.
        assertEquals("YES", prefs.getString("cardAndLogin", null));
        assertFalse(prefs.contains("onlyCard"));

        // The login screen underneath resumes and restarts the app into the new configuration.
        training.resume();
        // Resuming the login starts the launcher and kills the process; ShadowProcess records the
        // kill without ending the test.
        Intent restart = nextStarted(OnVirtualGymChooseTabletMode.class);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Statics are cleared as a killed process would lose them, before the restart intent is
        // replayed.
        newProcess();
        Robolectric.buildActivity(OnVirtualGymChooseTabletMode.class, restart).setup();
        // The restarted launcher forwards to the training login, which is built from that started
        // intent.
        Activity login = login(VirtualGymLoginActivity.class, nextStarted(VirtualGymLoginActivity.class)).get();

        EditText username = login.findViewById(R.id.editTextUsername);
        // The credentials login type shows the username hint and password field, "Menu antigo" Sim
        // shows the old menu, and menu size 20 gives the right panel a weight of 0.2.
        assertEquals("Nome de utilizador", username.getHint().toString());
        assertTrue(username.isShown());
        assertTrue(login.findViewById(R.id.editTextPassword).isShown());
        assertTrue(login.findViewById(R.id.linearLayoutOldMenu).isShown());
        assertEquals(0.2f, ((LinearLayout.LayoutParams) login.findViewById(R.id.linearLayoutRight).getLayoutParams()).weight, 0.001f);
        ListView menu = login.findViewById(R.id.listViewMenu);
        // The side menu follows the saved modes in their saved order.
        assertEquals(Arrays.asList("Planos de Treino", "Reserva de Aulas", "Massagem"), menuItems(menu));

        menuRow(menu, 1).findViewById(R.id.buttonUnSelected).performClick();
        Activity classes = Robolectric.buildActivity(VirtualGymLoginClassActivity.class, nextStarted(VirtualGymLoginClassActivity.class)).setup().get();
        // The class screen shows the studio id saved by the studios choice.
        assertEquals("ESTÚDIO(S):  2", text(classes, R.id.textViewClassroom));
    }

    /** Issue 24: with only the card-use key saved, the card choice of the login dialog is saved too. */
    @Test
    public void theCardChoiceIsSavedWithOnlyTheCardUseKey() {
        // Only useCard is written; onlyCard stays absent for this case.
        prefs.edit().putString("useCard", "YES").commit();
        Activity settings = settings();
        click(settings, "Login nos Planos de Treino:");
        // After Guardar, visibleLoginTipoLogin and usarCartaoTipoLogin hold the state of this
        // dialog's two options.
        choose("Número de Sócio", "Usar Cartão");
        click(settings, "Guardar");
        assertEquals("S", prefs.getString("visibleLoginTipoLogin", null));
        assertEquals("N", prefs.getString("usarCartaoTipoLogin", null));
    }

    /** Issue 24: when the modes request fails after an earlier load, no stale mode is offered to save. */
    @Test
    public void aFailedModesRequestOffersNoStaleModes() throws Exception {
        // The first load fills the statics with modes; removing reserveTypes then makes the next
        // modes request fail.
        settings();
        Backend.data().getJSONObject("gym").remove("reserveTypes");
        try {
            // Only the studios are emptied, so the wait below ends when studios reload while modos
            // still holds the earlier load, which the screen must not offer.
            OnVirtualGymConfigureTablet.AllClassRoom = new CharSequence[0];
            Activity settings = Robolectric.buildActivity(OnVirtualGymUpdateApp.class).setup().get();
            assertTrue(TestSupport.waitFor(() -> OnVirtualGymConfigureTablet.AllClassRoom.length > 0));
            click(settings, "Modos:");
            // No mode is listed; accepting the empty dialog and saving leaves ModusOperandi at the
            // 5 written in setUp.
            assertEquals(Collections.emptyList(), shownItems());
            press(AlertDialog.BUTTON_POSITIVE);
            click(settings, "Guardar");
            assertEquals(5, prefs.getInt("ModusOperandi", -1));
        } finally {
            // This class's @Before does not reset the backend, so the removed data is restored
            // here for later tests.
            Backend.reset();
        }
    }

    @Test
    public void anEmptyLoginTypeChoiceIsRefused() {
        Activity settings = settings();
        click(settings, "Login nas Sessões de PT:");
        // Accepting with nothing ticked is refused with a toast, and the later save writes neither
        // PT login key.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Pelo menos um modo tem de estar ativo!", ShadowToast.getTextOfLatestToast());
        click(settings, "Guardar");
        assertFalse(prefs.contains("visibleLoginTipoLogin3"));
        assertFalse(prefs.contains("tipoLogin3"));
    }

    @Test
    public void reconfigureWipesTheSettingsAndOpensTheConfiguration() {
        Activity settings = settings();
        // Reconfigure clears every preference, opens the configuration with CLEAR_TOP and finishes
        // the settings.
        click(settings, "Reconfigurar");
        assertTrue(prefs.getAll().isEmpty());
        Intent config = nextStarted(OnVirtualGymConfigureTablet.class);
        assertTrue((config.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void backLeaveAndUpdateCloseTheSettingsWithoutSaving() {
        // The launcher is created first so it is held in mainAtivity when Sair is clicked; it
        // forwards at once to the training login, whose intent is popped here.
        ActivityController<OnVirtualGymChooseTabletMode> launcher = Robolectric.buildActivity(OnVirtualGymChooseTabletMode.class).setup();
        nextStarted(VirtualGymLoginActivity.class);

        Activity settings = settings();
        click(settings, "Mostrar nome na Senha e Login:");
        choose("Sim");
        // Voltar finishes the screen without saving the Sim choice made just before.
        click(settings, "Voltar");
        assertTrue(settings.isFinishing());
        assertFalse(prefs.contains("showName"));

        // Sair starts the home-screen intent.
        click(settings(), "Sair");
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // Issue 24: a destroyed launcher is no longer held, and Sair still goes home.
        launcher.pause().stop().destroy();
        // Destroying the launcher clears its static reference, and Sair must still reach the home
        // screen.
        assertNull(OnVirtualGymChooseTabletMode.mainAtivity);
        click(settings(), "Sair");
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        settings = settings();
        // Atualizar opens the store page for the app's package and finishes the settings.
        click(settings, "Atualizar");
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.peltelin.AcademiaDoPro", store.getDataString());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void bluetoothOpensItsSettingsOrSaysThereIsNone() {
        Activity settings = settings();
        click(settings, "Bluetooth");
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        // With Bluetooth unsupported, the same click shows a toast and starts nothing, so the
        // queue returns null.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        click(settings, "Bluetooth");
        assertEquals("O seu dispositivo não possui bluetooth", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * The paper width chosen is the one the ticket is laid out for (76mm: lines indented). Printed
     * at five past the hour, the time keeps two digits of minutes (issue 24).
     */
    @Test
    public void testTicketPrintsOnTheConfiguredWifiPrinter() throws Exception {
        // A Wifi printer at the loopback address, which the test printer opened below is expected
        // to serve.
        prefs.edit().putBoolean("use_printer", true).putInt("printer_mod", 0).putString("printer_ip", "127.0.0.1")
                .putString("ModoConexao", "Wifi").commit();
        TimeZone zone = TimeZone.getDefault();
        // The zone offset puts the local minute at 5 now: the division and modulo give the current
        // UTC minute m, and the offset is (5 - m) minutes; for m = 47 the offset is -42 minutes
        // and local time reads :05. The regex below allows :05 to :09 in case the minute passes.
        TimeZone.setDefault(new SimpleTimeZone((int) (5 - System.currentTimeMillis() / 60000 % 60) * 60000, "Cinco"));
        // The printer is closed by try-with-resources, and the finally block restores the default
        // time zone.
        try (TestSupport.WifiPrinter printer = new TestSupport.WifiPrinter()) {
            Robolectric.buildActivity(OnVirtualGymChooseTabletMode.class).setup();
            Activity settings = settings();
            // The paper button shows its current value, 80mm; choosing 76mm is saved immediately.
            click(settings, "80mm");
            choose("76mm");
            assertEquals("76mm", prefs.getString("tipoImpresora", null));

            click(settings, "Senha de teste");
            assertTrue(TestSupport.waitFor(() -> "Retire o ticket.".equals(ShadowToast.getTextOfLatestToast())));
            // Waits for the printed text; the 76mm layout indents lines with four spaces.
            assertTrue(TestSupport.waitFor(() -> printer.received().contains("    SALA TESTE\n")));
            assertTrue(printer.received().contains("    CYCLING\n"));
            assertTrue(printer.received().contains("    Cliente Teste - N.: 1000000\n"));
            // (?s) lets .* cross lines while matching a "- H:MM" time with minutes 05 to 09; the
            // first argument prints the received text on failure.
            assertTrue(printer.received(), printer.received().matches("(?s).* - \\d{1,2}:0[5-9]\n.*"));
            assertTrue(settings.isFinishing());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Issue 24: a test ticket failing while Bluetooth is off is retried at once, then the error shows. */
    @Test
    public void testTicketFailingWithBluetoothOffEndsInTheError() {
        prefs.edit().putBoolean("use_printer", true).putInt("printer_mod", 1).putString("bluetooth_printer", "Impressora BT")
                .putString("ModoConexao", "Bluetooth").commit();
        // A Bluetooth printer is configured and the adapter is disabled, so the test print fails.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Robolectric.buildActivity(OnVirtualGymChooseTabletMode.class).setup();
        Activity settings = settings();
        click(settings, "Senha de teste");
        // The latest dialog after the click is the progress dialog; it must be dismissed once the
        // error toast appears.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.waitFor(() -> "Erro ao imprimir a senha de teste.".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(progress.isShowing());
    }

    @Test
    public void printerPortIsSavedAndTheAppRelaunches() {
        prefs.edit().putString("useCard", "YES").commit();
        Activity settings = settings();
        click(settings, "Porta da impressora");
        // Ports 0 to 4 are offered; the choice is saved as endPoint, shown on the button and
        // followed by a relaunch with CLEAR_TOP.
        assertEquals(Arrays.asList("0", "1", "2", "3", "4"), shownItems());
        choose("2");
        assertEquals(2, prefs.getInt("endPoint", 0));
        assertEquals("Porta da impressora\n2", text(settings, R.id.botaoEndPoint));
        Intent relaunch = nextStarted(OnVirtualGymChooseTabletMode.class);
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** checkLicenseTabletsVendorId is a licence call: the replacement refuses it. */
    @Test
    public void vendorIdRequestIsRefusedAndNothingIsSaved() {
        // A fixed MAC address is saved so that the devices dialog's message is predictable;
        // Robolectric reports no USB devices.
        prefs.edit().putString("useCard", "YES").putString("valorMacAdress", "02:00:00:00:00:00").commit();
        Activity settings = settings();
        // Both buttons of the devices dialog start the vendor-id request behind a progress dialog,
        // and each pass waits for it to close.
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            click(settings, "Dispositivos USB");
            AlertDialog devices = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("NÚMERO DE DISPOSITIVOS: 0\n\n\nMACADRESS: 02:00:00:00:00:00", shadowOf(devices).getMessage().toString());
            press(button);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog);
            assertTrue(TestSupport.waitFor(() -> !progress.isShowing()));
        }
        // After both refused requests, none of the vendor-id keys exist.
        assertFalse(prefs.contains("VendorIDRFID"));
        assertFalse(prefs.contains("VendorIDRFIDSaved"));
        assertFalse(prefs.contains("VendorID"));
    }

    @Test
    public void sideMenuListsTheConfiguredAreasAndOpensTheChosenOne() {
        Activity training = login(VirtualGymLoginActivity.class, null).get();
        ListView menu = training.findViewById(R.id.listViewMenu);
        // All four modes are listed, and the current screen's row 0 shows its selected button.
        assertEquals(Arrays.asList(ALL_MODES.split(",")), menuItems(menu));
        assertEquals(View.VISIBLE, menuRow(menu, 0).findViewById(R.id.buttonSelected).getVisibility());

        // Each row comes from the adapter's getView, so clicking its unselected button starts that
        // area; the generic screen receives id 4.
        menuRow(menu, 1).findViewById(R.id.buttonUnSelected).performClick();
        nextStarted(VirtualGymLoginClassActivity.class);
        menuRow(menu, 2).findViewById(R.id.buttonUnSelected).performClick();
        nextStarted(OnVirtualGymPTSessionLogin.class);
        menuRow(menu, 3).findViewById(R.id.buttonUnSelected).performClick();
        Intent massagem = nextStarted(OnVirtualGymGenericLoginActivity.class);
        assertEquals("4", massagem.getStringExtra("currentModeId"));
        // Choosing another area finishes the training login.
        assertTrue(training.isFinishing());

        Activity generic = Robolectric.buildActivity(OnVirtualGymGenericLoginActivity.class, massagem).setup().get();
        assertEquals("Massagem", text(generic, R.id.textPageTitle));
        assertEquals(View.VISIBLE, menuRow(generic.findViewById(R.id.listViewMenu), 3).findViewById(R.id.buttonSelected).getVisibility());

        // Without the saved lists, the menu follows ModusOperandi.
        newProcess();
        // Without modusOperandiNew, ModusOperandi 4 is expected to give the class and PT entries
        // only.
        prefs.edit().remove("modusOperandiNew").putInt("ModusOperandi", 4).commit();
        Activity pt = login(OnVirtualGymPTSessionLogin.class, null).get();
        assertEquals(Arrays.asList("Reserva de Aulas", "Sessão de PT"), menuItems(pt.findViewById(R.id.listViewMenu)));
    }

    @Test
    public void anUndefinedModeSendsTheSideMenuToTheConfiguration() {
        // ModusOperandi 7 with no saved lists gives the menu no modes, and the screen goes to the
        // configuration instead.
        prefs.edit().remove("modusOperandiNew").remove("modusOperandiNewIds").putInt("ModusOperandi", 7).commit();
        Activity training = Robolectric.buildActivity(VirtualGymLoginActivity.class).setup().get();
        nextStarted(OnVirtualGymConfigureTablet.class);
        assertTrue(training.isFinishing());
    }

    @Test
    public void launcherTilesOpenTheAreasTheConnectionAlertAndTheServiceMode() {
        // The launcher forwards to the training login when created; that intent is popped so each
        // tile click is checked on its own.
        Activity launcher = Robolectric.buildActivity(OnVirtualGymChooseTabletMode.class).setup().get();
        nextStarted(VirtualGymLoginActivity.class);

        // Back on the launcher, the three tiles choose the area.
        int[] tiles = {R.id.linearLayoutPlanoTreino, R.id.linearLayoutReservaAula, R.id.linearLayoutSessaoPt};
        Class<?>[] areas = {VirtualGymLoginActivity.class, VirtualGymLoginClassActivity.class, OnVirtualGymPTSessionLogin.class};
        for (int i = 0; i < tiles.length; i++) {
            assertTrue(launcher.findViewById(tiles[i]).isShown());
            launcher.findViewById(tiles[i]).performClick();
            nextStarted(areas[i]);
        }

        // A broadcast reporting no connectivity makes the launcher show its error dialog; idling
        // the looper delivers it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Erro", shadowOf(alert).getTitle().toString());
        assertEquals("Lamentamos mas o seu smartphone não possui ligação à internet.", shadowOf(alert).getMessage().toString());

        // With ModusOperandi 7, the launcher opens Sendingdata_serverActivity, which is built to
        // check that it starts.
        prefs.edit().putInt("ModusOperandi", 7).commit();
        Robolectric.buildActivity(OnVirtualGymChooseTabletMode.class).setup();
        Robolectric.buildActivity(Sendingdata_serverActivity.class, nextStarted(Sendingdata_serverActivity.class)).setup();
    }

    /** The statics of a new process, which the saved settings outlive. */
    private static void newProcess() {
        // firstEnter is set true and the option lists are emptied, as a new process would have
        // them.
        ConstantsNew.firstEnter = true;
        ConstantsNew.allOptions.clear();
        ConstantsNew.allOptionsIds.clear();
    }

    /** A login screen started as Android does, put behind its licence check once the refusal came. */
    private static <T extends Activity> ActivityController<T> login(Class<T> screen, Intent intent) {
        // Cleared so that the wait below matches only this screen's refusal toast.
        ShadowToast.reset();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // String.valueOf turns the null of "no toast yet" into "null", so the wait keeps polling
        // instead of throwing.
        assertTrue(TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Uso inválido")));
        try {
            // Called reflectively because the screens are different classes sharing this method
            // name; a reflective failure becomes an AssertionError.
            screen.getMethod("makeValid", boolean.class).invoke(controller.get(), true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Drains every intent started so far, leaving the queue empty for the caller's next
        // nextStarted.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        return controller;
    }

    /** Staff login with the settings code: the staff tile, then the code; the screen it opened. */
    private static String staffCode(Activity login, int loginButton) {
        login.findViewById(R.id.linearLayoutLoginFuncionario).performClick();
        return typeCode(login, Constants.CODIGO_ATUALIZAR_APP, loginButton);
    }

    /** The code in the password field and the login button; the screen it opened, if any. */
    private static String typeCode(Activity login, String code, int loginButton) {
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(code);
        login.findViewById(loginButton).performClick();
        // Idles the main looper so that the click's started intent is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The settings screen, once the modes and studios have come from the backend. */
    private static Activity settings() {
        Activity settings = Robolectric.buildActivity(OnVirtualGymUpdateApp.class).setup().get();
        // Both statics were emptied in @Before, so nonzero lengths mean this screen's load has
        // finished.
        assertTrue(TestSupport.waitFor(() -> OnVirtualGymConfigureTablet.modos.length > 0 && OnVirtualGymConfigureTablet.AllClassRoom.length > 0));
        return settings;
    }

    private static Intent nextStarted(Class<?> activity) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Boolean> ticked() {
        // Reads the checked state of every row in the latest dialog's list.
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<Boolean> ticks = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            ticks.add(list.isItemChecked(i));
        }
        return ticks;
    }

    private static List<String> menuItems(ListView menu) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Each row's label is the text of its unselected button.
            items.add(((Button) menuRow(menu, i).findViewById(R.id.buttonUnSelected)).getText().toString());
        }
        return items;
    }

    private static View menuRow(ListView menu, int position) {
        // A null convertView builds a fresh row on every call, so clicks act on a new view bound
        // to that position, not on the row on screen.
        return menu.getAdapter().getView(position, null, menu);
    }
}
