/*
 * Runs a screen where an identified gym member books a personal-training session with a trainer by
 * tapping a tile for one of the offered durations. onCreate reads the member, trainer and
 * durations from the Intent. It then builds the tile grid either from a payment-id-to-duration map
 * (versionOfPt 1) or from a plain list of durations (any other value), and each path posts to its
 * own booking endpoint. A shared-preferences flag "reserva", cleared in onCreate and set on the
 * first tap, lets only one booking request start per screen. The server's answer is shown in a
 * modal dialog whose Ok button, like the inactivity timer and the back key, closes the screen and
 * may return to OnVirtualGymPTSessionLogin depending on the logOutMode and ModusOperandi
 * preferences. With the use_printer preference on, a PrinterJobTicket task prints a ticket in the
 * background; a failed print is retried up to twice when versionOfPt is not 0, or followed by a
 * removal request when it is 0.
 */
package com.peltelin.AcademiaDoPro;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.peltelin.AcademiaDoPro.lazyImages.ImageLoaderImageProf;
import com.peltelin.AcademiaDoPro.library.Constants;
import com.peltelin.AcademiaDoPro.library.LayoutUtilities;
import com.peltelin.AcademiaDoPro.library.RestClient;
import com.peltelin.AcademiaDoPro.printerLibrary.ClientPrinter;
import com.peltelin.AcademiaDoPro.printerLibrary.StrategyPrinterContext;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle order matters for the timer: onResume starts the 15-second countdown, every touch
 * restarts it through onUserInteraction, and onStop cancels it so a stopped screen is not finished
 * by a leftover callback.
 */
public class OnVirtualGymPtSession extends Activity{
	/**
	 * Selects the booking flow: 1 means duracaoAulaPt and the addReservationOfPt endpoint with a
	 * payment id; any other value means duracaoAulaPtList and addReservationOfPtOld.
	 */
	private int versionOfPt;
	/**
	 * Version 1 durations keyed by payment id; each value is the number shown on a tile and its
	 * key is sent back as idPagamento.
	 */
	HashMap<String,String> duracaoAulaPt;
	/**
	 * Durations for versions other than 1, one tile per entry, shown in list order.
	 */
	ArrayList<String> duracaoAulaPtList;
	/**
	 * numeroFuncinario is the trainer id used for the photo URL and both booking requests;
	 * changeEmp replaces it, so a booking uses the trainer selected last.
	 */
	private String nomeUser,numeroSocio, numeroFuncinario, nickName;
	/**
	 * Shared by both booking methods and PrinterJobTicket; each booking replaces it with a new
	 * spinner, and PrinterJobTicket dismisses the one it finds here.
	 */
	private ProgressDialog progressDialog; 
	private TextView textViewNomeSocio,textViewNumSocio,textViewNomeProf;
	private ImageView imageViewFoto;
	public ImageLoaderImageProf imageLoader;
	/**
	 * Counts print retries in PrinterJobTicket.onPostExecute: values 0 and 1 allow another
	 * attempt, so a ticket is tried at most three times; a successful print sets it back to 0.
	 */
	public int condicaoParagem= 0;
	/**
	 * Milliseconds without input, 15 seconds, before disconnectCallback closes the screen.
	 */
	public long DISCONNECT_TIMEOUT = 15000;

	/**
	 * Reads the extras, clears the booking lock, loads the trainer's photo and labels, then builds
	 * the grid for the flow chosen by versionOfPt; the photo URL, the labels and the grid all
	 * depend on the extras, so they are read first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pt_session);

		
		Bundle b= getIntent().getExtras();
        // The NPS survey is shown only when both ids are present; Bundle.getInt would return 0 for
        // a missing key, so the containsKey checks keep absent ids from being passed on.
        if (b!=null&&b.containsKey("idQuestionariosNPS")&&b.containsKey("idTipoQuestionarioNPS")){
	        int idQuestionariosNPS= b.getInt("idQuestionariosNPS");
			int idTipoQuestionarioNPS= b.getInt("idTipoQuestionarioNPS");
	     	
			LayoutUtilities.showNPSInquiry(this,idQuestionariosNPS,idTipoQuestionarioNPS);
        }
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// The extra must hold a numeric string; "1" selects the map-based flow and any other
			// number the list-based one.
			versionOfPt = Integer.parseInt(bundle.getString("versionOfPt"));
			numeroSocio = bundle.getString("numeroSocio");
			numeroFuncinario = bundle.getString("numeroFuncinario");
			nomeUser = bundle.getString("nomeUser");
			nickName = bundle.getString("nickName");

			if (versionOfPt==1){
				// Both versions read the same "mylist" extra but cast it to different types, so
				// the sender must match the collection type to versionOfPt.
				duracaoAulaPt = (HashMap<String,String>)getIntent().getSerializableExtra("mylist");
			}else{
			    duracaoAulaPtList = (ArrayList<String>) getIntent().getSerializableExtra("mylist");
			}
		}

		// remover reserva
		final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		// Clearing the flag re-enables tile taps: each tile click sets reserva before sending, and
		// nothing else in this class removes it, so later taps on this screen are ignored.
		prefs.edit().remove("reserva").commit();

		imageLoader=new ImageLoaderImageProf(this);
		imageLoader.clearCache();
		
		textViewNomeSocio = (TextView)findViewById(R.id.textViewNomeSocio);
		textViewNumSocio = (TextView)findViewById(R.id.textViewNumSocio);
		textViewNomeProf = (TextView)findViewById(R.id.textViewNomeProf);
		imageViewFoto =(ImageView)findViewById(R.id.imageViewFoto);
		
		// Parsing the id drops leading zeros, so a numeroFuncinario of "0042" loads 42.jpg; the id
		// must be a numeric string.
		String imageUrl = "https://cdn.gym-platform.example/images/club/users/employees/" + Integer.parseInt(numeroFuncinario)+  ".jpg";
		imageLoader.DisplayImage(imageUrl, imageViewFoto);
		
		textViewNumSocio.setText(numeroSocio);
		textViewNomeSocio.setText(nomeUser);
		
		// The member's name is shown only when the showName preference is exactly "Sim"; the
		// default "Não" hides it and leaves only the member number.
		if (prefs.getString("showName", "Não").equals("Sim")){// config parameter
			textViewNomeSocio.setVisibility(View.VISIBLE);
		}else{
			textViewNomeSocio.setVisibility(View.GONE);
		}
		
		textViewNomeProf.setText(nickName);
		// Each builder reads only the collection filled for its version above, so this branch must
		// agree with the one in the bundle handling.
		if(versionOfPt==1){
			configureGridLayoutNew();			
		}else{
			configureGridLayoutOld();			
		}
		
		
		LinearLayout  imageButtonChangeEmp  =(LinearLayout )   this.findViewById(R.id.imageButtonChangeEmp);
		// otherEmpIDs and otherEmpDescs are read as parallel lists by index; with one trainer or
		// none there is nothing to switch to, so the button is hidden.
		if(OnVirtualGymPTSessionLogin.otherEmpIDs.size()<=1)
			imageButtonChangeEmp.setVisibility(View.GONE);
		else
		imageButtonChangeEmp.setOnClickListener(new View.OnClickListener()
		{@Override
		public void onClick(View v)
		{
			changeEmp();
		}
		}
		);


	}
	/**
	 * The chosen index picks both the id and the label from the parallel lists on
	 * OnVirtualGymPTSessionLogin; the new id is used by any booking made afterwards, and the photo
	 * is reloaded with the same URL pattern as in onCreate.
	 */
	private void changeEmp(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Escolha um funcionário")
				.setItems(OnVirtualGymPTSessionLogin.otherEmpDescs.toArray(new CharSequence[OnVirtualGymPTSessionLogin.otherEmpDescs.size()]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						numeroFuncinario =OnVirtualGymPTSessionLogin.otherEmpIDs.get(which);
						textViewNomeProf .setText(OnVirtualGymPTSessionLogin.otherEmpDescs.get(which));

						String imageUrl = "https://cdn.gym-platform.example/images/club/users/employees/" +Integer.parseInt(numeroFuncinario) +  ".jpg";
						imageLoader.DisplayImage(imageUrl, imageViewFoto);
					}
				});
		builder.create().show();
	}

	/**
	 * Starts the countdown each time the screen becomes visible again, pairing with
	 * stopDisconnectTimer in onStop.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		resetDisconnectTimer();
	}

	/**
	 * Rebuilds the grid from duracaoAulaPt: the column count comes from the screen width, the tile
	 * size from how many durations there are, and each tile gets a click handler that starts at
	 * most one booking.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void configureGridLayoutNew(){

		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		GridLayout gl = (GridLayout) findViewById(R.id.mainGridLayout);
		// Removing old tiles first means a second call replaces the grid instead of appending to
		// it.
		gl.removeAllViews();

		int numAulas = duracaoAulaPt.size();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int comprimentoEcra = metrics.widthPixels;
		if(numAulas<=3){
			// The integer division runs before the conversion to float, and Math.round(n - 0.5)
			// returns n for a whole n, so the column count is the width divided by the divisor,
			// rounded down. With 1280 px: 1280/270 = 4, 4 - 0.5 = 3.5, which rounds to 4 columns.
			float val = comprimentoEcra/270;
			int nColuna = Math.round((float) (val - 0.5));	
			gl.setColumnCount(nColuna);
		}else if(numAulas<=4){
			int nColuna = Math.round((float) (((float)(comprimentoEcra/270)) - 0.5));
			gl.setColumnCount(nColuna);
		}else if(numAulas<=6){
			// Larger lesson counts use smaller divisors so more, smaller tiles fit per row; for
			// example 7 durations on a 1280 px screen give 1280/218 = 5 columns.
			int nColuna = Math.round((float) (((float)(comprimentoEcra/240)) - 0.5));
			gl.setColumnCount(nColuna);
		}else if(numAulas<=8){
			int nColuna = Math.round((float) (((float)(comprimentoEcra/218)) - 0.5));
			gl.setColumnCount(nColuna);
		}else if(numAulas<=10){
			int nColuna = Math.round((float) (((float)(comprimentoEcra/204)) - 0.5));
			gl.setColumnCount(nColuna);
		}else{
			int nColuna = Math.round((float) (((float)(comprimentoEcra/185)) - 0.5));
			gl.setColumnCount(nColuna);
		}
		// Fill the GridLayout with one tile per lesson duration
		Iterator it = duracaoAulaPt.entrySet().iterator();
		// Tiles follow the map's iteration order, which HashMap does not define, so the order on
		// screen need not match the order the sender filled it in.
		while(it.hasNext()){
			final Map.Entry pair = (Map.Entry)it.next();

			View vi = inflater.inflate(R.layout.grid_layout, null);
			LinearLayout mainLinearLayout = (LinearLayout) vi.findViewById(R.id.mainLinearLayout);
			Resources r = getResources();
			ViewGroup.LayoutParams params = mainLinearLayout.getLayoutParams();


			TextView text =  (TextView) vi.findViewById(R.id.text);			
			// Width, height and a 50 dp text size are converted to pixels for the current density;
			// counts of 11 or more match no branch, so those tiles keep the size and text size
			// from their layout file.
			if(numAulas==1){
				params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,333, r.getDisplayMetrics());
				params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,250, r.getDisplayMetrics());

				float b = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50, getResources().getDisplayMetrics());
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, b);
			}else if(numAulas==2){
				params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,266, r.getDisplayMetrics());
				params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,200, r.getDisplayMetrics());

				float b = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50, getResources().getDisplayMetrics());
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, b);
			}else if(numAulas==3||numAulas==4){
				params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,240, r.getDisplayMetrics());
				params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,180, r.getDisplayMetrics());

				float b = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50, getResources().getDisplayMetrics());
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, b);
			}else if(numAulas==5||numAulas==6){
				params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,213, r.getDisplayMetrics());
				params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,160, r.getDisplayMetrics());

				float b = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50, getResources().getDisplayMetrics());
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, b);
			}else if(numAulas==7||numAulas==8){
				params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,193, r.getDisplayMetrics());
				params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,145, r.getDisplayMetrics());

				float b = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50, getResources().getDisplayMetrics());
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, b);
			}else if(numAulas==10||numAulas==9){
				params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,179, r.getDisplayMetrics());
				params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,130, r.getDisplayMetrics());

				float b = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50, getResources().getDisplayMetrics());
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, b);
			}

			mainLinearLayout.setLayoutParams(params);

			// Padding is given in raw pixels, not dp, shrinking from 15 to 10 as the tile count
			// grows.
			if(numAulas<=4){
				vi.setPadding(15,15,15,15);
			}else if(numAulas<=6){
				vi.setPadding(12,12,12,12);
			}else{
				vi.setPadding(10,10,10,10);
			}

			// The apostrophe marks minutes: a value "45" shows as 45', and insertReservationOfPt
			// splits on it to send "45" back.
			text.setText( pair.getValue().toString()+ "'");
			vi.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
					// Check-then-set on the reserva flag lets only the first tap start a request;
					// commit writes synchronously, so the flag is stored before the request is
					// sent.
					if(!prefs.contains("reserva")){
						prefs.edit().putString("reserva", "1").commit();// colocar a reserva
						// The map key is the payment id the server links to this duration.
						insertReservationOfPt(text.getText().toString(),pair.getKey().toString());
					}
				}
			});
			gl.addView(vi);
		}
	}
	
	/**
	 * Same column and tile sizing as configureGridLayoutNew, but tiles come from duracaoAulaPtList
	 * in list order and a click sends only the duration.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void configureGridLayoutOld(){
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		GridLayout gl = (GridLayout) findViewById(R.id.mainGridLayout);
		gl.removeAllViews();

		int numAulas = duracaoAulaPtList.size();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int comprimentoEcra = metrics.widthPixels;
		if(numAulas<=3){
			float val = comprimentoEcra/270;
			int nColuna = Math.round((float) (val - 0.5));	
			gl.setColumnCount(nColuna);
		}else if(numAulas<=4){
			int nColuna = Math.round((float) (((float)(comprimentoEcra/270)) - 0.5));
			gl.setColumnCount(nColuna);
		}else if(numAulas<=6){
			int nColuna = Math.round((float) (((float)(comprimentoEcra/240)) - 0.5));
			gl.setColumnCount(nColuna);
		}else if(numAulas<=8){
			int nColuna = Math.round((float) (((float)(comprimentoEcra/218)) - 0.5));
			gl.setColumnCount(nColuna);
		}else if(numAulas<=10){
			int nColuna = Math.round((float) (((float)(comprimentoEcra/204)) - 0.5));
			gl.setColumnCount(nColuna);
		}else{
			int nColuna = Math.round((float) (((float)(comprimentoEcra/185)) - 0.5));
			gl.setColumnCount(nColuna);
		}
		// Fill the GridLayout with one tile per lesson duration
		for(String ci : duracaoAulaPtList){
			// Each entry gets its own inflated tile; the grid assigns positions row by row from
			// the column count set above.
			View vi = inflater.inflate(R.layout.grid_layout, null);
			LinearLayout mainLinearLayout = (LinearLayout) vi.findViewById(R.id.mainLinearLayout);
			Resources r = getResources();
			ViewGroup.LayoutParams params = mainLinearLayout.getLayoutParams();


			final TextView text =  (TextView) vi.findViewById(R.id.text);			
			float heightInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10, getResources().getDisplayMetrics());
			if(numAulas==1){
				params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,333, r.getDisplayMetrics());
				params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,250, r.getDisplayMetrics());

				float b = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50, getResources().getDisplayMetrics());
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, b);
			}else if(numAulas==2){
				params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,266, r.getDisplayMetrics());
				params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,200, r.getDisplayMetrics());

				float b = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50, getResources().getDisplayMetrics());
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, b);
			}else if(numAulas==3||numAulas==4){
				params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,240, r.getDisplayMetrics());
				params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,180, r.getDisplayMetrics());

				float b = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50, getResources().getDisplayMetrics());
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, b);
			}else if(numAulas==5||numAulas==6){
				params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,213, r.getDisplayMetrics());
				params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,160, r.getDisplayMetrics());

				float b = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50, getResources().getDisplayMetrics());
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, b);
			}else if(numAulas==7||numAulas==8){
				params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,193, r.getDisplayMetrics());
				params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,145, r.getDisplayMetrics());

				float b = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50, getResources().getDisplayMetrics());
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, b);
			}else if(numAulas==10||numAulas==9){
				params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,179, r.getDisplayMetrics());
				params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,130, r.getDisplayMetrics());

				float b = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50, getResources().getDisplayMetrics());
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, b);
			}

			mainLinearLayout.setLayoutParams(params);

			if(numAulas<=4){
				vi.setPadding(15,15,15,15);
			}else if(numAulas<=6){
				vi.setPadding(12,12,12,12);
			}else{
				vi.setPadding(10,10,10,10);
			}

			// A list entry "30" becomes tile text 30', which insertReservationOfPtOld cuts back to
			// "30".
			text.setText(ci + "'");
			vi.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
					// Same one-booking lock as the map-based grid, shared through the same
					// preference key.
					if(!prefs.contains("reserva")){
						prefs.edit().putString("reserva", "1").commit();// colocar a reserva
						insertReservationOfPtOld(text.getText().toString());
					}
				}
			});
			// finally, add the inflated view to the layout
			gl.addView(vi);
		}
	}
	/**
	 * Removing the pending callback before posting keeps at most one countdown queued, so each
	 * call restarts the full 15 seconds.
	 */
	public void resetDisconnectTimer(){
		disconnectHandler.removeCallbacks(disconnectCallback);
		disconnectHandler.postDelayed(disconnectCallback, DISCONNECT_TIMEOUT);
	}

	/**
	 * Only cancels; the next onResume or touch starts a new countdown.
	 */
	public void stopDisconnectTimer(){
		disconnectHandler.removeCallbacks(disconnectCallback);
	}


	/**
	 * Used only to schedule disconnectCallback; handleMessage is empty because no messages are
	 * sent to it. Built with the no-argument constructor when the activity is created, so it posts
	 * to that thread's looper.
	 */
	private Handler disconnectHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
		}
	};

	// Leaves the session after a period without user interaction
	private Runnable disconnectCallback = new Runnable(){
		@Override
		public void run() {
			// ptSession is stored as SIM before leaving, the same value the result dialogs write
			// when their Ok button is pressed.
			final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
			prefs.edit().putString("ptSession", "SIM").apply();

			// Returns to OnVirtualGymPTSessionLogin only when logOutMode is "Área seleccionada",
			// which is also the default when unset, or ModusOperandi is 6; CLEAR_TOP drops any
			// activities above an existing login screen.
			String tipoLogOut = prefs.getString("logOutMode", "Área seleccionada");
			Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);
			if (tipoLogOut.equals("Área seleccionada")||ModusOperandi==6) {
				Intent i = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
			// finish runs in every case, so the screen is always closed once the timeout fires.
			finish();
		}
	};

	/**
	 * Every touch or key event restarts the countdown, so the screen closes only after 15 seconds
	 * with no input.
	 */
	@Override
	public void onUserInteraction(){
		resetDisconnectTimer();
	}

	/**
	 * Cancelling here keeps a callback queued before the stop from finishing the activity while it
	 * is not visible.
	 */
	@Override
	public void onStop() {
		super.onStop(); 
		stopDisconnectTimer();
	}
	/**
	 * Leaves the screen by the same rule as the timeout, but without writing ptSession or adding
	 * NEW_TASK; the View argument is not read.
	 */
	public void backToLogin(View view){
		final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		String tipoLogOut = prefs.getString("logOutMode", "Área seleccionada");
		Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);

		if (tipoLogOut.equals("Área seleccionada")||ModusOperandi==6) {
			Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
			mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainScreen);
		}
		finish();
	}
	/**
	 * Posts a version 1 booking as JSON and reports the outcome in a dialog that closes the
	 * screen. The spinner stays until the server answers; a ticket print, when enabled, runs
	 * alongside the success dialog.
	 */
	public void insertReservationOfPt(String duracao, String idPagamento){
		progressDialog = ProgressDialog.show(OnVirtualGymPtSession.this, "",
				"A inserir reserva de PT\n\n"+
						"Por favor aguarde...");
		JSONObject jsonParams = new JSONObject();
		StringEntity entity = null;
		try{
			// Input such as "45'" is split at the apostrophe and "45" is sent; a string without
			// one is sent whole.
			String duracaoSplit = duracao.split( "'" )[0];
			jsonParams.put("fk_numSocio", numeroSocio);
			jsonParams.put("fk_numFuncionario", numeroFuncinario);
			jsonParams.put("duracao", duracaoSplit);
			jsonParams.put("idPagamento", idPagamento);

			entity = new StringEntity(jsonParams.toString(), "UTF-8");
		}catch(Exception e1){
			e1.printStackTrace();	
		}

		// The token is read from preferences before each call and stored on RestClient's static
		// field; when none is stored it is set to the literal "accessToken".
		RestClient.currentToken = getSharedPreferences("com.onvirtualgym.tablet", Activity.MODE_PRIVATE).getString("accessToken","accessToken");
		RestClient.postJson( getBaseContext(), Constants.BASE_URL,"apiPTServices.php?method=addReservationOfPt", entity, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {

				String stringResponse="";
				try{
					stringResponse = new String(response,"UTF-8");
				}catch(UnsupportedEncodingException e){
					e.printStackTrace();
				}
				final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

				duracaoAulaPt = new HashMap<String, String>();
				try {
					JSONObject json = new JSONObject(stringResponse);
					progressDialog.dismiss();
					// successAddReservationOfPt arrives as a string and is parsed: "1" is success,
					// while "0" and any other number show the same failure dialog, with the
					// server's message when the reply includes one.
					if(Integer.parseInt(json.getString("successAddReservationOfPt"))==0){
						if (new JSONObject(stringResponse).has("message")){
							showAlertDialogMessage("Falha ao realizar o login.", new JSONObject(stringResponse).getString("message"));
						}else{
							showAlertDialogMessage("Falha ao realizar o login.", "Lamentamos mas não foi possível efetuar a reserva do seu PT\nPor favor, tente novamente.");
						}
				   }else if(Integer.parseInt(json.getString("successAddReservationOfPt"))==1){
					   	// The ticket task runs in the background while the dialog below is shown;
					   	// in this flow the booking stands whether or not the print works.
					   	boolean use_printer = prefs.getBoolean("use_printer", false);
						if (use_printer) {
							new PrinterJobTicket(textViewNomeSocio.getText().toString(), textViewNumSocio.getText().toString(), textViewNomeProf.getText().toString(), duracao, "").execute();
						}
						// The booking is reported here, with the server's message when there is
						// one. With a printer, PrinterJobTicket reports only a failed print.
						if (new JSONObject(stringResponse).has("message")){
							showAlertDialogMessage("Reserva de sessão PT", new JSONObject(stringResponse).getString("message"));
							// btReservar is written as Sim on each path where the server accepted
							// the booking, including a later print failure in PrinterJobTicket.
							prefs.edit().putString("btReservar", "Sim").commit();
						} else {
							showAlertDialogMessage("Reserva de sessão PT", "Reserva efetuada com sucesso");
							prefs.edit().putString("btReservar", "Sim").commit();
						}
				   }else{
						if (new JSONObject(stringResponse).has("message")){
							showAlertDialogMessage("Falha ao realizar o login.", new JSONObject(stringResponse).getString("message"));
						}else{
							showAlertDialogMessage("Falha ao realizar o login.", "Lamentamos mas não foi possível efetuar a reserva do seu PT\nPor favor, tente novamente.");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Reached when the body is not JSON or lacks the success field; the spinner is
					// dismissed again because the earlier dismiss is skipped when the reply cannot
					// be parsed at all.
					progressDialog.dismiss();
					showAlertDialogMessageReserve("Falha ao fazer a reserva de PT", "Lamentamos mas não foi possível efetuar a reserva da sessão PT, porque houve um problema na comunicação com o servidor.");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes,Throwable throwable) {
				// Network and HTTP errors end in the same dialog as a malformed reply, and the
				// screen closes once it is acknowledged.
				showAlertDialogMessageReserve("Falha ao fazer a reserva de PT", "Lamentamos mas não foi possível efetuar a reserva da sessão PT, porque houve um problema na comunicação com o servidor.");
				progressDialog.dismiss();
			}
		}
		);
	}
	/**
	 * Sends a removeReservationOfPt request for this member and trainer as query parameters to
	 * apiUsers.php, after a version 0 ticket fails to print. Only a reply of 1 shows a dialog; any
	 * other reply or a network failure shows nothing, leaving the inactivity timer to close the
	 * screen.
	 */
	public void removerUltimoRegistoPt(){
		RequestParams params = new RequestParams();
		params.put("method", "removeReservationOfPt");			
		params.put("fk_numFuncionario", numeroFuncinario);			
		params.put("fk_numSocio", numeroSocio);			

		RestClient.currentToken = getSharedPreferences("com.onvirtualgym.tablet", Activity.MODE_PRIVATE).getString("accessToken","accessToken");
		RestClient.get("apiUsers.php", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String stringResponse="";
				try{
					stringResponse = new String(response,"UTF-8");
				}catch(UnsupportedEncodingException e){
					e.printStackTrace();
				}
				try {
					JSONObject json = new JSONObject(stringResponse);
					// The reservation was undone, so the user has to book again
					if(Integer.parseInt(json.getString("successRemoveReservationOfPt"))==1){
					   showAlertDialogMessageReserve("Falha ao fazer a reserva de PT", "Lamentamos mas não foi possível efetuar a reserva do seu PT.\nPor favor volte a tentar reservar");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes,Throwable throwable) {
			}
		});
	}
	/**
	 * Non-cancelable result dialog whose only button ends the PT session: it commits ptSession as
	 * SIM, goes back to login under the same logOutMode and ModusOperandi rule as the timeout, and
	 * finishes. setCancelable(false) keeps the back key from skipping that step.
	 */
	private void showAlertDialogMessage(String title, String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

				final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
				prefs.edit().putString("ptSession", "SIM").commit();
				String tipoLogOut = prefs.getString("logOutMode", "Área seleccionada");
				Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);

				if (tipoLogOut.equals("Área seleccionada")||ModusOperandi==6) {
					Intent i = new Intent(getApplicationContext(),OnVirtualGymPTSessionLogin.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}
				finish();

			}
		});

		builder.setIcon(android.R.drawable.ic_dialog_alert);

		AlertDialog alertDialog = builder.create();

		alertDialog.show();

	}
	/**
	 * Same body as showAlertDialogMessage; the booking paths call either one, and both close the
	 * screen the same way.
	 */
	private void showAlertDialogMessageReserve(String title, String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

				final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
				prefs.edit().putString("ptSession", "SIM").commit();
				String tipoLogOut = prefs.getString("logOutMode", "Área seleccionada");
				Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);

				if (tipoLogOut.equals("Área seleccionada")||ModusOperandi==6) {
					Intent i = new Intent(getApplicationContext(),OnVirtualGymPTSessionLogin.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}
				finish();

			}
		});

		builder.setIcon(android.R.drawable.ic_dialog_alert);

		AlertDialog alertDialog = builder.create();

		alertDialog.show();

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	/**
	 * super.onBackPressed already finishes the activity by default; the login screen is then
	 * started by the same rule as backToLogin.
	 */
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		String tipoLogOut = prefs.getString("logOutMode", "Área seleccionada");
		Integer ModusOperandi = prefs.getInt("ModusOperandi", -1);

		if (tipoLogOut.equals("Área seleccionada")||ModusOperandi==6) {
			Intent mainScreen = new Intent(getApplicationContext(), OnVirtualGymPTSessionLogin.class);
			mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mainScreen);
		}
		finish();
	}
    /**
     * Plain dismissible dialog whose OK button only cancels it; it is built on the base context
     * instead of the activity.
     */
    public void alertDialog(String title){
    	AlertDialog.Builder builder1 = new AlertDialog.Builder(getBaseContext());
		builder1.setMessage(title);
		builder1.setCancelable(true);
		builder1.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}});
		AlertDialog alert11 = builder1.create();
		alert11.show();
    }
    // old version of pt
	public void insertReservationOfPtOld(String duracao) {
		// Older booking flow: same request as insertReservationOfPt without idPagamento, sent to
		// addReservationOfPtOld. Replies: 0 fails, 1 books, 2 means the trainer is busy, and any
		// other number only closes the spinner. With a printer, the success dialog waits for
		// PrinterJobTicket.
		progressDialog = ProgressDialog.show(OnVirtualGymPtSession.this, "",
				"A inserir reserva de PT\n\n"+
						"Por favor aguarde...");
		JSONObject jsonParams = new JSONObject();
		StringEntity entity = null;
		try{
			String duracaoSplit = duracao.split( "'" )[0];
			jsonParams.put("fk_numSocio", numeroSocio);
			jsonParams.put("fk_numFuncionario", numeroFuncinario);
			jsonParams.put("duracao", duracaoSplit);
			entity = new StringEntity(jsonParams.toString(), "UTF-8");
		}catch(Exception e1){
			e1.printStackTrace();	
		}

		RestClient.currentToken = getSharedPreferences("com.onvirtualgym.tablet", Activity.MODE_PRIVATE).getString("accessToken","accessToken");
		RestClient.postJson( getBaseContext(), Constants.BASE_URL,"apiPTServices.php?method=addReservationOfPtOld", entity, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String stringResponse="";
				try{
					stringResponse = new String(response,"UTF-8");
				}catch(UnsupportedEncodingException e){
					e.printStackTrace();
				}
				final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

				duracaoAulaPtList = new ArrayList<String>();
				try {
					JSONObject json = new JSONObject(stringResponse);
					progressDialog.dismiss();
					// Unlike the version 1 flow, a 0 reply here always shows a fixed message and
					// ignores any message from the server.
					if(Integer.parseInt(json.getString("successAddReservationOfPt"))==0){
						showAlertDialogMessageReserve("Falha ao fazer a reserva de PT", "Lamentamos mas não foi possível efetuar a reserva do seu PT\nPor favor, tente novamente.");
				   }else if(Integer.parseInt(json.getString("successAddReservationOfPt"))==1){
					   boolean use_printer = prefs.getBoolean("use_printer", false);

					   if (use_printer)
					   {
						   new PrinterJobTicket( textViewNomeSocio.getText().toString(),textViewNumSocio.getText().toString(), textViewNomeProf.getText().toString(),duracao, "").execute();
						}else{
						   showAlertDialogMessage("Reserva de sessão PT", "Reserva efetuada com sucesso");
						   prefs.edit().putString("btReservar", "Sim").commit();
					   }
				   }else if(Integer.parseInt(json.getString("successAddReservationOfPt"))==2){
					   showAlertDialogMessageReserve("Falha ao fazer a reserva de PT", "Lamentamos mas não foi possível efetuar a reserva do seu PT, porque ele já se encontra ocupado\nPor favor, tente novamente mais tarde.");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					progressDialog.dismiss();
					// Malformed replies reuse the busy-trainer text, as does the network failure
					// handler below.
					showAlertDialogMessageReserve("Falha ao fazer a reserva de PT", "Lamentamos mas não foi possível efetuar a reserva do seu PT, porque ele já se encontra ocupado\nPor favor, tente novamente mais tarde.");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes,Throwable throwable) {
				showAlertDialogMessageReserve("Falha ao fazer a reserva de PT", "Lamentamos mas não foi possível efetuar a reserva do seu PT, porque ele já se encontra ocupado\nPor favor, tente novamente mais tarde.");
				progressDialog.dismiss();
			}
		}
				);
	}

	/**
	 * Prints a booking ticket over the shared printer connection off the main thread, then decides
	 * in onPostExecute, on the main thread, whether to report, retry or undo. Each retry builds a
	 * new instance from the same five fields, because an AsyncTask instance can be executed only
	 * once.
	 */
	private class PrinterJobTicket extends AsyncTask<Void, Void, Void> {
		String nome;
		String numSocio;
		String nomeProf;
		String duracao;
		String extraText;
		boolean printed = true;

		public PrinterJobTicket(String nome, String numSocio, String nomeProf, String duracao, String extraText){
			this.nome=nome;
			this.numSocio=numSocio;
			this.nomeProf=nomeProf;
			this.duracao=duracao;
			this.extraText=extraText;

		 	this.printed = true;
		}

		@Override
		protected Void doInBackground(Void... params){

			// The printer context comes from a process-wide singleton, so this task prints through
			// whatever connection strategy that object currently holds.
			StrategyPrinterContext strategyContext = ClientPrinter.getSingletonInstance().getContext();
			try{

				final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
				// Timestamp for the ticket, formatted as day/month/year hour:minute in the
				// device's default time zone.
				SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm");
				String date = DATE_FORMAT.format(new Date());;

				// `printed` holds what openSocket returned, and the catch below forces it to false.
				// onPostExecute treats true as a finished print and false as a failed one.
				printed=strategyContext.openSocket();
				// The 76mm setting indents each line with four spaces; any other value, including
				// the default 80mm, prints flush left.
				if(prefs.getString("tipoImpresora", "80mm").equals("76mm")) {
					strategyContext.printString("    Sessão de PT\n", "center", "large");
					strategyContext.printString("    (Prof: " + nomeProf + ")\n", "center", "bold");
					strategyContext.printString("\n    " +date+" - Duração: "+duracao+ "\n\n", "left", "largenotbold");
					if (prefs.getString("showName", "Não").equals("Sim")) {// config parameter
						strategyContext.printString("    "+nomeUser + " - N.: " + numSocio, "left", "");
					} else {
						strategyContext.printString("    N.: " + numSocio, "left", "");
					}
					if(prefs.getString("tipoImpresora", "80mm").equals("58mm")){
						strategyContext.printString("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n", "left","");
					}else{
						strategyContext.printString("\n\n", "left","");
					}
				}else{
					strategyContext.printString("Sessão de PT\n", "center", "large");
					strategyContext.printString("(Prof: " + nomeProf + ")\n", "center", "bold");
					strategyContext.printString("\n" +date+" - Duração: "+duracao+ "\n\n", "left", "largenotbold");
					if (prefs.getString("showName", "Não").equals("Sim")) {// config parameter
						strategyContext.printString(nomeUser + " - N.: " + numSocio, "left", "");
					} else {
						strategyContext.printString("N.: " + numSocio, "left", "");
					}
					// 58mm paper gets fifteen line feeds before the cut, every other setting two.
					if(prefs.getString("tipoImpresora", "80mm").equals("58mm")){
						strategyContext.printString("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n", "left","");
					}else{
						strategyContext.printString("\n\n", "left","");
					}
				}
				// cut and closeSocket run only after every line was sent; any exception jumps to
				// the catch, which closes the socket only when a strategy is set.
				strategyContext.cut();
				strategyContext.closeSocket();

			} catch (Exception  e) {
			    printed=false;
			    if (strategyContext.getStrategy() != null) strategyContext.closeSocket();
			}
			return null;
		}
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				final SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
				// A false result is a print failure, handled in this branch. On true the progress
				// dialog is dismissed and the retry counter goes back to 0; in version 0 the
				// booking is then reported here.
				if (!printed) {
					// Version 0 sends a removal request instead of retrying; the reply to that
					// request decides whether a dialog appears.
					if (versionOfPt == 0) {
						removerUltimoRegistoPt();
					} else {
						boolean use_printer = prefs.getBoolean("use_printer", false);
						// Worked through: condicaoParagem 0 on the first failure becomes 1 and
						// retries, 1 becomes 2 and retries again, and at 2 the else branch reports
						// the booking with a print error, so there are at most two retries. The
						// disconnect timer is restarted so each retry gets a full 15 seconds.
						if (use_printer && condicaoParagem <= 1) {
							resetDisconnectTimer();
							condicaoParagem = condicaoParagem + 1;
							if (prefs.getString("ModoConexao", "Bluetooth").equals("Bluetooth")) {
								// Restart the Bluetooth adapter before retrying the print
								final BluetoothAdapter bluetoothadapter = BluetoothAdapter.getDefaultAdapter();
								// An enabled adapter is switched off, back on after 2 seconds, and
								// the retry starts 5 seconds after that, about 7 seconds in all; a
								// disabled adapter is left off and the retry starts at once.
								if (bluetoothadapter.isEnabled()) {
									bluetoothadapter.disable();
									new CountDownTimer(2000, 1000) {
										public void onTick(long millisUntilFinished) {
										}

										public void onFinish() {
											bluetoothadapter.enable();
											new CountDownTimer(5000, 1000) {
												public void onTick(long millisUntilFinished) {
												}

												public void onFinish() {
													new PrinterJobTicket(nome, numSocio, nomeProf, duracao, extraText).execute();
												}
											}.start();
									   }
									}.start();
								} else {
									new PrinterJobTicket(nome, numSocio, nomeProf, duracao, extraText).execute();
								}
							} else {
								new PrinterJobTicket(nome, numSocio, nomeProf, duracao, extraText).execute();
							}
						} else {
							// Out of retries, or use_printer is now false: the booking stands and
							// the dialog says only the ticket failed.
							progressDialog.dismiss();
							showAlertDialogMessage("Reserva de sessão PT", "Reserva efetuada com sucesso, mas ocorreu um erro na impressão do ticket.");
							prefs.edit().putString("btReservar", "Sim").commit();
						}
					}
				}else{
					progressDialog.dismiss();
					condicaoParagem = 0;
					if (versionOfPt == 0) {
						showAlertDialogMessage("Reserva de sessão PT", "Reserva efetuada com sucesso");
						prefs.edit().putString("btReservar", "Sim").commit();
					}
				}

		}
	}
}
