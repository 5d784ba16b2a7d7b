/*
 * Drives the training-plan kiosk flow through Robolectric on a landscape tablet configuration:
 * member login, the plan screen, printing, logout and exercise images, all against the backend
 * replacement started once for the class. Before each test, freshTablet resets the backend and
 * empties static lists and singletons, so no test sees another's login or plan. Helpers build a
 * login screen past its licence toast, type credentials and poll the main looper through
 * TestSupport.waitFor for the next started activity or a dialog with a given title. The intent
 * found is then built into a new activity, which is how the tests reach the plan screen.
 * Assertions read shared preferences, the ListaPlanoTreino singleton, views, toasts and the
 * backend's JSON data.
 */
package com.peltelin.AcademiaDoPro;

import static com.peltelin.AcademiaDoPro.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.peltelin.AcademiaDoPro.lazyImages.ImageLoader;
import com.peltelin.AcademiaDoPro.library.Constants;
import com.peltelin.AcademiaDoPro.library.ConstantsNew;
import com.peltelin.AcademiaDoPro.library.ListaPlanoTreino;
import com.peltelin.AcademiaDoPro.library.SubPlanoTreino;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Backend;

/** On a kiosk tablet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TrainingPlanTest {
    /**
     * PLAN and LOGIN are compared with the component class name of the intents that started()
     * catches; CHOOSE is the title of the dialog that print opens.
     */
    private static final String PLAN = VirtualGymListExercisesActivity.class.getName();
    private static final String LOGIN = VirtualGymLoginActivity.class.getName();
    private static final String CHOOSE = "Escolha um Plano de Treino para Imprimir";

    /**
     * Runs once, before any test, so the backend replacement is running before the first screen
     * sends a request.
     */
    @BeforeClass
    public static void backend() {
        TestSupport.startBackend();
    }

    private SharedPreferences prefs;

    /** A tablet set up for training plans only; the statics of a new process. */
    @Before
    public void freshTablet() {
        // Resetting here lets tests count on a fixed start, such as no finished plans for Ana in
        // printerOutOfReachLeavesThePlanOpenTwiceThenLogsOut.
        Backend.reset();
        prefs = TestSupport.prefs();
        // ModusOperandi 0 is the training-plans-only setup; tests that need more set it to 2
        // themselves.
        prefs.edit().putInt("ModusOperandi", 0).commit();
        // Static fields outlive a single test in the same run, so the option lists, the plan and
        // printer singletons and the shared adapter are emptied here.
        ConstantsNew.allOptions.clear();
        ConstantsNew.allOptionsIds.clear();
        ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
        ClientPrinter.getSingletonInstance().removeSingletonInstance();
        VirtualGymListExercisesActivity.adapter = null;
    }

    /** The login screen as the launcher opens it, past the licence check (which the backend refuses). */
    private static VirtualGymLoginActivity loginScreen() {
        // The toast count taken before the screen is built lets the wait tell this screen's
        // licence toast from toasts left by earlier screens.
        int toasts = ShadowToast.shownToastCount();
        VirtualGymLoginActivity login = Robolectric.buildActivity(VirtualGymLoginActivity.class).setup().get();
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() > toasts));
        // Called only after the licence toast, so the screen accepts logins even though the
        // backend refused the licence.
        login.makeValid(true);
        return login;
    }

    /**
     * Only fills the fields and clicks; the login reply comes asynchronously, so callers follow
     * with started() or showing().
     */
    private static void enter(VirtualGymLoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.editTextUsername)).setText(user);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.bt_connect).performClick();
    }

    private static Intent started(Activity from, String screen) {
        // A one-slot array lets the lambda keep the intent it found, since a lambda may only
        // capture effectively final locals and getNextStartedActivity hands each intent out once.
        Intent[] next = new Intent[1];
        assertTrue(waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null));
        // A wrong screen fails here with both class names in the message.
        assertEquals(screen, next[0].getComponent().getClassName());
        return next[0];
    }

    /**
     * Built with the intent the login started, so the plan screen receives the same extras it
     * would get from the app.
     */
    private static VirtualGymListExercisesActivity open(Intent plan) {
        return Robolectric.buildActivity(VirtualGymListExercisesActivity.class, plan).setup().get();
    }

    /** Logs the member in by number and opens his plan as the login does. */
    private static VirtualGymListExercisesActivity planOf(String numSocio) {
        VirtualGymLoginActivity login = loginScreen();
        enter(login, numSocio, "");
        return open(started(login, PLAN));
    }

    /** The last dialog shown with that title. */
    private static AlertDialog dialog(String title) {
        // Scans every dialog shown so far and keeps the last match, so a newer dialog with the
        // same title wins; null means none was shown.
        AlertDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Titles are CharSequences or null, so String.valueOf turns them into comparable
            // strings without failing on null.
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                found = (AlertDialog) dialog;
            }
        }
        return found;
    }

    private static AlertDialog showing(String title) {
        AlertDialog[] found = new AlertDialog[1];
        // The dialog must both exist and still be showing; the title doubles as the failure
        // message.
        assertTrue(title, waitFor(() -> (found[0] = dialog(title)) != null && found[0].isShowing()));
        return found[0];
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Searching from the decor view finds ids anywhere in the window, including the header outside
     * the content.
     */
    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The titles of the exercise rows on screen. */
    private static String rows(Activity screen) {
        // Idling first lets the list lay out its rows, since getChildCount only counts rows
        // attached as children.
        ListView list = screen.findViewById(R.id.listExercisesListView);
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder titles = new StringBuilder();
        // Builds titles ending in ';', for example "Remo;Puxada frontal;" for two rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.append(text(list.getChildAt(i), R.id.itemTextViewTitle)).append(';');
        }
        return titles.toString();
    }

    /** The plans Ana (123) finished, as the backend keeps them. */
    private static JSONArray anaFinished() {
        // Ana's record is the first entry of training.plans in the backend data; its finalizados
        // array grows when a printed plan is recorded as done.
        return Backend.data().optJSONObject("training").optJSONArray("plans").optJSONObject(0).optJSONArray("finalizados");
    }

    @Test
    public void memberNumberLoginLoadsThePlanAndOpensIt() {
        VirtualGymLoginActivity login = loginScreen();
        enter(login, "123", "");
        Intent plan = started(login, PLAN);
        // Ana's reply carries no survey, so no questionnaire extra reaches the plan screen.
        assertFalse(plan.hasExtra("idQuestionariosNPS"));
        assertTrue(login.isFinishing());
        assertEquals("Ana Silva", prefs.getString("nome", null));
        assertEquals("17", prefs.getString("id_planoTreino", null));
        assertEquals("2", prefs.getString("numEsquema", null));
        assertEquals("PLANO A;PLANO B;", prefs.getString("listOfPlans", null));
        // Eight exercises across both plans, four of them in plan B.
        assertEquals(8, ListaPlanoTreino.getSingletonInstance().receberTamanho());
        assertEquals(4, ListaPlanoTreino.getSingletonInstance().receberExerciciosPorPlano('B'));
    }

    @Test
    public void credentialsAndCardWithEnterLogInAndTheSurveyTheReplyNamesIsShownAndIgnored() {
        // This tipoLogin value switches the screen from member number to username and password.
        prefs.edit().putString("tipoLogin", "Credências de entrada na aplicação").commit();
        VirtualGymLoginActivity login = loginScreen();
        enter(login, "ana.silva", "Segredo12");
        started(login, PLAN);
        // numSocio is stored from the reply, not typed, so a credentials login still saves the
        // member number.
        assertEquals("123", prefs.getString("numSocio", null));

        // With cardAndLogin YES the card field replaces the connect button, and Enter in that
        // field sends the login.
        prefs.edit().putString("cardAndLogin", "YES").commit();
        VirtualGymLoginActivity cardLogin = loginScreen();
        EditText card = cardLogin.findViewById(R.id.editTextUsernameRFID);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(View.GONE, cardLogin.findViewById(R.id.bt_connect).getVisibility());
        card.setText("00AB1201");
        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Intent plan = started(cardLogin, PLAN);
        assertEquals("201", prefs.getString("numSocio", null));

        open(plan);
        AlertDialog survey = showing("Inquérito de Satisfação");
        WebView page = (WebView) shadowOf(survey).getView();
        // The survey page is loaded with the questionnaire ids from the reply as query parameters.
        assertEquals(ConstantsNew.URL_INQUIRY + "?idQuestionarios=3&idTipoQuestionario=1", shadowOf(page).getLastLoadedUrl());
        // Declining is still sent to the backend; the wait covers that request, after which the
        // first member record no longer has questionarioNPS.
        survey.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        JSONObject member = Backend.data().optJSONObject("training").optJSONArray("members").optJSONObject(0);
        assertTrue(waitFor(() -> !member.has("questionarioNPS")));
    }

    /** Issue 23: the username field takes text, for credentials and with a card reader set, and a password alone sends no card login. */
    @Test
    public void usernameFieldTakesTextForCredentialsAndWithACardReader() {
        prefs.edit().putString("tipoLogin", "Credências de entrada na aplicação").commit();
        EditText username = loginScreen().findViewById(R.id.editTextUsername);
        // Masking with TYPE_MASK_CLASS ignores flags such as no-suggestions, so only the input
        // class must be text.
        assertEquals(InputType.TYPE_CLASS_TEXT, username.getInputType() & InputType.TYPE_MASK_CLASS);

        // Removing tipoLogin returns to member-number login, while VendorIDRFID marks a card
        // reader as configured.
        prefs.edit().remove("tipoLogin").putString("VendorIDRFID", "1155").commit();
        VirtualGymLoginActivity login = loginScreen();
        username = login.findViewById(R.id.editTextUsername);
        assertEquals(InputType.TYPE_CLASS_TEXT, username.getInputType() & InputType.TYPE_MASK_CLASS);

        // A password alone, with the reader set, is no card: the username is asked for.
        EditText password = login.findViewById(R.id.editTextPassword);
        password.setText("Segredo12");
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Asserted without waiting, so the toast has to come straight from the key handler, before
        // any request is sent.
        assertEquals("Introduz o teu username.", ShadowToast.getTextOfLatestToast());
    }

    /** Issue 23: a tag typed for a DECIMAL reader that isn't hex shows the read error and logs nobody in. */
    @Test
    public void typedTagThatIsNotHexForADecimalReaderShowsTheReadError() {
        prefs.edit().putString("cardAndLogin", "YES").putString("TipoRFID", "DECIMAL").commit();
        VirtualGymLoginActivity login = loginScreen();
        EditText card = login.findViewById(R.id.editTextUsernameRFID);
        // The '#' keeps this tag from being hex.
        card.setText("00AB#2CD");
        card.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(waitFor(() -> "Erro ao ler o cartão".equals(ShadowToast.getTextOfLatestToast())));
        // The read error also empties the card field, ready for the next card.
        assertEquals("", card.getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongNumberMemberWithoutPlanAndInactiveMemberGetTheirMessages() {
        VirtualGymLoginActivity login = loginScreen();
        // No member has number 999, so the backend refuses it.
        enter(login, "999", "");
        AlertDialog refused = showing("Falha Login");
        assertEquals("A tua identificação está incorreta.", String.valueOf(shadowOf(refused).getMessage()));
        // Dismissed so the next attempt on the same screen starts with no alert showing.
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Member 126 exists but has no plan: the alert appears and no plan screen starts.
        enter(login, "126", "");
        AlertDialog noPlan = showing("Plano inexistente");
        assertEquals("Lamentamos, mas não tens plano de treino disponível.\nPor favor dirije-te ao teu treinador.", String.valueOf(shadowOf(noPlan).getMessage()));
        assertNull(shadowOf(login).getNextStartedActivity());

        enter(login, "202", "");
        AlertDialog inactiveByNumber = showing("Falha no Login");
        assertEquals("O seu número de sócio não se encontra ativo.", String.valueOf(shadowOf(inactiveByNumber).getMessage()));
        inactiveByNumber.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(shadowOf(login).getNextStartedActivity());

        // An inactive member logging in by credentials gets the same title and message as by
        // number.
        prefs.edit().putString("tipoLogin", "Credências de entrada na aplicação").commit();
        VirtualGymLoginActivity credentials = loginScreen();
        enter(credentials, "rui.matos", "Treino202");
        AlertDialog inactive = showing("Falha no Login");
        assertEquals("O seu número de sócio não se encontra ativo.", String.valueOf(shadowOf(inactive).getMessage()));
        assertNull(shadowOf(credentials).getNextStartedActivity());
    }

    /** Issue 18: a refused login's alert isn't shown again by the next, good, login on the same screen. */
    @Test
    public void goodLoginAfterARefusedOneShowsNoAlert() {
        prefs.edit().putString("tipoLogin", "Credências de entrada na aplicação").commit();
        VirtualGymLoginActivity login = loginScreen();
        // This account has no plan, so its alert is what the good login that follows must not show
        // again.
        enter(login, "helena.matos", "Segredo41");
        showing("Plano inexistente").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        enter(login, "ana.silva", "Segredo12");
        started(login, PLAN);
        // dialog() finds the old alert from the shown list; it has to stay dismissed after the
        // good login.
        assertFalse(dialog("Plano inexistente").isShowing());

        // Issue 23: the same by number with Enter, on a screen whose card reader was turned off in the settings.
        prefs.edit().remove("tipoLogin").putString("VendorIDRFID", "1155").commit();
        // The screen is built before usarCartaoTipoLogin changes, so the change reaches it only
        // when the screen comes back through restart and resume.
        ActivityController<VirtualGymLoginActivity> screen = Robolectric.buildActivity(VirtualGymLoginActivity.class).setup();
        prefs.edit().putString("usarCartaoTipoLogin", "N").commit();
        int toasts = ShadowToast.shownToastCount();
        // Coming back runs the licence check again, hence the new toast wait and a second
        // makeValid.
        screen.pause().stop().restart().start().resume();
        assertTrue(waitFor(() -> ShadowToast.shownToastCount() > toasts));
        screen.get().makeValid(true);
        EditText number = screen.get().findViewById(R.id.editTextUsername);
        number.setText("126");
        // Enter in the number field sends the login here, without the connect button.
        number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        showing("Plano inexistente").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        number.setText("123");
        number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        started(screen.get(), PLAN);
        assertFalse(dialog("Plano inexistente").isShowing());
    }

    @Test
    public void planScreenShowsHeaderTodaysPlanTabsExerciseImageAndNotes() {
        // Bruno finished plan A two days ago: today it is plan B.
        VirtualGymListExercisesActivity screen = planOf("124");
        assertEquals("124", text(screen, R.id.socioTextView));
        assertEquals("1º Esquema", text(screen, R.id.numEsquemaTextView));
        // The backend gives Bruno a plan ending 80 days from today, shown in ISO form.
        assertEquals(LocalDate.now().plusDays(80).toString(), text(screen, R.id.fimPlanoTextView));
        assertEquals("Tendinite no ombro", text(screen, R.id.textViewPathologies));
        assertEquals("14 %", text(screen, R.id.MG_atualTextView));
        Bitmap icon = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.iconMG_ImageView)).getDrawable()).getBitmap();
        // The body-fat icon resource is checked through the bitmap's source id, which the shadow
        // records.
        assertEquals(R.drawable.icon_imc_blue, shadowOf(icon).getCreatedFromResId());
        // Bruno's plan has not expired, so no expiry dialog is shown at all.
        assertNull(dialog("Plano de treino expirado"));

        TabHost tabs = screen.findViewById(R.id.tabHost);
        // Tabs exist only for plans the member has: B is present, C is not, and B is current
        // because it is today's plan.
        assertNotNull(shadowOf(tabs).getSpecByTag("tagB"));
        assertNull(shadowOf(tabs).getSpecByTag("tagC"));
        assertEquals("tagB", tabs.getCurrentTabTag());
        assertEquals("Burpees;Alongamento dorsal;", rows(screen));
        // Switching tab refills the list with that plan's rows, which rows() reads after idling.
        tabs.setCurrentTabByTag("tagA");
        assertEquals("Remo;Puxada frontal;", rows(screen));
        ListView list = screen.findViewById(R.id.listExercisesListView);
        // The second row of plan A shows its machine number and its sets and load lines.
        assertEquals("Máquina Nº: 3", text(list.getChildAt(1), R.id.itemTextViewSubTitle));
        assertEquals("Séries: 3\nCarga: 45 kg", text(list.getChildAt(1), R.id.itemTextViewSubFirst));

        // With no exercise image loaded, the dialog falls back to the no_exercise drawable.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ImageView image = (ImageView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals(R.drawable.no_exercise, shadowOf(image.getDrawable()).getCreatedFromResId());

        TextView notes = screen.findViewById(R.id.observacoesTextView);
        ((ViewGroup) notes.getParent()).getChildAt(1).performClick();
        Dialog notesDialog = ShadowDialog.getLatestDialog();
        // The notes text begins with a space.
        assertEquals(" Manter a respiração.\nSem pausas longas.", text(notesDialog.getWindow().getDecorView(), R.id.text));
    }

    @Test
    public void expiredPlanShowsItsWarning() {
        VirtualGymListExercisesActivity screen = planOf("201");
        showing("Plano de treino expirado");
        // An expired plan shows its end date in red, and the body-fat field shows "---".
        assertEquals(Color.RED, ((TextView) screen.findViewById(R.id.fimPlanoTextView)).getCurrentTextColor());
        assertEquals("---", text(screen, R.id.MG_atualTextView));
    }

    private void wifiPrinterAt(String ip) {
        // printer_mod 0 with ModoConexao Wifi selects the Wi-Fi printer at printer_ip.
        prefs.edit().putBoolean("use_printer", true).putInt("printer_mod", 0).putString("printer_ip", ip).putString("ModoConexao", "Wifi").commit();
    }

    @Test
    public void printingOnePlanSendsItToTheWifiPrinterFinishesItAndLogsOut() throws Exception {
        wifiPrinterAt("127.0.0.1");
        // try-with-resources closes the listener, freeing its port for the next test; the
        // WifiPrinter constructor keeps retrying the bind for up to two minutes.
        try (TestSupport.WifiPrinter printer = new TestSupport.WifiPrinter()) {
            VirtualGymListExercisesActivity screen = planOf("123");
            screen.findViewById(R.id.bt_print).performClick();
            AlertDialog choose = showing(CHOOSE);
            // The chooser offers four items; index 1 is expected to print plan B alone, as the
            // ticket checks confirm.
            assertEquals(4, shadowOf(choose).getItems().length);
            shadowOf(choose).clickOnItem(1);
            started(screen, LOGIN);
            assertTrue(screen.isFinishing());
            // Waiting for the closing text makes sure the whole ticket has arrived before it is
            // read.
            assertTrue(waitFor(() -> printer.received().contains("alongamentos dos grupos musculares")));
            String ticket = printer.received();
            assertTrue(ticket, ticket.contains("PLANO B") && ticket.contains("Leg press") && ticket.contains("Bicicleta"));
            assertFalse(ticket, ticket.contains("Supino") || ticket.contains("Alongamento"));
            JSONArray finished = anaFinished();
            // The finished plan reaches the backend asynchronously, with the plan letter and
            // today's date as dd/MM/yyyy.
            assertTrue(waitFor(() -> finished.length() == 1));
            assertEquals("B", finished.optJSONObject(0).optString("plano"));
            assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), finished.optJSONObject(0).optString("data"));
        }
    }

    @Test
    public void printerOutOfReachLeavesThePlanOpenTwiceThenLogsOut() {
        wifiPrinterAt("127.0.0.2");
        VirtualGymListExercisesActivity screen = planOf("123");
        for (int attempt = 1; attempt <= 2; attempt++) {
            screen.findViewById(R.id.bt_print).performClick();
            shadowOf(showing(CHOOSE)).clickOnItem(0);
            // Copied into an effectively final local so the lambda can compare condicaoParagem,
            // the failure count, with this attempt.
            int failures = attempt;
            assertTrue(waitFor(() -> screen.condicaoParagem == failures));
            // After each of the first two failures the chooser closes and the plan stays open.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(screen.isFinishing());
        }
        // The third failure logs out with an error toast, and no finished plan is recorded.
        screen.findViewById(R.id.bt_print).performClick();
        shadowOf(showing(CHOOSE)).clickOnItem(0);
        started(screen, LOGIN);
        assertEquals("Erro ao imprimir o plano de treino.\nPor favor tente novamente", ShadowToast.getTextOfLatestToast());
        assertEquals(0, anaFinished().length());
    }

    /** A Bluetooth printer whose link fails on the plan's lines: the link is closed as Bluetooth is restarted. */
    @Test
    @Config(shadows = PrintersTest.BtDevice.class)
    public void planFailingOnABluetoothLinkClosesIt() throws Exception {
        // printer_mod 1 with ModoConexao Bluetooth selects the paired printer by its name.
        prefs.edit().putBoolean("use_printer", true).putInt("printer_mod", 1).putString("bluetooth_printer", "Impressora BT").putString("ModoConexao", "Bluetooth").commit();
        BluetoothSocket link = PrintersTest.pairedPrinter().createRfcommSocketToServiceRecord(PrintersTest.SPP);
        // The stream is set on the shadow of the paired printer's socket, and the test expects the
        // app to write to that same link.
        shadowOf(link).setOutputStream(new PrintersTest.FailingLink(len -> len > 3));
        VirtualGymListExercisesActivity screen = planOf("123");
        screen.findViewById(R.id.bt_print).performClick();
        shadowOf(showing(CHOOSE)).clickOnItem(0);
        // Bluetooth turning off is awaited as the sign of the restart, after which the link must
        // be closed.
        assertTrue(waitFor(() -> !BluetoothAdapter.getDefaultAdapter().isEnabled()));
        assertFalse(link.isConnected());
    }

    @Test
    public void backAsksSairThenLogsOutAndIdlingLeavesByTheLogoutRule() {
        VirtualGymListExercisesActivity screen = planOf("123");
        // Back does not leave directly; it asks first, and only the positive button logs out.
        screen.onBackPressed();
        showing("Sair").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        started(screen, LOGIN);
        assertTrue(screen.isFinishing());
        // Logging out empties the plan singleton.
        assertEquals(0, ListaPlanoTreino.getSingletonInstance().receberTamanho());

        // Logging out to the first screen, on a tablet with more than training plans: the plan only closes.
        prefs.edit().putString("logOutMode", "Primeiro ecrã").putInt("ModusOperandi", 2).commit();
        VirtualGymListExercisesActivity idle = planOf("123");
        // The touch restarts the idle timer at the current clock.
        idle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // At 29 seconds after the touch the screen is still open; one more second finishes it, so
        // the timeout is 30 seconds.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(29));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(idle.isFinishing());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(idle.isFinishing());
        assertNull(shadowOf(idle).getNextStartedActivity());
    }

    @Test
    public void staffCodeOpensSettingsAndTheButtonsOpenRegistrationAndTheModeChooser() {
        VirtualGymLoginActivity login = loginScreen();
        // The staff area hides the username field, and the password field then takes the staff
        // code.
        login.findViewById(R.id.linearLayoutLoginFuncionario).performClick();
        assertEquals(View.GONE, login.findViewById(R.id.editTextUsername).getVisibility());
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(Constants.CODIGO_ATUALIZAR_APP);
        login.findViewById(R.id.bt_connect).performClick();
        started(login, OnVirtualGymUpdateApp.class.getName());

        // useOldMenu together with ModusOperandi 2 and credentials login makes the registration
        // button visible.
        prefs.edit().putString("tipoLogin", "Credências de entrada na aplicação").putBoolean("useOldMenu", true).putInt("ModusOperandi", 2).commit();
        VirtualGymLoginActivity regist = loginScreen();
        assertEquals(View.VISIBLE, regist.findViewById(R.id.bt_regist).getVisibility());
        regist.findViewById(R.id.bt_regist).performClick();
        started(regist, OnVirtualGymRegistActivity.class.getName());
        assertTrue(regist.isFinishing());

        VirtualGymLoginActivity choose = loginScreen();
        View chooseMode = choose.findViewById(R.id.buttonChooseClass);
        assertTrue(chooseMode.isShown());
        chooseMode.performClick();
        assertTrue(choose.isFinishing());
        // Opening the mode chooser finishes the login and leaves no Activity preference stored.
        assertFalse(prefs.contains("Activity"));
    }

    @Test
    public void imageLoaderPutsALoadedImageIntoItsRowAndSkipsAMissingOne() throws Exception {
        // The PNG is read from the app's sources, a path relative to the directory the tests run
        // in.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/no_exercise.png"));
        AtomicInteger served = new AtomicInteger();
        // Port 0 lets the system pick a free port, read back below for the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/musculacao/12.png");
            // Only the musculacao/12.png path is served; every other path gets 404, and -1 as
            // length sends no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            if (found) {
                exchange.getResponseBody().write(png);
            }
            exchange.close();
            // Counted after the exchange closes, so a count of 2 means both requests were fully
            // answered.
            served.incrementAndGet();
        });
        server.start();
        try {
            VirtualGymListExercisesActivity screen = planOf("123");
            SubPlanoTreino supino = ListaPlanoTreino.getSingletonInstance().receberListaExercicios('A').get(0);
            SubPlanoTreino passadeira = ListaPlanoTreino.getSingletonInstance().receberListaExercicios('A').get(1);
            ImageLoader loader = new ImageLoader(screen.getApplicationContext(), null);
            String host = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            loader.DisplayImage(host + "cardioFitness/4.png", passadeira, null);
            loader.DisplayImage(host + "musculacao/12.png", supino, null);
            // Waits for both requests and for the bitmap to be set on supino, since decoding and
            // delivery happen off the test thread.
            assertTrue(waitFor(() -> served.get() == 2 && supino.getImageExercise() != null));
            // Called for its idle and layout, so the first row is drawn again with the loaded
            // image.
            rows(screen);
            ImageView row = ((ListView) screen.findViewById(R.id.listExercisesListView)).getChildAt(0).findViewById(R.id.itemImageViewExercise);
            // Row 0 is supino, the first exercise of plan A, and it now shows the very bitmap the
            // loader stored.
            assertEquals(supino.getImageExercise(), ((BitmapDrawable) row.getDrawable()).getBitmap());
            assertNull(passadeira.getImageExercise());
        } finally {
            // stop(0) shuts the server down without a grace period, even when an assertion has
            // failed.
            server.stop(0);
        }
    }
}
