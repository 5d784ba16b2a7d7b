/*
 * Runs the tablet's class-booking login screen. It checks the device's licence with the server by
 * MAC address, then lets a member identify by member number, by username and password, or by an
 * RFID card read over a USB serial reader, and passes the result to OnVirtualGymChooseClasses.
 * onCreate binds views and calls correctPrefs, which normalises the login-mode flags. onResume
 * then runs initAtivity, which validates the licence, lays out the form for the active mode and
 * wires the key listeners and the reader. Card bytes flow from the serial callback through
 * tvAppend to loginClass and loginNew, and the shared "com.onvirtualgym.tablet" preferences steer
 * every branch.
 */
package com.peltelin.AcademiaDoPro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.peltelin.AcademiaDoPro.library.CalculationUtilities;
import com.peltelin.AcademiaDoPro.library.Constants;
import com.peltelin.AcademiaDoPro.library.ConstantsNew;
import com.peltelin.AcademiaDoPro.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the form views, the login mode read from preferences and the USB reader objects. Each
 * successful login path starts the class chooser and finishes this activity, so one instance
 * serves one login.
 */
public class VirtualGymLoginClassActivity extends Activity {
	/**
	 * Action string on the PendingIntent given to UsbManager.requestPermission; the same string is
	 * registered in the IntentFilter so that broadcastReceiverGroupClasses receives the grant
	 * result.
	 */
	public final static String ACTION_USB_PERMISSION = "com.peltelin.AcademiaDoPro.VirtualGymLoginClassActivity.USB_PERMISSION";
	/**
	 * Last MAC address looked up. addLicenceButton, validateMacAdress, startChooseClasses,
	 * loginNew and loginGuest each refresh it before use, and the licence-failure dialogs show it.
	 */
	private String macAdressWiFi;
	private LinearLayout valid, invalid, linearLayoutRepeatRequest, linearLayoutReservaAula, linearLayoutLoginFuncionario, linearLayoutOldMenu;
	private LinearLayout linearLayoutSeparator, gymll, linearLayoutMain;
	private Button buttonLogin;
	private EditText editTextNumSocio, editTextNumSocioRFID, editTextUsername, editTextPassword;
	private TextView versionName, textViewClassroom, textViewgymName;
	/**
	 * Login style from preference tipoLogin2, set in correctPrefs. Layout code compares it with
	 * "Número de Sócio" to pick member-number entry or username and password, so correctPrefs must
	 * run before that code.
	 */
	private String tipoLogin;
	/**
	 * Employee-mode toggle, flipped by tapping linearLayoutLoginFuncionario; while true,
	 * connectToServer_DataBaseClass accepts the update code.
	 */
	private Boolean flagLoginFunc = false;
	private Boolean flagCardRead = false;
	private ImageView imageViewFunc;
	/**
	 * Shared by the licence-registration request and loginClass; each shows a new dialog and
	 * dismisses it when done.
	 */
	ProgressDialog progressDialog;
	/**
	 * Opened in onCreate; several methods open the same file again into a local of the same name,
	 * which reads the same stored values.
	 */
	private SharedPreferences prefs;
	// RFID
	UsbManager usbManagerGroupClasses;
	/**
	 * Set by the device scans in initAtivity and onClickStart to the last device examined; the
	 * receiver uses the device carried in the broadcast instead.
	 */
	UsbDevice device;
	/**
	 * Serial port to the card reader, created by the receiver after permission is granted and
	 * closed in onPause.
	 */
	UsbSerialDevice serialDevice = null;
	
	/**
	 * Layout click handler; hides the soft keyboard, then onBackPressed also clears the Activity
	 * and loginUser keys.
	 */
	public void backToChooseMode (View v) {
		hideKeyboard();
		onBackPressed();
	}
	
	/**
	 * Binds the fixed views and runs correctPrefs, which sets tipoLogin. The heavier setup in
	 * initAtivity is left to onResume, which Android calls after onCreate, so tipoLogin is ready
	 * by then.
	 */
	@TargetApi(12)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_virtual_gym_login_class);
		
		versionName = (TextView)findViewById(R.id.versionName);
		
		flagCardRead = false;
		prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		
        // When ModusOperandi is 1 the manual class-choice button is hidden; with the default -1 it
        // stays.
        Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);
        if (ModusOperandi == 1) {
        	findViewById(R.id.buttonChooseClass).setVisibility(View.GONE);
        }
		
		hideKeyboard();
		
		try {
            // The label shows the installed package's versionName; NameNotFoundException only
            // leaves the label unchanged.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName.setText("VERSÃO ATUAL - "+pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
				
		editTextNumSocio = (EditText)findViewById(R.id.editTextNumSocio);
		editTextNumSocioRFID = (EditText)findViewById(R.id.editTextNumSocioRFID);
		editTextUsername = (EditText)findViewById(R.id.editTextUsername);
		editTextPassword = (EditText)findViewById(R.id.editTextPassword);
		
		valid = (LinearLayout) findViewById(R.id.linearLayoutValidPlanoTreino);
		invalid = (LinearLayout) findViewById(R.id.linearLayoutInvalidPlanoTreino);
		linearLayoutRepeatRequest = (LinearLayout) findViewById(R.id.linearLayoutRepeatRequest);
		textViewClassroom = (TextView) findViewById(R.id.textViewClassroom);
		linearLayoutReservaAula = (LinearLayout) findViewById(R.id.linearLayoutReservaAula);
		imageViewFunc = (ImageView)findViewById(R.id.imageViewFunc);
		
		linearLayoutLoginFuncionario = (LinearLayout) findViewById(R.id.linearLayoutLoginFuncionario);	
		linearLayoutOldMenu = (LinearLayout)findViewById(R.id.linearLayoutOldMenu);
		linearLayoutSeparator = (LinearLayout)findViewById(R.id.linearLayoutSeparator);
		
		// Clears the card-reading lock that tvAppend honours, so a fresh screen accepts the first
		// card read.
		prefs.edit().remove("loginUser").commit();
		editTextNumSocio.setText("");
		editTextNumSocioRFID.setText("");
		
		addLicenceButton();
		correctPrefs();
	}
	
	/**
	 * Sends the typed registration code with the gym name, both vendor IDs and the device MAC to
	 * configMacAddressWithFuncCode. A reply whose successConfigMacAddress is 1 runs a new licence
	 * check through validateMacAdress, which redraws the valid or invalid panel. Any other value
	 * shows the server's message; a parse error or an HTTP failure shows the MAC that was sent.
	 */
	private void addLicenceButton () {
		final EditText editTextLicense = (EditText) findViewById(R.id.editTextLicense);
		Button buttonAddLicense = (Button)findViewById(R.id.buttonAddLicense);
		
		buttonAddLicense.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				JSONObject jsonInput = new JSONObject();				
				try {
					jsonInput.put("codRegisto", editTextLicense.getText().toString());
					jsonInput.put("gymName", prefs.getString("gymName", ""));
					jsonInput.put("vendorId", prefs.getString("VendorID", ""));
					jsonInput.put("vendorIdRFID", prefs.getString("VendorIDRFIDSaved", ""));
					
					// From API 23 the address comes from the wlan0 interface. Earlier versions ask
					// WifiManager, which gives null unless Wi-Fi is connected or obtaining an
					// address, and only then is the eth0 file read. getMacAddr never returns null,
					// so on API 23 and later the eth0 fallback is not reached.
					if (Build.VERSION.SDK_INT >= 23) macAdressWiFi = getMacAddr();
	        		else macAdressWiFi = getMacAddress(getBaseContext());
	        		if (macAdressWiFi == null)
	        			macAdressWiFi = getMacAddressEthernet();
	        		
					jsonInput.put("mac_address", macAdressWiFi);
					
				} catch (JSONException e) { e.printStackTrace(); }

				// The body is built even if a put failed; fields after the failure are then absent
				// from the JSON.
				StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");
				
				progressDialog = ProgressDialog.show(VirtualGymLoginClassActivity.this, "", "Aguarde...");
				// RestClient.currentToken is refreshed from the stored accessToken before the
				// post.
				RestClient.currentToken = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
				RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiUsers.php?method=configMacAddressWithFuncCode", entity, new AsyncHttpResponseHandler() {
										
					@Override
					public void onSuccess(int i, Header[] headers, byte[] bytes) {
						
						String jsonString = "";
						// If decoding throws, jsonString stays empty and the JSONObject
						// constructor below fails into the catch.
						try { jsonString = new String(bytes, "UTF-8"); } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
						
						try {
							JSONObject json = new JSONObject(jsonString);
							
							// The flag arrives as a string and is parsed: "1" starts the licence
							// check, any other number shows the server message.
							if (Integer.parseInt(json.getString("successConfigMacAddress")) == 1) {
								validateMacAdress();
							} else {
								showAlertDialogMessage("Falha na configuração", json.getString("message"));
							}
						}  catch (Exception e) {
							e.printStackTrace();
							
							showAlertDialogMessage("Falha na configuração", ""+macAdressWiFi);
						}
						// Dismissed in both outcomes, after any dialog has been shown.
						progressDialog.dismiss();
					}

					@Override
					public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
						showAlertDialogMessage("Falha na configuração", ""+macAdressWiFi);
						progressDialog.dismiss();
					}
				});
			}
		});
	}
	
	/**
	 * Called from onResume on every return to the screen. It hides the password, shows the studio
	 * list, records Activity=1, seeds the member number, starts the licence check, lays out the
	 * form for the login mode, attaches key listeners, then sets up the USB reader and the side
	 * menu. The receiver registered here is removed again in onPause.
	 */
	public void initAtivity() {		
		// Adjusting the content of Virtual Gym Login Activity		
		final View decorView = getWindow().peekDecorView();
		editTextPassword.setVisibility(View.GONE);
   		
   		String estudio = prefs.getString("classRoomDescrition", "");
   		int estudioSize = prefs.getInt("classRoomSize", 0);
		int estudioSizeSelected = prefs.getInt("classRoomSizeSelected", 0);
		// The studio banner shows only when a description is stored and classRoomSize differs from
		// classRoomSizeSelected. Example: "Estúdio A, Estúdio B" loses the word to give " A,  B",
		// then each comma separator becomes a bar: " A |  B".
		if (estudio.length()>0 && estudioSize != estudioSizeSelected) {
			textViewClassroom.setVisibility(View.VISIBLE);
			
			String estudiosF = estudio.replace("Estúdio", "");
			
			String estudiosFinal = estudiosF.replaceAll(", ", " | ");
			
			textViewClassroom.setText("ESTÚDIO(S): "+estudiosFinal);
		} else {
			textViewClassroom.setVisibility(View.GONE);
		}
		
		// Activity=1 marks this screen in preferences; onBackPressed removes the key.
		prefs.edit().putInt("Activity", 1).commit();
		prefs.edit().remove("imprimirAulas").commit();
        
		Bundle bundle = getIntent().getExtras();
		
		// With a card reader configured the number field starts empty; otherwise a numSocio passed
		// in the launch extras pre-fills it.
		if (prefs.contains("VendorIDRFID")) {			
			prefs.edit().remove("loginUser").commit();
			editTextNumSocio.setText("");
			
		} else {
			if (bundle!= null) {
    			String myString = bundle.getString("numSocio");
    			editTextNumSocio.setText(myString);
    			bundle.remove("numSocio");
			}		
		}
		
		try {
			// Asynchronous: the valid or invalid panel changes only when the reply arrives, after
			// the layout below has been set.
			validateMacAdress();
		} catch (JSONException e) { e.printStackTrace(); } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
		
		textViewgymName = (TextView)findViewById(R.id.textViewgymName); 
		linearLayoutMain = (LinearLayout) findViewById(R.id.ll1);
		buttonLogin = (Button)findViewById(R.id.bt_connectClass);
		
		// Detects the soft keyboard from the visible frame. When more than 15% of the root height
		// lies below the visible area, the keyboard counts as open and the version label is
		// hidden. Example: root 1200 px with visible bottom 700 leaves 500, over 180, so the label
		// hides; bottom 1150 leaves 50, so it shows. Only the onlyCard and cardAndLogin modes
		// change the label.
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		        Rect r = new Rect();
		        decorView.getWindowVisibleDisplayFrame(r);

		        int screenHeight = decorView.getRootView().getHeight();

		        int keypadHeight = screenHeight - r.bottom;

		        if (keypadHeight > screenHeight * 0.15) {
		        	if (prefs.contains("onlyCard")) {
		        		versionName.setVisibility(View.GONE);
		            	
		        	} else if (prefs.contains("cardAndLogin")) {
		        		if (prefs.contains("visibleLogin")) {
		        			versionName.setVisibility(View.GONE);
		            	} else {
		            		versionName.setVisibility(View.GONE);
		            	}
		        	}            	
		        	
		        } else {
		        	if (prefs.contains("onlyCard")) {
		        		versionName.setVisibility(View.VISIBLE);
		            	
		        	} else if (prefs.contains("cardAndLogin")) {
		        		if (prefs.contains("visibleLogin")) {
		        			versionName.setVisibility(View.VISIBLE);
		            	} else {
		            		versionName.setVisibility(View.VISIBLE);
		            	}
		        	}
		            
		        }
		    }
		});
		
		// onlyCard shows the typed form and login button and hides the card field; cardAndLogin
		// with visibleLogin does the same. cardAndLogin without visibleLogin hides the button and
		// number field and shows only the card field with the swipe prompt. With neither key,
		// visibility stays as it was.
		if (prefs.contains("onlyCard")) {
        	linearLayoutReservaAula.setVisibility(View.GONE);
		
        	textViewgymName.setText(prefs.getString("gymName", ""));
        	buttonLogin.setVisibility(View.VISIBLE);
        	editTextNumSocioRFID.setVisibility(View.GONE);
        	
        	// The member-number style shows one field; any other tipoLogin shows username and
        	// password.
        	if (tipoLogin.equals("Número de Sócio")) {
    			editTextNumSocio.setVisibility(View.VISIBLE);
    			editTextUsername.setVisibility(View.GONE);
    			editTextPassword.setVisibility(View.GONE);
    		} else {
    			editTextNumSocio.setVisibility(View.GONE);
    			editTextUsername.setVisibility(View.VISIBLE);
    			editTextPassword.setVisibility(View.VISIBLE);
    		}        	
        	        	
        } else if (prefs.contains("cardAndLogin")) {
        	if (prefs.contains("visibleLogin")) {
        		linearLayoutReservaAula.setVisibility(View.GONE);
        		textViewgymName.setText(prefs.getString("gymName", ""));
            	buttonLogin.setVisibility(View.VISIBLE);
            	editTextNumSocioRFID.setVisibility(View.GONE);
            	
            	if (tipoLogin.equals("Número de Sócio")) {
        			editTextNumSocio.setVisibility(View.VISIBLE);
        			editTextUsername.setVisibility(View.GONE);
        			editTextPassword.setVisibility(View.GONE);
        		} else {
        			editTextNumSocio.setVisibility(View.GONE);
        			editTextUsername.setVisibility(View.VISIBLE);
        			editTextPassword.setVisibility(View.VISIBLE);
        		}
        	} else {
        		// The keyboard stays hidden because input comes from the reader.
        		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        		
        		linearLayoutReservaAula.setVisibility(View.GONE);
        		textViewgymName.setText("Passe o seu cartão no leitor de cartões.");
            	buttonLogin.setVisibility(View.GONE);
            	
            	editTextNumSocio.setVisibility(View.GONE);
            	editTextNumSocioRFID.setVisibility(View.VISIBLE);
        	}    	
        }
		
		// Toggles employee mode. Entering it clears every field and leaves only the password field
		// and login button, so the typed password can be compared with the employee code. Leaving
		// it restores the visibleLogin layout or the card-only layout; onlyCard is not checked
		// here.
		linearLayoutLoginFuncionario.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {				
				if (flagLoginFunc==false) {
					flagLoginFunc = true;
					
					textViewgymName.setText("LOGIN EXCLUSIVO PARA FUNCIONÁRIOS");
	        		linearLayoutReservaAula.setVisibility(View.GONE);
	        		buttonLogin.setVisibility(View.VISIBLE);
	        		
	        		editTextNumSocio.setVisibility(View.GONE);
	        		editTextUsername.setVisibility(View.GONE);
	        		editTextPassword.setVisibility(View.VISIBLE);
	        		editTextNumSocioRFID.setVisibility(View.GONE);
	        		
	        		editTextNumSocio.setText("");
	        		editTextUsername.setText("");
	        		editTextPassword.setText("");
	        		editTextNumSocioRFID.setText("");
	        		
				} else {
					flagLoginFunc = false;
					
					if (prefs.contains("visibleLogin")) {
		        		linearLayoutReservaAula.setVisibility(View.GONE);
		        		textViewgymName.setText(prefs.getString("gymName", ""));
			        	buttonLogin.setVisibility(View.VISIBLE);
			        	editTextNumSocioRFID.setVisibility(View.GONE);
			        	
			        	if (tipoLogin.equals("Número de Sócio")) {
			        		editTextNumSocio.setVisibility(View.VISIBLE);
			        		editTextUsername.setVisibility(View.GONE);
			        		editTextPassword.setVisibility(View.GONE);
			        	} else {
			        		editTextNumSocio.setVisibility(View.GONE);
			        		editTextUsername.setVisibility(View.VISIBLE);
			        		editTextPassword.setVisibility(View.VISIBLE);
			        	}
			        	
			        } else {
			        	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			        	
		        		linearLayoutReservaAula.setVisibility(View.GONE);
		        		textViewgymName.setText("Passe o seu cartão no leitor de cartões.");
		            	buttonLogin.setVisibility(View.GONE);
		            	editTextNumSocio.setVisibility(View.GONE);
		            	editTextNumSocioRFID.setVisibility(View.VISIBLE);
		            	editTextPassword.setVisibility(View.GONE);
		        	}
				}
			}
    	});

        // Enter on the member-number field. The update code is checked first, then onlyCode, then
        // the employee code, then the real login. Returning true consumes the key; the
        // empty-fields path returns false so the Enter is passed on.
        editTextNumSocio.setOnKeyListener(new EditText.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction()==KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					hideKeyboard();
					
					// CODIGO_ATUALIZAR_APP is filled from the licence reply; on this field it
					// opens the update screen without needing employee mode, unlike the login
					// button.
					if (editTextNumSocio.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
						editTextNumSocio.setText("");
						
						Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
			            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			            startActivity(mainScreen);
			            return true;
					}

					// Under onlyCode a match with the employee code logs in as guest. Anything
					// else resets the screen to the card prompt and removes onlyCode, so only one
					// attempt is allowed.
					if (prefs.contains("onlyCode")) {
						if (editTextPassword.getText().toString().equals(ConstantsNew.LOGIN_FUNCIONARIO_AULAS)) {
							loginGuest();
							return true;
							
						} else {
							editTextNumSocio.setText("");
							
							linearLayoutReservaAula.setVisibility(View.GONE);
	                		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	                		textViewgymName.setText("Passe o seu cartão no leitor de cartões.");
	                    	buttonLogin.setVisibility(View.GONE);
	                    	editTextNumSocio.setVisibility(View.GONE);
	                    	editTextNumSocioRFID.setVisibility(View.VISIBLE);
	                    	
	                    	prefs.edit().remove("onlyCode").commit();								
							return true;
						}
						
					} else { // ! only code
						if (editTextPassword.getText().toString().equals(ConstantsNew.LOGIN_FUNCIONARIO_AULAS)) {
							loginGuest();
							return true;
							
						} else {
							SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
							
					    	// A card field with text while the number field is empty is sent as an
					    	// RFID tag, login type 3, without conversion.
					    	if (editTextNumSocio.length()==0 && editTextNumSocioRFID.length()!=0) {
					    		if (prefs.contains("numSocio"))
					    			prefs.edit().remove("numSocio").commit();
					    		
					    		String dados[] = {editTextNumSocioRFID.getText().toString()};
					    		try { loginNew(3,dados); } catch (JSONException e) { e.printStackTrace(); }
					    		
					    		editTextNumSocioRFID.setText("");
					    		return true;
					    	} else if (editTextNumSocioRFID.length()==0 && editTextNumSocio.length()==0) {
					    		Toast.makeText(VirtualGymLoginClassActivity.this, "Introduza o seu número de sócio correcto.", Toast.LENGTH_SHORT).show();					    	
					    		
					    	} else {
					    		if (prefs.contains("numSocio"))
					    			prefs.edit().remove("numSocio").commit();
					    		
					    		// With a reader configured, text in the number field is treated as
					    		// a card tag and TipoRFID picks the conversion. DECIMAL runs
					    		// hex2decimal and aborts with a toast and an empty field on
					    		// NumberFormatException. HEXADECIMALCONV runs decimal2hex on the
					    		// parsed long and keeps the raw text on any failure. Other values,
					    		// including the default "Vazio", send the text unchanged.
					    		if (prefs.contains("VendorIDRFID")) {				    			
				    				if (prefs.contains("numSocio"))
					    				prefs.edit().remove("numSocio").commit();
				    				
				    				String aux = editTextNumSocio.getText().toString();
					    			
					    			// Leitor decimal
					    			if (prefs.getString("TipoRFID", "Vazio").equals("DECIMAL")) {				
				    					try {
				    						aux = String.valueOf(CalculationUtilities.hex2decimal(aux));
				    					} catch (NumberFormatException ex) {
				    						Toast.makeText(getBaseContext(), "Erro ao ler o cartão", Toast.LENGTH_SHORT).show();
				    						editTextNumSocio.setText("");
				    						return true;
				    					}
					    			
					    			// Leitor hexadecimal novo
				    				} else if (prefs.getString("TipoRFID", "Vazio").equals("HEXADECIMALCONV")) {
				    					try {
				    						aux = CalculationUtilities.decimal2hex(Long.valueOf(aux));
				    					} catch (Exception e1) {}
				    				}
					    			
					    			String dados[] = { aux };
					    			
					    			try { loginNew(3, dados); } catch (JSONException e) { e.printStackTrace(); }
					        		
					        		editTextNumSocio.setText("");
					    		} else {
					    			// Without a reader the text is a member number, login type 2.
					    			String dados[] = {editTextNumSocio.getText().toString()};
					        		try { loginNew(2,dados); } catch (JSONException e) { e.printStackTrace(); }
					        		
					        		editTextNumSocio.setText("");
					    		}
					    		return true;
					    	}						
						}
						
					}
				}
			return false;
			}
        });
        
        // Enter on the card field follows the same order as the number field: onlyCode and the
        // employee code come first, then the text is converted by TipoRFID and sent as type 3.
        editTextNumSocioRFID.setOnKeyListener(new EditText.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction()==KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					
					if (prefs.contains("onlyCode")) {						
						if (editTextPassword.getText().toString().equals(ConstantsNew.LOGIN_FUNCIONARIO_AULAS)) {
							loginGuest();
							flagCardRead = false;
							return true;
							
						} else {							
							editTextNumSocioRFID.setText("");							
							
							linearLayoutReservaAula.setVisibility(View.GONE);
	                		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	                		textViewgymName.setText("Passe o seu cartão no leitor de cartões.");
	                    	buttonLogin.setVisibility(View.GONE);
	                    	editTextNumSocio.setVisibility(View.GONE);
	                    	editTextNumSocioRFID.setVisibility(View.VISIBLE);
	                    	
	                    	prefs.edit().remove("onlyCode").commit();								
							return true;
						}
						
					} else {					
						if (editTextPassword.getText().toString().equals(ConstantsNew.LOGIN_FUNCIONARIO_AULAS)) {
							loginGuest();
							flagCardRead = false;
							return true;
							
						} else {
							// An empty field shows a toast and returns false.
							if (editTextNumSocioRFID.length() == 0) {
								Toast.makeText(VirtualGymLoginClassActivity.this, "Introduza o seu número de sócio correcto.", Toast.LENGTH_SHORT).show();					    	
								
							} else {
								SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
								if (prefs.contains("numSocio"))
							    	prefs.edit().remove("numSocio").commit();
									    		
								String aux = editTextNumSocioRFID.getText().toString();
								if (prefs.getString("TipoRFID", "Vazio").equals("DECIMAL")) {				
				    					try {
				    						aux = String.valueOf(CalculationUtilities.hex2decimal(aux));
				    					} catch (NumberFormatException ex) {
				    						Toast.makeText(getBaseContext(), "Erro ao ler o cartão", Toast.LENGTH_SHORT).show();
				    						editTextNumSocioRFID.setText("");
				    						return true;
				    					}
					    			// Leitor hexadecimal novo
				    				} else if (prefs.getString("TipoRFID", "Vazio").equals("HEXADECIMALCONV")) {
				    					try {
				    						aux = CalculationUtilities.decimal2hex(Long.valueOf(aux));
				    					} catch (Exception e1) {}
				    				}

								String dados[] = {aux};
								try { loginNew(3, dados); } catch (JSONException e) { e.printStackTrace(); }
						    		    		
								editTextNumSocioRFID.setText("");
								return true;
							}						
						}						
					}
				}
			return false;
			}
        });
        
		usbManagerGroupClasses = (UsbManager) getSystemService(Context.USB_SERVICE);
		
		// Only with VendorIDRFID set is the permission receiver registered and a matching reader
		// requested; otherwise any earlier registration is removed.
		if (prefs.contains("VendorIDRFID")) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_USB_PERMISSION);
	        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
	        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
	        registerReceiver(broadcastReceiverGroupClasses, filter);
			onClickStart();
		} else {
			unregReceiver();
		}
			
		
		// Scans attached devices for VendorID, and the first match gets a permission request with
		// the same action. The receiver opens a port only for a device whose vendor ID equals
		// VendorIDRFID, so this request alone opens nothing.
		if (prefs.contains("VendorID")) {
			SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
			
			HashMap<String, UsbDevice> usbDevices = new HashMap<String, UsbDevice>();
			usbDevices = usbManagerGroupClasses.getDeviceList();
			
			if (!usbDevices.isEmpty()) {				
				for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
					device = entry.getValue();
					int deviceVID = device.getVendorId();
					
					if(deviceVID == Integer.parseInt(prefs.getString("VendorID", "0"))) {
						device = entry.getValue();
						PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
						usbManagerGroupClasses.requestPermission(device, pi);
						
						break;
					}
				}
			}
		}
        
        // Adjusting the appearance of side menu & its content
        ConstantsNew.configSideMenu(prefs, getApplicationContext(), this, (ListView)findViewById(R.id.listViewMenu), "2");
	}
	
	// Make linear layout valid to show side menu & its content 
	public void makeValid (boolean bool) {		
		// true shows the valid panel and side menu, with widths from correctWeights. false gives
		// the left column full width and hides the right column, the menu and the valid panel.
		// tvAppend ignores card reads while the valid panel is hidden.
		ListView listViewMenu = (ListView) findViewById(R.id.listViewMenu);
		if (bool) {
			// Adjust the weight of left linear layout & right linear layout in order to show the side menu
			correctWeights();
    		
    		valid.setVisibility(View.VISIBLE);
    		listViewMenu.setVisibility(View.VISIBLE);
			invalid.setVisibility(View.GONE);				
			
		} else {
			// If the mac address isn't validated the side menu doesn't have to show so the left scroll view has to have 
			// the entire screen width and the right linear layout must be hidden
			LinearLayout left = (LinearLayout) findViewById(R.id.linearLayoutLeft); 
			LinearLayout right = (LinearLayout) findViewById(R.id.linearLayoutRight); 
			
			LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams) left.getLayoutParams();
			paramsLeft.weight = 1;
			left.setLayoutParams(paramsLeft);
			
			right.setVisibility(View.GONE);
			
			valid.setVisibility(View.GONE);
			listViewMenu.setVisibility(View.GONE);
			invalid.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The reader's receiver and port are let go while another screen is in front; onResume
		// registers the receiver and asks for the reader again, which opens a new port.
		unregReceiver();
		if (serialDevice != null) serialDevice.close();
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Matches registerReceiver in initAtivity. The try in unregReceiver covers the case where
        // it was never registered or onPause removed it.
        unregReceiver();
        
		System.gc();
		Runtime.getRuntime().gc();
    }
	
	
	/**
	 * unregisterReceiver throws when the receiver is not registered; the empty catch absorbs that,
	 * so onPause, onDestroy and initAtivity can call this in any order.
	 */
	public void unregReceiver() {
    	try { if(broadcastReceiverGroupClasses!=null) unregisterReceiver(broadcastReceiverGroupClasses);	} catch (Exception e) {}
	}
	
	/**
	 * super finishes the activity first; then the Activity key set on entry and the loginUser lock
	 * are removed.
	 */
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	    SharedPreferences prefs = this.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        prefs.edit().remove("Activity").commit();
        if (prefs.contains("loginUser"))
	    		prefs.edit().remove("loginUser").commit();
	}
	
	/**
	 * Normalises the login flags before layout. All edits go through one editor applied at the
	 * end, so the reads inside see the values as they were on entry. visibleLogin follows
	 * visibleLoginTipoLogin2 when present ("S" sets it), otherwise visibleLoginSaved.
	 * VendorIDRFIDSaved keeps a copy of the reader's vendor ID, so VendorIDRFID can be removed
	 * when usarCartaoTipoLogin2 is not "S" and restored from the copy when it is.
	 */
	public void correctPrefs() {
		tipoLogin = prefs.getString("tipoLogin2","Número de Sócio");
		
		SharedPreferences.Editor editor = prefs.edit();
		
		// Records an existing visibleLogin as visibleLoginSaved, only when no per-mode keys exist,
		// so the branch below keeps visibleLogin set.
		if (!prefs.contains("visibleLoginTipoLogin") && !prefs.contains("visibleLoginTipoLogin2") && !prefs.contains("visibleLoginTipoLogin3") && 
				!prefs.contains("visibleLoginTipoLogin4") && prefs.contains("visibleLogin") && !prefs.contains("visibleLoginSaved"))
			editor.putString("visibleLoginSaved", "YES");
		
		if (prefs.contains("VendorIDRFID") && !prefs.contains("VendorIDRFIDSaved"))
			editor.putString("VendorIDRFIDSaved", prefs.getString("VendorIDRFID",""));
		
		if (prefs.contains("visibleLoginTipoLogin2")) {            	
        	if (prefs.getString("visibleLoginTipoLogin2", "S").equals("S"))
            	editor.putString("visibleLogin", "YES");
        	else
        		editor.remove("visibleLogin");
        	
		} else if (prefs.contains("visibleLoginSaved"))				
			editor.putString("visibleLogin", "YES");
		else 
			editor.remove("visibleLogin");
    	
    	if (prefs.contains("VendorIDRFID") || prefs.contains("VendorIDRFIDSaved")) {
    		if (prefs.getString("usarCartaoTipoLogin2", "S").equals("S")) {
    			// Reads the copy as it stood on entry; when the copy is created in this same call,
    			// the fallback to VendorIDRFID gives the same value.
    			editor.putString("VendorIDRFID", prefs.getString("VendorIDRFIDSaved", prefs.getString("VendorIDRFID","")));
    		} else {
    			editor.remove("VendorIDRFID");
    		}
    	}
		
		editor.apply();
	}
	
	/**
	 * initAtivity runs before correctPrefs here, so the mode layout is applied again below with
	 * the refreshed flags. onlyCode is removed, so each visit starts without it.
	 */
	@Override
	protected void onResume() {		
		super.onResume();
		hideKeyboard();
		initAtivity();
		
		SharedPreferences prefs = this.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		prefs.edit().putInt("Activity", 1).commit();
		
		prefs.edit().remove("onlyCode").commit();		
		editTextNumSocioRFID.setText("");
		
		correctPrefs();
		
    	if (prefs.contains("onlyCard")) {
        	linearLayoutReservaAula.setVisibility(View.GONE);
		
        	textViewgymName.setText(prefs.getString("gymName", ""));
        	buttonLogin.setVisibility(View.VISIBLE);
        	editTextNumSocioRFID.setVisibility(View.GONE);
        	
        	if (tipoLogin.equals("Número de Sócio")) {
    			editTextNumSocio.setVisibility(View.VISIBLE);
    			editTextUsername.setVisibility(View.GONE);
    			editTextPassword.setVisibility(View.GONE);
    		} else {
    			editTextNumSocio.setVisibility(View.GONE);
    			editTextUsername.setVisibility(View.VISIBLE);
    			editTextPassword.setVisibility(View.VISIBLE);
    		}        	
        	
        	        	
        } else if (prefs.contains("cardAndLogin")) {
        	if (prefs.contains("visibleLogin")) {
        		linearLayoutReservaAula.setVisibility(View.GONE);
        		textViewgymName.setText(prefs.getString("gymName", ""));
            	buttonLogin.setVisibility(View.VISIBLE);
            	editTextNumSocioRFID.setVisibility(View.GONE);
            	
            	if (tipoLogin.equals("Número de Sócio")) {
        			editTextNumSocio.setVisibility(View.VISIBLE);
        			editTextUsername.setVisibility(View.GONE);
        			editTextPassword.setVisibility(View.GONE);
        		} else {
        			editTextNumSocio.setVisibility(View.GONE);
        			editTextUsername.setVisibility(View.VISIBLE);
        			editTextPassword.setVisibility(View.VISIBLE);
        		}
        		
        	} else {
        		linearLayoutReservaAula.setVisibility(View.GONE);
        		
        		editTextNumSocio.setVisibility(View.GONE);
            	editTextNumSocioRFID.setVisibility(View.VISIBLE);
            	
        		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);        		
        		textViewgymName.setText("Passe o seu cartão no leitor de cartões.");
            	buttonLogin.setVisibility(View.GONE);
        	}    	
        }
    	
    	// Side-menu widths are reset after the layout above, and focus goes to the field the mode
    	// shows.
    	correctWeights();    	
    	correctFocus();
				
		boolean def = false;
		if ("AcademiaDoPro".equals("MarFitness")) def = true;
		
		// The older menu and its separator show only when useOldMenu is true.
		boolean useOldMenu = prefs.getBoolean("useOldMenu", def);
		if (useOldMenu) {
			linearLayoutOldMenu.setVisibility(View.VISIBLE);
			linearLayoutSeparator.setVisibility(View.VISIBLE);
		} else {
			linearLayoutOldMenu.setVisibility(View.GONE);
			linearLayoutSeparator.setVisibility(View.GONE);
		}
		
		// Without a reader the username field takes digits for member-number login or text for
		// credentials. With a reader the number field takes text, so tag strings containing
		// letters can be entered.
		if (!prefs.contains("VendorIDRFID")) {
			if (tipoLogin.equals("Número de Sócio"))
    			editTextUsername.setInputType(InputType.TYPE_CLASS_NUMBER);
    		else
    			editTextUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		} else {
			editTextNumSocio.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
		}
		
		if (prefs.contains("restartApp")) {
			if (prefs.getBoolean("restartApp", false)) {
				// The key is removed before the restart so the next resume does not restart again.
				prefs.edit().remove("restartApp").apply();
				
				OnVirtualGymConfigureTablet.triggerRebirth(getApplicationContext());
            }
		}
	}   
    
    /**
     * Splits the width between form and side menu by the sideMenuSize percentage when more than
     * one menu option exists: the default 30 gives left 0.7 and right 0.3. With one or no options
     * the left column takes weight 1 and the menu column is hidden.
     */
    private void correctWeights() {
    	int sideMenuSize = prefs.getInt("sideMenuSize", 30);
    	
    	LinearLayout left = (LinearLayout) findViewById(R.id.linearLayoutLeft); 
		LinearLayout right = (LinearLayout) findViewById(R.id.linearLayoutRight); 
		
		if (ConstantsNew.allOptions.size()>1) {		    
		    LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams) left.getLayoutParams();
			paramsLeft.weight = 1 - (sideMenuSize / 100.0f);
			left.setLayoutParams(paramsLeft);
			
			LinearLayout.LayoutParams paramsRight = (LinearLayout.LayoutParams) right.getLayoutParams();
			paramsRight.weight = sideMenuSize/ 100.0f;
			right.setLayoutParams(paramsRight);
			
			right.setVisibility(View.VISIBLE);
			
		} else {       
			LinearLayout.LayoutParams paramsLeft = (LinearLayout.LayoutParams) left.getLayoutParams();
			paramsLeft.weight = 1;
			left.setLayoutParams(paramsLeft);
			
			right.setVisibility(View.GONE);
		}
    }
    
    /**
     * With visibleLogin the number field gets focus for both tipoLogin values; without it the card
     * field does, so reader input lands there.
     */
    private void correctFocus() {
    	if (prefs.contains("visibleLogin")) {
    		if (tipoLogin.equals("Credências de entrada na aplicação")) {
    			editTextNumSocio.requestFocus();
    		} else {
    			editTextNumSocio.requestFocus();
    		}
		} else {
			editTextNumSocioRFID.requestFocus();
		}
    }
   
    /**
     * Retry handler; reruns the licence check.
     */
    public void repetirPedido (View v) {
		try {
			getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
			validateMacAdress();
		} catch (JSONException e) { e.printStackTrace(); } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
	}
    
    /**
     * Single-button alert; the Ok listener adds nothing beyond the default dismissal.
     */
    private void showAlertDialogMessage (String title, String message) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(VirtualGymLoginClassActivity.this);
		SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		
		alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {}
		});
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		
		final AlertDialog mAlertDialog = alertDialog.create();
		mAlertDialog.show();
	}
    
    /**
     * Opens the class chooser with only the MAC and tipoPedido "1", storing the MAC as
     * valorMacAdress first, then finishes.
     */
    public void startChooseClasses (View v) {
    	Bundle b = new Bundle();

		if (Build.VERSION.SDK_INT >= 23) macAdressWiFi = getMacAddr();
		else macAdressWiFi = getMacAddress(getBaseContext());
		prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
		
		// null only comes from the pre-API-23 WifiManager path.
		if (macAdressWiFi == null) {
			macAdressWiFi = getMacAddressEthernet();
			prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
		}
		
		b.putString("macAddress", macAdressWiFi);
		
		Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymChooseClasses.class);		
		b.putString("tipoPedido", "1");
		mainScreen.putExtras(b);
		
		mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainScreen);
		
		flagCardRead = false;
		finish();
    }
    
    /**
     * getCurrentFocus can be null when no view has focus; the resulting exception is caught and
     * the keyboard stays as it is.
     */
    private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		try {
			if (inputManager.isAcceptingText()) {
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Login-button handler. The update code opens the update screen only in employee mode. Then
     * onlyCode and the employee code take precedence; otherwise tipoLogin picks member-number
     * login (type 2) or username and password (type 1), and the fields are cleared.
     */
    public void connectToServer_DataBaseClass(View v) throws UnsupportedEncodingException, JSONException {
    	
    	flagCardRead = false;
    	
    	hideKeyboard();
    	
    	SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
    	
    	if (editTextNumSocio.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP) || editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)) {
    		
    		if (flagLoginFunc) {
    			editTextNumSocio.setText("");
    			editTextPassword.setText("");
    			
    			Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymUpdateApp.class);
	            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(mainScreen);
	            
	            return;
			}    		
		}
		
		if (prefs.contains("onlyCode")) {
			if (editTextPassword.getText().toString().equals(ConstantsNew.LOGIN_FUNCIONARIO_AULAS)) {
				loginGuest();
				flagCardRead = false;
				return ;
				
			} else {
				editTextNumSocio.setText("");
				
				linearLayoutReservaAula.setVisibility(View.GONE);
        		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);        		
        		textViewgymName.setText("Passe o seu cartão no leitor de cartões.");
            	buttonLogin.setVisibility(View.GONE);
            	editTextNumSocio.setVisibility(View.GONE);
            	editTextNumSocioRFID.setVisibility(View.VISIBLE);
            	
            	prefs.edit().remove("onlyCode").commit();
				return ;
			}
			
		} else { // ! only code
			if (editTextPassword.getText().toString().equals(ConstantsNew.LOGIN_FUNCIONARIO_AULAS)) {
				loginGuest();
				flagCardRead = false;
				return ;
				
			} else {
				if (prefs.contains("numSocio"))
					prefs.edit().remove("numSocio").commit();
				
				if (tipoLogin.equals("Número de Sócio")) {
					String dados[] = {editTextNumSocio.getText().toString()};				
					try { loginNew(2,dados); } catch (JSONException e) { e.printStackTrace(); }
		    		
		    		editTextNumSocio.setText("");
				} else {
					String dados[] = {editTextUsername.getText().toString(), editTextPassword.getText().toString()};
					try { loginNew(1,dados); } catch (JSONException e) { e.printStackTrace(); }
		    		
		    		editTextUsername.setText("");
		    		editTextPassword.setText("");    		
				}
			}
			
		}
    }
    
    /**
     * True for any active network entry; it does not test whether the server can be reached.
     */
    private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}
	
    public void validateMacAdress() throws JSONException, UnsupportedEncodingException {
		validateMacAdress(isNetworkAvailable());
	}
    
	/**
	 * Without a network an alert shows and the panels stay as they were. Otherwise
	 * checkLicenseTablets is queried with the gym name and MAC. A successCheckLicenseTablets of 1
	 * shows the valid panel and loads the employee code and update code from the first record. Any
	 * other value, a JSON error or an HTTP failure shows the invalid panel and a toast. Until a
	 * successful reply, both codes keep whatever they held before.
	 */
	public void validateMacAdress(Boolean internetAvailable) throws JSONException, UnsupportedEncodingException {
		if (!internetAvailable) {
			showAlertDialogMessage(getString(R.string.no_conection), getString(R.string.no_con_message));
			
		} else {
			// Hides the retry area as the request starts.
			linearLayoutRepeatRequest.setVisibility(View.GONE);			
			SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
			
    		if (Build.VERSION.SDK_INT >= 23) macAdressWiFi = getMacAddr();
    		else macAdressWiFi = getMacAddress(getBaseContext());
    		// valorMacAdress is stored before the null check and again after the fallback, so a
    		// null is replaced when eth0 yields an address.
    		prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
    		
    		if (macAdressWiFi == null) {
    			macAdressWiFi = getMacAddressEthernet();
    			prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
    		}
			
			RequestParams params = new RequestParams();
			params.put("method", "checkLicenseTablets");
			params.put("gymName", prefs.getString("gymName", ""));
			params.put("macAddress", macAdressWiFi);
			
			RestClient.get("apiUsers.php", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int i, Header[] headers, byte[] bytes) {
					
					String jsonString = "";
					try { jsonString = new String(bytes, "UTF-8"); } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
					
					try {
						JSONObject json = new JSONObject(jsonString);
											
						if (Integer.parseInt(json.getString("successCheckLicenseTablets")) == 1) {
							
							makeValid(true);
																				
							// getJSONObject(0) throws JSONException on an empty array; that lands
							// in the catch, which marks the licence invalid.
							ConstantsNew.LOGIN_FUNCIONARIO_AULAS = json.getJSONArray("checkLicenseTablets").getJSONObject(0).getString("codigo");
							Constants.CODIGO_ATUALIZAR_APP = json.getJSONArray("checkLicenseTablets").getJSONObject(0).getString("codigoConfiguracoes");
							
						} else {
							makeValid(false);
							Toast.makeText(VirtualGymLoginClassActivity.this.getBaseContext(),"Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.", Toast.LENGTH_LONG).show();
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						
						makeValid(false);
						Toast.makeText(VirtualGymLoginClassActivity.this.getBaseContext(),"Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.", Toast.LENGTH_LONG).show();	
					}
				}

				@Override
				public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
					Toast.makeText(VirtualGymLoginClassActivity.this.getBaseContext(),"Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.", Toast.LENGTH_LONG).show();
					makeValid(false);
				}
			});
		}
	}
	
	/**
	 * Pre-API-23 path: returns the Wi-Fi MAC only when Wi-Fi is enabled and the supplicant state
	 * maps to CONNECTED or OBTAINING_IPADDR. Otherwise it returns null, which callers replace with
	 * the eth0 address.
	 */
	public String getMacAddress(Context context) {
	    WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    String macAddress = null;
	    if (wimanager.isWifiEnabled()) {
	        WifiInfo wifiInfo = wimanager.getConnectionInfo();
	        if (wifiInfo != null) {
	            NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
	            if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
	                macAddress =  wifiInfo.getMacAddress();
	            }
	        }
	    }
	    return macAddress;
	}
	    
	/**
	 * Reads a whole text file in 1024-character chunks; an IOException from opening or reading
	 * propagates to the caller.
	 */
	public static String loadFileAsString(String filePath) throws java.io.IOException {
	    StringBuffer fileData = new StringBuffer(1000);
	    BufferedReader reader = new BufferedReader(new FileReader(filePath));
	    char[] buf = new char[1024];
	    int numRead = 0;
	    while ((numRead = reader.read(buf)) != -1) {
	        String readData = String.valueOf(buf, 0, numRead);
	        fileData.append(readData);
	    }
	    reader.close();
	    return fileData.toString();
	}
	    
    /**
     * Reads eth0's address from sysfs, uppercases it and keeps the first 17 characters, the length
     * of six two-digit hex pairs joined by five colons. An IOException gives null.
     */
    public String getMacAddressEthernet() {
    	String macAddress = null;
    	try {
			macAddress = loadFileAsString("/sys/class/net/eth0/address").toUpperCase().substring(0, 17);
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
        return macAddress;
    }
	 
    /**
     * Finds wlan0 among the network interfaces and formats its hardware address as hex bytes
     * joined by colons, without zero padding: bytes 0x0A and 0x1B become "a:1b". No wlan0, or any
     * exception, returns the fixed string at the end; wlan0 without an address returns an empty
     * string.
     */
    public static String getMacAddr() {
    	try {
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				if (!nif.getName().equalsIgnoreCase("wlan0"))
					continue;

				byte[] macBytes = nif.getHardwareAddress();
				if (macBytes == null) {
					return "";
				}

				StringBuilder res1 = new StringBuilder();
				for (byte b : macBytes) {
					res1.append(Integer.toHexString(b & 0xFF) + ":");
				}

				// Drops the trailing colon appended after the last byte.
				if (res1.length() > 0) {
					res1.deleteCharAt(res1.length() - 1);
				}
				return res1.toString();
			}
		} catch (Exception ex) { }
    	return "02:00:00:00:00:00";
    }

        
	// RFID

    @SuppressWarnings("deprecation")
	public void onClickStart() {
    	// Requests USB permission for the first attached device whose vendor ID equals
    	// VendorIDRFID. The grant arrives as an ACTION_USB_PERMISSION broadcast to
    	// broadcastReceiverGroupClasses, which opens the port; with no match, no request is sent.
    	SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		
		HashMap<String, UsbDevice> usbDevices = new HashMap<String, UsbDevice>();
		usbDevices = usbManagerGroupClasses.getDeviceList();
		
		if (!usbDevices.isEmpty()) {						
			for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
				device = entry.getValue();
				int deviceVID = device.getVendorId();
				
				if(deviceVID == Integer.parseInt(prefs.getString("VendorIDRFID", "0"))) {
					device = entry.getValue();
					PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
					usbManagerGroupClasses.requestPermission(device, pi);
					
					break;
				}
			}
		}
    }
    
    /**
     * On a granted permission for a device matching VendorIDRFID, opens it as a serial port at
     * 9600 baud, 8 data bits, 1 stop bit, no parity and no flow control, and starts asynchronous
     * reads into mCallbackGroupClasses. A refusal, a null device, another vendor or any exception
     * leaves the port unopened, and exceptions are swallowed.
     */
    BroadcastReceiver broadcastReceiverGroupClasses = new BroadcastReceiver() {
		@SuppressWarnings("deprecation")
		@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // EXTRA_PERMISSION_GRANTED defaults to false when absent, which counts as a
                    // refusal.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if(device != null){
	                    	try {
		                        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);		                    
		                        
		                        if (device.getVendorId() == Integer.parseInt(prefs.getString("VendorIDRFID", "0"))) {
		                        	UsbDeviceConnection connection = usbManagerGroupClasses.openDevice(device);
		                            // createUsbSerialDevice returns null when the library has no
		                            // driver for the device, so nothing is opened.
		                            serialDevice = UsbSerialDevice.createUsbSerialDevice(device, connection, 0);
			                        if (serialDevice!=null) {
			                        	if (serialDevice.open()) {
			                        		serialDevice.setBaudRate(9600);
											serialDevice.setDataBits(UsbSerialInterface.DATA_BITS_8);
											serialDevice.setStopBits(UsbSerialInterface.STOP_BITS_1);
											serialDevice.setParity(UsbSerialInterface.PARITY_NONE);
											serialDevice.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
				                            serialDevice.read(mCallbackGroupClasses);
			                        	}
			                        }		                    		
		                        }
		                    	
	                    	} catch (Exception e) {}
                        }
                            
                    }
                }
            }
        }
    };
    
    /**
     * Receives reader bytes. It acts only while this activity shows on the task stack and a reader
     * is configured; it decodes the bytes as UTF-8 and passes them to tvAppend. A failing stack
     * check drops the chunk.
     */
    UsbSerialInterface.UsbReadCallback mCallbackGroupClasses = new UsbSerialInterface.UsbReadCallback() {
		@Override
		public void onReceivedData(byte[] bytes) {
			
			Boolean checkIfExistVirtualGymLoginClassActivity; 
			try {
				checkIfExistVirtualGymLoginClassActivity = ConstantsNew.checkIfExistActivityOnStack(VirtualGymLoginClassActivity.this.getApplicationContext(),"VirtualGymLoginClassActivity");
			} catch (Exception e2) {
				return ;
			}
			
			if (checkIfExistVirtualGymLoginClassActivity) {			
				if (prefs.contains("VendorIDRFID")) {
					flagCardRead = true;
					
					try {
						String data = new String(bytes, "UTF-8");
					    data.concat("/n");
					    
					    tvAppend(editTextNumSocioRFID, data);
						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
				}	
			}
		}
    };

    /**
     * Appends on the UI thread, where views may be touched. A card counts as complete when a chunk
     * contains a newline: chunks "12" then "34\n" build "1234\n", and the second triggers
     * conversion and loginClass. While loginUser is set, chunks are dropped; the lock clears only
     * on a chunk that arrives when the card field is empty, so that chunk is dropped too.
     */
    private void tvAppend(EditText tv, CharSequence text) {
    	final EditText ftv = tv;
        final CharSequence ftext = text;
        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// A screen whose licence was refused logs nobody in.
            	if (valid.getVisibility() != View.VISIBLE) {
            		return;
            	}
            	if (prefs.contains("loginUser")) {
	            	if (editTextNumSocioRFID.getText().toString().length() == 0) {
	            		prefs.edit().remove("loginUser").apply();
	            	}		            
	            	    
            	} else {	               
	               ftv.append(ftext);	                
	               // Only the newest chunk is checked for the newline, not the whole field.
	               if (ftext.toString().contains("\n")) {	            	   	   
	            	   try {
	            		// Leitor decimal
		    			if (prefs.getString("TipoRFID", "Vazio").equals("DECIMAL")) {				    					
		    					// DECIMAL converts the accumulated text with hex2decimal; a
		    					// NumberFormatException is caught below, shows a toast and clears
		    					// the field without logging in.
		    					long i = CalculationUtilities.hex2decimal(editTextNumSocioRFID.getText().toString());
		    				
		    					editTextNumSocioRFID.setText(""+i);
		    			} else if (prefs.getString("TipoRFID", "Vazio").equals("HEXADECIMALCONV")) {
		    				try {
		    					// HEXADECIMALCONV trims before parsing; a failure keeps the text
		    					// as read.
		    					editTextNumSocioRFID.setText(CalculationUtilities.decimal2hex(Long.valueOf(editTextNumSocioRFID.getText().toString().trim())));
		    				} catch (Exception e1) {}
		    			}	            		
		            	   
	               		loginClass();
	            	   } catch (NumberFormatException ex) {
	            		   Toast.makeText(getBaseContext(), "Erro ao ler o cartão", Toast.LENGTH_SHORT).show();
	            		   ftv.setText("");
	            	   }		              
	               }
            	}
            }
        });

    }    
    
    /////////////////////////////////// Login User ///////////////////////////////////////////////////
    
    public void loginClass() {
    	// Sets the loginUser lock so tvAppend ignores further reads, then sends the card field as
    	// type 3; loginNew normally finishes this activity. If a RuntimeException occurs while a
    	// reader is configured, the lock is cleared, the login screen on top of the task is
    	// restarted and this one finishes.
    	SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		
    	try { 
    		progressDialog = ProgressDialog.show(this, "", "A carregar mapa de aulas.\n\nPor favor aguarde...");
        	prefs.edit().putString("loginUser", "1").apply();
        	
    		String dados[] = {editTextNumSocioRFID.getText().toString()};			
     		try { loginNew(3,dados); } catch (JSONException e) { e.printStackTrace(); }
     		progressDialog.dismiss();
    		
     		editTextNumSocioRFID.setText(""); 
        }
        catch (RuntimeException ex) {
        	if (prefs.contains("VendorIDRFID")) {
        		prefs.edit().remove("loginUser").commit();
             	editTextNumSocio.setText("");   
             	
	             	// Checked in this order and the first match wins; with no match the activity
	             	// stays and only the card field is cleared.
	             	if (checkIfExistPtLoginActivityOnStack()) {
	    				Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
	    				
	    				// If the OnVirtualGymPTSessionLogin is open, OnVirtualGymPTSessionLogin is resumed
	    				Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
		                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                startActivity(mainScreen);
		                
		                finish();
		                	    				
	    			} else if (checkIfExistLoginUserActivityOnStack()) {
	    				Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
	    				
	    				Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
		                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                startActivity(mainScreen);
		                
		                finish();
		                	    				
	    			} else if (checkIfExistLoginClassActivityOnStack()) {
	    				Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
	
	    				Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
		                mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                startActivity(mainScreen);
		                
		                finish();
		                	    				
	    			}
	    		editTextNumSocioRFID.setText("");
        	}        	                        	
        }
    }
    
    /**
     * getRunningTasks(1) returns at most the top task; the result is true when its top activity's
     * short name contains the class name. Errors are logged and give false.
     */
    public Boolean checkIfExistPtLoginActivityOnStack() {
    	Boolean aux = false;
    	
    	try{
			ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
	        List<ActivityManager.RunningTaskInfo> alltasks = am.getRunningTasks(1);	            
	        
	        for (ActivityManager.RunningTaskInfo aTask : alltasks) {
	        	Log.i("login activity =", "===============================");
	        	Log.i("login activity =", "aTask.baseActivity: "+aTask.baseActivity.flattenToShortString());
	        	Log.i("login activity =", "aTask.baseActivity: "+aTask.baseActivity.getClassName());
	        	Log.i("login activity =", "aTask.topActivity: "+aTask.topActivity.flattenToShortString());
	        	Log.i("login activity =", "aTask.topActivity: "+aTask.topActivity.getClassName());
	        	Log.i("login activity =", "===============================");
                if(aTask.topActivity.flattenToShortString().contains("OnVirtualGymPTSessionLogin"))
                	return true;              
	        }
		} catch(Throwable t){    
	        Log.i("MAINACTIVITY", "Throwable caught: " + t.getMessage(), t);
	    }		   
        
		return aux;
	}
    
    /**
     * Same check for VirtualGymLoginActivity; "VirtualGymLoginClassActivity" does not contain that
     * text, so this screen does not match it.
     */
    public Boolean checkIfExistLoginUserActivityOnStack() {
    	Boolean aux = false;
    	
    	try{
			ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
	        List<ActivityManager.RunningTaskInfo> alltasks = am.getRunningTasks(1);	            
	        
	        for (ActivityManager.RunningTaskInfo aTask : alltasks) {
	        	Log.i("login activity =", "===============================");
	        	Log.i("login activity =", "aTask.baseActivity: "+aTask.baseActivity.flattenToShortString());
	        	Log.i("login activity =", "aTask.baseActivity: "+aTask.baseActivity.getClassName());
	        	Log.i("login activity =", "aTask.topActivity: "+aTask.topActivity.flattenToShortString());
	        	Log.i("login activity =", "aTask.topActivity: "+aTask.topActivity.getClassName());
	        	Log.i("login activity =", "===============================");
                if(aTask.topActivity.flattenToShortString().contains("VirtualGymLoginActivity"))
                	return true;          
	        }
		} catch(Throwable t){    
	        Log.i("MAINACTIVITY", "Throwable caught: " + t.getMessage(), t);
	    }		   
        
		return aux;
	}
    
    /**
     * Same check for this activity's own name.
     */
    public Boolean checkIfExistLoginClassActivityOnStack() {
    	Boolean aux = false;
    	
    	try{
			ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
	        List<ActivityManager.RunningTaskInfo> alltasks = am.getRunningTasks(1);	            
	        
	        for (ActivityManager.RunningTaskInfo aTask : alltasks) {
	        	Log.i("login activity =", "===============================");
	        	Log.i("login activity =", "aTask.baseActivity: "+aTask.baseActivity.flattenToShortString());
	        	Log.i("login activity =", "aTask.baseActivity: "+aTask.baseActivity.getClassName());
	        	Log.i("login activity =", "aTask.topActivity: "+aTask.topActivity.flattenToShortString());
	        	Log.i("login activity =", "aTask.topActivity: "+aTask.topActivity.getClassName());
	        	Log.i("login activity =", "===============================");
                if(aTask.topActivity.flattenToShortString().contains("VirtualGymLoginClassActivity"))
                	return true;          
	        }
		} catch(Throwable t){    
	        Log.i("MAINACTIVITY", "Throwable caught: " + t.getMessage(), t);
	    }		   
        
		return aux;
	}
    
	/**
	 * tipo 1 takes username and password from dados[0] and dados[1], 2 a member number, any other
	 * value an RFID tag in dados[0]. Without a network it shows an alert and stays. Otherwise the
	 * extras carry the credential, macAddress and tipoPedido "1", the class chooser starts and
	 * this activity finishes. Example: tipo 2 with {"123"} sends numSocio "123".
	 */
	public void loginNew(Integer tipo, String dados[]) throws JSONException {
    	if (!isNetworkAvailable()) {
			showAlertDialogMessage(getString(R.string.no_conection), getString(R.string.no_con_message));
			
		} else {		    		
    		JSONObject jsonInput = new JSONObject();
    		jsonInput.put("gymName", prefs.getString("gymName", ""));
    		
    		Bundle b = new Bundle();
    			
    		if (tipo == 1) {
    			b.putString("username", dados[0]);
    			b.putString("password", dados[1]);
    		} else if (tipo == 2) {
    			b.putString("numSocio", dados[0]);
    		} else {
    			b.putString("tagRFID", dados[0]);
    		}
    		
    		if (Build.VERSION.SDK_INT >= 23) macAdressWiFi = getMacAddr();
    		else macAdressWiFi = getMacAddress(getBaseContext());
    		prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
    		
    		if (macAdressWiFi == null) {
    			macAdressWiFi = getMacAddressEthernet();
    			prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
    		}
			
			b.putString("macAddress", macAdressWiFi);
			
			Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymChooseClasses.class);		
			b.putString("tipoPedido", "1");
			mainScreen.putExtras(b);
			
			// CLEAR_TOP removes activities above an existing class chooser in the task instead of
			// stacking a second one.
			mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainScreen);
			
			flagCardRead = false;
			finish();
		}
    	    	
    }
    
    /**
     * Employee-code entry: opens the class chooser with the MAC and imprimirAulas "3" instead of
     * tipoPedido, after committing the number field's text as numSocio in preferences, then
     * finishes.
     */
    public void loginGuest() {
    	Bundle b = new Bundle();
		
		if (Build.VERSION.SDK_INT >= 23) macAdressWiFi = getMacAddr();
		else macAdressWiFi = getMacAddress(getBaseContext());
		prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
		
		if (macAdressWiFi == null) {
			macAdressWiFi = getMacAddressEthernet();
			prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
		}
			
		b.putString("macAddress", macAdressWiFi);
		
		prefs.edit().putString("numSocio", "1000000").apply();
		
		if (prefs.contains("numSocio"))
    		prefs.edit().remove("numSocio");    		
    	 
		prefs.edit().putString("numSocio", editTextNumSocio.getText().toString()).commit();
		
		Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymChooseClasses.class);
		
    	b.putString("imprimirAulas", "3");
    	
    	// Add the bundle with all pertinent information to the intent
    	mainScreen.putExtras(b);
		
		mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainScreen);
		
		finish();
    }
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
}
