/*
 * Shows a grid of reservation-option tiles for one member and sends the tapped option to the
 * server as a reservation. onCreate reads the member and reservation mode from the intent extras
 * and chooses the employee from the shared lists in ConstantsNew. configGridLayout then builds one
 * tile per option, using the same index into the parallel ConstantsNew option lists. A tap fills
 * the choosedOption, choosedCriteria and choosedOptionDesc fields, and insertReservation posts
 * them with the member and employee numbers. A 15-second idle timer closes the screen; it is
 * restarted on resume and on every user interaction.
 */
package com.peltelin.AcademiaDoPro;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.peltelin.AcademiaDoPro.lazyImages.ImageLoaderImageProf;
import com.peltelin.AcademiaDoPro.library.Constants;
import com.peltelin.AcademiaDoPro.library.ConstantsNew;
import com.peltelin.AcademiaDoPro.library.LayoutUtilities;
import com.peltelin.AcademiaDoPro.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.XMLReader;

public class OnVirtualGymGenericActivity extends Activity{
	
	private ImageLoaderImageProf imageLoader;
	private TextView textViewNomeSocio, textViewNumSocio, textViewNomeProf;
	private LinearLayout imageButtonChangeEmp;
	private Button buttonChooseClass;
	private ImageView imageViewFoto;
	private SharedPreferences prefs;
	private ProgressDialog progressDialog;
	
	public int condicaoParagem = 0;
	/**
	 * numeroFuncinario stays null when ConstantsNew has no employees, and insertReservation then
	 * leaves fk_numFuncionario out of the request.
	 */
	private String numeroSocio, numeroFuncinario = null, nickName, currentModeDesc, currentModeID;
	private int numeroDeFuncionarios = 0, numeroDeOpcoes = 0;
	/**
	 * Set by the first tile tap so further taps cannot start a second request; nothing in this
	 * class sets it back to false.
	 */
	private boolean reservating = false;  
	/**
	 * Filled in by a tile's click listener, then read by insertReservation and by the printed
	 * ticket; nome is null unless the intent carried a "nome" extra.
	 */
	private String choosedOption = null, choosedCriteria = null, choosedOptionDesc = null, nome = null;
	
	/**
	 * Idle time in milliseconds before disconnectCallback closes the activity.
	 */
	public long DISCONNECT_TIMEOUT = 15000;
	
	//--------------------------------- CONFIGURACOES ------------------------------------//
    
    public void importAssets(){
    	// Must run after setContentView, because every findViewById here looks up views in the
    	// inflated generic layout.
    	textViewNomeSocio = (TextView) findViewById(R.id.textViewNomeSocio);
		textViewNumSocio = (TextView) findViewById(R.id.textViewNumSocio);
		textViewNomeProf = (TextView) findViewById(R.id.textViewNomeProf);
		imageViewFoto = (ImageView) findViewById(R.id.imageViewFoto);
		imageButtonChangeEmp = (LinearLayout) findViewById(R.id.imageButtonChangeEmp);
		buttonChooseClass = (Button) findViewById(R.id.buttonChooseClass);
		
		imageLoader = new ImageLoaderImageProf(this);
		// Clears the image cache on every start, so the employee photo is fetched again rather
		// than reused from an earlier visit.
		imageLoader.clearCache();
		// The same preferences file also supplies the accessToken and the use_printer flag later,
		// in insertReservation.
		prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
	}
    
  //--------------------------------- ONCREATE ------------------------------------//
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generic);
		
		importAssets();
		
		// The numeroSocio, currentModeDesc and currentModeID read here are sent unchanged as
		// fields of the reservation request.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			numeroSocio = bundle.getString("numeroSocio");
			currentModeDesc = bundle.getString("currentModeDesc");
			currentModeID = bundle.getString("currentModeID");
			if (bundle.containsKey("nome")){
			     textViewNomeSocio.setVisibility(View.VISIBLE);
			     textViewNomeSocio.setText(bundle.getString("nome"));
			     nome = bundle.getString("nome");
			}else
                 textViewNomeSocio.setVisibility(View.GONE);
		}
		
		// An NPS inquiry is shown only when both of its ids are present in the extras.
		Bundle b = getIntent().getExtras();
    	if(b != null){
    		if(b.containsKey("idQuestionariosNPS") && b.containsKey("idTipoQuestionarioNPS")){
        		LayoutUtilities.showNPSInquiry(this, b.getInt("idQuestionariosNPS"), b.getInt("idTipoQuestionarioNPS"));
        	}
    	}
		
		// With no employees the employee panel is hidden and numeroFuncinario stays null. With one
		// employee it is chosen without a picker. With more than one, the first is the default and
		// the change button opens the picker.
		numeroDeFuncionarios = ConstantsNew.reservationEmpIDs.size();
		
		if(numeroDeFuncionarios == 0){
			findViewById(R.id.relativePt).setVisibility(View.INVISIBLE);
		}
		else if(numeroDeFuncionarios == 1){
			numeroFuncinario = String.valueOf(ConstantsNew.reservationEmpIDs.get(0));
			nickName = ConstantsNew.reservationEmpDescs.get(0);
			imageButtonChangeEmp.setVisibility(View.GONE);
		}else{
			numeroFuncinario = String.valueOf(ConstantsNew.reservationEmpIDs.get(0));
			nickName = ConstantsNew.reservationEmpDescs.get(0);
			imageButtonChangeEmp.setVisibility(View.VISIBLE);
			imageButtonChangeEmp.setOnClickListener(new View.OnClickListener() {
		          public void onClick(View v) { 
		        	  
		        	  changeEmp();
		          }
		    });
		}

		buttonChooseClass.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View v) { 
	        	 finish();
	          }
	    });

		numeroDeOpcoes= ConstantsNew.reservationOptionsIDs.size();

		// Guarded by the count because Integer.parseInt would fail on the null employee number
		// when the list is empty.
		if(numeroDeFuncionarios > 0){
			String imageUrl = "https://cdn.example/images/users/employees/" + Integer.parseInt(numeroFuncinario) + ".jpg";
			imageLoader.DisplayImage(imageUrl, imageViewFoto);
		}
		
		textViewNumSocio.setText(numeroSocio);
		textViewNomeProf.setText(nickName);
		
		// Runs last because it needs numeroDeOpcoes, which is set above.
		configGridLayout();
	}
	
    //--------------------------------- METHODS ------------------------------------//
    
    private void changeEmp(){
    	// Lists every employee description; the position picked indexes reservationEmpIDs and
    	// reservationEmpDescs, which are read as parallel lists. The name and photo are updated to
    	// match.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Escolha um funcionário")
	           .setItems(ConstantsNew.reservationEmpDescs.toArray(new CharSequence[ConstantsNew.reservationEmpDescs.size()]), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int which) {
	            	   numeroFuncinario = String.valueOf(ConstantsNew.reservationEmpIDs.get(which));
	            	   nickName = ConstantsNew.reservationEmpDescs.get(which);
	            	   textViewNomeProf.setText(nickName);
	            	   String imageUrl = "https://cdn.example/images/users/employees/" + Integer.parseInt(numeroFuncinario) + ".jpg";
	            	   imageLoader.DisplayImage(imageUrl, imageViewFoto);
	               }
	    });
	    AlertDialog EasyAlert = builder.create();
		EasyAlert.show();
    }
    
    //--------------------------------- CONFIGGRIDLAYOUT ------------------------------------//
    
    @SuppressLint("ClickableViewAccessibility")
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void configGridLayout(){
    	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	final GridLayout gl = (GridLayout)findViewById(R.id.mainGridLayout);
    	// Clears the grid first, so a second call replaces the tiles instead of adding to them.
    	gl.removeAllViews();
       	
    	DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);
	    int comprimentoEcra = dm.widthPixels;
    	
    	float numColunas;
	    int val;
	    
	    // The screen width is divided by a tile width in integer division, then 0.5 is subtracted
	    // and the result rounded. For a whole number n, n minus 0.5 rounds back up to n, so the
	    // column count is the number of whole tiles that fit. For example 1280 / 270 = 4, then
	    // 3.5, which rounds to 4. More options use narrower divisors, so more columns fit.
	    if(numeroDeOpcoes <= 3){
	    	numColunas = (float) (comprimentoEcra / 270);
	    	numColunas = (float) (numColunas - 0.5);
	    	val = Math.round(numColunas);
	    	gl.setColumnCount(val);
	    }
	    else if(numeroDeOpcoes <= 4){
	    	numColunas = (float) (comprimentoEcra / 270);
	    	numColunas = (float) (numColunas - 0.5);
	    	val = Math.round(numColunas);
	    	gl.setColumnCount(val);
	    }
	    else if(numeroDeOpcoes <= 6){
	    	numColunas = (float) (comprimentoEcra / 240);
	    	numColunas = (float) (numColunas - 0.5);
	    	val = Math.round(numColunas);
	    	gl.setColumnCount(val);
	    }
	    else if(numeroDeOpcoes <= 8){
	    	numColunas = (float) (comprimentoEcra / 218);
	    	numColunas = (float) (numColunas - 0.5);
	    	val = Math.round(numColunas);
	    	gl.setColumnCount(val);
	    }
	    else if(numeroDeOpcoes <= 10){
	    	numColunas = (float) (comprimentoEcra / 204);
	    	numColunas = (float) (numColunas - 0.5);
	    	val = Math.round(numColunas);
	    	gl.setColumnCount(val);
	    }else{
	    	numColunas = (float) (comprimentoEcra / 185);
	    	numColunas = (float) (numColunas - 0.5);
	    	val = Math.round(numColunas);
	    	gl.setColumnCount(val);
	    }
       	    
	    // index always equals i; its value is captured per tile as finalIndex for the click
	    // listeners.
	    int index = 0;
     
	for(int i = 0; i < ConstantsNew.reservationOptionsDescs.size(); i++){
	
		
		String desc; 
		boolean html = false;
		// The server's literal string "null" means no button text, so the plain description is
		// used; button text containing "<html>" is drawn as HTML.
		if(ConstantsNew.reservationOptionsDescsButton.get(i).equals("null")){
			desc = ConstantsNew.reservationOptionsDescs.get(i); 
		}else{
			desc = ConstantsNew.reservationOptionsDescsButton.get(i); 
			if(desc.contains("<html>"))
				html = true;
		}
		final View vi=inflater.inflate(R.layout.grid_layout, null);
		
		LinearLayout mainLinearLayout = (LinearLayout) vi.findViewById(R.id.mainLinearLayout);
		
		Resources r = getResources();
		ViewGroup.LayoutParams params = mainLinearLayout.getLayoutParams();
		
		final TextView text = (TextView) vi.findViewById(R.id.text);
		@SuppressWarnings("deprecation")
		final WebView webview = (WebView) vi.findViewById(R.id.webview);
		final RelativeLayout relativeLayoutWebView = (RelativeLayout) vi.findViewById(R.id.relativeLayoutWebView);
		final View viewWebView = vi.findViewById(R.id.viewWebView);
		
		// This value replaces the %fontsize% placeholder in HTML tiles; it gets smaller as the
		// option count rises.
		String fontsize = "1";
		
			// Tile size and starting text size depend on the option count; dp values are converted
			// to pixels for the current density. For example, at density 1.5 a 333dp width becomes
			// 499px. With 11 or more options no branch matches, so the inflated layout's own size
			// and text size are kept.
			if(numeroDeOpcoes == 1){
				params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 333, r.getDisplayMetrics());
				params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, r.getDisplayMetrics());
				float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
				fontsize = "5";
			}else if(numeroDeOpcoes == 2){
				params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 266, r.getDisplayMetrics());
				params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, r.getDisplayMetrics());
				float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
				fontsize = "4";
			}else if(numeroDeOpcoes == 3 || numeroDeOpcoes == 4){
				params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, r.getDisplayMetrics());
				params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, r.getDisplayMetrics());
				float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
				fontsize = "3";
			}else if(numeroDeOpcoes == 5 || numeroDeOpcoes == 6 ){
				params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 213, r.getDisplayMetrics());
				params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, r.getDisplayMetrics());
				float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
				fontsize = "2";
			}else if(numeroDeOpcoes == 7 || numeroDeOpcoes == 8){
				params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 193, r.getDisplayMetrics());
				params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 145, r.getDisplayMetrics());
				float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
				fontsize = "1";
			}else if(numeroDeOpcoes == 10 || numeroDeOpcoes == 9){
				params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 179, r.getDisplayMetrics());
				params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, r.getDisplayMetrics());
				float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
				fontsize = "1";
			}			
			
		mainLinearLayout.setLayoutParams(params);
		

		
		// setPadding takes raw pixels, not dp; the same amount is subtracted once from the
		// measured tile size to get the space left for text.
		int padding;
		if(numeroDeOpcoes <= 4){
			vi.setPadding(15, 15, 15, 15);
			padding = 15;
		}else if(numeroDeOpcoes <= 6){
			vi.setPadding(12, 12, 12, 12);
			padding = 12;
		}else{
			vi.setPadding(10, 10, 10, 10);
			padding = 10;
		}
		
		// Measures the tile at exactly the size chosen above, so maxH and maxW are known before
		// the view is laid out.
		mainLinearLayout.measure(View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY));
		final int maxH = mainLinearLayout.getMeasuredHeight() - padding;
		final int maxW = mainLinearLayout.getMeasuredWidth() - padding;
		
		if(html){
			desc = desc.replace("%fontsize%", fontsize);
			text.setVisibility(View.GONE);
			relativeLayoutWebView.setVisibility(View.VISIBLE);
			
			// A transparent background lets the tile background show through the HTML.
			webview.setBackgroundColor(Color.TRANSPARENT);
			// The HTML tile is shown in a WebView with the text view hidden. Scrollbars are off
			// and the view is disabled.
			webview.loadData(desc, "text/html; charset=utf-8","utf-8");
			webview.setVerticalScrollBarEnabled(false);
			webview.setHorizontalScrollBarEnabled(false);
			  
			webview.setEnabled(false);	
			  
			// Returning true consumes every touch on the WebView, so it never scrolls; a tap on
			// the tile is handled by viewWebView's listener instead.
			webview.setOnTouchListener(new View.OnTouchListener() {
	             @Override
	             public boolean onTouch(View arg0, MotionEvent arg1) {		
	             return true;
	             		}
	         });
			
			text.setGravity(Gravity.NO_GRAVITY);
			
			// The hidden text view still gets the HTML, converted through MyTagHandler so list
			// items get bullets or numbers.
			text.setText(Html.fromHtml(desc, null, new MyTagHandler()));
			
		}else{
			// The text is measured at its natural size. If it is wider than the tile, its size is
			// divided by the width ratio; then, if it is shorter than the tile, its size is
			// multiplied by the height ratio.
			text.setText(desc);
			
			// Shrink the text if it is wider than the tile, then grow it if it is shorter
			text.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			text.getMeasuredHeight();
			int W = text.getMeasuredWidth();
					
			if(W > maxW){
				// Both operands are int, so the ratio is a whole number before it becomes a float.
				// For example, 700 / 300 gives d = 2, which halves the text size.
				float d = W / maxW;
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() / d);

			}
			
			text.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			int H1 = text.getMeasuredHeight();
			text.getMeasuredWidth();
			
			if(H1 < maxH){
				// Also integer division: with maxH 200 and H1 60, d is 3 and the text size is
				// tripled.
				float d = maxH / H1;
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * d);
			}
		}


	    final int finalIndex = index;
		vi.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View view) { 
	        	  // The option id, the criterion and the ticket description are read at this
	        	  // tile's position. The password-style description is used unless it is the
	        	  // string "null", in which case the plain description is used.
	        	  if(!reservating){
	        		  reservating = true;
	        		  choosedOption = String.valueOf(ConstantsNew.reservationOptionsIDs.get(finalIndex));
	        		  choosedCriteria = ConstantsNew.reservationOptionsCriterioAdicionarReserva.get(finalIndex);
	        		  
	        		 if( ConstantsNew.reservationOptionsDescsSenha.get(finalIndex).equals("null") ){
	        			 choosedOptionDesc = ConstantsNew.reservationOptionsDescs.get(finalIndex); 
	        		 }else{
	        			 choosedOptionDesc = ConstantsNew.reservationOptionsDescsSenha.get(finalIndex); 
	        		 }
		        	  
	        		  insertReservation();
	        	  }
	        	 
	          }
	    });
		

		// Gives the HTML tiles the same reservation behaviour, since their WebView swallows
		// touches.
		viewWebView.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) { 
        	  if(!reservating){
        		  reservating = true;
        		  choosedOption = String.valueOf(ConstantsNew.reservationOptionsIDs.get(finalIndex));
        		  choosedCriteria = ConstantsNew.reservationOptionsCriterioAdicionarReserva.get(finalIndex);
        		  
        		 if( ConstantsNew.reservationOptionsDescsSenha.get(finalIndex).equals("null") ){
        			 choosedOptionDesc = ConstantsNew.reservationOptionsDescs.get(finalIndex); 
        		 }else{
        			 choosedOptionDesc = ConstantsNew.reservationOptionsDescsSenha.get(finalIndex); 
        		 }

        		  insertReservation();
        	  }
          }
		 });
		
		gl.addView(vi);
		
		index++;
		
	    }
		
    }
    
    /**
     * Html.fromHtml calls handleTag for tags it does not handle itself, both when they open and
     * when they close. The first flag switches on each li, so a marker is added only on the
     * opening call. index is never reset, so ordered items keep counting across lists within one
     * handler. A new handler is created for each tile.
     */
    public class MyTagHandler implements Html.TagHandler{
    	boolean first = true;
        String parent=null;
        int index=1;
        public void handleTag(boolean opening, String tag,Editable output,XMLReader xmlReader) {
            // Remembers the most recent list type, so the li that follows knows whether to add a
            // bullet or a number.
            if(tag.equals("ul")) parent="ul";
            else if(tag.equals("ol")) parent="ol";
            if(tag.equals("li")){
                if(parent.equals("ul")){
                    if(first){
                        output.append("\n\t"+"•");
                        first= false;
                    }else{
                        first = true;
                    }
                }
                else{
                    if(first){
                        output.append("\n\t"+index+". ");
                        first=false;
                        index++;
                    }else{
                        first = true;
                    }
                }
            }
        }
     }
    
  //--------------------------------- INSERTRESERVATION ------------------------------------//

   private void insertReservation(){
        	
       	//JSON
	   	JSONObject jsonInput = new JSONObject();
        // A JSONException is only printed, and the request is still sent with whatever fields were
        // added before it.
        try {
        
        	jsonInput.put("fk_numSocio", numeroSocio);
            jsonInput.put("fk_idTiposReserva", currentModeID);
            jsonInput.put("fk_idOpcoesReserva", choosedOption);
            if(!choosedCriteria.equals("") && !choosedCriteria.equals("null"))
            	jsonInput.put("criterioAdicionarReserva", choosedCriteria);
            if(numeroFuncinario != null)
        		jsonInput.put("fk_numFuncionario", numeroFuncinario);
        	
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        
        //CONNECT TO WEBSERVICE
        StringEntity entity = new StringEntity(jsonInput.toString(),"UTF-8");
        
        // Sets the shared RestClient token from the stored accessToken before each post; when none
        // is stored, the fixed default string is used.
        RestClient.currentToken = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        
    	// RestClient.postJson posts the JSON body to the addGenericReservation method; one of the
    	// two callbacks below then handles the reply.
    	RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=addGenericReservation", entity, new AsyncHttpResponseHandler() {
    		@Override
    		public void onSuccess(int statusCode, Header[] headers, byte[] response) {
    			
    			String stringResponse="";
    			try {
    				stringResponse = new String( response,"UTF-8");
    			} catch (UnsupportedEncodingException e) {
    				e.printStackTrace();
    			}
    			
    			try {
    				JSONObject jsonResponse = new JSONObject(stringResponse);
	            	// The server sends the success flag as a string; only the value 1 counts as a
	            	// booked reservation, and any other value shows the server's message.
	            	int res = Integer.parseInt(jsonResponse.getString("successAddGenericReservation"));
	            	String message = jsonResponse.getString("message");
	            	
	            	
	            	if(res == 1){
	            		
	            		// When printing is enabled, a ticket is printed and the screen closes with
	            		// no dialog; otherwise the server's message is shown.
	            		boolean use_printer = prefs.getBoolean("use_printer", false);
	            		
		            	if(use_printer ){
		            		
		        			new OnVirtualGymGenericLoginActivity.PrinterJobTicket(currentModeDesc, numeroSocio, nickName, choosedOptionDesc, prefs, nome).execute();

		        			finish();
		        		}else{
		        			showAlertDialogMessageReserve("Reserva", message);
		        		}

	            	}
	            	else{
	            		showAlertDialogMessageReserve("RESERVA", message);
	            	}
        		}catch (Exception e){
        			showAlertDialogMessageReserve("RESERVA", "Lamentamos, mas não foi possivel efetuar a reserva.");
        		}
    		}
    		
    		@Override
    		public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
    			// Network or HTTP errors show the same generic failure message.
    			showAlertDialogMessageReserve("RESERVA", "Lamentamos, mas não foi possivel efetuar a reserva.");
			}
    	});
        	
        }

    
  //--------------------------------- SHOWALERTDIALOGMESSAGERESERVE ------------------------------------//

    private void showAlertDialogMessageReserve(String title, String message){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(title);
    	builder.setMessage(message);
    	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,	int id) {
				// Pressing Ok closes the activity, so after any reservation result the user
				// returns to the previous screen.
				finish();
			}
		});
    	
    	builder.setIcon(android.R.drawable.ic_dialog_alert);
    	AlertDialog alertDialog = builder.create();
    	alertDialog.show();
    }

    //--------------------------------- TIMER ------------------------------------//

    private Handler disconnectHandler = new Handler();

    /**
     * Closes the screen when no user interaction has happened for DISCONNECT_TIMEOUT milliseconds.
     */
    private Runnable disconnectCallback = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    }; 

    public void resetDisconnectTimer(){
        // Removing the pending callback before posting keeps at most one timeout queued at a time.
        disconnectHandler.removeCallbacks(disconnectCallback);
        disconnectHandler.postDelayed(disconnectCallback, DISCONNECT_TIMEOUT);
    }

    public void stopDisconnectTimer(){
        disconnectHandler.removeCallbacks(disconnectCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the timer while the activity is not visible, so finish is not called on a
        // stopped screen.
        stopDisconnectTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the countdown each time the activity comes to the foreground.
        resetDisconnectTimer();
    }

    @Override
    public void onUserInteraction(){
        // Any touch, key or trackball event restarts the full idle period.
        resetDisconnectTimer();
    }

	
}
