package com.peltelin.AcademiaDoPro.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesHelper {
	public final static String PREF_AUTOMATIC_LOGIN = "automatic_login";

	Boolean boolAutomaticLogin; // login automatic (true) or login manual mode
								// (false)

	int currentPlan;
	SharedPreferences settings; // settings in the app

	public Boolean getBoolAutomaticLogin() {
		return boolAutomaticLogin;
	}

	public void setBoolAutomaticLogin(Boolean boolAutomaticLogin) {
		this.boolAutomaticLogin = boolAutomaticLogin;
	}

	public PreferencesHelper(Context context) {

		settings = PreferenceManager.getDefaultSharedPreferences(context);

		// load the values
		boolAutomaticLogin = settings.getBoolean(PREF_AUTOMATIC_LOGIN, true);

	}

	// save the settings into preferences
	public void savePreferences() {
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREF_AUTOMATIC_LOGIN, boolAutomaticLogin);
		editor.commit();
	}

}
