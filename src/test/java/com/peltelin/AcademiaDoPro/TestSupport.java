package com.peltelin.AcademiaDoPro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Shared by the tests: the backend replacement, the app's preferences and waiting for replies. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the backend replacement (once) and points Constants.BASE_URL at it; call before Constants loads. */
    public static void startBackend() {
        try {
            backend.Backend.start();
            backend.Backend.reset();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
    }

    /** Idles the main looper, where loopj and AsyncTask deliver, until the condition holds (10 s at most). */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
