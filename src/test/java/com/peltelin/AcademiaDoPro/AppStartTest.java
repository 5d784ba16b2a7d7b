package com.peltelin.AcademiaDoPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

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

    private static String screenOpenedByLauncher() {
        OnVirtualGymChooseTabletMode launcher = Robolectric.buildActivity(OnVirtualGymChooseTabletMode.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void freshInstallOpensConfigurationThenSavedModeOpensItsArea() {
        assertEquals(OnVirtualGymConfigureTablet.class.getName(), screenOpenedByLauncher());
        TestSupport.prefs().edit().putInt("ModusOperandi", 0).commit();
        assertEquals(VirtualGymLoginActivity.class.getName(), screenOpenedByLauncher());
    }

    @Test
    public void theReplacementRefusesTheLicenceSoTheLoginShowsItsInvalidLicencePanel() {
        VirtualGymLoginActivity login = Robolectric.buildActivity(VirtualGymLoginActivity.class).setup().get();
        assertTrue(TestSupport.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Uso inválido")));
        assertEquals(View.VISIBLE, login.findViewById(R.id.linearLayoutInvalidPlanoTreino).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.linearLayoutValidPlanoTreino).getVisibility());
    }
}
