/*
 * Registers a gym client account from five input fields and reports the server's answer in
 * dialogs. On creation it binds the views, then asks the server whether registration codes may be
 * emailed, and enables or disables the request-code link to match. The register handler checks
 * that every field is filled, validates the username, password and code with regular expressions,
 * and compares the two passwords. It then posts a JSON body built from the fields and the stored
 * gym name. The server's numeric status picks a dialog, and on success the Ok button leads back to
 * a screen chosen by the stored "ModusOperandi" preference.
 */
package com.peltelin.AcademiaDoPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.peltelin.AcademiaDoPro.library.Constants;
import com.peltelin.AcademiaDoPro.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnVirtualGymRegistActivity extends Activity 
{
	static final int DATE_DIALOG_ID = 100;

	ArrayList<String> AllGyms;

	/**
	 * Set together by the registration response handler; a non-null errorMsg at the end of
	 * onSuccess shows a dialog with errorTitle.
	 */
	private String errorMsg;
	private String errorTitle;
	
	private String email;
	private String id_planoTreino;
	private String nome;
	private String numEsquema;
	private String numSocio;


	private ProgressBar progressBar;
	private Button buttonRegist;

	private EditText editTextCustomerNumber;
	private EditText editTextUsername;
	private EditText editTextPassword;
	private EditText editTextRepeatPassword;
	private EditText editTextCustomerRegistCode;
	
	private TextView textViewSendRegisterCode;
	
	/**
	 * Opened by verifyIfPossibleSendEmail and dismissed by whichever of its response callbacks
	 * handles the reply.
	 */
	private ProgressDialog progressdialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_user);
		// Must follow setContentView, because findViewById only finds views in the inflated
		// layout.
		importarAssets();
		getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
	}
	
	public void importarAssets()
	{
		editTextCustomerNumber = (EditText) findViewById(R.id.editTextCustomerNumber);
		editTextUsername = (EditText) findViewById(R.id.editTextUsername);
		editTextPassword = (EditText) findViewById(R.id.editTextPassword);
		editTextRepeatPassword = (EditText) findViewById(R.id.editTextRepeatPassword);
		buttonRegist = (Button) findViewById(R.id.bt_registUser);

		progressBar = (ProgressBar) findViewById(R.id.progressBarRegister);

		
		editTextCustomerRegistCode =  (EditText) findViewById(R.id.editTextCustomerRegistCode);
		
		textViewSendRegisterCode = (TextView) findViewById(R.id.textViewSendRegisterCode);
		// The link stays disabled until the server says codes may be emailed.
		textViewSendRegisterCode.setEnabled(false);
		
	    // Called last because its callbacks write to textViewSendRegisterCode, which must already
	    // be bound.
	    verifyIfPossibleSendEmail();
	}
	
	/** "Voltar", and Ok after a registration: back to the login of the tablet's mode. */
	public void changeToLoginActivity(View v)
	{
		// The default -1 applies when no mode was stored; -1 and any unlisted value skip every
		// branch.
		Integer modus = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).getInt("ModusOperandi", -1);

		// Modes 0, 1 and 6 open a login screen with CLEAR_TOP; modes 2 to 5 only close this
		// screen.
		if(modus == 0){
			startLoginActivity();
		}
		else if(modus == 1){
			startChooseClasses();
		}
		else if(modus == 2){
			finish();
		}
		else if(modus == 3){
			finish();
		}
		else if(modus == 4){
			finish();
		}
		else if(modus == 5){
			finish();
		}
		else if(modus == 6){
			startChoosePT();
		}
		
		// Runs for every mode, so an unset or unknown mode still closes the screen.
		finish();
	}
	
	private void hideKeyboard() 
	{
		InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		try
		{
			// getCurrentFocus can return null when no view has focus; the resulting exception is
			// caught and printed.
			inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void registUser(View v) throws UnsupportedEncodingException, JSONException
	{
		hideKeyboard();

		// length() is the text length, so every one of the five fields must hold at least one
		// character.
		if((editTextCustomerNumber.length() != 0) && (editTextUsername.length() != 0) && (editTextPassword.length() != 0) && (editTextRepeatPassword.length() != 0) && (editTextCustomerRegistCode.length() != 0))
		{
			// The checks run in order (username, password, code, then the password match), and
			// only the first failure is reported.
			if(!isUsernameValid(editTextUsername.getText().toString()))
			{
				showAlertDialogMessage("Nome de Utilizador Inválido", "O seu nome de utilizador tem de conter entre 6 a 30 caracteres.\n\n\nApenas são permitidos os seguintes caracteres:\n\nLetras minúsculas/maiúsculas (a-z);\nNúmeros (0-9);\nUnderscores (_);\nPontos finais (.)");
			}
			else if(!isPasswordValid(editTextPassword.getText().toString()))
			{
				showAlertDialogMessage("Palavra-passe Inválida", "A sua palavra-passe tem de conter pelo menos 8 caracteres.\n\n\nApenas são permitidos os seguintes caracteres:\n\nLetras minúsculas/maiúsculas (a-z);\nNúmeros (0-9);\nCaracteres de pontuação comuns.");
			}
			else if(!isRegistCodeValid(editTextCustomerRegistCode.getText().toString()))
			{
				showAlertDialogMessage("Código de Registo Inválido", "Verifique por favor o seu código de registo. \n\n Pode-nos solicitar o envio do código para o seu email, clicando na opção 'Receber o código de registo no email'\n\n\nCaso tenha dificuldades, poderá contactar um dos elementos do staff do seu clube.\n");
			}
			else if((editTextPassword.getText().toString()).equals(editTextRepeatPassword.getText().toString()))
			{
				// Stays disabled until onSuccess or onFailure of the request re-enables it, which
				// blocks repeated taps while a request is in flight.
				buttonRegist.setEnabled(false);

				errorMsg = null;
				errorTitle = null;

				progressBar.setVisibility(View.VISIBLE);

				registUser();
			}
			else
			{
				Toast.makeText(this, "A palavra-passe tem de ser a mesma.", Toast.LENGTH_SHORT).show();
			}
		}
		else
			Toast.makeText(this, "Por favor, preenche todos os campos.", Toast.LENGTH_SHORT).show();
	}

	public void registUser() throws JSONException, UnsupportedEncodingException
	{
		// errorTitle is not cleared here, but every path in onSuccess that sets errorMsg also sets
		// errorTitle.
		errorMsg = null;

		JSONObject jsonParams = new JSONObject();

		SharedPreferences sp = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		String gymName = sp.getString("gymName", "");
		
		// Keep the part of the gym name after the last "- "
		int pos = gymName.lastIndexOf("- ") + 1;

		// For "Gym - North", lastIndexOf returns 4 and pos is 5; trimming drops the separator's
		// space, so "North" is sent. With no "- " pos is 0 and the whole name is sent, which is ""
		// when the preference is unset.
		String resultGymName = gymName.substring(pos).trim();
		jsonParams.put("gymName", resultGymName);

		jsonParams.put("numSocio", editTextCustomerNumber.getText().toString());
		jsonParams.put("username", editTextUsername.getText().toString());
		jsonParams.put("password", editTextPassword.getText().toString());
		// Uppercased so the server receives the same form that isRegistCodeValid checked.
		jsonParams.put("codigoRegisto", (editTextCustomerRegistCode.getText().toString()).toUpperCase());

		// The JSON text is encoded as UTF-8 so that password characters such as º and ª keep their
		// form in the body.
		StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

		// The post is asynchronous: this method returns at once, and one of the two callbacks
		// below runs when the reply or error arrives.
		RestClient.postJson(this, Constants.BASE_URL, "apiUsers.php?method=registClient", entity, new AsyncHttpResponseHandler() 
		{
			@Override
			public void onSuccess(int statusCode , Header[] headers ,byte[] response)
			{
				String stringResponse = "";
				try {
					// If decoding fails, stringResponse stays "", the JSONObject constructor below
					// throws, and the catch block sets the error dialog.
					stringResponse = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				progressBar.setVisibility(View.GONE);
				buttonRegist.setEnabled(true);

				try 
				{
					// The status arrives as a string and is parsed again for each comparison;
					// codes 1 to 6 each map to their own dialog.
					String res = new JSONObject(stringResponse).getString("success");
					// A response without a getUser array throws here for every status, even 1, so
					// control goes to the catch block and its error dialog appears.
					JSONArray json_UserData = new JSONObject(stringResponse).getJSONArray("getUser");

					if(Integer.parseInt(res)==1)
					{
						// Only this status reaches the non-cancelable dialog whose Ok button
						// navigates away.
						showAlertDialogMessageOk("Registo realizado com sucesso", "A sua conta foi registada com sucesso.");
					}
					else if(Integer.parseInt(res)==0)
					{
						showAlertDialogMessage("Falhou o Registo", "Lamentamos, mas não foi possível efetuar o registo.\n");
						// Returning skips the errorMsg check below, so only this failure dialog is
						// shown.
						return;
					}
					else if(Integer.parseInt(res)==2)
					{
						showAlertDialogMessage("Falhou o Registo", "Lamentamos, mas este número de sócio ainda não se encontra registado no software.\n\nPor favor, fale com o seu treinador para o adicionar.");
						return;
					}
					else if(Integer.parseInt(res)==3)
					{
						showAlertDialogMessage("Falhou o Registo", "Lamentamos, mas este número de sócio já possui uma conta registada no software.\n\nVerifique se está a colocar o seu número de sócio corretamente.");
						return;
					}
					else if(Integer.parseInt(res)==4)
					{
						showAlertDialogMessage("Falhou o Registo", "Lamentamos, mas este nome de utilizador já pertence a outro sócio.\n\nPor favor, escolha outro nome de utilizador.");
						return;
					}
					else if(Integer.parseInt(res)==5)
					{
						showAlertDialogMessage("Falhou o Registo", "Lamentamos, mas o código de registo introduzido não é válido.\n\nPor favor, confirme o seu código de registo.");
						return;
					}
					else if(Integer.parseInt(res)==6)
					{
						showAlertDialogMessage("Falhou o Registo", "Lamentamos, mas o seu número de sócio encontra-se inativo.\n\nPor favor, regularize a sua situação.");
						return;
					}
					else
					{
						// For an unlisted status, a dialog appears only if getUser is empty; for
						// example, status 7 with one user entry shows nothing.
						if(json_UserData.length() == 0)
						{
							errorTitle = "Erro";
							errorMsg = "ocorreu um erro!";
						}
					}
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
					errorTitle = "Error regist";
					errorMsg = "ocorreu um erro!";
				}
				// Only errorMsg decides whether a dialog appears. The catch block sets it too, so a
				// parse error shows the error dialog.
				if(errorMsg != null)
					showAlertDialogMessage(errorTitle, errorMsg);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) 
			{
				// Runs on network errors and non-2xx replies, and restores the controls so the
				// user can retry.
				progressBar.setVisibility(View.GONE);
				buttonRegist.setEnabled(true);

				showAlertDialogMessage("Falha de Comunicação", "Lamentamos, houve um problema de comunicação com o servidor.\n\nPor favor, tente novamente.");
			}
		});
	}

	public void requestRegCode(View v)
	{
		// This screen is not finished, so going back from the request-code screen returns here
		// with the fields still filled.
		Intent registScreen = new Intent(this, VirtualGymRequestRegistCodeActivity.class);
		startActivity(registScreen);
	}
	
	/**
	 * Ok only closes the dialog, and the user stays on the form to correct it.
	 */
	private void showAlertDialogMessage(String title, String message) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id)
			{}
		});
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	private void showAlertDialogMessageOk(String title, String message) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the back key cannot dismiss it; only Ok, which navigates away, closes
		// it.
		builder.setCancelable(false);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// null is passed because changeToLoginActivity does not use its View argument.
				changeToLoginActivity(null);
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_info);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	public void startChooseClasses()
	{
		Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginClassActivity.class);
	    // With CLEAR_TOP, if the login screen is already in the task, the activities above it are
	    // removed rather than a second copy being stacked.
	    mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(mainScreen);
	    finish();
	}
	
	public void startChoosePT() {
	    Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
	    mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(mainScreen);
	    finish();
	} 
	
	public void startLoginActivity() 
	{
	    Intent mainScreen = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
	    mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(mainScreen);
	    finish();
	} 
	
	//USERNAME VALIDATION
    public static boolean isUsernameValid(String username) 
    {
    	boolean isValid = false;
		
		//USERNAME EXPRESSION
		String expression = "^[A-Za-z\\d_.]{6,30}$";
		
		CharSequence inputStr = username;
		
		// CASE_INSENSITIVE changes no result here because both letter cases are already listed in
		// the class.
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
	
		if(matcher.matches())
		{
			isValid = true;
		}
		return isValid;
    }
    
  //PASSWORD VALIDATION
    public static boolean isPasswordValid(String password) 
    {
		boolean isValid = false;
		
		//PASSWORD EXPRESSION  (a-z A-Z 0-9 @$!%*#?/^-&  .,;=()/~^ºª+)
		String expression = "^[A-Za-z\\d@$!%*#?\\-&_.,;=()/~^ºª+ ]{8,}$";
		
		CharSequence inputStr = password;
		
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		
		if(matcher.matches())
			{
				isValid = true;
			}
		return isValid;
	}
    
    //REGIST CODE VALIDATION
    public static boolean isRegistCodeValid(String code)	
    {
		boolean isValid = false;
		
		// At least 6 uppercase letters or digits
		String expression = "^[A-Z0-9]{6,}$";
		
		// Uppercasing first lets a lowercase entry pass: "ab12cd" becomes "AB12CD" and matches,
		// while "ab12" fails the length.
		CharSequence inputStr = code.toUpperCase();

		Pattern pattern = Pattern.compile(expression);
		Matcher matcher = pattern.matcher(inputStr);
		
		if(matcher.matches())
			isValid = true;
		return isValid;
	}
    public void verifyIfPossibleSendEmail()
    {
	
		// A modal progress dialog covers the form while the server is asked whether it emails
		// registration codes.
		progressdialog = ProgressDialog.show(OnVirtualGymRegistActivity.this, "", "A carregar dados...");

		RequestParams params = new RequestParams();

		RestClient.get("api.php?method=getSendEmailToClients", params, new AsyncHttpResponseHandler() 
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) 
			{
				String stringResponse = "";
				
				try 
				{
					stringResponse = new String(response, "UTF-8");
				} 
				catch (UnsupportedEncodingException e) 
				{
					e.printStackTrace();
				}
				
				JSONObject statustype;
				try 
				{
					statustype = new JSONObject(stringResponse);
					
					// A value of 0 keeps the link disabled and tells the user to get the code at
					// the club's reception; 1 enables the link.
					if(Integer.parseInt(statustype.getString("successGetSendEmailToClients")) == 0) //NAO ENVIA EMAIL
					{
						if(progressdialog != null)
							progressdialog.dismiss();
						
						textViewSendRegisterCode.setEnabled(false);
					    textViewSendRegisterCode.setText("Obtenha o código de registo na receção do seu clube");
						
					}
					else if(Integer.parseInt(statustype.getString("successGetSendEmailToClients")) == 1)//ENVIA EMAIL
					{
						if(progressdialog != null)
							progressdialog.dismiss();
						textViewSendRegisterCode.setEnabled(true);
						textViewSendRegisterCode.setText("Receber o código de registo no seu email?");
					}
				}
				catch (JSONException e) {
					// A reply that cannot be parsed gets the same fallback as status 0.
					progressdialog.dismiss();

					e.printStackTrace();
					textViewSendRegisterCode.setEnabled(false);
				    textViewSendRegisterCode.setText("Obtenha o código de registo na receção do seu clube");

				}
				
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) 
			{
				// A network failure also falls back to the reception message with the link
				// disabled.
				progressdialog.dismiss();
				
				textViewSendRegisterCode.setEnabled(false);
			    textViewSendRegisterCode.setText("Obtenha o código de registo na receção do seu clube");
			   
			}
		}); 
    }
}
