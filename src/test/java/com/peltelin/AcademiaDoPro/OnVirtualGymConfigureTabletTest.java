/*
 * These Robolectric tests drive the tablet configuration screen from start to finish. Each test
 * opens the screen and waits for its background loads to fill the static option arrays. It then
 * picks items in the dialogs through TestSupport helpers and presses save. Finally it checks the
 * saved preferences, the restart intent and whether the process was killed. A restart is simulated
 * by calling newProcess again and handing the captured intent to the mode chooser, whose next
 * started activity shows where the saved configuration leads.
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
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.peltelin.AcademiaDoPro.library.ConstantsNew;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class OnVirtualGymConfigureTabletTest {

    /**
     * Started once before any test, because the configuration and settings screens load their
     * club, mode and studio lists from this backend in the background.
     */
    @BeforeClass
    public static void backend() {
        TestSupport.startBackend();
    }

    /**
     * Replaced in newProcess; tests assert on it straight after saving and clear it when a second
     * install is needed in the same test.
     */
    private SharedPreferences prefs;

    /** Each test is a fresh install: new preferences (Robolectric) and the statics of a new process. */
    @Before
    public void newProcess() {
        prefs = TestSupport.prefs();
        // These fields are static and survive from one Robolectric test to the next, so without
        // these resets a test could see the lists or first-enter flag left by an earlier test.
        ConstantsNew.firstEnter = true;
        ConstantsNew.allOptions.clear();
        ConstantsNew.allOptionsIds.clear();
        OnVirtualGymConfigureTablet.AllGyms = new ArrayList<>();
        // Empty arrays rather than null, so waitForLists can read their length until the
        // background load refills them.
        OnVirtualGymConfigureTablet.AllClassRoom = new CharSequence[0];
        OnVirtualGymConfigureTablet.modos = new CharSequence[0];
    }

    @Test
    public void freshInstallSavesGymAndTrainingPlansThenRestartsIntoTheirLogin() {
        // On a fresh install the chooser starts the configuration screen, and that intent is taken
        // from the started-activity queue so the screen runs as the chooser opened it.
        Robolectric.buildActivity(OnVirtualGymChooseTabletMode.class).setup();
        Activity config = Robolectric.buildActivity(OnVirtualGymConfigureTablet.class, nextStarted(OnVirtualGymConfigureTablet.class)).setup().get();
        waitForLists();

        click(config, "Selecionar Clube");
        choose("Academia do Pro - Norte");
        click(config, "Selecionar Modos");
        choose("Planos de Treino");
        click(config, "Selecionar Estúdios");
        choose("Estúdio 2");
        click(config, "Guardar");

        assertEquals("Academia do Pro - Norte", prefs.getString("gymName", null));
        // A single training-plans mode is stored as chooser code 0; the two-mode test below
        // expects 2.
        assertEquals(0, prefs.getInt("ModusOperandi", -1));
        assertEquals("Planos de Treino", prefs.getString("modusOperandiNew", null));
        // The ids are those of the chosen mode and studio, and one chosen studio gives a size of
        // 1.
        assertEquals("1", prefs.getString("modusOperandiNewIds", null));
        assertEquals("2", prefs.getString("classRoomID", null));
        assertEquals("Estúdio 2", prefs.getString("classRoomDescrition", null));
        assertEquals(1, prefs.getInt("classRoomSizeSelected", 0));

        Intent restart = nextStarted(OnVirtualGymChooseTabletMode.class);
        // Clearing the task and killing the process together drop every activity and static, which
        // newProcess at the next step imitates before the relaunch.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        newProcess();
        Robolectric.buildActivity(OnVirtualGymChooseTabletMode.class, restart).setup();
        // With a gym and a training-plans mode saved, the relaunched chooser goes straight to the
        // login screen instead of the configuration screen.
        nextStarted(VirtualGymLoginActivity.class);
    }

    @Test
    public void twoModesSaveTheChooserCodeAndTheSideMenuListsBoth() {
        Activity config = Robolectric.buildActivity(OnVirtualGymConfigureTablet.class).setup().get();
        waitForLists();

        click(config, "Selecionar Clube");
        choose("Academia do Pro - Centro");
        click(config, "Selecionar Modos");
        // Picked with classes first, yet the saved names and ids below follow the modes list, so
        // "Planos de Treino" and id 1 come first.
        choose("Reserva de Aulas", "Planos de Treino");
        click(config, "Guardar");

        assertEquals(2, prefs.getInt("ModusOperandi", -1));
        assertEquals("Planos de Treino,Reserva de Aulas", prefs.getString("modusOperandiNew", null));
        assertEquals("1,2", prefs.getString("modusOperandiNewIds", null));

        Intent restart = nextStarted(OnVirtualGymChooseTabletMode.class);
        newProcess();
        Robolectric.buildActivity(OnVirtualGymChooseTabletMode.class, restart).setup();
        Activity login = Robolectric.buildActivity(VirtualGymLoginActivity.class, nextStarted(VirtualGymLoginActivity.class)).setup().get();

        // The side menu's adapter holds the saved mode names as plain strings, in the same order
        // as modusOperandiNew.
        ListAdapter menu = ((ListView) login.findViewById(R.id.listViewMenu)).getAdapter();
        assertEquals(2, menu.getCount());
        assertEquals("Planos de Treino", menu.getItem(0));
        assertEquals("Reserva de Aulas", menu.getItem(1));
    }

    @Test
    public void savingWithoutGymOrMainModeIsRefused() {
        Activity config = Robolectric.buildActivity(OnVirtualGymConfigureTablet.class).setup().get();
        waitForLists();

        // With nothing chosen the gym check fires first; the mode message can only appear once a
        // gym is picked.
        click(config, "Guardar");
        assertEquals("Escolha o clube do tablet.", ShadowToast.getTextOfLatestToast());

        click(config, "Selecionar Clube");
        choose("Academia do Pro - Centro");
        click(config, "Guardar");
        String noMode = "Escolha pelo menos um dos modos Planos de Treino, Reserva de Aulas ou Sessão de PT.";
        assertEquals(noMode, ShadowToast.getTextOfLatestToast());

        // A generic reservation type alone has no area the launcher can open.
        ShadowToast.reset();
        click(config, "Selecionar Modos");
        choose("Massagem");
        click(config, "Guardar");
        assertEquals(noMode, ShadowToast.getTextOfLatestToast());

        // A refused save leaves no trace: no preference written, no activity started and no
        // process kill.
        assertFalse(prefs.contains("gymName"));
        assertFalse(prefs.contains("ModusOperandi"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    /** Issue 4: the configuration lists come from the backend replacement's data. */
    @Test
    public void configurationListsShowTheBackendData() throws Exception {
        Activity config = Robolectric.buildActivity(OnVirtualGymConfigureTablet.class).setup().get();
        waitForLists();

        click(config, "Selecionar Clube");
        // Clubs are a plain string array, while mode and studio entries are objects read by their
        // descricao field, and each dialog shows them in backend order.
        assertEquals(values(Backend.data().getJSONObject("gym").getJSONArray("clubs"), null), shownItems());
        click(config, "Selecionar Modos");
        assertEquals(values(Backend.data().getJSONObject("gym").getJSONArray("reserveTypes"), "descricao"), shownItems());
        click(config, "Selecionar Estúdios");
        assertEquals(values(Backend.data().getJSONObject("gym").getJSONArray("studios"), "descricao"), shownItems());
    }

    /**
     * Issue 15: saved without a card reader, the class login lays out the typed login that the settings
     * choose, and logs a member in with it; saved with a reader, it shows the card prompt.
     */
    @Test
    public void theLoginsAreLaidOutByTheCardReaderChosenOrNot() {
        ActivityController<VirtualGymLoginClassActivity> login = classLogin(configure(null));
        // Paused so the settings screen can run over it, and resumed afterwards so it re-reads the
        // login choice.
        login.pause();
        // Emptied again so the waitForLists call below waits for the settings screen's own load,
        // not the values left by the configuration screen.
        OnVirtualGymConfigureTablet.modos = new CharSequence[0];
        OnVirtualGymConfigureTablet.AllClassRoom = new CharSequence[0];
        Activity settings = Robolectric.buildActivity(OnVirtualGymUpdateApp.class).setup().get();
        waitForLists();
        click(settings, "Login nas Aulas de Grupo:");
        choose("Credências de entrada na aplicação");
        click(settings, "Guardar");
        VirtualGymLoginClassActivity credentials = login.resume().get();
        assertTrue(credentials.findViewById(R.id.editTextUsername).isShown());
        ((EditText) credentials.findViewById(R.id.editTextUsername)).setText("ana.silva");
        ((EditText) credentials.findViewById(R.id.editTextPassword)).setText("Segredo12");
        credentials.findViewById(R.id.bt_connectClass).performClick();
        // The member login finishes in the background, so the test waits until some activity has
        // been started before checking which one.
        assertTrue(TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        nextStarted(OnVirtualGymChooseClasses.class);

        // Cleared so that the second configure call starts from an empty install rather than from
        // the credentials choice just saved.
        prefs.edit().clear().commit();
        VirtualGymLoginClassActivity card = classLogin(configure("Leitor de cartões (sem conversão)")).get();
        assertTrue(card.findViewById(R.id.editTextNumSocioRFID).isShown());
        assertFalse(card.findViewById(R.id.editTextUsername).isShown());
    }

    /** A fresh install configured for classes and massages, with the card reader named (none: the dialog left alone). */
    private Intent configure(String reader) {
        newProcess();
        Activity config = Robolectric.buildActivity(OnVirtualGymConfigureTablet.class).setup().get();
        waitForLists();
        click(config, "Selecionar Clube");
        choose("Academia do Pro - Centro");
        click(config, "Selecionar Modos");
        choose("Reserva de Aulas", "Massagem");
        if (reader != null) {
            click(config, "Selecionar Leitor");
            choose(reader);
        }
        click(config, "Guardar");
        return nextStarted(OnVirtualGymChooseTabletMode.class);
    }

    /** The class login that the restart opens, put behind its licence check once the refusal came. */
    private ActivityController<VirtualGymLoginClassActivity> classLogin(Intent restart) {
        newProcess();
        // Reset so that the toast count below counts only the licence refusal from this launch.
        ShadowToast.reset();
        Robolectric.buildActivity(OnVirtualGymChooseTabletMode.class, restart).setup();
        ActivityController<VirtualGymLoginClassActivity> login = Robolectric.buildActivity(VirtualGymLoginClassActivity.class,
                nextStarted(VirtualGymLoginClassActivity.class)).setup();
        assertTrue(TestSupport.waitFor(() -> ShadowToast.shownToastCount() > 0));
        // Once the refusal toast has appeared, the login is marked valid so that the test can go
        // on to use its fields.
        login.get().makeValid(true);
        return login;
    }

    private static void waitForLists() {
        // The wait covers both arrays, because the mode and studio lists arrive separately; a
        // false result fails the test here rather than at a later click on an empty dialog.
        assertTrue(TestSupport.waitFor(() -> OnVirtualGymConfigureTablet.modos.length > 0 && OnVirtualGymConfigureTablet.AllClassRoom.length > 0));
    }

    private static Intent nextStarted(Class<?> activity) {
        // Robolectric removes the intent from its queue, so each call consumes one start; an empty
        // queue returns null, and the component lookup below then throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static List<String> values(JSONArray array, String key) throws Exception {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // A null key reads string elements directly; otherwise it reads that field of each
            // object, so clubs ["A","B"] give [A, B].
            values.add(key == null ? array.getString(i) : array.getJSONObject(i).getString(key));
        }
        return values;
    }
}
