/*
 * Runs the gym tablet's sign-in screen. It first asks the server whether this device's MAC address
 * holds a licence. It then logs a member in by username and password, by member number, or by an
 * RFID card read from a USB serial reader, and on success loads the member's training plan and
 * opens the exercise list. onCreate wires the licence button and normalises the stored settings;
 * onResume rebuilds the screen through initAtivity, which starts the licence check, sets the key
 * listeners and asks for USB access. Card bytes flow from the serial callback through tvAppend
 * into loginUser(2), and a successful login response feeds loadTrainingPlan, whose three fill
 * steps each bump a shared counter that opens the next screen on the third call. Most state lives
 * in one private preferences file, shared with other screens through keys such as loginUser,
 * VendorIDRFID and the saved member data.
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
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.peltelin.AcademiaDoPro.library.Alongamentos;
import com.peltelin.AcademiaDoPro.library.CalculationUtilities;
import com.peltelin.AcademiaDoPro.library.CardioFitness;
import com.peltelin.AcademiaDoPro.library.Constants;
import com.peltelin.AcademiaDoPro.library.ConstantsNew;
import com.peltelin.AcademiaDoPro.library.ListaPlanoTreino;
import com.peltelin.AcademiaDoPro.library.Musculacao;
import com.peltelin.AcademiaDoPro.library.RestClient;
import com.peltelin.AcademiaDoPro.library.TreinoFuncional;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymLoginActivity extends Activity {

	private EditText editTextUsername, editTextPassword,
			editTextUsernameRFID;
	private Button buttonLogin;
	private Button bt_regist,bt_connect;
	/**
	 * Member data taken from the login response's getUser array; when that array has several
	 * entries, the last one's values remain here. They reach the preferences only when the member
	 * has at least one plan scheme.
	 */
	private String numSocio, nome, sexo, codigo,idade, dataDeNascimento;
	/**
	 * Both are set to null when the server reports the plan id as the text null, which later makes
	 * the scheme count fail to parse and shows the no-plan message.
	 */
	private String id_planoTreino, numEsquema;
	private TextView versionName;
	private String errorTitle, errorMsg;
	private ProgressBar progressBar;
	private ProgressDialog progressDialog;
    private TextView gymName,textViewPasseCartao;
	/**
	 * MAC address worked out for the latest request; it is reused as the message when the licence
	 * setup call fails.
	 */
	private String macAdressWiFi;
    private LinearLayout valid, invalid;
    private LinearLayout linearLayoutRepeatRequest,linearLayoutMain,linearLayoutPlanoTreino,linearLayoutOldMenu,linearLayoutLoginFuncionario;
    private LinearLayout linearLayoutSeparator;
    /**
     * Plan labels built by getTrainingPlans; plans A and B give PLANO A;PLANO B; and are saved as
     * listOfPlans.
     */
    StringBuilder planos;
    SharedPreferences prefs;
    /**
     * Right-hand menu share in percent, read in onResume with a default of 30 and used by
     * correctWeights to split the two panes.
     */
    private int sideMenuSize;
    /**
     * True while staff-code entry is showing; toggled by clicks on the staff layout and checked by
     * connectToServer_DataBasePT before the update code is compared.
     */
    private Boolean flagLoginFunc=false;
    private Handler mHandler = new Handler();
	/**
	 * Shared exercise list filled by preencherExerciciosPlanoTreino; loadTrainingPlan replaces it
	 * before each load when it already holds exercises.
	 */
	ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
    /**
     * Counts finished fill steps of one plan load; checkCountHttpResponses resets it to 0 and
     * moves on when it reaches 3.
     */
    private int countHttpResponses=0;
    /**
     * Login mode read by correctPrefs from the tipoLogin key, with member-number mode as the
     * default. It is compared by exact text against the member-number and app-credentials labels,
     * so it must be set before initAtivity, the listeners or onResume read it.
     */
    private String tipoLogin;
    String lastTrainingPlan="";
    String lastTrainingPlanDate="";
    /**
     * Set by the serial callback when card bytes arrive and cleared whenever a login starts; only
     * the username Enter listener reads it.
     */
    private Boolean flagCardRead=false;

    /**
     * Survey ids from the latest login response, reset on every response; checkCountHttpResponses
     * passes them on only when both are non-null.
     */
    Integer idQuestionariosNPS,idTipoQuestionarioNPS;
    protected final IntentFilter mIntentFilter = new IntentFilter(
            "android.net.conn.CONNECTIVITY_CHANGE");


    @TargetApi(12)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
        // Every method here reads and writes this one private preferences file, and several reopen
        // it locally under the same name, so all of them see the same keys.
        prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        flagCardRead=false;

        versionName = (TextView) findViewById(R.id.versionName);
        linearLayoutRepeatRequest = (LinearLayout) findViewById(R.id.linearLayoutRepeatRequest);
        valid = (LinearLayout) findViewById(R.id.linearLayoutValidPlanoTreino);
        invalid = (LinearLayout) findViewById(R.id.linearLayoutInvalidPlanoTreino);
        linearLayoutLoginFuncionario = (LinearLayout) findViewById(R.id.linearLayoutLoginFuncionario);
        linearLayoutOldMenu =  (LinearLayout) findViewById(R.id.linearLayoutOldMenu);
        linearLayoutSeparator =  (LinearLayout) findViewById(R.id.linearLayoutSeparator);

	 	// The licence button is wired here and not in initAtivity, so it keeps working even while
	 	// the licence check reports the device as invalid.
	 	addLicenceButton();
        // Sets tipoLogin early; onResume runs correctPrefs again before initAtivity, so the mode
        // is current whenever the layout is rebuilt.
        correctPrefs();

	}


	/**
	 * Sends the entered code with the gym name, the two saved vendor ids and this device's MAC
	 * address to configMacAddressWithFuncCode. When the server answers successConfigMacAddress 1
	 * the licence check runs again, so the screen can switch to the valid layout without a
	 * restart.
	 */
	private void addLicenceButton() {
		final EditText editTextLicense  = (EditText) findViewById(R.id.editTextLicense);
		Button buttonAddLicense = (Button) findViewById(R.id.buttonAddLicense);
		buttonAddLicense.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				StringEntity entity = null;
				JSONObject jsonParams = new JSONObject();
				try {
					jsonParams.put("codRegisto", editTextLicense.getText().toString());
					jsonParams.put("gymName", prefs.getString("gymName", ""));
					jsonParams.put("vendorId", prefs.getString("VendorID", ""));
					jsonParams.put("vendorIdRFID",prefs.getString("VendorIDRFIDSaved", ""));
                    // On Android M and later the MAC comes from the wlan0 interface; getMacAddr
                    // never returns null, so the Ethernet fallback below is reached only on older
                    // versions when Wi-Fi gives no address.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        macAdressWiFi = getMacAddr();
                    }else {
                        macAdressWiFi = getMacAddress(getBaseContext());
                    }
                    if (macAdressWiFi == null) {
						macAdressWiFi =getMacAddressEthernet();
					}
					jsonParams.put("mac_address", macAdressWiFi);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				
				// If one of the puts above threw, the body holds only the fields added before it.
				entity = new StringEntity(jsonParams.toString(), "UTF-8");
				progressDialog = ProgressDialog.show(VirtualGymLoginActivity.this, "", "Aguarde...");
				
				SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        		RestClient.currentToken = prefs.getString("accessToken", "accessToken");
				RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiUsers.php?method=configMacAddressWithFuncCode", entity, new AsyncHttpResponseHandler() {
				    @Override
				    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				        String txtResponse = "";
						try {
							txtResponse = new String(response, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						try {
					        
							JSONObject jsonObj = new JSONObject(txtResponse);
							// successConfigMacAddress arrives as text; a missing key or a
							// non-numeric value throws, and the catch then shows the MAC address
							// as the message so the operator can see which address was sent.
							if (Integer.parseInt(jsonObj.getString("successConfigMacAddress")) == 1) {
								validateMacAdress();
							} else {
								showAlertDialogMessage("Falha na configuração",jsonObj.getString("message"));
							}
						} catch (Exception e) {
							e.printStackTrace();
							showAlertDialogMessage("Falha na configuração","" +macAdressWiFi);
						}
						// Dismissed after either branch, including after a parse failure, so the
						// wait dialog never stays up after an answer.
						progressDialog.dismiss();
				    }
				 
				 
				    @Override
				    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				    	showAlertDialogMessage("Falha na configuração","" +macAdressWiFi);
						progressDialog.dismiss();
				    }
				 
				  
				});
				
				
			}
		});

	
	}


	/**
	 * Restores the member-login layout at start and after staff mode, based on the onlyCard and
	 * cardAndLogin keys. onlyCard, or cardAndLogin with visibleLogin, shows username, password,
	 * the login button and registration; cardAndLogin without visibleLogin shows only the card
	 * field and keeps the soft keyboard hidden. Member-number mode then hides password and
	 * registration again. With neither key set the layout is left as it is. It needs the views
	 * that initAtivity looks up.
	 */
	private void returnFromFuncLogin() {
        if(prefs.contains("onlyCard")){
        linearLayoutPlanoTreino.setVisibility(View.GONE);
        this.buttonLogin.setVisibility(View.VISIBLE);
        this.editTextPassword.setVisibility(View.VISIBLE);
        this.editTextUsername.setVisibility(View.VISIBLE);
        this.bt_regist.setVisibility(View.VISIBLE);
        editTextUsernameRFID.setVisibility(View.GONE);
        if (tipoLogin.equals("Número de Sócio")){
            editTextPassword.setVisibility(View.GONE);
            bt_regist.setVisibility(View.GONE);
            editTextUsername.setHint("Número de sócio");
        }
        else{
            editTextUsername.setHint("Nome de utilizador");
        }
    }else if(prefs.contains("cardAndLogin")){

            if(prefs.contains("visibleLogin")) {
                linearLayoutPlanoTreino.setVisibility(View.GONE);

                this.buttonLogin.setVisibility(View.VISIBLE);
                this.editTextPassword.setVisibility(View.VISIBLE);
                this.editTextUsername.setVisibility(View.VISIBLE);
                this.bt_regist.setVisibility(View.VISIBLE);
                editTextUsernameRFID.setVisibility(View.GONE);
                if (tipoLogin.equals("Número de Sócio")){
                    editTextPassword.setVisibility(View.GONE);
                    bt_regist.setVisibility(View.GONE);
                    editTextUsername.setHint("Número de sócio");
                }
                else{
                    editTextUsername.setHint("Nome de utilizador");
                }

            } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            linearLayoutPlanoTreino.setVisibility(View.GONE);

                this.buttonLogin.setVisibility(View.GONE);
                this.editTextPassword.setVisibility(View.GONE);
                this.editTextUsername.setVisibility(View.GONE);
                this.bt_regist.setVisibility(View.GONE);
                editTextUsernameRFID.setVisibility(View.VISIBLE);
                if (tipoLogin.equals("Número de Sócio")){
                    editTextPassword.setVisibility(View.GONE);
                    bt_regist.setVisibility(View.GONE);
                    editTextUsername.setHint("Número de sócio");
                }
                else{
                    editTextUsername.setHint("Nome de utilizador");
                }

            }
        }
    }

	/* Init Login Activity*/
	public void initAtivity() {

        getWindow().peekDecorView();

		// ModusOperandi 0 hides the choose-class button; an unset value reads as -1 and leaves the
		// button shown.
		Integer modoFuncionamento=prefs.getInt("ModusOperandi",-1);
		if(modoFuncionamento==0){
			View viewChooseClass = findViewById(R.id.buttonChooseClass);
			viewChooseClass.setVisibility(View.GONE);
		}

        try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        	versionName.setText("VERSÃO ATUAL - " +pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

     	// The fields are looked up here and not in onCreate, so returnFromFuncLogin, the key
     	// listeners and the rest of onResume all depend on initAtivity having run first.
     	editTextUsernameRFID = (EditText) findViewById(R.id.editTextUsernameRFID);
        editTextUsername = (EditText) findViewById(R.id.editTextUsername);
		editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        textViewPasseCartao =  (TextView) findViewById(R.id.textViewPasseCartao);

        bt_connect =(Button) findViewById(R.id.bt_connect);
        linearLayoutLoginFuncionario =(LinearLayout) findViewById(R.id.linearLayoutLoginFuncionario);
		bt_regist = (Button) findViewById(R.id.bt_regist);
		linearLayoutMain = (LinearLayout) findViewById(R.id.ll1);
		
		// buttonLogin and bt_connect are found under the same id and so refer to the same button.
		buttonLogin = (Button) findViewById(R.id.bt_connect);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		
		 linearLayoutPlanoTreino = (LinearLayout) findViewById(R.id.linearLayoutPlanoTreino);
		
		// Clearing loginUser lets tvAppend accept a new card read; a marker left over from an
		// earlier login would otherwise block every read.
		prefs.edit().remove("loginUser").commit();
		
		editTextUsernameRFID.setText("");
		editTextPassword.setText("");
		editTextUsername.setText("");
		// Activity 1 marks this screen as the current one in the shared preferences; onBackPressed
		// removes the key.
		prefs.edit().putInt("Activity", 1).commit();
		try {

			// The licence check answers asynchronously; until its answer arrives the valid layout
			// keeps its previous visibility, and tvAppend ignores card reads while that layout is
			// hidden.
			validateMacAdress();
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		if (prefs.contains("VendorIDRFID")) {
			prefs.edit().remove("loginUser").commit();
			editTextUsername.setText("");
			editTextPassword.setText("");
			editTextUsernameRFID.setText("");
		}

        returnFromFuncLogin();

        // The first click switches to staff-code entry, where only the password field and the
        // login button remain and all fields are emptied; the second click hands the layout back
        // to returnFromFuncLogin.
        linearLayoutLoginFuncionario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!flagLoginFunc) {
                    flagLoginFunc=true;
                    buttonLogin.setVisibility(View.VISIBLE);
                    editTextUsername.setVisibility(View.GONE);
                    editTextPassword.setVisibility(View.VISIBLE);
                    editTextUsernameRFID.setVisibility(View.GONE);
                    editTextUsername.setText("");
                    editTextPassword.setText("");
                    editTextUsernameRFID.setText("");
                }else{
                    flagLoginFunc=false;
                    returnFromFuncLogin();

                }


                }
        });

	 

		// With a card reader configured, Enter sends the username field as a card tag when that
		// field has text; a password alone is no card. Otherwise password and then username are
		// checked before loginUser(1).
		// Enter falls through to default, which only breaks.
		editTextPassword.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isConsumed = false;

				if (event.getAction() == KeyEvent.ACTION_DOWN) {

					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:

						hideKeyboard();
						
						if (editTextUsername.length() != 0 && prefs.contains("VendorIDRFID")){
							isConsumed = true;
							try {
								loginUser(2);
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
						else if (editTextPassword.length() != 0 && editTextUsername.length() != 0 && prefs.contains("VendorIDRFID"))
                        {
                            isConsumed = true;
                            try {
                                loginUser(2);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
						else if (editTextPassword.length() == 0) {
							Toast.makeText(VirtualGymLoginActivity.this, "Introduz a tua password.",
									Toast.LENGTH_SHORT).show();
						}else if (editTextUsername.length() == 0) {
							Toast.makeText(VirtualGymLoginActivity.this, "Introduz o teu username.",
									Toast.LENGTH_SHORT).show();
						} 
						
						else {
							progressBar.setVisibility(View.VISIBLE);
							isConsumed = true;
							try {
								loginUser(1);
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}


						}

					default:
						break;
					}
				}

				return isConsumed;
			}
		});
		// This listener is set only while a card reader is configured. Whenever VendorIDRFID is
		// set, Enter sends the field as a card tag whether or not flagCardRead is true; the
		// credential and member-number branches run only if the key was removed after the listener
		// was set. Since initAtivity runs on each resume, each call replaces the previous
		// listener.
		if (prefs.contains("VendorIDRFID")) {
			bt_regist.setVisibility(View.GONE);
			editTextUsername.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean isConsumed = false;

					if (event.getAction() == KeyEvent.ACTION_DOWN) {

						switch (keyCode) {
							case KeyEvent.KEYCODE_ENTER:

								hideKeyboard();

								if (editTextUsername.length() != 0&& flagCardRead && prefs.contains("VendorIDRFID")) {
									isConsumed = true;
									try {
										loginUser(2);
									} catch (JSONException e) {
										e.printStackTrace();
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
								}
								else if (prefs.contains("VendorIDRFID")) {
									isConsumed = true;
									try {
										loginUser(2);
									} catch (JSONException e) {
										e.printStackTrace();
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
								}
								else if ( tipoLogin.equals("Credências de entrada na aplicação")) {
                                    if (editTextUsername.length() == 0) {
                                        Toast.makeText(VirtualGymLoginActivity.this, "Introduza o seu username.", Toast.LENGTH_SHORT).show();
                                    } else if (editTextPassword.length() == 0) {
                                        Toast.makeText(VirtualGymLoginActivity.this, "Introduza a sua password.", Toast.LENGTH_SHORT).show();
                                    } else {
                                        isConsumed = true;

                                        try {
                                            loginUser(1);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }   else if ( tipoLogin.equals("Número de Sócio")){

                                    if (editTextUsername.length() == 0) {
                                        Toast.makeText(VirtualGymLoginActivity.this, "Introduza o seu número de sócio.", Toast.LENGTH_SHORT).show();
                                    } else {
                                        isConsumed = true;

                                        try {
                                            loginUserWOutPassword(1);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
							default:
								break;
						}
					}

					return isConsumed;
				}
			});
		}
     	// The card-only field: Enter with text sends it as a card tag through loginUser(2); an
     	// empty field only shows a toast.
     	editTextUsernameRFID.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isConsumed = false;

				if (event.getAction() == KeyEvent.ACTION_DOWN) {

					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:

						hideKeyboard();
						
						if (editTextUsernameRFID.length() == 0) {
							Toast.makeText(VirtualGymLoginActivity.this, "Introduz o teu username.",
									Toast.LENGTH_SHORT).show();
						} 

						else {
							progressBar.setVisibility(View.VISIBLE);
							isConsumed = true;
							try {
								loginUser(2);
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

						}
					default:
						break;
					}
				}

				return isConsumed;
			}
		});

     	// Registering here on each resume and unregistering in onPause keeps one registration per
     	// visible period. Without a reader the receiver is unregistered, which unregReceiver
     	// tolerates when it was never registered.
     	usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		if (prefs.contains("VendorIDRFID")) {

			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_USB_PERMISSION);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
			filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
			this.registerReceiver(broadcastReceiver, filter);

			// Asks for access to the reader; the answer comes back to broadcastReceiver, which
			// opens the serial port.
			onClickStart();
		}else{
			unregReceiver();
		}
		
		// The VendorID device gets a permission request with the same action, but
		// broadcastReceiver opens a port only for the VendorIDRFID vendor id. VendorID must hold a
		// decimal integer, since Integer.parseInt throws NumberFormatException otherwise and
		// nothing here catches it.
		if (prefs.contains("VendorID")) {
			
			SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
			HashMap<String, UsbDevice> deviceList = new HashMap<String, UsbDevice>();
			deviceList = usbManager.getDeviceList();
			
			if (!deviceList.isEmpty()) {
				Iterator<Map.Entry<String, UsbDevice>> iterator = deviceList.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, UsbDevice> entry = iterator.next();
					device = entry.getValue();

					final int deviceVID = device.getVendorId();

					if (deviceVID != Integer.parseInt(prefs.getString("VendorID",
							"0"))) {

						continue;
					}

					device = entry.getValue();
 
					// Only the first matching device gets a request; the loop stops after it.
					PendingIntent pi = PendingIntent.getBroadcast(this, 0,
							new Intent(ACTION_USB_PERMISSION), 0);
					
					usbManager.requestPermission(device, pi);
					break;
					}

			}
		}


        // Member-number mode hides password and registration whatever layout returnFromFuncLogin
        // chose.
        if (tipoLogin.equals("Número de Sócio")){
            editTextPassword.setVisibility(View.GONE);
            bt_regist.setVisibility(View.GONE);
            editTextUsername.setHint("Número de sócio");
        }
        else{
            editTextUsername.setHint("Nome de utilizador");
        }
        // ConstantsNew builds the side menu; the option count it leaves in allOptions decides in
        // correctWeights whether the right pane shows.
        ConstantsNew.configSideMenu(prefs,getApplicationContext(),this,(ListView) findViewById(R.id.listViewMenu),"1");

    }

	/**
	 * finish removes this screen, so the registration screen opens without this one left beneath
	 * it.
	 */
	public void changeToRegistActivity(View v) {
		Intent registScreen = new Intent(getApplicationContext(),
				OnVirtualGymRegistActivity.class);
		startActivity(registScreen);
		finish();

	}

	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		// Removes the Activity marker set by onResume and initAtivity, and the loginUser marker,
		// so the next screen that reads them starts clean.
		prefs.edit().remove("Activity").commit();
		 if (prefs.contains("loginUser")) {
	        	prefs.edit().remove("loginUser").commit();
		 }
	}

	/**
	 * Shows the logged-in layout or the licence-refused layout. tvAppend checks the valid layout's
	 * visibility, so a refused licence also stops card logins. A valid licence reapplies the
	 * side-menu weights; a refused one gives the left pane the full width and hides the menu.
	 */
	public void makeValid(boolean isValid) {
		ListView listViewMenu = (ListView) findViewById(R.id.listViewMenu);
		if (isValid) {

			correctWeights();
			valid.setVisibility(View.VISIBLE);
			listViewMenu.setVisibility(View.VISIBLE);
			invalid.setVisibility(View.GONE);
		} else {

			LinearLayout left = (LinearLayout) findViewById(R.id.linearLayoutLeft);
			LinearLayout right = (LinearLayout) findViewById(R.id.linearLayoutRight);

			LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) left.getLayoutParams();
			lp1.weight = 1f;
			left.setLayoutParams(lp1);
			right.setVisibility(View.GONE);
			valid.setVisibility(View.GONE);
			listViewMenu.setVisibility(View.GONE);
			invalid.setVisibility(View.VISIBLE);
		}
	}


	
	@Override
	public void onDestroy() {
		super.onDestroy();

		unregReceiver();

        // A login or plan load may still be showing its dialog when the screen is destroyed.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
		System.gc();
		Runtime.getRuntime().gc();
	
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
	 * which happens when VendorIDRFID is unset or onPause removed it; the exception is swallowed.
	 */
	public void unregReceiver() {
		try {

			if (broadcastReceiver != null) {
				unregisterReceiver(broadcastReceiver);
			}

		} catch (Exception e) {
		}
	}

	
	/**
	 * getCurrentFocus returns null when no view has focus; the resulting exception is caught and
	 * printed, so the method is safe to call at any time.
	 */
	private void hideKeyboard() {

		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		try {
			if (inputManager.isAcceptingText())

				inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * Retry action for the licence check; it runs the same check initAtivity starts.
	 */
	public void repetirPedido(View v) {
		SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
  		try {
			validateMacAdress();
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	}

	
	/**
	 * Login button handler. In staff mode, a password equal to the update code stored by the
	 * licence check opens the update screen. Any other input goes to the login that matches
	 * tipoLogin, and a tipoLogin that matches neither label does nothing.
	 */
	public void connectToServer_DataBasePT(View v) throws UnsupportedEncodingException, JSONException {

        //Login Funcionario
        if (editTextPassword.getText().toString().equals(Constants.CODIGO_ATUALIZAR_APP)  && flagLoginFunc) {
            editTextPassword.setText("");
            Intent mainScreen = new Intent(getApplicationContext(),
                    OnVirtualGymUpdateApp.class);
            mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainScreen);
        }
        else{
            flagCardRead=false;
            if ( tipoLogin.equals("Credências de entrada na aplicação")) {
                loginWPassword();
            }   else if ( tipoLogin.equals("Número de Sócio")){
                loginWOutPassword();
            }
        }
    }


    /**
     * Checks the password first, then the username, and only then starts loginUser(1) with the
     * spinner shown.
     */
    public void loginWPassword() throws UnsupportedEncodingException, JSONException {
        hideKeyboard();
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        if (editTextPassword.length() == 0) {
            Toast.makeText(this, "Introduza a sua password.", Toast.LENGTH_SHORT).show();
        } else if (editTextUsername.length() == 0) {
            Toast.makeText(this, "Introduza o seu username.", Toast.LENGTH_SHORT).show();
        } else {
            progressBar.setVisibility(View.VISIBLE);

                loginUser(1);

            }
        }

    /**
     * Requires a member number; the login button stays disabled until the response handler enables
     * it again, which blocks a second request while one is running.
     */
    public void loginWOutPassword() throws  JSONException {
        hideKeyboard();
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

         if (editTextUsername.length() == 0) {
            Toast.makeText(this, "Introduz o teu número de sócio.", Toast.LENGTH_SHORT).show();
        } else {

            buttonLogin.setEnabled(false);

            errorMsg = null;
            errorTitle = null;
            progressBar.setVisibility(View.VISIBLE);

            loginUserWOutPassword(1);

            }
        }

    /**
     * Member-number login: posts the number, or with buttonOrCard 2 the card tag, with the MAC
     * address, gym name and typeOfLogin 1 to loginGenericReservation, then handles the answer like
     * loginUser. Unlike loginUser it sends gymName, does not trim the tag, and besides a server
     * title and message it handles only result 0.
     */
    private void loginUserWOutPassword(int buttonOrCard) throws  JSONException {

        if (!isNetworkAvailable()) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            showAlertDialogMessage(
                    getString(R.string.no_conection),
                    getString(R.string.no_con_message));
        } else {
            flagCardRead=false;
            errorMsg = null;
            errorTitle = null;
            progressBar.setVisibility(View.VISIBLE);
            SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);


            JSONObject jsonParams = null;
            StringEntity entity = null;
            jsonParams = new JSONObject();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                macAdressWiFi = getMacAddr();
            }else {
                macAdressWiFi = getMacAddress(getBaseContext());
            }
            // When Wi-Fi gives no address, valorMacAdress is written twice: first the null result,
            // then the Ethernet address.
            prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
            if (macAdressWiFi == null) {
                macAdressWiFi =getMacAddressEthernet();
                prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
            }
            jsonParams.put("macAddress", macAdressWiFi);

            // With a card the username field wins, and the card-only field is read only when
            // username is empty; numSocio keeps the raw read before any conversion.
            if (buttonOrCard == 2) {

                String valorEditText = editTextUsername.getText().toString();
                if (valorEditText.length() == 0) {
                    valorEditText= editTextUsernameRFID.getText().toString();
                }
                numSocio  = valorEditText;
                // TipoRFID DECIMAL converts the read with hex2decimal, whose exceptions are not
                // caught in this method. HEXADECIMALCONV converts a decimal read to hex and keeps
                // the raw text if that fails. Any other value, including an unset key, sends the
                // read unchanged.
                if (prefs.getString("TipoRFID", "Vazio").equals("DECIMAL")) {
                    valorEditText = String.valueOf(CalculationUtilities
                            .hex2decimal(valorEditText));
                }
                else if (prefs.getString("TipoRFID", "Vazio").equals("HEXADECIMALCONV")) {
                    try {
                        valorEditText = CalculationUtilities
                                .decimal2hex(Long.valueOf(valorEditText));
                    } catch (Exception e) {
                    }
                }

                jsonParams.put("tagRFID", valorEditText
                );

            } else {
                jsonParams.put("numSocio", editTextUsername.getText().toString());
            }
            jsonParams.put("gymName", prefs.getString("gymName", ""));
            jsonParams.put("typeOfLogin", 1);
            entity = new StringEntity(jsonParams.toString(), "UTF-8");
            Log.d("Url", Constants.BASE_URL + "apiCalendarAndSchedule.php?method=loginGenericReservation");
            RestClient.postJson(VirtualGymLoginActivity.this,Constants.BASE_URL,
                    "apiCalendarAndSchedule.php?method=loginGenericReservation", entity,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            // Focus returns to the field that the next entry or card read will
                            // use, before the answer is handled.
                            correctFocus();
                            JSONArray json_UserData;
                            JSONObject json = null;
                            String txtResponse = "";
                            try {
                                txtResponse = new String(response, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                prefs.edit().remove("loginUser").commit();
                                editTextUsername.setText("");
                            }try {
                                progressBar.setVisibility(View.GONE);

                                buttonLogin.setEnabled(true);
                                json = new JSONObject(txtResponse);

                                // Resetting the survey ids on each response stops a previous
                                // member's survey from being passed to the next screen.
                                idQuestionariosNPS=null;
                                idTipoQuestionarioNPS =null;
                                if (json.has("questionariosNPS")){
                                    JSONObject questionarioNPS = json.getJSONObject("questionariosNPS");
                                    idQuestionariosNPS = questionarioNPS.getInt("idQuestionarios");
                                    idTipoQuestionarioNPS = questionarioNPS.getInt("idTipoQuestionario");

                                }
                                // Any result other than 1 that carries both title and message
                                // shows the server's own text and stops. Without them, a result of
                                // 0 falls through to the generic failure below.
                                if (Integer.parseInt(json.getString("successLoginGenericReservation")) != 1 ) {

                                    if (json.has("message") && json.has("title")){
                                        showAlertDialogMessage(json.getString("title"), json.getString("message"));
                                        return;
                                    }

                                }
                                if (Integer.parseInt(json.getString("successLoginGenericReservation")) == 0) {
                                    if (buttonOrCard == 2) {
                                        showAlertDialogMessageToast("Falha na leitura do cartão.\nTente novamente.");
                                        return;
                                    } else
                                        showAlertDialogMessage("Falha Login",
                                                "A tua identificação está incorreta.");
                                    return;
                                }
                                else{
                                    // The token is saved before getUser is read, so it is stored
                                    // even if parsing the user array then fails.
                                    prefs.edit().putString("accessToken", json.getString("token")).apply();

                                    editTextUsername.setEnabled(true);
                                    json_UserData = new JSONObject(txtResponse).getJSONArray("getUser");

                                    for (int i = 0; i < json_UserData.length(); i++) {
                                        JSONObject json_plano = json_UserData.getJSONObject(i);
                                        numSocio = json_plano.getString("numSocio");
                                        nome = json_plano.getString("nome");
                                        codigo = json_plano.getString("codigo");
                                        sexo = json_plano.getString("sexo");
                                        idade = json_plano.getString("idade");
                                        dataDeNascimento = json_plano.getString("dataDeNascimento");
                                        id_planoTreino = json_plano.getString("MAX(id_planoTreino)");
                                        numEsquema = json_plano.getString("MAX(numEsquema)");
                                        lastTrainingPlan = json_plano.getString("nomePlano");
                                        lastTrainingPlanDate = json_plano.getString("dataFinalizacaoPlano");

                                        // The server sends a missing plan as the text null;
                                        // nulling numEsquema here makes the count parse below fail
                                        // on purpose.
                                        if (id_planoTreino.equalsIgnoreCase("null")) {
                                            id_planoTreino = null;
                                            numEsquema = null;
                                        }
                                    }



                                }

                            } catch (JSONException e) {

                                e.printStackTrace();
                                errorTitle = "Erro no login";
                                errorMsg = "A tua identificação está incorreta.\nPor favor, tenta novamente.";
                            }

                            // A null or non-numeric numEsquema leaves the count at 0 and sets the
                            // no-plan message, which replaces any login error set above. For
                            // example, MAX(numEsquema) 3 parses to 3, so the member data is saved
                            // and the plan loads.
                            int tamanhoNumEsquema = 0;

                            try {
                                tamanhoNumEsquema = Integer.parseInt(numEsquema);
                            } catch (Exception e) {

                                errorTitle = "Plano inexistente";
                                errorMsg = "Lamentamos, mas não tens plano de treino disponível.\nPor favor dirije-te ao teu treinador.";
                            }

                            if (tamanhoNumEsquema > 0) {
                                SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editorPrefs = prefs.edit();

                                editorPrefs.putString("numSocio", numSocio);
                                editorPrefs.putString("nome", nome);
                                editorPrefs.putString("sexo", sexo);
                                editorPrefs.putString("idade", idade);
                                editorPrefs.putString("dataDeNascimento", dataDeNascimento);
                                editorPrefs.putString("codigo", codigo);
                                editorPrefs.putString("id_planoTreino", id_planoTreino);
                                editorPrefs.putString("numEsquema", numEsquema);
                                // dataFinalizacaoPlano arrives with slashes as day/month/year and
                                // is stored with dashes, the same pattern getTrainingPlans
                                // compares with today's date. A parse failure skips both
                                // LastTrainingPlan keys and is only logged.
                                if (lastTrainingPlan.length() > 0 && lastTrainingPlan != null && !lastTrainingPlan.equals("null")) {
                                    try {
                                        SimpleDateFormat curFormater = new SimpleDateFormat("dd/MM/yyyy");

                                        Date dateObj = curFormater.parse(lastTrainingPlanDate);
                                        SimpleDateFormat postFormater = new SimpleDateFormat(
                                                "dd-MM-yyyy");

                                        lastTrainingPlanDate = postFormater.format(dateObj);
                                        editorPrefs.putString("LastTrainingPlanDate", lastTrainingPlanDate);
                                        editorPrefs.putString("LastTrainingPlan", lastTrainingPlan);
                                    } catch (Exception epx) {
                                        Log.i("Exception : ", epx.getMessage());
                                    }
                                }
                                editorPrefs.commit();
                                // The same response also carries planExercises,
                                // getDataTrainingPlan and getNumberTrainingPlans, which
                                // loadTrainingPlan reads.
                                loadTrainingPlan(json);
                            }

                            if (errorMsg != null) {
                                showAlertDialogMessage(errorTitle, errorMsg);
                            }

                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                            correctFocus();
                            progressBar.setVisibility(View.GONE);
                            buttonLogin.setEnabled(true);
                            Toast.makeText(getBaseContext(),
                                    "Falhou o acesso à internet...",
                                    Toast.LENGTH_LONG).show();
                            // Clearing loginUser and the field lets the next read or entry start a
                            // new login after a network failure.
                            prefs.edit().remove("loginUser").commit();
                            editTextUsername.setText("");

                        }
                    });
        }

    }

	/**
	 * Main login: sends username and password (buttonOrCard 1) or a card tag (2) with the MAC
	 * address and typeOfLogin 1 to loginGenericReservation. On result 1 it saves the token and
	 * member data and passes the response to loadTrainingPlan. Results 0, 2 and 3 show a failure;
	 * for cards this is a toast that also clears the fields and the loginUser marker.
	 */
	public void loginUser(int buttonOrCard) throws JSONException, UnsupportedEncodingException {
		
		if (!isNetworkAvailable()) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			showAlertDialogMessage(getString(R.string.no_conection),getString(R.string.no_con_message));
		} else {
            flagCardRead=false;
            errorMsg = null;
            errorTitle = null;
            JSONObject jsonParams = null;
            StringEntity entity = null;
			progressBar.setVisibility(View.VISIBLE);
			SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

			// ProgressDialog.show throws a RuntimeException when this activity's window can no
			// longer show dialogs. In card mode the fields and loginUser are then cleared and
			// whichever of the class, member or personal-session login screens is on top is
			// started again. In every case this login is abandoned.
			try {
				progressDialog = ProgressDialog.show(VirtualGymLoginActivity.this, "", "A carregar treinos disponíveis.\n\nPor favor aguarde...");
			} catch (RuntimeException e) {

				if (prefs.contains("VendorIDRFID")) {

					prefs.edit().remove("loginUser").commit();
					editTextPassword.setText("");
					editTextUsername.setText("");
					editTextUsernameRFID.setText("");
					if (checkIfExistLoginClassActivityOnStack()) {
						Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
						Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
						mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainScreen);
						finish();
						return;
					}
					if (checkIfExistLoginUserActivityOnStack()) {
						Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
						Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
						mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainScreen);
						finish();
						return;
					}
					if (checkIfExistPtLoginActivityOnStack()) {
						Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
						Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
						mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainScreen);
						finish();
						return;
					}

				}

				return;
			}
			
			try {
			// The dialog is closed as soon as it has been shown; loadTrainingPlan shows its own
			// while the plan loads.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (buttonOrCard == 2) {

				String valorEditText = editTextUsername.getText().toString();
				if (valorEditText.length() == 0) {

					valorEditText = editTextUsernameRFID.getText().toString();

				}

				// Under DECIMAL a read that hex2decimal rejects stops the login with a toast and
				// empties both fields. Under HEXADECIMALCONV a read that is not a decimal number
				// is kept as it is.
				if (prefs.getString("TipoRFID", "Vazio").equals("DECIMAL")) {
					try {
						valorEditText = String.valueOf(CalculationUtilities
								.hex2decimal(valorEditText));
					} catch (NumberFormatException e) {
						progressBar.setVisibility(View.GONE);
						Toast.makeText(getBaseContext(), "Erro ao ler o cartão", Toast.LENGTH_SHORT).show();
						editTextUsername.setText("");
						editTextUsernameRFID.setText("");
						return;
					}
				}
				else if (prefs.getString("TipoRFID", "Vazio").equals("HEXADECIMALCONV")) {
					try {
						valorEditText = CalculationUtilities
								.decimal2hex(Long.valueOf(valorEditText.trim()));
					} catch (Exception e) {
					}
				}

				jsonParams = new JSONObject();

				// trim removes the line break that ended the serial read in tvAppend, along with
				// any surrounding spaces.
				jsonParams.put("tagRFID", valorEditText.trim()
				);

			} else {

				jsonParams = new JSONObject();
				jsonParams.put("username", editTextUsername.getText().toString());

				jsonParams.put("password", editTextPassword.getText().toString());
			}
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                macAdressWiFi = getMacAddr();
            }else {
                macAdressWiFi = getMacAddress(getBaseContext());
            }
            prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
				if (macAdressWiFi == null) {
					macAdressWiFi =getMacAddressEthernet();
	                prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
				}
			jsonParams.put("macAddress", macAdressWiFi);
			jsonParams.put("typeOfLogin", 1);
			entity = new StringEntity(jsonParams.toString(), "UTF-8");		
			} catch (Exception e) {
			
				e.printStackTrace();
			}
			Log.d("Url", Constants.BASE_URL + "apiCalendarAndSchedule.php?method=loginGenericReservation");
			RestClient.postJson(VirtualGymLoginActivity.this,Constants.BASE_URL,
					"apiCalendarAndSchedule.php?method=loginGenericReservation", entity,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            correctFocus();
							JSONArray json_UserData;
							JSONObject json = null;
							String txtResponse = "";
							try {
								txtResponse = new String(response, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
                                prefs.edit().remove("loginUser").commit();
                                editTextUsernameRFID.setText("");
                                editTextPassword.setText("");
                                editTextUsername.setText("");
                            }try {
								progressBar.setVisibility(View.GONE);

								buttonLogin.setEnabled(true);
								json = new JSONObject(txtResponse);

                                idQuestionariosNPS=null;
                                idTipoQuestionarioNPS=null;

                                if (json.has("questionariosNPS")){
                                    JSONObject questionarioNPS = json.getJSONObject("questionariosNPS");
                                    idQuestionariosNPS = questionarioNPS.getInt("idQuestionarios");
                                    idTipoQuestionarioNPS = questionarioNPS.getInt("idTipoQuestionario");

                                }
								// A result other than 1 that carries both title and message shows
								// the server's own text and stops before the codes below are
								// checked.
								if (Integer.parseInt(json.getString("successLoginGenericReservation")) != 1 ) {

                                    if (json.has("message") && json.has("title")){
                                        showAlertDialogMessage(json.getString("title"), json.getString("message"));
                                        return;
                                    }

                                }
                                    // Results 0 and 2 give the wrong-identification message and 3
                                    // says the member number is not active; with a card all three
                                    // give the same read-failure toast. Any other code besides 1
                                    // falls through without member data.
                                    if (Integer.parseInt(json.getString("successLoginGenericReservation")) == 0) {
                                        if (buttonOrCard == 2) {
                                            showAlertDialogMessageToast("Falha na leitura do cartão.\nTente novamente.");
                                            return;
                                        } else
                                            showAlertDialogMessage("Falha no Login",
                                                    "A tua identificação está incorreta.");
                                        return;
                                    } else  if (Integer.parseInt(json.getString("successLoginGenericReservation")) == 2) {
                                    if (buttonOrCard == 2) {
                                        showAlertDialogMessageToast("Falha na leitura do cartão.\nTente novamente.");
                                        return;
                                    } else
                                        showAlertDialogMessage("Falha no Login",
                                                "A tua identificação está incorreta.");
                                    return;
                                }else  if (Integer.parseInt(json.getString("successLoginGenericReservation")) == 3) {
                                    if (buttonOrCard == 2) {
                                        showAlertDialogMessageToast("Falha na leitura do cartão.\nTente novamente.");
                                        return;
                                    } else
                                        showAlertDialogMessage("Falha no Login",
                                                "O seu número de sócio não se encontra ativo.");
                                    return;
                                } else if (Integer.parseInt(json.getString("successLoginGenericReservation")) == 1) {
                                    // The token is stored with apply, before the user array is
                                    // parsed.
                                    prefs.edit().putString("accessToken", json.getString("token")).apply();

									editTextPassword.setEnabled(true);
									editTextUsername.setEnabled(true);
									json_UserData = new JSONObject(txtResponse).getJSONArray("getUser");

									// If getUser holds more than one entry, the last one's values
									// remain in the fields.
									for (int i = 0; i < json_UserData.length(); i++) {
										JSONObject json_plano = json_UserData.getJSONObject(i);
										numSocio = json_plano.getString("numSocio");
										nome = json_plano.getString("nome");
										codigo = json_plano.getString("codigo");
										sexo = json_plano.getString("sexo");
										idade = json_plano.getString("idade");
										dataDeNascimento = json_plano.getString("dataDeNascimento");
										id_planoTreino = json_plano.getString("MAX(id_planoTreino)");
										numEsquema = json_plano.getString("MAX(numEsquema)");
										lastTrainingPlan = json_plano.getString("nomePlano");
										lastTrainingPlanDate = json_plano.getString("dataFinalizacaoPlano");

										if (id_planoTreino.equalsIgnoreCase("null")) {
											id_planoTreino = null;
											numEsquema = null;
										}
									}

								}

							} catch (JSONException e) {

								e.printStackTrace();
								errorTitle = "Erro no login";
								errorMsg = "A tua identificação está incorreta.\nPor favor, tenta novamente.";
							}

							// Same rule as the member-number login: an unparsable numEsquema sets
							// the no-plan message and skips saving. For example, 2 schemes give a
							// count of 2, so the data is saved and the plan loads.
							int tamanhoNumEsquema = 0;

							try {
								tamanhoNumEsquema = Integer.parseInt(numEsquema);
							} catch (Exception e) {

								errorTitle = "Plano inexistente";
								errorMsg = "Lamentamos, mas não tens plano de treino disponível.\nPor favor dirije-te ao teu treinador.";
							}

							if (tamanhoNumEsquema > 0) {
								SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
								SharedPreferences.Editor editorPrefs = prefs.edit();

								// gravar dados do utilizador que efectuou o
								// login
								editorPrefs.putString("numSocio", numSocio);
								editorPrefs.putString("nome", nome);
								editorPrefs.putString("sexo", sexo);
								editorPrefs.putString("idade", idade);
								editorPrefs.putString("dataDeNascimento", dataDeNascimento);
								editorPrefs.putString("codigo", codigo);
								editorPrefs.putString("id_planoTreino", id_planoTreino);
								editorPrefs.putString("numEsquema", numEsquema);
								// The plan date keeps the day-month-year order but changes the
								// separators to dashes, matching the pattern getTrainingPlans uses
								// for today.
								if (lastTrainingPlan.length() > 0 && lastTrainingPlan!=null && !lastTrainingPlan.equals("null")) {

									try {

										SimpleDateFormat curFormater = new SimpleDateFormat("dd/MM/yyyy");

										Date dateObj = curFormater.parse(lastTrainingPlanDate);
										SimpleDateFormat postFormater = new SimpleDateFormat(
												"dd-MM-yyyy");

										lastTrainingPlanDate = postFormater.format(dateObj);
										editorPrefs.putString("LastTrainingPlanDate", lastTrainingPlanDate);
										editorPrefs.putString("LastTrainingPlan", lastTrainingPlan);
									} catch (Exception epx) {
										Log.i("Exception : ", epx.getMessage());
									}

								}
								editorPrefs.commit();
								loadTrainingPlan(json);
							}

							// The later of the two messages wins; a successful plan load leaves
							// errorMsg null and shows nothing.
							if (errorMsg != null) {
								showAlertDialogMessage(errorTitle, errorMsg);
							}

						}

						@Override
						public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                            correctFocus();
							progressBar.setVisibility(View.GONE);
							buttonLogin.setEnabled(true);
							Toast.makeText(getBaseContext(),
									"Falhou o acesso à internet...",
									Toast.LENGTH_LONG).show();
                            // Clearing every field and the loginUser marker lets a new card read
                            // or entry start again after a network failure.
                            prefs.edit().remove("loginUser").commit();
                            editTextUsernameRFID.setText("");
                            editTextPassword.setText("");
                            editTextUsername.setText("");

                        }
					});
		}

	}

	/* Load training Plan */
	public void loadTrainingPlan(JSONObject json) {
		SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

		try {
			// A dialog that cannot be shown abandons the plan load, as in loginUser, but here the
			// personal-session screen is checked before this one.
			progressDialog = ProgressDialog.show(VirtualGymLoginActivity.this, "", "A carregar plano de treino.\n\nPor favor aguarde...");
		} catch (RuntimeException e) {

			

			if (prefs.contains("VendorIDRFID")) {

				prefs.edit().remove("loginUser").commit();
				editTextUsernameRFID.setText("");
				editTextPassword.setText("");
				editTextUsername.setText("");

				if (checkIfExistLoginClassActivityOnStack()) {
					Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
					Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
					mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainScreen);
					finish();
					return;
				}
				if (checkIfExistPtLoginActivityOnStack()) {
					Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
					Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
					mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainScreen);
					finish();
					return;
				}
				if (checkIfExistLoginUserActivityOnStack()) {
					Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
					Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
					mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainScreen);
					finish();
					return;
				}

			}

			return;
		}
		// A list that already holds exercises is removed and a fresh instance taken before
		// filling, so the new plan is built in a new list.
		if (planoTreino.receberTamanho() > 0) {
			planoTreino.removeSingletonInstance();
		}
		planoTreino = ListaPlanoTreino.getSingletonInstance();
		try {

			// The three fill steps each call checkCountHttpResponses once, and the third call
			// closes the dialog and opens the exercise list.
			preencherExerciciosPlanoTreino(json);
			preencherDadosPlanoTreino(json);
			getTrainingPlans(json);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/* Fill list with training Plan */
	public void preencherExerciciosPlanoTreino(JSONObject json) throws JSONException {

		// typePlan picks the exercise kind: 1 TreinoFuncional, 2 CardioFitness, 3 Musculacao, 4
		// Alongamentos. Any other value adds nothing. Only the first character of plano is passed
		// on, and getString throws when any listed key is missing, which ends the fill.
		JSONArray json_planData = json.getJSONArray("planExercises");
		for (int i = 0; i < json_planData.length(); i++) {

			JSONObject json_plano = json_planData.getJSONObject(i);

			switch (Integer.parseInt(json_plano.getString("typePlan"))) {

			// Types 1 and 3 both take series, load, repetitions and interval; type 1 adds tempo,
			// and type 3 adds id_along and numeroMaq.
			case 1:

				
				planoTreino.insereExercicio(new TreinoFuncional(json_plano.getString("plano").charAt(0),
						json_plano.getString("nome"), json_plano.getString("sequencia"), json_plano
								.getString("series"), json_plano.getString("carga"), json_plano
								.getString("repeticoes"), json_plano.getString("intervalo"),
						"", json_plano.getString("especificacao"),
						json_plano.getString("id"), json_plano.getString("descricao"),
						json_plano.getString("tempo"),json_plano.getString("observacoes")));
				break;

			// Cardio takes time, speed, incline level and FCT instead of sets and load.
			case 2:
				planoTreino.insereExercicio(new CardioFitness(json_plano.getString("plano").charAt(0),
						json_plano.getString("nome"), json_plano.getString("sequencia"), json_plano
								.getString("tempo"), json_plano.getString("velocidade"),
						json_plano.getString("inclinacaoNivel"), json_plano.getString("FCT"),
						"", json_plano.getString("especificacao"),
						json_plano.getString("id"),json_plano.getString("observacoes")));
				break;

			case 3:
	
				planoTreino.insereExercicio(new Musculacao(json_plano.getString("plano").charAt(0),
						json_plano.getString("nome"), json_plano.getString("sequencia"), json_plano
								.getString("series"), json_plano.getString("carga"), json_plano
								.getString("repeticoes"), json_plano.getString("intervalo"),
						"", json_plano.getString("especificacao"),
						json_plano.getString("id"), json_plano.getString("descricao"),
						json_plano.getString("id_along"), json_plano.getString("numeroMaq"),json_plano.getString("observacoes")));
				break;

			// Stretching takes only series and time.
			case 4:
				planoTreino.insereExercicio(new Alongamentos(json_plano.getString("plano").charAt(0),
						json_plano.getString("nome"), json_plano.getString("sequencia"), json_plano
								.getString("series"), json_plano.getString("tempo"),
						"", json_plano.getString("especificacao"),
						json_plano.getString("id"), json_plano.getString("descricao"),json_plano.getString("observacoes")));
				break;

			}

		}



        // First of the three counted steps.
        checkCountHttpResponses();
	}

	/* On stop App */
	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	/* On running App */
	protected void onResume() {
        super.onResume();
        hideKeyboard();
		SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		// The Activity marker is set again on each resume, since onBackPressed may have removed
		// it.
		prefs.edit().putInt("Activity", 1).commit();
		prefs.edit().remove("onlyCode").commit();

		// correctPrefs must run before initAtivity so that tipoLogin and the card keys are current
		// when the layout and listeners are chosen.
		correctPrefs();
		initAtivity();
		// Read after initAtivity but before correctWeights below, which splits the panes with it.
		sideMenuSize=prefs.getInt("sideMenuSize", 30);

		editTextUsername.setText("");
		editTextPassword.setText("");
		editTextUsernameRFID.setText("");


		// Same layout rules as returnFromFuncLogin, plus the card prompt: in card-only mode the
		// prompt text shows and every entry field and button is hidden.
		if(prefs.contains("onlyCard")){
            linearLayoutPlanoTreino.setVisibility(View.GONE);
            textViewPasseCartao.setVisibility(View.GONE);
            this.bt_connect.setVisibility(View.VISIBLE);
            this.editTextUsername.setVisibility(View.VISIBLE);
            this.bt_regist.setVisibility(View.VISIBLE);
            editTextUsernameRFID.setVisibility(View.GONE);
            this.editTextPassword.setVisibility(View.VISIBLE);

            if (tipoLogin.equals("Número de Sócio")){
                editTextPassword.setVisibility(View.GONE);
                bt_regist.setVisibility(View.GONE);
                editTextUsername.setHint("Número de sócio");
            }
            else{
                editTextUsername.setHint("Nome de utilizador");
            }

        }else if(prefs.contains("cardAndLogin")){

            if(prefs.contains("visibleLogin")) {
                linearLayoutPlanoTreino.setVisibility(View.GONE);
                textViewPasseCartao.setVisibility(View.GONE);
                this.bt_connect.setVisibility(View.VISIBLE);
                this.editTextUsername.setVisibility(View.VISIBLE);
                this.bt_regist.setVisibility(View.VISIBLE);
                editTextUsernameRFID.setVisibility(View.GONE);
                this.editTextPassword.setVisibility(View.VISIBLE);

                if (tipoLogin.equals("Número de Sócio")){
                    editTextPassword.setVisibility(View.GONE);
                    bt_regist.setVisibility(View.GONE);
                    editTextUsername.setHint("Número de sócio");
                }
                else{
                    editTextUsername.setHint("Nome de utilizador");
                }

            }
            else{
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                linearLayoutPlanoTreino.setVisibility(View.GONE);
                this.textViewPasseCartao.setVisibility(View.VISIBLE);
                textViewPasseCartao.setText("Passe o seu cartão no leitor de cartões.");
                bt_regist.setVisibility(View.GONE);
                editTextUsernameRFID.setVisibility(View.VISIBLE);

                this.bt_connect.setVisibility(View.GONE);
                this.editTextUsername.setVisibility(View.GONE);
                this.bt_regist.setVisibility(View.GONE);
                this.editTextPassword.setVisibility(View.GONE);
                this.editTextUsername.setVisibility(View.GONE);

            }
        }


		if (tipoLogin.equals("Número de Sócio")){
			editTextPassword.setVisibility(View.GONE);
			bt_regist.setVisibility(View.GONE);
			editTextUsername.setHint("Número de sócio");
		}
		else{
			editTextUsername.setHint("Nome de utilizador");
		}

		correctWeights();
        correctFocus();

		// The two fixed strings differ, so useOldMenu defaults to false when the key is unset.
		boolean defValue = false;

		if ("AcademiaDoPro".equals("SampleGym")) {
			defValue = true;
		}


		boolean useOldMenu  = prefs.getBoolean("useOldMenu", defValue);

		if (useOldMenu) {
			linearLayoutOldMenu.setVisibility(View.VISIBLE);
			linearLayoutSeparator.setVisibility(View.VISIBLE);

		}else{
			linearLayoutOldMenu.setVisibility(View.GONE);
			linearLayoutSeparator.setVisibility(View.GONE);

		}



        // The numeric keyboard is used only for member-number mode without a card reader; with a
        // reader configured the username field stays a text field in both modes.
        if (!prefs.contains("VendorIDRFID") ) {
            if (tipoLogin.equals("Número de Sócio")) {
                editTextUsername.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else {
                editTextUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
            }
        }else{
            editTextUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        }

        // The flag is removed before triggerRebirth, so each request causes only one restart.
        if (prefs.contains("restartApp")){
            if(prefs.getBoolean("restartApp", false) == true){
                prefs.edit().remove("restartApp").apply();
                OnVirtualGymConfigureTablet.triggerRebirth(getApplicationContext());
            }
        }


	}

	/**
	 * With more than one menu option the panes split by sideMenuSize; the default 30 gives the
	 * left pane weight 0.7 and the right pane 0.3. With one option or none, the left pane takes
	 * weight 1 and the right pane is hidden.
	 */
	private void correctWeights() {
		LinearLayout left = (LinearLayout) findViewById(R.id.linearLayoutLeft);
		LinearLayout right = (LinearLayout) findViewById(R.id.linearLayoutRight);

		if (ConstantsNew.allOptions.size() > 1) {

			LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) left.getLayoutParams();
			lp1.weight = 1f - (sideMenuSize / 100f);
			left.setLayoutParams(lp1);

			LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) right.getLayoutParams();
			lp2.weight = (sideMenuSize / 100f);
			right.setLayoutParams(lp2);

			right.setVisibility(View.VISIBLE);
		} else {

			LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) left.getLayoutParams();
			lp1.weight = 1f;
			left.setLayoutParams(lp1);
			right.setVisibility(View.GONE);
		}
	}

    /**
     * With visibleLogin the username field gets focus in both login modes; otherwise the card-only
     * field does.
     */
    public void correctFocus() {
        if(prefs.contains("visibleLogin")) {
            if (tipoLogin.equals("Credências de entrada na aplicação")) {
                editTextUsername.requestFocus();
            } else {
                editTextUsername.requestFocus();
            }

            }
        else{
            editTextUsernameRFID.requestFocus();
            }

    }

    /* Store training plan data */
	public void preencherDadosPlanoTreino(JSONObject json) throws JSONException {

		// Each entry overwrites the same keys, so with several entries the last one is kept. Most
		// values gain a leading space; frequency 3, for example, is stored as 3x p/ semana after a
		// space, and Objectivo is stored after the words Programa de.
		JSONArray json_planData = json.getJSONArray("getDataTrainingPlan");
		for (int i = 0; i < json_planData.length(); i++) {

			JSONObject json_dadosPlanoTreino = json_planData.getJSONObject(i);
			String massa_gorda=null;
			// org.json's getString gives the text null for a JSON null, and that is stored as ---
			// instead.
			if (json_dadosPlanoTreino.getString("massa_gorda") == null || json_dadosPlanoTreino.getString("massa_gorda").equalsIgnoreCase("null")) {
				massa_gorda = "---";
			} else {
		 		massa_gorda = json_dadosPlanoTreino.getString("massa_gorda");
	        }

			String patologias = json_dadosPlanoTreino.getString("patologias");


			SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
			SharedPreferences.Editor editorPrefs = prefs.edit();
            
            editorPrefs.putString("programaTreino", "Programa de " + json_dadosPlanoTreino.getString("Objectivo"));
            editorPrefs.putString("metodoTreino", " " + json_dadosPlanoTreino.getString("metodoTreino"));
            editorPrefs.putString("modoAplicacao", " " + json_dadosPlanoTreino.getString("modoAplicacao"));
            editorPrefs.putString("tipoTrabalhoMuscular", " " + json_dadosPlanoTreino.getString("tipoTrabalhoMuscular"));
            editorPrefs.putString("intensidade", " " + json_dadosPlanoTreino.getString("intensidade"));
            editorPrefs.putString("massa_gorda", massa_gorda);
            editorPrefs.putString("frequenciaTreino", " " + json_dadosPlanoTreino.getString("frequencia") + "x p/ semana");
            editorPrefs.putString("observacoesTreino"," " + json_dadosPlanoTreino.getString("observacoes"));
            editorPrefs.putString("professor", " " + json_dadosPlanoTreino.getString("Professor"));
            editorPrefs.putString("inicioPlano",   json_dadosPlanoTreino.getString("inicio"));
            editorPrefs.putString("fimPlano",  json_dadosPlanoTreino.getString("fim"));
            editorPrefs.putString("patologias",patologias);
			editorPrefs.commit();

			Log.i("Error msg", "Entrou2");

		}

        // Second counted step.
        checkCountHttpResponses();
	}

	/* Get other existing trainning plans*/
	public void getTrainingPlans(JSONObject json) throws JSONException {
		// tmpPlanos keeps the bare plan letters for the rotation below, while planos keeps the
		// labelled form saved as listOfPlans.
		StringBuilder tmpPlanos = new StringBuilder();
        JSONArray json_planData = json.getJSONArray("getNumberTrainingPlans");
     	planos = new StringBuilder();
		for (int i = 0; i < json_planData.length(); i++) {

			JSONObject json_numPlanosTreino = json_planData.getJSONObject(i);

			planos.append("PLANO " + json_numPlanosTreino.getString("plano"));
			planos.append(";");
			tmpPlanos.append(json_numPlanosTreino.getString("plano")+";");

		}


		SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		SharedPreferences.Editor editorPrefs = prefs.edit();
        
		editorPrefs.putString("listOfPlans", planos.toString());
		editorPrefs.commit();

        // Both dates use dd-MM-yyyy, the pattern the login stores, so they can be compared as
        // plain text.
        String dateToday =  (String) DateFormat.format("dd-MM-yyyy", new Date().getTime());
        String ultimaEntrada = prefs.getString("LastTrainingPlanDate", "");
        // With no stored date, today's date is stored and used.
        if (ultimaEntrada.length()==0){
            editorPrefs.putString("LastTrainingPlanDate", dateToday);
            editorPrefs.commit();
            ultimaEntrada = dateToday;

        }
        // When the stored date is today and a last plan exists, nothing changes. Otherwise the
        // date becomes today and LastTrainingPlan moves to the plan after it, wrapping to the
        // first. For example, with plans A;B;C a last plan of B becomes C, and C becomes A. A last
        // plan missing from the list stays as it is, and no last plan sets planoTreinoMenu to A.
        if(ultimaEntrada.equalsIgnoreCase(dateToday) && prefs.contains("LastTrainingPlan")){
            Log.i("Datas","As datas são iguais");
        }else {
            editorPrefs.putString("LastTrainingPlanDate", dateToday);
            String temp1 =prefs.getString("LastTrainingPlan", "");
            if (temp1.length()==0){
                editorPrefs.putString("planoTreinoMenu","A");
                editorPrefs.commit();
            }else{

                String[] elements = tmpPlanos.toString().split(";");
                for (int i = 0; i < elements.length ; i++) {
                    Log.i("Datas",elements[i]);
                    if (elements[i].equalsIgnoreCase(temp1)){
                        if (i==(elements.length-1)){
                            editorPrefs.putString("LastTrainingPlan",elements[0]);
                        }
                        else{
                            editorPrefs.putString("LastTrainingPlan",elements[i+1]);
                        }
                    }
                }
            }

            editorPrefs.commit();
        }
        // Third counted step; it opens the exercise list once the other two have run.
        checkCountHttpResponses();
	}

	/* Show an AlertDialog message */
	private void showAlertDialogMessage(String title, String message) {
		SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		

			// OK clears all three fields and the loginUser marker, so the next read or entry
			// starts a new login.
			try {

			AlertDialog.Builder builder = new AlertDialog.Builder(
					VirtualGymLoginActivity.this);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							editTextPassword.setText("");
							editTextUsername.setText("");
							editTextUsernameRFID.setText("");
							prefs.edit().remove("loginUser").commit();

						}
					});


			// set dialog icon
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			AlertDialog alertDialog = builder.create();
			alertDialog.show();

			} catch (RuntimeException e) {

			

			if (prefs.contains("VendorIDRFID")) {

				prefs.edit().remove("loginUser").commit();
				editTextPassword.setText("");
				editTextUsername.setText("");
				editTextUsernameRFID.setText("");

				if (checkIfExistLoginClassActivityOnStack()) {
					Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
					Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
					mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainScreen);
					finish();
				} else if (checkIfExistPtLoginActivityOnStack()) {
					Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
					Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
					mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainScreen);
					finish();
				} else if (checkIfExistLoginUserActivityOnStack()) {

					showAlertDialogMessage("Erro ao ler o cartão","Não foi possível ler o seu cartão.\n\nPor favor tente novamente.");

					Toast.makeText(getBaseContext(), "Erro na leitura do Cartão.\n\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
					Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
					mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainScreen);
					finish();
				}
			}

			return;
			}

	}

	/**
	 * Card failures use a toast that needs no tap, and it clears the same state as the dialog's OK
	 * right away, so the reader is ready for the next card.
	 */
	private void showAlertDialogMessageToast(String message) {
		SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();

		prefs.edit().remove("loginUser").commit();
		editTextPassword.setText("");
		editTextUsername.setText("");
		editTextUsernameRFID.setText("");

	}

	/**
	 * Counts the three fill steps of loadTrainingPlan. On the third it resets to 0, closes the
	 * plan dialog, opens the exercise list with the survey ids when both are set, and finishes
	 * this screen. CLEAR_TOP removes any screens above an exercise list that is already open.
	 */
	public void checkCountHttpResponses(){
		countHttpResponses++;

		if(countHttpResponses==3){
            countHttpResponses=0;
			progressDialog.dismiss();

			Intent listExercisesActivity =  new Intent(getApplicationContext(), VirtualGymListExercisesActivity.class);
			listExercisesActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (idQuestionariosNPS != null && idTipoQuestionarioNPS != null){
                listExercisesActivity.putExtra("idQuestionariosNPS", idQuestionariosNPS);
                listExercisesActivity.putExtra("idTipoQuestionarioNPS", idTipoQuestionarioNPS);
            }
			startActivity(listExercisesActivity);
			finish();

		}
	}

    /**
     * Behaves like the system back key, which also removes the Activity and loginUser markers.
     */
    public void backToChooseMode(View view) {
        hideKeyboard();
        onBackPressed();
    }

	
	@Override
	protected void onPause() {
		super.onPause();
		// The reader's receiver and port are let go while another screen is in front; onResume
		// registers the receiver and asks for the reader again, which opens a new port.
		unregReceiver();
		// Closing the port stops the reads; the closed object stays in serialPort until the next
		// permission grant replaces it.
		if (serialPort != null) serialPort.close();
	}
	
	/**
	 * True whenever an active network exists, without checking whether it is connected yet.
	 */
	private boolean isNetworkAvailable() {

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

    /**
     * Normalises the login keys. visibleLoginSaved and VendorIDRFIDSaved remember the first
     * visibleLogin and VendorIDRFID seen. visibleLogin then follows visibleLoginTipoLogin when
     * that key exists, on for S and off otherwise, and follows visibleLoginSaved when it does not.
     * VendorIDRFID is restored from VendorIDRFIDSaved when usarCartaoTipoLogin is S or unset, and
     * removed otherwise, so turning the card option off keeps the saved vendor id for later.
     */
    public void correctPrefs(){


        tipoLogin = prefs.getString("tipoLogin", "Número de Sócio");
        SharedPreferences.Editor editor = prefs.edit();

        if (!prefs.contains("visibleLoginTipoLogin") && !prefs.contains("visibleLoginTipoLogin2") && !prefs.contains("visibleLoginTipoLogin3") && !prefs.contains("visibleLoginTipoLogin4")){
            if (prefs.contains("visibleLogin") ){
                if (!prefs.contains("visibleLoginSaved")){
                    editor.putString("visibleLoginSaved","YES");

                }
            }
        }

        if (prefs.contains("VendorIDRFID")){
            if (!prefs.contains("VendorIDRFIDSaved")){
                editor.putString("VendorIDRFIDSaved",prefs.getString("VendorIDRFID",""));
            }
        }

       if (prefs.contains("visibleLoginTipoLogin")){
                if (prefs.getString("visibleLoginTipoLogin","S").equals("S")){
                    editor.putString("visibleLogin","YES");

                }
                else{
                    editor.remove("visibleLogin");

                }
        }
        else{
            if (prefs.contains("visibleLoginSaved")){
                editor.putString("visibleLogin","YES");

            }
            else{
                editor.remove("visibleLogin");

            }
        }

       if (prefs.contains("VendorIDRFID") || prefs.contains("VendorIDRFIDSaved")){

            if (prefs.getString("usarCartaoTipoLogin","S").equals("S")){
                editor.putString("VendorIDRFID",prefs.getString("VendorIDRFIDSaved",""));
            }
            else{
                editor.remove("VendorIDRFID");
            }

        }
        // Every change goes through this one editor and is applied only here, so each test above
        // reads the values stored before the call.
        editor.apply();
    }

	/**
	 * Runs the licence check with the current network state.
	 */
	public void validateMacAdress() throws JSONException, UnsupportedEncodingException {
		validateMacAdress( isNetworkAvailable());

	}

	/**
	 * Asks apiUsers.php checkLicenseTablets whether this gym name and MAC address hold a licence.
	 * A result of 1 makes the screen valid and stores two codes from the first array entry: the
	 * staff code in ConstantsNew.LOGIN_FUNCIONARIO_AULAS and the update code that
	 * connectToServer_DataBasePT compares. Any other result, a parse error or a failed request
	 * makes the screen invalid and shows a toast.
	 */
	public void validateMacAdress(final Boolean hasInternet) throws JSONException, UnsupportedEncodingException {
		if (!hasInternet) {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			showAlertDialogMessage(
					getString(R.string.no_conection),
					getString(R.string.no_con_message));
		} else {

			linearLayoutRepeatRequest.setVisibility(View.GONE);
			SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                macAdressWiFi = getMacAddr();
            }else {
                macAdressWiFi = getMacAddress(getBaseContext());
            }

            prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
			if (macAdressWiFi == null) {
				macAdressWiFi =getMacAddressEthernet();
                prefs.edit().putString("valorMacAdress", macAdressWiFi).commit();
			}

			RequestParams params = new RequestParams();
			params.put("method", "checkLicenseTablets");
			params.put("gymName", prefs.getString("gymName", ""));
			params.put("macAddress", macAdressWiFi);

			RestClient.get("apiUsers.php",
					params, new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] response) {

							String txtResponse = "";
							try {
								txtResponse = new String(response, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							try {
								JSONObject json = null;
								json = new JSONObject(txtResponse);
								if (Integer.parseInt(json.getString("successCheckLicenseTablets")) == 1) {
									makeValid(true);
									ConstantsNew.LOGIN_FUNCIONARIO_AULAS = json.getJSONArray("checkLicenseTablets") .getJSONObject(0) .getString("codigo");
                                                                        Constants.CODIGO_ATUALIZAR_APP = json.getJSONArray("checkLicenseTablets") .getJSONObject(0) .getString("codigoConfiguracoes");
								} else {
                                    makeValid(false);
                                    Toast.makeText(getBaseContext(),
                                            "Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.",
                                            Toast.LENGTH_LONG).show();
                                }
							} catch (JSONException e) {
								e.printStackTrace();
                                makeValid(false);
                                Toast.makeText(getBaseContext(),
                                        "Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.",
                                        Toast.LENGTH_LONG).show();
                            }

						}

						@Override
						public void onFailure(int i, Header[] headers,
                                              byte[] bytes, Throwable throwable) {
                            Toast.makeText(getBaseContext(),
                                    "Uso inválido da app. Esta aplicação é de uso exclusivo no clube.\nPor favor, verifique a sua licença junto do fornecedor.",
                                    Toast.LENGTH_LONG).show();
                            makeValid(false);

                        }

					});
		}

	}

    /**
     * MAC lookup used before Android M: null unless Wi-Fi is on and the link is connected or
     * obtaining an address, in which case callers fall back to eth0.
     */
    public String getMacAddress(Context context) {
        WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String macAddress = null;

        if (wimanager.isWifiEnabled()) {

            WifiInfo wifiInfo = wimanager.getConnectionInfo();

            if (wifiInfo != null) {

                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());

                if (state == NetworkInfo.DetailedState.CONNECTED ||
                        state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {

                    macAddress = wifiInfo.getMacAddress();

                }
            }
        }
        return macAddress;

    }

    /**
     * Reads the whole file in chunks of up to 1024 characters, appending only the characters each
     * read returned.
     */
    public static String loadFileAsString(String filePath)
            throws java.io.IOException{
        StringBuffer fileData = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        char[] buf = new char[1024];
        int numRead=0;
        while((numRead=reader.read(buf)) != -1){
            String readData = String.valueOf(buf, 0, numRead);
            fileData.append(readData);
            buf = new char[1024];
        }
        reader.close();
        return fileData.toString();
    }

    /**
     * Keeps the first 17 characters, six two-digit groups and five colons, which drops the line
     * break the file ends with. Returns null when the file cannot be read.
     */
    public String getMacAddressEthernet(){
        String macAdd;
        try {
            macAdd = loadFileAsString("/sys/class/net/eth0/address")
                    .toUpperCase().substring(0, 17);
        } catch (IOException e) {
            macAdd = null;
            e.printStackTrace();
        }
        return macAdd;
    }



    /**
     * Formats wlan0's hardware address as lowercase hex joined by colons, without zero-padding, so
     * bytes 0x00 and 0x1a give 0:1a. Returns empty text when wlan0 has no address, and
     * 02:00:00:00:00:00 when wlan0 is absent or the lookup fails, so it never returns null.
     */
    public static String getMacAddr() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                // only the Wi-Fi interface
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(Integer.toHexString(b & 0xFF) + ":");
               }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
        }
        return "02:00:00:00:00:00";
    }

    UsbManager usbManager;
    /**
     * Action of the permission broadcast; the requests and the receiver filter must use this same
     * string.
     */
    public final String ACTION_USB_PERMISSION = "com.peltelin.AcademiaDoPro.VirtualGymLoginActivity.USB_PERMISSION";
    UsbDevice device;

    /**
     * The reader's open port, set by broadcastReceiver and closed in onPause.
     */
    UsbSerialDevice serialPort = null;


    /**
     * Needs a port that has already been opened; serialPort is null until a reader has been
     * granted.
     */
    public void onClickStop() {
        serialPort.close();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void onClickStart() {
        // Looks for the first attached device whose vendor id equals VendorIDRFID read as a
        // decimal integer and requests access to it. VendorIDRFID must parse as an int; otherwise
        // NumberFormatException reaches the caller.
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        HashMap<String, UsbDevice> deviceList = new HashMap<String, UsbDevice>();
        deviceList = usbManager.getDeviceList();

        if (!deviceList.isEmpty()) {
            Iterator<Map.Entry<String, UsbDevice>> iterator = deviceList.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, UsbDevice> entry = iterator.next();
                device = entry.getValue();

                final int deviceVID = device.getVendorId();

                if (deviceVID != Integer.parseInt(prefs.getString("VendorIDRFID",
                        "0"))) {

                    continue;
                }

                device = entry.getValue();

                PendingIntent pi = PendingIntent.getBroadcast(this, 0,
                        new Intent(ACTION_USB_PERMISSION), 0);

                usbManager.requestPermission(device, pi);
                break;
            }

        }
    }

    /**
     * The serial library calls this with each chunk the reader sends, which need not be a whole
     * tag, and possibly off the UI thread, which is why tvAppend posts its work. Data counts only
     * while ConstantsNew reports this screen on the stack and a reader is configured; it then sets
     * flagCardRead and passes the text on.
     */
    UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {

        @Override
        public void onReceivedData(byte[] bytes) {
            boolean checkResult;
            try {
                checkResult = ConstantsNew.checkIfExistActivityOnStack(VirtualGymLoginActivity.this.getApplicationContext(), "VirtualGymLoginActivity");
            } catch (Exception e) {
               // If the stack check throws, the chunk is dropped.
               return;
            }

            if (checkResult && prefs.contains("VendorIDRFID")) {

                flagCardRead=true;

                String data = null;
                try {
                    data = new String(bytes, "UTF-8");
                    data.concat("/n");
                    tvAppend(editTextUsernameRFID, data);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    };


    /**
     * Handles only the permission answer. When access is granted to a device whose vendor id
     * matches VendorIDRFID, it opens the device as a serial port at 9600 baud, 8 data bits, 1 stop
     * bit, no parity and no flow control, and starts reading into mCallback. Any exception while
     * opening is swallowed.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent
                            .getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
                                    false)) {
                        if (device != null) {

                            try {
                                SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet",
                                        Context.MODE_PRIVATE);
                                int deviceVID = device.getVendorId();
                                if (deviceVID != Integer.parseInt(prefs
                                        .getString("VendorIDRFID", "0"))) {

                                    return;
                                }

                                UsbDeviceConnection connection = usbManager
                                        .openDevice(device);
                                serialPort = UsbSerialDevice.createUsbSerialDevice(
                                        device, connection, 0);
                                if (serialPort != null) {
                                    if (serialPort.open()) {
                                        serialPort.setBaudRate(9600);
                                        serialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                                        serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                                        serialPort.setParity(UsbSerialInterface.PARITY_NONE);
                                        serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
                                        serialPort.read(mCallback);

                                    }
                                }

                            } catch (Exception ex) {

                            }

                        }
                    }
                }
            }
        }
    };

    /**
     * Collects reader chunks on the UI thread until one holds a line break, then starts a card
     * login. For example, chunks 12AB and then 34 with a line break fill the field with 12AB34 and
     * the break, and the second chunk triggers loginUser(2), which trims the tag.
     */
    private void tvAppend(final EditText ftv, final CharSequence ftext) {

        final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A screen whose licence was refused logs nobody in.
                if (valid.getVisibility() != View.VISIBLE) {
                    return;
                }
                // loginUser marks a card login in progress: while it is set, new chunks are
                // dropped, and if the card field is already empty at that moment the marker is
                // cleared so the following read is accepted.
                if (prefs.contains("loginUser")) {


                    if (editTextUsernameRFID.getText().toString().length() == 0) {
                        prefs.edit().remove("loginUser").commit();
                    }

                } else {
                    ftv.append(ftext);

                    if (ftext.toString().contains("\n")) {

                        try {
                            // For TipoRFID DECIMAL the read is only checked here; loginUser converts
                            // it. A NumberFormatException shows "Erro ao ler o cartão" and leaves the
                            // marker unset.
                            if (prefs.getString("TipoRFID", "Vazio").equals("DECIMAL")) {
                                CalculationUtilities.hex2decimal(editTextUsernameRFID.getText().toString());
                            }

                        // Set before the login starts, so chunks arriving during the request are
                        // ignored until a failure, the dialog's OK or the next initAtivity clears
                        // it.
                        prefs.edit().putString("loginUser", "1").commit();

                        loginUser(2);

                    } catch (NumberFormatException ex) {

                        Toast.makeText(getBaseContext(), "Erro ao ler o cartão", Toast.LENGTH_SHORT).show();
                        ftv.setText("");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            }
        });

    }



    /**
     * Checks only the top task, through getRunningTasks(1), and matches its top activity's short
     * name by substring; any error gives false. On newer Android versions getRunningTasks may list
     * only this app's own tasks.
     */
    public Boolean checkIfExistPtLoginActivityOnStack() {

        Boolean checkResult = false;
        try{
            ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> alltasks = am.getRunningTasks(1);

            for (ActivityManager.RunningTaskInfo aTask : alltasks) {

                Log.i("login activity =", "===============================");
                Log.i("login activity =","aTask.baseActivity: " +aTask.baseActivity.flattenToShortString() );
                Log.i("login activity =","aTask.baseActivity: " +aTask.baseActivity.getClassName() );
                Log.i("login activity =","aTask.topActivity: " +aTask.topActivity.flattenToShortString() );
                Log.i("login activity =","aTask.topActivity: " +aTask.topActivity.getClassName() );
                Log.i("login activity =", "===============================");

                if (aTask.topActivity.flattenToShortString().contains("OnVirtualGymPTSessionLogin")) {
                    checkResult = true;
                    break;
                }
            }
        }    catch ( Throwable t ) {
            Log.i("MAINACTIVITY", "Throwable caught: " + t.getMessage(), t );
        }

        return checkResult;

    }

    /**
     * Same top-task check for the class login screen.
     */
    public Boolean checkIfExistLoginClassActivityOnStack() {

        Boolean checkResult = false;
        try{
            ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> alltasks = am.getRunningTasks(1);

            for (ActivityManager.RunningTaskInfo aTask : alltasks) {

                Log.i("login activity =", "===============================");
                Log.i("login activity =","aTask.baseActivity: " +aTask.baseActivity.flattenToShortString() );
                Log.i("login activity =","aTask.baseActivity: " +aTask.baseActivity.getClassName() );
                Log.i("login activity =","aTask.topActivity: " +aTask.topActivity.flattenToShortString() );
                Log.i("login activity =","aTask.topActivity: " +aTask.topActivity.getClassName() );
                Log.i("login activity =", "===============================");

                if (aTask.topActivity.flattenToShortString().contains("VirtualGymLoginClassActivity")) {
                    checkResult = true;
                    break;
                }
            }
        }    catch ( Throwable t ) {
            Log.i("MAINACTIVITY", "Throwable caught: " + t.getMessage(), t );
        }

        return checkResult;

    }

    /**
     * Same top-task check for this screen; the class login screen's name does not contain this
     * exact substring, so it does not match here.
     */
    public Boolean checkIfExistLoginUserActivityOnStack() {

        Boolean checkResult = false;
        try{
            ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> alltasks = am.getRunningTasks(1);

            for (ActivityManager.RunningTaskInfo aTask : alltasks) {
                if (aTask.topActivity.flattenToShortString().contains("VirtualGymLoginActivity")) {
                    checkResult = true;
                    break;
                }
            }
        }    catch ( Throwable t ) {
            Log.i("MAINACTIVITY", "Throwable caught: " + t.getMessage(), t );
        }

        return checkResult;

    }


}
