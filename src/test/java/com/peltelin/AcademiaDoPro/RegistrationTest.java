/*
 * Drives the online-account registration screens under Robolectric against an in-process backend
 * replacement: the registration form, the screen that requests a registration code by member
 * number, and the screen that confirms the email the code is sent to. Each test builds an
 * activity, types into its fields and clicks a button. It then reads the dialog or toast the reply
 * produced and pops started intents to check the next screen. The helper answer() is the
 * synchronisation point: it waits for the clicked button to become enabled again. The backend data
 * is reset before every test, and tests that replace a route put the original handler back in a
 * finally block.
 */
package com.peltelin.AcademiaDoPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import backend.Backend;

/** Issue 9: registering an online account and getting the registration code by email. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * Stored in the preferences before each test and passed by confirm() as the gymName extra; the
     * separator test expects only the text after "- " to reach the server.
     */
    private static final String GYM = "Academia do Pro - Norte";

    /**
     * Starts the backend replacement once for the class; the per-test method below resets its data
     * rather than starting it again.
     */
    @BeforeClass
    public static void backend() {
        TestSupport.startBackend();
    }

    @Before
    public void freshData() {
        // The backend data is reset before the preference is written, so every test starts from
        // the seeded members and the same gym name.
        Backend.reset();
        TestSupport.prefs().edit().putString("gymName", GYM).apply();
    }

    @Test
    public void createAccountRoutesByModeAndTheAccountLogsIn() throws Exception {
        // ModusOperandi 0 is the mode for which Ok is expected to lead to VirtualGymLoginActivity.
        TestSupport.prefs().edit().putInt("ModusOperandi", 0).apply();
        Activity regist = regist();
        // The code as the reception gave it, typed in lower case.
        assertEquals("A sua conta foi registada com sucesso.", submit(regist, "601", "filipa.rocha", "Segredo78", "Segredo78", "k7p2qx"));

        // pressOk clicks the success dialog's positive button and idles the main looper, so the
        // started intent and finish() are recorded before they are checked.
        pressOk();
        Intent login = nextStarted(VirtualGymLoginActivity.class);
        // Tested as a bit mask because other flags may be set alongside CLEAR_TOP.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(regist.isFinishing());

        // Looks the account up by username and password directly in the backend data, which shows
        // that the stored credentials resolve to member 601.
        JSONObject member = Backend.findMember(new Backend.Request("", null, "{\"username\":\"filipa.rocha\",\"password\":\"Segredo78\"}"));
        assertEquals("601", member.getString("numSocio"));
    }

    @Test
    public void emailOptionIsEnabledOnlyWhenTheServerSendsCodes() throws Exception {
        // Each regist() call builds a new activity, so the second read sees the setting as it is
        // fetched after the change below.
        TextView option = (TextView) regist().findViewById(R.id.textViewSendRegisterCode);
        assertTrue(option.isEnabled());
        assertEquals("Receber o código de registo no seu email?", option.getText().toString());

        // Setting sendEmailToClients to 0 in the backend's users section makes the next fetched
        // setting disable the email option.
        Backend.data().getJSONObject("users").put("sendEmailToClients", 0);
        option = (TextView) regist().findViewById(R.id.textViewSendRegisterCode);
        assertFalse(option.isEnabled());
        assertEquals("Obtenha o código de registo na receção do seu clube", option.getText().toString());
    }

    @Test
    public void requestCodeRefusesUnknownInactiveAndEmailessMembersAndConfirmsTheEmail() {
        // The click starts the request screen; nextStarted pops that intent, and the activity is
        // built from it so any extras reach it.
        regist().findViewById(R.id.textViewSendRegisterCode).performClick();
        Activity request = Robolectric.buildActivity(VirtualGymRequestRegistCodeActivity.class, nextStarted(VirtualGymRequestRegistCodeActivity.class)).setup().get();

        // An empty member number is refused by a local toast before any request is made, which is
        // why answer() is not used for this case.
        request.findViewById(R.id.bt_sendRegistCode).performClick();
        assertEquals("Por favor, indica o teu número de sócio.", ShadowToast.getTextOfLatestToast());
        assertEquals("Lamentamos, mas este número de sócio não se encontra registado.", askCode(request, "699"));
        assertEquals("Lamentamos, mas este número de sócio encontra-se inativo.", askCode(request, "603"));
        // startsWith because the message continues past its first sentence.
        assertTrue(askCode(request, "602").startsWith("Lamentamos, mas este número de sócio não tem nenhum email associado."));

        // A member with an email gets no dialog, so askCode returns null; the screen instead
        // starts the confirm screen with the number, email and gym name.
        askCode(request, "601");
        Intent confirm = nextStarted(VirtualGymRegistCodeConfirmEmailActivity.class);
        assertEquals("601", confirm.getStringExtra("numSocio"));
        assertEquals("filipa.rocha@example.org", confirm.getStringExtra("email"));
        assertEquals(GYM, confirm.getStringExtra("gymName"));
    }

    @Test
    public void confirmSendsTheCodeAndReturnsToRegistrationOrShowsTheRefusal() throws Exception {
        // Built from an explicit intent, so this test does not depend on the request screen having
        // run.
        Activity confirm = confirm("601", "filipa.rocha@example.org");
        assertEquals("filipa.rocha@example.org", ((TextView) confirm.findViewById(R.id.textViewEmail)).getText().toString());
        assertTrue(send(confirm).contains("filipa.rocha@example.org"));
        // The backend stores the sent code on the member; it must be six upper-case letters or
        // digits and differ from the seeded K7P2QX, which shows that a fresh code replaced the old
        // one.
        String code = member("601").getString("codigoRegisto");
        assertTrue(code.matches("[A-Z0-9]{6}") && !code.equals("K7P2QX"));

        pressOk();
        assertTrue((nextStarted(OnVirtualGymRegistActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(confirm.isFinishing());

        // Member 604 already has an account, so sending is refused and no codigoRegisto field is
        // created on that member.
        assertEquals("Lamentamos, mas este número de sócio já possui uma conta registada.", send(confirm("604", "rui.lopes@example.org")));
        assertFalse(member("604").has("codigoRegisto"));
    }

    /** Issue 18: "Voltar" returns to the login of the tablet's mode, as Ok after a registration does. */
    @Test
    public void changeToLoginActivityReturnsToTheLoginOfTheTabletsMode() {
        // Mode 0 again, so "Voltar" is expected to lead to the training login, as Ok does after a
        // registration.
        TestSupport.prefs().edit().putInt("ModusOperandi", 0).apply();
        Activity regist = regist();
        ArrayList<View> back = new ArrayList<>();
        // The back control is found by its visible text, not by id, and the first match is
        // clicked.
        regist.getWindow().getDecorView().findViewsWithText(back, "Voltar", View.FIND_VIEWS_WITH_TEXT);
        back.get(0).performClick();
        assertTrue((nextStarted(VirtualGymLoginActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(regist.isFinishing());
    }

    @Test
    public void fieldRulesStopTheRequestOnTheScreen() throws Exception {
        Activity regist = regist();
        // Values are in form order; the empty code triggers the all-fields toast before any
        // request is made.
        fill(regist, "601", "filipa.rocha", "Segredo78", "Segredo78", "");
        regist.findViewById(R.id.bt_registUser).performClick();
        assertEquals("Por favor, preenche todos os campos.", ShadowToast.getTextOfLatestToast());

        // refusedTitle keeps member 601 and varies the other four fields: the space in the
        // username, the six-character password and the hyphen in the code each fail a check and
        // show a titled dialog.
        assertEquals("Nome de Utilizador Inválido", refusedTitle(regist, "filipa rocha", "Segredo78", "Segredo78", "K7P2QX"));
        assertEquals("Palavra-passe Inválida", refusedTitle(regist, "filipa.rocha", "Segr78", "Segr78", "K7P2QX"));
        assertEquals("Código de Registo Inválido", refusedTitle(regist, "filipa.rocha", "Segredo78", "Segredo78", "K7-2QX"));

        // Mismatched passwords give only a toast; the hidden progress bar and the still-empty
        // username in the backend show that no request was sent.
        fill(regist, "601", "filipa.rocha", "Segredo78", "Segredo87", "K7P2QX");
        regist.findViewById(R.id.bt_registUser).performClick();
        assertEquals("A palavra-passe tem de ser a mesma.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, regist.findViewById(R.id.progressBarRegister).getVisibility());
        assertEquals("", member("601").getString("username"));
    }

    @Test
    public void serverRefusalsShowTheirDialogs() throws Exception {
        Activity regist = regist();
        // Each submission reaches the server and is refused with its own message: unknown member,
        // inactive member, member already registered, wrong code, and a mixed-case username
        // expected to clash with another member's.
        assertTrue(submit(regist, "699", "novo.socio", "Segredo78", "Segredo78", "K7P2QX").contains("ainda não se encontra registado no software"));
        assertTrue(submit(regist, "603", "helena.sa", "Segredo78", "Segredo78", "M4N8ZT").contains("encontra-se inativo"));
        assertTrue(submit(regist, "604", "rui.lopes2", "Segredo78", "Segredo78", "K7P2QX").contains("já possui uma conta registada"));
        assertTrue(submit(regist, "601", "filipa.rocha", "Segredo78", "Segredo78", "ZZZZZZ").contains("código de registo introduzido não é válido"));
        assertTrue(submit(regist, "601", "Rui.Lopes", "Segredo78", "Segredo78", "K7P2QX").contains("já pertence a outro sócio"));
        // The title is checked on the last refusal dialog only.
        assertEquals("Falhou o Registo", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // After every refusal, member 601 still has an empty username.
        assertEquals("", member("601").getString("username"));
    }

    /** Issue 24: the three requests send the club's name after "- " without the separator's space. */
    @Test
    public void requestsSendTheClubsNameWithoutTheSeparatorsSpace() throws Exception {
        // The current handlers are captured so that each wrapper can delegate to them and the
        // finally block can put them back in the static route map.
        Backend.Handler state = replacementOf("verifyStateOfClient"), registClient = replacementOf("registClient"), sendCode = replacementOf("sendRegisterCodeToClient");
        List<String> sent = new ArrayList<>();
        // Each wrapper records the gymName parameter the app sent and then lets the original
        // handler answer, so the screens behave as usual.
        Backend.route("apiUsers.php", "sendRegisterCodeToClient", r -> {
            sent.add(r.param("gymName"));
            return sendCode.handle(r);
        });
        Backend.route("apiUsers.php", "verifyStateOfClient", r -> {
            sent.add(r.param("gymName"));
            return state.handle(r);
        });
        Backend.route("apiUsers.php", "registClient", r -> {
            sent.add(r.param("gymName"));
            return registClient.handle(r);
        });
        try {
            // Three requests are expected in all, one per route, and each must carry only "Norte",
            // the text after the stored name's "- " separator.
            regist().findViewById(R.id.textViewSendRegisterCode).performClick();
            askCode(Robolectric.buildActivity(VirtualGymRequestRegistCodeActivity.class, nextStarted(VirtualGymRequestRegistCodeActivity.class)).setup().get(), "601");
            submit(regist(), "601", "filipa.rocha", "Segredo78", "Segredo78", "K7P2QX");
            send(confirm("601", "filipa.rocha@example.org"));
            assertEquals(Arrays.asList("Norte", "Norte", "Norte"), sent);
        } finally {
            Backend.route("apiUsers.php", "sendRegisterCodeToClient", sendCode);
            Backend.route("apiUsers.php", "verifyStateOfClient", state);
            Backend.route("apiUsers.php", "registClient", registClient);
        }
    }

    /** Issue 24: a registration reply without its user list still ends in a dialog. */
    @Test
    public void aReplyWithoutTheUserListShowsTheError() throws Exception {
        Backend.Handler registClient = replacementOf("registClient");
        // The reply reports success without the user list; the screen must still re-enable the
        // button and show its error dialog, otherwise answer() fails its wait.
        Backend.route("apiUsers.php", "registClient", r -> Backend.reply("success", "0"));
        try {
            assertEquals("ocorreu um erro!", submit(regist(), "601", "filipa.rocha", "Segredo78", "Segredo78", "K7P2QX"));
        } finally {
            Backend.route("apiUsers.php", "registClient", registClient);
        }
    }

    /** The backend replacement's own handler of an apiUsers.php method, to put back after a test answers it. */
    @SuppressWarnings("unchecked")
    private static Backend.Handler replacementOf(String method) throws Exception {
        // Reads Backend's private static routes map by reflection; keys join the file name, '#'
        // and the method name, and a missing key returns null.
        Field routes = Backend.class.getDeclaredField("routes");
        routes.setAccessible(true);
        return ((Map<String, Backend.Handler>) routes.get(null)).get("apiUsers.php#" + method);
    }

    /** The registration screen, once the email setting has arrived. */
    private static Activity regist() {
        // Creating the screen shows a dialog while the email setting is fetched; waiting until the
        // latest dialog is no longer showing means the reply has been applied.
        Activity regist = Robolectric.buildActivity(OnVirtualGymRegistActivity.class).setup().get();
        assertTrue(TestSupport.waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        return regist;
    }

    private static void fill(Activity regist, String... values) {
        // Ids in the order callers pass values: number, username, password, repeated password,
        // code; fewer than five values throws ArrayIndexOutOfBoundsException.
        int[] ids = {R.id.editTextCustomerNumber, R.id.editTextUsername, R.id.editTextPassword, R.id.editTextRepeatPassword, R.id.editTextCustomerRegistCode};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) regist.findViewById(ids[i])).setText(values[i]);
        }
    }

    private static String refusedTitle(Activity regist, String... values) {
        // The member number is fixed at 601, and values hold the username, password, repeat and
        // code; if no new dialog appears, answer returns null and shadowOf fails.
        fill(regist, "601", values[0], values[1], values[2], values[3]);
        return shadowOf(answer(regist, R.id.bt_registUser)).getTitle().toString();
    }

    /** Submits the form and returns the message of the dialog the reply shows. */
    private static String submit(Activity regist, String... values) {
        fill(regist, values);
        return shadowOf(answer(regist, R.id.bt_registUser)).getMessage().toString();
    }

    private static String askCode(Activity request, String numSocio) {
        ((EditText) request.findViewById(R.id.editTextCustomerNumber)).setText(numSocio);
        AlertDialog dialog = answer(request, R.id.bt_sendRegistCode);
        // null when no new dialog appeared, as when a valid member moves on to the confirm screen.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static Activity confirm(String numSocio, String email) {
        // Carries the same three extras the request screen sends, with gymName always set to GYM.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VirtualGymRegistCodeConfirmEmailActivity.class)
                .putExtra("numSocio", numSocio).putExtra("email", email).putExtra("gymName", GYM);
        return Robolectric.buildActivity(VirtualGymRegistCodeConfirmEmailActivity.class, intent).setup().get();
    }

    private static String send(Activity confirm) {
        return shadowOf(answer(confirm, R.id.bt_confirmEmail)).getMessage().toString();
    }

    /** Clicks the button and waits for its reply (the button enabled again); the new dialog, or null. */
    private static AlertDialog answer(Activity activity, int button) {
        // Remembered before the click so that a dialog from an earlier step is not taken for this
        // reply.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        View view = activity.findViewById(button);
        view.performClick();
        // The screens enable the button again once the reply is handled; idling the main looper
        // afterwards runs posted UI work such as showing the dialog.
        assertTrue(TestSupport.waitFor(view::isEnabled));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
        // Compared by identity: the same object means no new dialog.
        return after == before ? null : after;
    }

    private static void pressOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject member(String numSocio) throws Exception {
        // Looks the member up by number only; the JSON is built by concatenation, so numSocio must
        // not contain a quote.
        return Backend.findMember(new Backend.Request("", null, "{\"numSocio\":\"" + numSocio + "\"}"));
    }

    private static Intent nextStarted(Class<?> activity) {
        // Pops the application's next started intent; an empty queue gives null and getComponent
        // throws, and an intent for another class fails the assertion.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
