/*
 * Robolectric tests of which screen the launcher activity opens and of the login screen's
 * refused-licence state. The launcher's choice comes from the saved "ModusOperandi" in the shared
 * test preferences and from the static module flags in Constants. One test changes those flags and
 * puts them back in a finally block, because they outlive the test. The backend is started once
 * for the class.
 */
package com.peltelin.AcademiaDoPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.peltelin.AcademiaDoPro.library.Constants;
import com.peltelin.AcademiaDoPro.library.ConstantsNew;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @BeforeClass
    public static void backend() {
        TestSupport.startBackend();
    }

    /**
     * setup() runs the launcher through its start-up lifecycle. The intent it started names the
     * chosen screen; if it started none, next is null and the test fails with an exception.
     */
    private static String screenOpenedByLauncher() {
        OnVirtualGymChooseTabletMode launcher = Robolectric.buildActivity(OnVirtualGymChooseTabletMode.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void freshInstallOpensConfigurationThenSavedModeOpensItsArea() {
        // With no saved mode, the launcher opens the configuration screen.
        assertEquals(OnVirtualGymConfigureTablet.class.getName(), screenOpenedByLauncher());
        // Mode 0 sends the launcher to the training-plan login.
        TestSupport.prefs().edit().putInt("ModusOperandi", 0).commit();
        assertEquals(VirtualGymLoginActivity.class.getName(), screenOpenedByLauncher());
    }

    /** Issue 24: a two-area mode whose areas are all off opens the configuration, as the other modes do. */
    @Test
    public void aTwoAreaModeWithItsAreasOffOpensConfiguration() {
        // The three static flags are copied first so the finally block can restore them for later
        // tests.
        int[] modules = {Constants.MODULO_PLANOS_TREINO, Constants.MODULO_RESERVA_AULAS, Constants.MODULO_SESSAO_PT};
        Constants.MODULO_PLANOS_TREINO = 0;
        Constants.MODULO_RESERVA_AULAS = 0;
        Constants.MODULO_SESSAO_PT = 0;
        try {
            for (int mode : new int[] {2, 3, 4}) {
                // Reset before each launch so every mode starts from the same first-entry state.
                ConstantsNew.firstEnter = true;
                TestSupport.prefs().edit().putInt("ModusOperandi", mode).commit();
                assertEquals(OnVirtualGymConfigureTablet.class.getName(), screenOpenedByLauncher());
            }
        } finally {
            Constants.MODULO_PLANOS_TREINO = modules[0];
            Constants.MODULO_RESERVA_AULAS = modules[1];
            Constants.MODULO_SESSAO_PT = modules[2];
        }
    }

    @Test
    public void theReplacementRefusesTheLicenceSoTheLoginShowsItsInvalidLicencePanel() {
        VirtualGymLoginActivity login = Robolectric.buildActivity(VirtualGymLoginActivity.class).setup().get();
        // The refused licence announces itself with a toast starting "Uso inválido". waitFor polls
        // until that toast appears.
        assertTrue(TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Uso inválido")));
        // The invalid panel is shown and the valid one is hidden.
        assertEquals(View.VISIBLE, login.findViewById(R.id.linearLayoutInvalidPlanoTreino).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.linearLayoutValidPlanoTreino).getVisibility());
    }
}
