/*
 * Builds the rows of a group-class list, decides from the current time of day and configured
 * minute offsets whether each class is open for pre-reservation or reservation, and sends reserve,
 * guest-reserve and cancel requests to the server. getView calls checkDate to fill the shared
 * window fields, styles the row from them, and attaches click listeners that call ReserveRequest,
 * the cancel request or getDetailsOfGroupClass. Server replies either end in closeDialog, whose OK
 * button finishes the host activity, or start one of the two AsyncTask printer jobs, which print
 * through the printer singleton, retry under condicaoParagem and finish the activity on success.
 * One progressDialog and the checkDate result fields are shared by all rows, so checkDate must run
 * before those fields are read.
 */
package com.peltelin.AcademiaDoPro.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.peltelin.AcademiaDoPro.OnVirtualGymChooseClasses;
import com.peltelin.AcademiaDoPro.OnVirtualGymClassActivity;
import com.peltelin.AcademiaDoPro.R;
import com.peltelin.AcademiaDoPro.printerLibrary.ClientPrinter;
import com.peltelin.AcademiaDoPro.printerLibrary.StrategyPrinterContext;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-row data lives in each ClassItem; the adapter itself keeps only the last checkDate results,
 * the current progress dialog and the print retry counter, and all rows share them.
 */
public class CustomListViewClassesAdapter extends BaseAdapter{

	/**
	 * Held by reference exactly as passed in, so getCount and getView see any later change the
	 * caller makes to the list.
	 */
	List<ClassItem> items;

	/**
	 * Milliseconds from now until the class start. It is written only when checkDate takes its
	 * not-yet-open branch, and the -1 click messages read it right after their own checkDate call,
	 * so they use that call's value.
	 */
	private long diffTime;
	/**
	 * One dialog reference for every request and print task; each show replaces it, so a later
	 * dismiss closes whichever dialog was shown last.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Window bounds as times on the epoch day, rebuilt by every checkDate call from the class time
	 * plus the minute offsets stored in preferences; getView reads preResEnd after its own
	 * checkDate call.
	 */
	Date resStart,preResStart;
	Date resEnd,preResEnd;
	/**
	 * Result of the last checkDate call that matched a branch: 1 open, -1 not yet open, -2 closed.
	 * It is not written when no branch matches, so it then keeps the previous row's value.
	 */
	private int checkData;
	
	Context context;
	LayoutInflater inflater;
	/**
	 * Text of the closed-gym notice; an empty string means no notice is shown.
	 */
	private String msgFeriado;

	private int lastPosition = -1;

	// Fica a 1 quando a hora atual já passou o fim da pré-reserva
	private int checkDataEnd = 0;

	/**
	 * Replaced by getDetailsOfGroupClass on each fetch; a print task keeps the list it was handed.
	 */
	private ArrayList<SenhaItem> arraySenhas = new ArrayList<SenhaItem>();

	/**
	 * Counts print retries across both printer tasks and every row of this adapter. This class
	 * only ever increments it, so once two retries have been used every later print failure is
	 * reported instead of retried.
	 */
	public int condicaoParagem = 0;

	/**
	 * The context must be the class activity, because the listeners, closeDialog and finish cast
	 * it to OnVirtualGymClassActivity. msgFeriado must not be null; a non-empty value shows a
	 * closed-gym alert at once, and its OK button only closes that alert.
	 */
	public CustomListViewClassesAdapter(Activity context,List<ClassItem> items,String msgFeriado){
		this.items=items;
		inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		this.context= context;
		this.msgFeriado = msgFeriado;

		if(msgFeriado.length()>0){

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog.setTitle("Ginásio Encerrado");
			alertDialog.setMessage(msgFeriado);
			alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alertDialog.show();


		}
	}

	@Override
	public int getCount() { 
		return items.size(); 
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Parses hora as HH:mm, adds the four preference offsets in minutes to get the window bounds,
	 * compares the current time of day with them and returns 1 inside a window, -1 before both
	 * starts, -2 after both ends, or 0 when no branch matches or hora fails to parse. Example:
	 * hora 18:00 with preResStart -60 and preResEnd -15 gives a pre-reservation window from 17:00
	 * to 17:45.
	 */
	public int checkDate(String hora) {
		int condicao = 0;
		SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm");

		// Cleared first so that a parse failure leaves all four bounds null instead of the
		// previous row's values.
		preResStart = null;
		preResEnd = null;
		resStart = null;
		resEnd = null;

		// Four calendars start from the same parsed class time so that each bound gets its own
		// offset.
		Calendar c = Calendar.getInstance();
		Calendar cEnd = Calendar.getInstance();
		Calendar cPreEnd = Calendar.getInstance();
		Calendar cPreStart = Calendar.getInstance();

		Calendar now = Calendar.getInstance();
		try {

			Date myDate = DATE_FORMAT.parse(hora);
			c.setTime(myDate);
			cEnd.setTime(myDate);
			cPreEnd.setTime(myDate);
			cPreStart.setTime(myDate);

			// Offsets are stored as strings and parsed here; a missing key counts as 0 minutes,
			// and a non-numeric value throws NumberFormatException, which the ParseException catch
			// below does not handle.
			c.add(Calendar.MINUTE,Integer.parseInt(prefs.getString("preResStart", "0")));
			cEnd.add(Calendar.MINUTE,Integer.parseInt(prefs.getString("preResEnd", "0")));
			// cPreEnd carries the resStart offset and cPreStart the resEnd offset; they fill the
			// resStart and resEnd fields below.
			cPreEnd.add(Calendar.MINUTE,Integer.parseInt(prefs.getString("resStart", "0")));
			cPreStart.add(Calendar.MINUTE,Integer.parseInt(prefs.getString("resEnd", "0")));
			preResStart = c.getTime();
			preResEnd = cEnd.getTime();
			resStart = cPreEnd.getTime();
			resEnd = cPreStart.getTime();

			// Formatting and re-parsing the current time through HH:mm drops the date and the
			// seconds, putting now on the same epoch day as the bounds so before and after compare
			// times of day only; 17:45:59 becomes 17:45.
			Date horaAux = DATE_FORMAT.parse(DATE_FORMAT.format(now.getTime()));
			// Both ends of each window count as inside. The pre-reservation window is tested first
			// and the reservation window second; either gives 1.
			if((horaAux.after(preResStart)&& horaAux.before(preResEnd)) || horaAux.equals(preResEnd) || horaAux.equals(preResStart)){
				if(horaAux.after(preResEnd)){
					checkDataEnd = 1;
				}
				checkData=1;
				condicao = 1;
			}else if((horaAux.after(resStart)&& horaAux.before(resEnd)) || horaAux.equals(resEnd) || horaAux.equals(resStart)){
				if(horaAux.after(preResEnd)){
					checkDataEnd = 1;
				}
				checkData=1;
				condicao = 1;
			}else if((horaAux.before(preResStart)&& horaAux.before(resStart)) || horaAux.equals(preResStart) || horaAux.equals(resStart)){
				if(horaAux.after(preResEnd)){
					checkDataEnd = 1;
				}
				checkData=-1;
				diffTime = myDate.getTime()-horaAux.getTime();
				condicao = -1;
			}else if(horaAux.after(resEnd) && horaAux.after(preResEnd)){
				if(horaAux.after(preResEnd)){
					checkDataEnd = 1;
				}
				checkData=-2;
				condicao = -2;
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return condicao;
	}

	/**
	 * Rebuilds one row from its ClassItem. Because convertView may be a recycled row, each view
	 * property that a branch below may change is first reset to its default.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ClassItem item = items.get(position);

		final SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

		View vi=convertView;
		// A new row is inflated only when there is no recycled view to reuse.
		if(convertView==null){
			vi = inflater.inflate(R.layout.item_list_single_class, null);
		}
		TextView vagasTV = (TextView)vi.findViewById(R.id.itemVagasClass);
		TextView profTV = (TextView)vi.findViewById(R.id.itemProfessorClassString);
		TextView localTV = (TextView)vi.findViewById(R.id.itemLocalClassString);
		TextView horasTV = (TextView)vi.findViewById(R.id.itemHorasClass);
		TextView duracaoTV = (TextView)vi.findViewById(R.id.itemDuracaoClass);
		TextView vagasPrereserva = (TextView)vi.findViewById(R.id.preResevaVagas);
		TextView vagasReserva = (TextView)vi.findViewById(R.id.reservaVagas);
		LinearLayout llmarcacao = (LinearLayout) vi.findViewById(R.id.itemMarcacao);
		LinearLayout linearLayoutLocal = (LinearLayout) vi.findViewById(R.id.linearLayoutLocal);
		// Hidden by default; only the branches that show the guest button make it visible again.
		linearLayoutLocal.setVisibility(View.GONE);
		LinearLayout preReservaLinear = (LinearLayout) vi.findViewById(R.id.linearLotacaoPre);
		LinearLayout linearLayoutItemMensagem = (LinearLayout) vi.findViewById(R.id.linearLayoutItemMensagem);
		TextView textViewMensagem = (TextView) vi.findViewById(R.id.textViewMensagem);
		final Button botaoMarcacao = (Button) vi.findViewById(R.id.botaoMarcacao);
		final Button botaoCancelMarcacao = (Button) vi.findViewById(R.id.botaoCancelMarcacao);
		final RelativeLayout relativeLayout = (RelativeLayout) vi.findViewById(R.id.itemRelativeLayoutClasses);

		final Button botaoMarcacaoConvidado = (Button) vi.findViewById(R.id.botaoMarcacaoConvidado);
		// Resets for recycled rows: enabled state, visibility, texts and backgrounds are restored
		// so a state set for another class does not carry over.
		botaoMarcacao.setEnabled(true);
		botaoMarcacaoConvidado.setEnabled(true);
		botaoMarcacaoConvidado.setVisibility(View.GONE);
		botaoMarcacaoConvidado.setText("SOCIO\nCONVIDADO");
		llmarcacao.setVisibility(View.VISIBLE);
		localTV.setVisibility(View.VISIBLE);
		relativeLayout.setBackgroundResource(0);
		// The background of a freshly created Button restores the default button look after an
		// earlier setBackgroundColor on this row.
		botaoMarcacao.setBackground(new Button(context).getBackground());
		botaoMarcacaoConvidado.setBackground(new Button(context).getBackground());
		botaoMarcacao.setText("RESERVAR");
		botaoCancelMarcacao.setVisibility(View.GONE);

		boolean verificaGinasio = false;

		// verificaGinasio becomes true when the fixed gym name appears in
		// Constants.VERIFY_GYM_GROUP_CLASSES; only when it does not is the pre-reservation line
		// made visible here, and the closed messages then also name the pre-reservation opening.
		for (int i = 0; i< Constants.VERIFY_GYM_GROUP_CLASSES.length; i++){
			if(Constants.VERIFY_GYM_GROUP_CLASSES[i].equals("AcademiaDoPro")){
				verificaGinasio = true;
				break;
			}
		}

		if (!verificaGinasio){
			preReservaLinear.setVisibility(View.VISIBLE);
		}

		vagasTV.setText(String.valueOf(item.numVagasTotal)+" vagas");
		profTV.setText(item.professor);
		localTV.setText(item.local);
		horasTV.setText(item.horas);

		// Pre-reservation shows occupied over total pre-places, while the reservation figure
		// excludes pre-reservations on both sides: 12 occupied of 20 with 4 of 5 pre-places gives
		// " 8/15".
		vagasPrereserva.setText(String.valueOf(item.numVagasPreOcupadas)+"/"+String.valueOf(item.numVagasPreOcupadasTotal));
		vagasReserva.setText(" "+String.valueOf(item.numVagasOcupadas-item.numVagasPreOcupadas)+"/"+String.valueOf(item.numVagasTotal-item.numVagasPreOcupadasTotal));
		duracaoTV.setText(item.duracao +" min");

		// Must run before the branches below, because it refreshes checkData and preResEnd, which
		// the styling and the checkDataEnd block read.
		checkDate(item.horas);
		linearLayoutItemMensagem.setVisibility(View.GONE);
		// The imprimirAulas key puts the row in print mode, where the main button prints the
		// booking list instead of reserving; rows with no bookings are also dimmed.
		if(prefs.contains("imprimirAulas")){

			if(item.numVagasOcupadas > 0){
				botaoMarcacao.setText("IMPRIMIR");
				botaoMarcacao.setBackgroundColor(Color.rgb(0, 128, 0));
			}else{
			
				botaoMarcacao.setText("IMPRIMIR");
				botaoMarcacao.setBackgroundColor(Color.rgb(0, 128, 0));
				relativeLayout.setBackgroundColor(Color.argb(70, 0, 0, 0));
			}

			// In print mode a closed class shows the closed label, an open class shows either the
			// complete label or the guest button, and a full or not-yet-open class shows a pink
			// guest button.
			if(checkData == -2){
				linearLayoutItemMensagem.setVisibility(View.VISIBLE);
				textViewMensagem.setText("RESERVAS\nFECHADAS");
				textViewMensagem.setTextColor(Color.rgb(0, 132, 203));
				relativeLayout.setBackgroundColor(Color.argb(70, 0, 0, 0));
			}else if(checkData == 1){
				// Counts as full only when occupied equals total exactly; otherwise the guest
				// button and the location line take the place of localTV.
				if(item.numVagasOcupadas==item.numVagasTotal){
					linearLayoutItemMensagem.setVisibility(View.VISIBLE);
					textViewMensagem.setText("AULA\nCOMPLETA");
					textViewMensagem.setTextColor(Color.rgb(239, 64, 54));
				}else{
					botaoMarcacaoConvidado.setVisibility(View.VISIBLE);
					linearLayoutLocal.setVisibility(View.VISIBLE);
					botaoMarcacaoConvidado.setText("SOCIO\nCONVIDADO");
					localTV.setVisibility(View.GONE);
				}
			}else if(item.numVagasOcupadas==item.numVagasTotal
					|| checkData<0){
				localTV.setVisibility(View.GONE);
				botaoMarcacaoConvidado.setVisibility(View.VISIBLE);
				linearLayoutLocal.setVisibility(View.VISIBLE);
				botaoMarcacaoConvidado.setBackgroundColor(Color.rgb(231, 120, 135));
			}
		}else{
			// In reservation mode a closed class hides the whole button bar and shows only the
			// closed label on a dimmed row.
			if(checkData==-2){
				localTV.setVisibility(View.VISIBLE);
				botaoMarcacaoConvidado.setVisibility(View.GONE);
				llmarcacao.setVisibility(View.GONE);
				linearLayoutItemMensagem.setVisibility(View.VISIBLE);
				textViewMensagem.setText("RESERVAS\nFECHADAS");
				textViewMensagem.setTextColor(Color.rgb(0, 132, 203));
				relativeLayout.setBackgroundColor(Color.argb(70, 0, 0, 0));
			}else if(checkData==1){
				localTV.setVisibility(View.VISIBLE);
				botaoMarcacaoConvidado.setVisibility(View.GONE);
				// A row counts as complete only when the class is full and the row has no
				// reservation id; with an id the buttons stay, labelled for reprinting and
				// cancelling.
				if(item.numVagasOcupadas == item.numVagasTotal && item.idReservasAtividadesGrupo == 0){
					llmarcacao.setVisibility(View.GONE);
					linearLayoutItemMensagem.setVisibility(View.VISIBLE);
					textViewMensagem.setText("AULA\nCOMPLETA");
					textViewMensagem.setTextColor(Color.rgb(239, 64, 54));
				}

				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)llmarcacao.getLayoutParams();

				// A non-zero idReservasAtividadesGrupo shows the cancel button beside the main one
				// and gives the button bar weight 4 instead of 2.
				if(item.idReservasAtividadesGrupo != 0){
					botaoMarcacao.setVisibility(View.VISIBLE);
					botaoCancelMarcacao.setVisibility(View.VISIBLE);
					params.weight = 4;
					botaoMarcacao.setText("REIMPRIMIR RESERVA");
				}else{
					botaoMarcacao.setVisibility(View.VISIBLE);
					botaoCancelMarcacao.setVisibility(View.GONE);
					params.weight = 2;
					botaoMarcacao.setText("RESERVAR");
				}
				llmarcacao.setLayoutParams(params);

			}else if(item.numVagasOcupadas==item.numVagasTotal || checkData < 0){
				botaoMarcacao.setBackgroundColor(Color.rgb(231, 120, 135));
				localTV.setVisibility(View.VISIBLE);
				botaoMarcacaoConvidado.setVisibility(View.GONE);
			}

		}

		// Current time of day, cut to HH:mm as in checkDate, so it compares with preResEnd on the
		// same epoch day.
		Calendar nowAuxiliar = Calendar.getInstance();
		SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm");

		Date now = null;

		try {
			now = DATE_FORMAT.parse(DATE_FORMAT.format(nowAuxiliar.getTime()));
		} catch (ParseException e1) {
			e1.printStackTrace();
		}


		// Once checkDataEnd is set, the pre-reservation line shows only while now is before
		// preResEnd; after that it is hidden and the reservation count covers every place, so "
		// 8/15" becomes " 12/20".
		if(checkDataEnd == 1){
			if(now.before(preResEnd)){
				preReservaLinear.setVisibility(View.VISIBLE);
			}else{
				preReservaLinear.setVisibility(View.GONE);
				vagasReserva.setText(" "+String.valueOf(item.numVagasOcupadas)+"/"+String.valueOf(item.numVagasTotal));
			}
		}

		// Copied into a final local so the anonymous listeners can read it.
		final boolean finalVerificaGinasio = verificaGinasio;
		// Sends a removal request for this row's reservation, dated today, and disables the cancel
		// button until the reply. Success and failure both end in closeDialog, and only the
		// failure paths enable the button again.
		final View.OnClickListener listenerCancelButton = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				progressDialog = ProgressDialog.show(context,"", "A ligar-se com o servidor.\n\nPor favor aguarde...");

				botaoCancelMarcacao.setEnabled(false);

				// The body names the reservation, the member number from preferences, the class id
				// as a string and today's date as yyyy-MM-dd.
				JSONObject jsonInput = new JSONObject();
				String dateOfActivity = "";

				try {
					SimpleDateFormat aux = new SimpleDateFormat("yyyy-MM-dd");
					dateOfActivity = aux.format(new Date());
					jsonInput.put("idReservasAtividadesGrupo", item.idReservasAtividadesGrupo);
					jsonInput.put("numSocio", prefs.getString("numSocio", ""));
					jsonInput.put("idFuncionariosAtividadesGrupo",String.valueOf(item.idAula));
					jsonInput.put("data_atividade",dateOfActivity);
				} catch (JSONException e) {
					e.printStackTrace();
					progressDialog.dismiss();
					return;
				}

				StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

				// The access token is read from preferences before every call; when the key is
				// missing, the default string given to getString is sent.
				RestClient.currentToken = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

				RestClient.postJson(context,Constants.BASE_URL,"apiGroupClasses.php?method=removeReservationOfClientToActivityGroupClasses", entity, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,byte[] response) {
						String stringResponse = "";

						try {
							stringResponse = new String(response, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}

						try {
							JSONObject jsonResponse = new JSONObject(stringResponse);
							// The success flag arrives as a string and is parsed here; a missing
							// key or a non-numeric value throws and lands in the catch below,
							// which shows the generic retry message.
							int res = Integer.parseInt(jsonResponse.getString("successRemoveReservationOfClientToActivityGroupClasses"));

							if(res == 1){ //Reservation removed with success

								progressDialog.dismiss();

								closeDialog("Reserva removida com sucesso.");

							}else{ //Something went wrong
								progressDialog.dismiss();

								botaoCancelMarcacao.setEnabled(true);
								closeDialog(jsonResponse.getString("message"));
							}

						} catch (Exception e) {
							e.printStackTrace();
							progressDialog.dismiss();
							botaoCancelMarcacao.setEnabled(true);
							closeDialog("Não foi possível fazer o pedido. Por favor, tente novamente");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,byte[] bytes, Throwable throwable) {

						progressDialog.dismiss();

						botaoCancelMarcacao.setEnabled(true);
						closeDialog("Não foi possível fazer o pedido. Por favor, tente novamente");
					}

				});

			}

		};

		// Resets the activity's idle timer, then picks the action from a fresh checkDate, or from
		// -5 in print mode, a value checkDate never returns, so the decision reflects the time of
		// the tap and not the time the row was drawn. A result of 0 matches no case and the tap
		// does nothing.
		final View.OnClickListener listenerButton = new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				int mycheckData;

				((OnVirtualGymClassActivity)context).resetDisconnectTimer();

				if(prefs.contains("imprimirAulas")){
					mycheckData = -5;
				}else{
					mycheckData = checkDate(item.horas);
				}

				final SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				switch(mycheckData){
					case -5:{

						// Only classes with bookings are fetched and printed; otherwise the row is
						// dimmed and a no-bookings alert is shown.
						if(item.numVagasOcupadas > 0){

							getDetailsOfGroupClass(item,botaoMarcacao);

						}else{
							relativeLayout.setBackgroundColor(Color.argb(70, 0, 0, 0));
							builder.setTitle("Sem impressão");
							builder.setMessage("Lamentamos mas ainda não possui reservas para imprimir para esta aula");
							AlertDialog alert = builder.create();
							alert.show();
						}
						break;
					}
					case -1:{

						// When both windows open at the same offset a single opening time is
						// shown; otherwise the message names both openings, or only the
						// reservation one when verificaGinasio is true. Negative offsets are shown
						// as positive, so -30 reads "30 minutos antes".
						if(Integer.parseInt(prefs.getString("preResStart", "0"))==Integer.parseInt(prefs.getString("resStart", "0"))){

							int reservetime = Integer.parseInt(prefs.getString("preResStart", "0"));
							if(reservetime<0){
								reservetime = reservetime * -1;
							}

							builder.setTitle("Inscrições Fechadas");
							// Wording follows diffTime: above 60 minutes it shows hours plus
							// remaining minutes, with "horas" only from 2 hours up, so 160 minutes
							// reads "2 horas e 40 minutos" and 70 reads "1 hora e 10 minutos";
							// from 2 to 60 minutes it shows minutes; 1 or fewer uses the singular
							// "minuto".
							if(TimeUnit.MILLISECONDS.toMinutes(diffTime)>60){
								if(TimeUnit.MILLISECONDS.toHours(diffTime) > 1){
									builder.setMessage("Lamentamos mas as inscrições para esta aula só abrem "+reservetime+" minutos antes.\nAinda faltam "+ TimeUnit.MILLISECONDS.toHours(diffTime) +" horas e "+ TimeUnit.MILLISECONDS.toMinutes(diffTime)%60 + " minutos.");
								}else{
									builder.setMessage("Lamentamos mas as inscrições para esta aula só abrem "+reservetime+" minutos antes.\nAinda faltam "+ TimeUnit.MILLISECONDS.toHours(diffTime) +" hora e "+ TimeUnit.MILLISECONDS.toMinutes(diffTime)%60 + " minutos.");
								}
							}else if(TimeUnit.MILLISECONDS.toMinutes(diffTime)>1){
								builder.setMessage("Lamentamos mas as inscrições para esta aula só abrem "+reservetime+" minutos antes.\nAinda faltam "+ TimeUnit.MILLISECONDS.toMinutes(diffTime) + " minutos.");
							}else{
								builder.setMessage("Lamentamos mas as inscrições para esta aula só abrem "+reservetime+" minutos antes.\nAinda falta "+ TimeUnit.MILLISECONDS.toMinutes(diffTime) + " minuto.");
							}

							AlertDialog alert = builder.create();
							alert.show();
						}else{
							int reservetimePre = Integer.parseInt(prefs.getString("preResStart", "0"));
							int reservetimeRes = Integer.parseInt(prefs.getString("resStart", "0"));

							if(reservetimePre<0){
								reservetimePre = reservetimePre * -1;
							}

							if(reservetimeRes<0){
								reservetimeRes = reservetimeRes * -1;
							}

							builder.setTitle("Inscrições Fechadas");
							if(TimeUnit.MILLISECONDS.toMinutes(diffTime)>60){
								if(TimeUnit.MILLISECONDS.toHours(diffTime) > 1){
									if (!finalVerificaGinasio){
										builder.setMessage("Lamentamos mas as reservas para esta aula só abrem "+reservetimeRes+" minutos antes e as pré-reservas só abrem "
												+reservetimePre+" minutos antes.\nAinda faltam "+ TimeUnit.MILLISECONDS.toHours(diffTime) +" horas e "+ TimeUnit.MILLISECONDS.toMinutes(diffTime)%60 + " minutos.");
									}else{
										builder.setMessage("Lamentamos mas as reservas para esta aula só abrem "+reservetimeRes+" minutos antes.\nAinda faltam "+ TimeUnit.MILLISECONDS.toHours(diffTime) +" horas e "+ TimeUnit.MILLISECONDS.toMinutes(diffTime)%60 + " minutos.");
									}

								}else{
									if (!finalVerificaGinasio){
										builder.setMessage("Lamentamos mas as reservas para esta aula só abrem "+reservetimeRes+" minutos antes e as pré-reservas só abrem "
												+reservetimePre+" minutos antes.\nAinda faltam "+ TimeUnit.MILLISECONDS.toHours(diffTime) +" hora e "+ TimeUnit.MILLISECONDS.toMinutes(diffTime)%60 + " minutos.");
									}else{
										builder.setMessage("Lamentamos mas as reservas para esta aula só abrem "+reservetimeRes+" minutos antes.\nAinda faltam "+ TimeUnit.MILLISECONDS.toHours(diffTime) +" hora e "+ TimeUnit.MILLISECONDS.toMinutes(diffTime)%60 + " minutos.");
									}
								}
							}else if(TimeUnit.MILLISECONDS.toMinutes(diffTime)>1){
								if (!finalVerificaGinasio){
									builder.setMessage("Lamentamos mas as reservas para esta aula só abrem "+reservetimeRes+" minutos antes e as pré-reservas só abrem "
											+reservetimePre+" minutos antes.\nAinda faltam "+ TimeUnit.MILLISECONDS.toMinutes(diffTime) + " minutos.");
								}else{
									builder.setMessage("Lamentamos mas as reservas para esta aula só abrem "+reservetimeRes+" minutos antes.\nAinda faltam "+ TimeUnit.MILLISECONDS.toMinutes(diffTime) + " minutos.");
								}

							}else{
								if (!finalVerificaGinasio){
									builder.setMessage("Lamentamos mas as reservas para esta aula só abrem "+reservetimeRes+" minutos antes e as pré-reservas só abrem "
											+reservetimePre+" minutos antes.\nAinda falta "+ TimeUnit.MILLISECONDS.toMinutes(diffTime) + " minuto.");
								}else{
									builder.setMessage("Lamentamos mas as reservas para esta aula só abrem "+reservetimeRes+" minutos antes.\nAinda falta "+ TimeUnit.MILLISECONDS.toMinutes(diffTime) + " minuto.");
								}
							}
							AlertDialog alert = builder.create();
							alert.show();
						}
						break;
					}
					// Sends a member reservation and disables the button so that a second tap
					// cannot start another request; ReserveRequest enables it again on the error
					// outcomes.
					case 1:{
						ReserveRequest(item,prefs.getString("numSocio", ""),botaoMarcacao,0);
						botaoMarcacao.setEnabled(false);
						break;
					}
					case -2:{

						builder.setTitle("Inscrições Fechadas");
						builder.setMessage("Lamentamos mas as inscrições para esta aula já se encontram fechadas.");
						AlertDialog alert = builder.create();
						alert.show();
						break;

					}
				}
			}
		};


		// Same timing checks as the main listener, but always through checkDate because the guest
		// button has no print-mode case; when the class is open it first asks for an optional
		// guest name.
		final View.OnClickListener listenerButtonGuest = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				((OnVirtualGymClassActivity)context).resetDisconnectTimer();

				// Evaluated at tap time, so a row drawn as open still refuses if its window has
				// closed since.
				int mycheckData = checkDate(item.horas);
				final SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				switch(mycheckData){
					case -1:{

						// Same opening-time messages as the -1 case of the main button.
						if(Integer.parseInt(prefs.getString("preResStart", "0"))==Integer.parseInt(prefs.getString("resStart", "0"))){

							int reservetime = Integer.parseInt(prefs.getString("preResStart", "0"));

							if(reservetime<0){
								reservetime = reservetime * -1;
							}

							builder.setTitle("Inscrições Fechadas");
							if(TimeUnit.MILLISECONDS.toMinutes(diffTime)>60){
								if(TimeUnit.MILLISECONDS.toHours(diffTime) > 1){
									builder.setMessage("Lamentamos mas as inscrições para esta aula só abrem "+reservetime+" minutos antes.\nAinda faltam "+ TimeUnit.MILLISECONDS.toHours(diffTime) +" horas e "+ TimeUnit.MILLISECONDS.toMinutes(diffTime)%60 + " minutos.");
								}else{
									builder.setMessage("Lamentamos mas as inscrições para esta aula só abrem "+reservetime+" minutos antes.\nAinda faltam "+ TimeUnit.MILLISECONDS.toHours(diffTime) +" hora e "+ TimeUnit.MILLISECONDS.toMinutes(diffTime)%60 + " minutos.");
								}
							}else if(TimeUnit.MILLISECONDS.toMinutes(diffTime)>1){
								builder.setMessage("Lamentamos mas as inscrições para esta aula só abrem "+reservetime+" minutos antes.\nAinda faltam "+ TimeUnit.MILLISECONDS.toMinutes(diffTime) + " minutos.");
							}else{
								builder.setMessage("Lamentamos mas as inscrições para esta aula só abrem "+reservetime+" minutos antes.\nAinda falta "+ TimeUnit.MILLISECONDS.toMinutes(diffTime) + " minuto.");
							}

							AlertDialog alert = builder.create();
							alert.show();
						}else{
							int reservetimePre = Integer.parseInt(prefs.getString("preResStart", "0"));
							int reservetimeRes = Integer.parseInt(prefs.getString("resStart", "0"));

							if(reservetimePre<0){
								reservetimePre = reservetimePre * -1;
							}

							if(reservetimeRes<0){
								reservetimeRes = reservetimeRes * -1;
							}

							builder.setTitle("Inscrições Fechadas");
							if(TimeUnit.MILLISECONDS.toMinutes(diffTime)>60){
								if(TimeUnit.MILLISECONDS.toHours(diffTime) > 1){
									if (!finalVerificaGinasio){
										builder.setMessage("Lamentamos mas as reservas para esta aula só abrem "+reservetimeRes+" minutos antes e as pré-reservas só abrem "
												+reservetimePre+" minutos antes.\nAinda faltam "+ TimeUnit.MILLISECONDS.toHours(diffTime) +" horas e "+ TimeUnit.MILLISECONDS.toMinutes(diffTime)%60 + " minutos.");
									}else{
										builder.setMessage("Lamentamos mas as reservas para esta aula só abrem "+reservetimeRes+" minutos antes.\nAinda faltam "+ TimeUnit.MILLISECONDS.toHours(diffTime) +" horas e "+ TimeUnit.MILLISECONDS.toMinutes(diffTime)%60 + " minutos.");
									}

								}else{
									if (!finalVerificaGinasio){
										builder.setMessage("Lamentamos mas as reservas para esta aula só abrem "+reservetimeRes+" minutos antes e as pré-reservas só abrem "
												+reservetimePre+" minutos antes.\nAinda faltam "+ TimeUnit.MILLISECONDS.toHours(diffTime) +" hora e "+ TimeUnit.MILLISECONDS.toMinutes(diffTime)%60 + " minutos.");
									}else{
										builder.setMessage("Lamentamos mas as reservas para esta aula só abrem "+reservetimeRes+" minutos antes.\nAinda faltam "+ TimeUnit.MILLISECONDS.toHours(diffTime) +" hora e "+ TimeUnit.MILLISECONDS.toMinutes(diffTime)%60 + " minutos.");
									}
								}
							}else if(TimeUnit.MILLISECONDS.toMinutes(diffTime)>1){
								if (!finalVerificaGinasio){
									builder.setMessage("Lamentamos mas as reservas para esta aula só abrem "+reservetimeRes+" minutos antes e as pré-reservas só abrem "
											+reservetimePre+" minutos antes.\nAinda faltam "+ TimeUnit.MILLISECONDS.toMinutes(diffTime) + " minutos.");
								}else{
									builder.setMessage("Lamentamos mas as reservas para esta aula só abrem "+reservetimeRes+" minutos antes.\nAinda faltam "+ TimeUnit.MILLISECONDS.toMinutes(diffTime) + " minutos.");
								}

							}else{
								if (!finalVerificaGinasio){
									builder.setMessage("Lamentamos mas as reservas para esta aula só abrem "+reservetimeRes+" minutos antes e as pré-reservas só abrem "
											+reservetimePre+" minutos antes.\nAinda falta "+ TimeUnit.MILLISECONDS.toMinutes(diffTime) + " minuto.");
								}else{
									builder.setMessage("Lamentamos mas as reservas para esta aula só abrem "+reservetimeRes+" minutos antes.\nAinda falta "+ TimeUnit.MILLISECONDS.toMinutes(diffTime) + " minuto.");
								}
							}
							AlertDialog alert = builder.create();
							alert.show();
						}
						break;
					}
					case 1: {
						// Pergunta se deve ser impresso um nome para o sócio convidado
						AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
						LayoutInflater inflater = LayoutInflater.from(context);
						View mView = inflater.inflate(R.layout.confirm_guest_name, null);

						// The typed name is read only when the positive button is pressed; an
						// empty field then acts like continuing without a name, since
						// ReserveRequest leaves empty names out.
						final EditText editText = (EditText) mView.findViewById(R.id.editText);

						mBuilder.setView(mView);
						mBuilder.setTitle("Confirmar senha de convidado");
						mBuilder.setMessage("Pretende atribuir um nome ao sócio convidado para exibir na senha?");

						mBuilder.setPositiveButton("Guardar Nome", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {

								ReserveRequest(item,prefs.getString("numSocio", ""),botaoMarcacaoConvidado,1, editText.getText().toString());
								botaoMarcacaoConvidado.setEnabled(false);
							}
						});

						mBuilder.setNegativeButton("Continuar Sem Nome",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {

								ReserveRequest(item,prefs.getString("numSocio", ""),botaoMarcacaoConvidado,1);
								botaoMarcacaoConvidado.setEnabled(false);
							}
						});

						mBuilder.setIcon(android.R.drawable.ic_dialog_alert);
						AlertDialog alert = mBuilder.create();
						alert.show();
						break;
					}
					case -2:{

						builder.setTitle("Inscrições Fechadas");
						builder.setMessage("Lamentamos mas as inscrições para esta aula já se encontram fechadas.");
						AlertDialog alert = builder.create();
						alert.show();
						break;

					}
				}
			}

		};

		// Listeners are set on every getView call, so a recycled row's buttons act on the current
		// item and not on the one it showed before; the whole button bar also triggers the main
		// action.
		llmarcacao.setOnClickListener(listenerButton);
		botaoMarcacao.setOnClickListener(listenerButton);
		botaoMarcacaoConvidado.setOnClickListener(listenerButtonGuest);
		botaoCancelMarcacao.setOnClickListener(listenerCancelButton);

		return vi;
	}

	/**
	 * Overload without a guest name; it passes null, which ReserveRequest treats like an empty
	 * name.
	 */
	private void ReserveRequest(ClassItem item,String numSocio,Button botaomarcacao,int convidado) {

		ReserveRequest(item, numSocio, botaomarcacao, convidado, null);
	}

	/**
	 * Posts a reservation for today's date and acts on the numeric success code in the reply.
	 * convidado 1 uses the guest endpoint with a fixed member number and an optional name, 0 uses
	 * the member endpoint with numSocio, and any other value leaves both endpoint and member
	 * number unset. Outcomes that print pass control to PrinterJobTicket; the others end in
	 * closeDialog, or in a toast when the request itself fails.
	 */
	private void ReserveRequest(ClassItem item, String numSocio, Button botaomarcacao, int convidado, String nomeSocioConvidado) {

		// Shown until the reply arrives; onSuccess dismisses it before parsing.
		progressDialog = ProgressDialog.show(context, "", "A ligar-se com o servidor.\n\nPor favor aguarde...");

		SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
		SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
		String dateOfActivity = DATE_FORMAT.format(new Date());
		JSONObject params = new JSONObject();
		StringEntity entity = null;
		String metodo = null;

		try{
			if(convidado == 1){ //Guest
				metodo = "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClassesGuestMember";
				// Guest requests always send this fixed member number; PrinterJobTicket compares
				// the numSocio in the reply with the same value to choose the guest line.
				params.put("numSocio", "1000000");

				// Null and empty names are both left out of the request.
				if (nomeSocioConvidado != null && !nomeSocioConvidado.equals("")){
					params.put("nomeSocioConvidado", nomeSocioConvidado);
				}

			} else if (convidado == 0) {
				metodo = "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClasses";
				params.put("numSocio", numSocio);
			}

			// backPressed is set to "Sim" before sending; the error outcomes below and the print
			// tasks remove it again.
			prefs.edit().putString("backPressed", "Sim").commit();

			// gymName falls back to an empty string when it is not stored.
			params.put("gymName", prefs.getString("gymName",""));
			params.put("data_atividade", dateOfActivity);
			params.put("idFuncionariosAtividadesGrupo", String.valueOf(item.idAula)); // id aula
			entity = new StringEntity(params.toString(), "UTF-8");

		}catch(Exception e){
			e.printStackTrace();
		}

        RestClient.currentToken = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

		// The request runs asynchronously, so the handlers below run after getView has already
		// returned.
		RestClient.postJson(context,Constants.BASE_URL,metodo, entity, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				try {

					String message = null;

					String stringResponse = "";

					try {
						stringResponse = new String(responseBody, "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}

					// Dismissed before parsing, so every branch below runs without the progress
					// dialog; the print tasks later call dismiss again on the same reference.
					progressDialog.dismiss();

					JSONObject json_Data = new JSONObject(stringResponse);
					// Each branch parses the code string again, and the value picks the outcome: 0
					// failure, 1 booked, 2 duplicate reservation, 3 unknown member, 4 and 8
					// outside the time limit, 5 no free reservation yet, 6 full, 7 duplicate
					// pre-reservation, 9 pre-reservation lost, 10 still in a class, 11 blocked;
					// any other value shows the server's own message when one is present.
					if (Integer.parseInt(json_Data.getString("successAddReservationOfClientToActivityGroupClasses"))==0){
						message="Não foi possível fazer o pedido. Por favor, tente novamente.";
					}else if(Integer.parseInt(json_Data.getString("successAddReservationOfClientToActivityGroupClasses"))==1){ //user reserve with success

						// Success with a printer leaves message null, so no dialog is shown here
						// and the print task decides what follows; without a printer the success
						// message is shown and its OK button closes the screen.
						JSONArray json_UserData = new JSONObject(stringResponse).getJSONArray("addReservationOfClientToActivityGroupClasses");

						String nomeAux = json_UserData.getJSONObject(0).getString("nome");
						String numSocio = json_UserData.getJSONObject(0).getString("numSocio");
						String numeroReserva = "";

						// numberOfReservation is optional; when it is absent the ticket prints an
						// empty reservation number.
						try{
							numeroReserva = json_Data.getString("numberOfReservation");
						}catch (Exception e){

						}

						//validar se tem impressora
						SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

						if(prefs.getBoolean("use_printer", false)){
							// reserva 0 prints a plain ticket and passes the guest name on for the
							// guest line.
							new PrinterJobTicket(item,nomeAux,numSocio,false,botaomarcacao,0,numeroReserva, nomeSocioConvidado).execute();
						}else{
							message = "Reserva efectuada com sucesso.";
							prefs.edit().putString("btReservar", "Sim").commit();
						}

					}else if(Integer.parseInt(json_Data.getString("successAddReservationOfClientToActivityGroupClasses"))==2){ //already have a reservation

						JSONArray json_UserData = new JSONObject(stringResponse).getJSONArray("addReservationOfClientToActivityGroupClasses");

						String nomeAux = json_UserData.getJSONObject(0).getString("nome");
						String numSocio = json_UserData.getJSONObject(0).getString("numSocio");
						String numeroReserva = "";

						try{
							numeroReserva = json_Data.getString("numberOfReservation");
						}catch (Exception e){

						}

						//validar se tem impressora
						SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

						if(prefs.getBoolean("use_printer", false)){
							// Duplicates are printed with reserva 1, which marks the ticket
							// REPETIDA; this overload carries no guest name.
							new PrinterJobTicket(item,nomeAux,numSocio,false,botaomarcacao,1,numeroReserva).execute();
						}else{
							message = "Já fez uma reserva com este número de sócio.";
							prefs.edit().putString("btReservar", "Sim").commit();
							prefs.edit().remove("backPressed").commit();
							botaomarcacao.setEnabled(true);
						}

					}else if(Integer.parseInt(json_Data.getString("successAddReservationOfClientToActivityGroupClasses"))==3){ //wrong membernumber
						message = "Número de sócio inserido não existente.";
						prefs.edit().putString("btReservar", "Sim").commit();
						prefs.edit().remove("backPressed").commit();
						botaomarcacao.setEnabled(true);

					}else if(Integer.parseInt(json_Data.getString("successAddReservationOfClientToActivityGroupClasses"))==4){ //wrong hours
						message = "Encontra-se fora do limite temporal para levantar a sua reserva.";
						prefs.edit().putString("btReservar", "Sim").commit();
						prefs.edit().remove("backPressed").commit();
						botaomarcacao.setEnabled(true);

					}else if(Integer.parseInt(json_Data.getString("successAddReservationOfClientToActivityGroupClasses"))==5){ // no places for reservation
						message = "Neste momento todas as reservas disponíveis foram levantadas, mas ainda podem ser libertadas pré-reservas, tem de aguardar.";
						prefs.edit().putString("btReservar", "Sim").commit();
						prefs.edit().remove("backPressed").commit();
						botaomarcacao.setEnabled(true);

					}else if(Integer.parseInt(json_Data.getString("successAddReservationOfClientToActivityGroupClasses"))==6){ //Full
						message = "A aula está completa, não podem ser levantadas mais reservas.";
						prefs.edit().putString("btReservar", "Sim").commit();
						prefs.edit().remove("backPressed").commit();
						botaomarcacao.setEnabled(true);

					} else if(Integer.parseInt(json_Data.getString("successAddReservationOfClientToActivityGroupClasses"))==7){ //already have a prereservation

						JSONArray json_UserData = new JSONObject(stringResponse).getJSONArray("addReservationOfClientToActivityGroupClasses");

						String nomeAux = json_UserData.getJSONObject(0).getString("nome");
						String numSocio = json_UserData.getJSONObject(0).getString("numSocio");
						//validar se tem impressora
						SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

						boolean use_printer = prefs.getBoolean("use_printer", false);

						String numeroReserva = "";

						try{
							numeroReserva = json_Data.getString("numberOfReservation");
						}catch (Exception e){

						}
						if(use_printer){
							new PrinterJobTicket(item,nomeAux,numSocio,false,botaomarcacao,1,numeroReserva).execute();
						}else{
							message = "Já fez uma pré-reserva com este número de sócio.";
							prefs.edit().putString("btReservar", "Sim").commit();
							prefs.edit().remove("backPressed").commit();
							botaomarcacao.setEnabled(true);
						}

					} else if(Integer.parseInt(json_Data.getString("successAddReservationOfClientToActivityGroupClasses"))==8){ //wrong hours
						message = "Encontra-se fora do limite temporal para levantar a sua pré-reseva.";
						prefs.edit().putString("btReservar", "Sim").commit();
						prefs.edit().remove("backPressed").commit();
						botaomarcacao.setEnabled(true);

					}else if(Integer.parseInt(json_Data.getString("successAddReservationOfClientToActivityGroupClasses"))==9){ // time expired for reservation after prereservation

						// This local shadows the preResEnd field and holds only the configured
						// offset, shown as positive minutes.
						int preResEnd = Integer.parseInt(prefs.getString("preResEnd", "0"));

						if(preResEnd<0){
							preResEnd = preResEnd * -1;
						}

						message = "Como não veio levantar a sua pré-reserva até "+preResEnd+" do início da aula, lamentamos informá-lo mas já levantaram a sua pré-reserva.";
						prefs.edit().putString("btReservar", "Sim").commit();
						prefs.edit().remove("backPressed").commit();
						botaomarcacao.setEnabled(true);

					}else if(Integer.parseInt(json_Data.getString("successAddReservationOfClientToActivityGroupClasses"))==10){//Still activity

						message = "Ainda se encontra a realizar uma aula. Volte a tentar quando a sua aula terminar.";
						prefs.edit().putString("btReservar", "Sim").commit();
						prefs.edit().remove("backPressed").commit();
						botaomarcacao.setEnabled(true);

					} else if(Integer.parseInt(json_Data.getString("successAddReservationOfClientToActivityGroupClasses"))==11) { //Cliente bloqueado não pode fazer reservas de aulas de grupo
						message = "Você encontra-se bloqueado para efetuar reservas de Aulas de Grupo.\nPor favor dirija-se à receção do seu clube para mais informações.";
						prefs.edit().putString("btReservar", "Sim").commit();
						prefs.edit().remove("backPressed").commit();
						botaomarcacao.setEnabled(true);
					} else {
						if (json_Data.has("messageAddReservationOfClientToActivityGroupClasses"))
							message = json_Data.getString("messageAddReservationOfClientToActivityGroupClasses");
						else
							message = "Não Foi possivel efetuar a operação";
						prefs.edit().putString("btReservar", "Sim").commit();
						prefs.edit().remove("backPressed").commit();
						botaomarcacao.setEnabled(true);
					}

					// A top-level "message" in the reply overrides whichever message the code
					// chose, including the branches that print, in which case a dialog appears
					// while the print task also runs.
					if(json_Data.has("message")){
						message = json_Data.getString("message");
					}

					// A null message means a print task took over the outcome.
					if(message != null){
						closeDialog(message);
					}

				} catch (Exception e) {

					// Any parse or missing-key error resets the flags, enables the button again
					// and shows the generic retry message.
					e.printStackTrace();

					progressDialog.dismiss();

					prefs.edit().putString("btReservar", "Sim").commit();
					prefs.edit().remove("backPressed").commit();
					botaomarcacao.setEnabled(true);

					closeDialog("Não foi possível fazer o pedido. Por favor, tente novamente");

				}
			}

			// Network failures show a toast instead of closeDialog, so the screen stays open for
			// another try.
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

				prefs.edit().putString("btReservar", "Sim").commit();
				prefs.edit().remove("backPressed").commit();
				botaomarcacao.setEnabled(true);

				progressDialog.dismiss();
				Toast.makeText(context, "Falhou a comunicação com o servidor.\n\nPor favor, tente novamente.", Toast.LENGTH_LONG).show();
			}

		});
	}

	/**
	 * Removes the imprimirAulas key and then finishes the host activity; any exception, such as a
	 * context of another type, is swallowed.
	 */
	private void finish(){
		try {
			SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
			prefs.edit().remove("imprimirAulas").commit();
			((OnVirtualGymClassActivity)context).finish();
		} catch (Exception e) {
		}
	}

	/**
	 * Posts its work to the UI thread so it can be called from any thread. It first calls the
	 * activity's own closeDialog, then shows an information dialog whose OK button calls finish,
	 * so every message sent through here ends the screen once acknowledged; exceptions are
	 * swallowed.
	 */
	private void closeDialog(final String msg) {
		try {

			((OnVirtualGymClassActivity)context).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					((OnVirtualGymClassActivity)context).closeDialog();

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Informação");
					builder.setMessage(msg);

					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							finish();
						}
					});

					builder.setIcon(android.R.drawable.ic_dialog_alert);
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			});

		} catch (Exception e) {
		}
	}
	
	/**
	 * Fetches today's reservation list for the class and prints it. arraySenhas is replaced on
	 * each call, so a second print starts from an empty list. The button stays disabled until the
	 * print task finishes or the request fails.
	 */
	private void getDetailsOfGroupClass(ClassItem item,Button botaoMarcacao){

		progressDialog = ProgressDialog.show(context,"", "A carregar detalhes...");

		arraySenhas = new ArrayList<SenhaItem>();

		Calendar c = Calendar.getInstance();
		Date currentDate = c.getTime();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		// Only today's bookings are requested, with the day as yyyy-MM-dd.
		String formattedDate = df.format(currentDate);

		botaoMarcacao.setEnabled(false);

		// Unlike the reservation calls, this one is a GET with form parameters instead of a JSON
		// body.
		RequestParams params = new RequestParams();
		params.put("fk_idFuncionariosAtividadesGrupo",item.idAula);
		params.put("dia",formattedDate);	

		RestClient.currentToken = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

		RestClient.get("apiGroupClasses.php?method=getDetailsGroupClassFromEmployee", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {

				String stringResponse = "";

				try {
					stringResponse = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				try {

					if (Integer.parseInt(new JSONObject(stringResponse).getString("successGetDetailsGroupClassFromEmployee")) == 0) {// Insuccess
						// A zero flag stops here with a toast, and the screen stays open.
						progressDialog.dismiss();
						botaoMarcacao.setEnabled(true);
						Toast.makeText(context, "Não foi possível fazer o pedido. Por favor, tente novamente", Toast.LENGTH_LONG).show();

					} else { //success

						JSONArray json_arrayData = new JSONObject(stringResponse).getJSONArray("getDetailsGroupClassFromEmployee");

						for (int i = 0; i < json_arrayData.length(); i++) {
							JSONObject json_data = json_arrayData.getJSONObject(i);

							String react = json_data.getString("typereturn");

							// Only entries whose typereturn is "reservas" become list entries;
							// other entry types are skipped.
							if(react.equals("reservas")){

								SenhaItem newTicket = new SenhaItem(json_data.getString("numSocio"),json_data.getString("data_registo"),json_data.getString("nome"));
								arraySenhas.add(newTicket);

							}

						}

						// The progress dialog stays up until this task's onPostExecute; an empty
						// list still prints the header.
						new PrinterJobTicketClients(arraySenhas,item.nomeAula,botaoMarcacao,item.professor, item.horas, item.local).execute();
					}


				} catch (Exception e) {
					progressDialog.dismiss();
					e.printStackTrace();
					botaoMarcacao.setEnabled(true);
					Toast.makeText(context, "Não foi possível fazer o pedido. Por favor, tente novamente", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
				progressDialog.dismiss();
				botaoMarcacao.setEnabled(true);
				Toast.makeText(context, "Falhou a comunicação com o servidor.\n\nPor favor, tente novamente.", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * One booked member on the printed list; horaReserva holds the data_registo text, which
	 * convertDate cuts down to the time of day when printing.
	 */
	public class SenhaItem{
		public String numSocio;
		public String horaReserva;
		public String nomeSocio;

		public SenhaItem(String numSocio, String horaReserva,String nomeSocio) {
			this.numSocio = numSocio;
			this.horaReserva = horaReserva;
			this.nomeSocio = nomeSocio;
		}

		public String getNumSocio(){
			return this.numSocio;
		}

		public String getHoraReserva(){
			return this.horaReserva;
		}

		public String getNomeSocio(){return this.nomeSocio;}

	}

	/**
	 * Prints the day's booking list for one class on a worker thread, then on the main thread
	 * either finishes the screen, retries the print or reports the failure.
	 */
	private class PrinterJobTicketClients extends AsyncTask<Void, Void, Void> {

		ArrayList<SenhaItem> clientesImprimir;

		String nomeAula;
		Button botaoMarcacao;
		String profAula;
		String horaAula;
		boolean printed;
		String localAula;

		public PrinterJobTicketClients(ArrayList<SenhaItem> clientesImprimir,String nomeAula,Button botaoMarcacao,String profAula
				,String horaAula,String localAula){
			this.clientesImprimir=clientesImprimir;
			this.nomeAula=nomeAula;
			this.profAula=profAula;
			this.horaAula=horaAula;
			this.printed=true;
			this.localAula=localAula;

			this.botaoMarcacao=botaoMarcacao;
		}

		@Override
		protected Void doInBackground(Void... params) {

			// The printer context comes from a singleton shared by both printer tasks.
			StrategyPrinterContext strategyContext = ClientPrinter.getSingletonInstance().getContext();

			try{


				SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

				SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");
				String date = DATE_FORMAT.format(new Date());

				// printed takes the result of openSocket(), and any exception below forces it to
				// false. onPostExecute treats false as a failed print, which it retries or
				// reports, and true as done.
				printed =strategyContext.openSocket();

				// verificaGinasio hides the teacher line and verificaGinasio2 leaves the member
				// number out of each entry; each is true when the fixed gym name appears in its
				// Constants array.
				boolean verificaGinasio = false;

				for (int i = 0; i< Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER.length; i++){
					if(Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER[i].equals("AcademiaDoPro")){
						verificaGinasio = true;
						break;
					}
				}

				boolean verificaGinasio2 = false;

				for (int i = 0; i< Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT.length; i++){
					if(Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT[i].equals("AcademiaDoPro")){
						verificaGinasio2 = true;
						break;
					}
				}


				// The 76mm layout indents every line by four spaces; any other width prints flush
				// left.
				if(prefs.getString("tipoImpresora", "80mm").equals("76mm")){

					strategyContext.printString("    "+nomeAula+"\n", "center", "large");

					strategyContext.printString("    "+date+" - "+horaAula + " | " +localAula+"\n", "center","bold");

					if(!verificaGinasio)
					strategyContext.printString("    (Prof. "+profAula+")\n", "center","small");

					strategyContext.printString("\n    LISTA DE RESERVAS:\n\n", "left", "bold");

					// Each booking takes three lines: the name, then the member number with the
					// booking time or the time alone, then a blank line.
					for(SenhaItem si : clientesImprimir){
						if(verificaGinasio2){
							strategyContext.printString("    "+si.getNomeSocio()+"\n", "left","");
							strategyContext.printString("    Hora Reserva: "+convertDate(si.getHoraReserva())+"\n", "left","");
							strategyContext.printString("\n", "left","");
						}else{
							strategyContext.printString("    "+si.getNomeSocio()+"\n", "left","");
							strategyContext.printString("    N.: "+si.getNumSocio()+" - Hora Reserva: "+convertDate(si.getHoraReserva())+"\n", "left","");
							strategyContext.printString("\n", "left","");
						}

					}

					if(prefs.getString("tipoImpresora", "80mm").equals("58mm")){
						strategyContext.printString("\n\n\n\n\n\n\n\n\n\n", "left","");
					}else{
						strategyContext.printString("\n", "left","");
					}

				}else{

					strategyContext.printString(nomeAula+"\n", "center","large");

					strategyContext.printString(date+" - "+horaAula + " | " +localAula+"\n", "center","bold");

					if(!verificaGinasio)
					strategyContext.printString("(Prof. "+profAula+")\n", "center","small");

					strategyContext.printString("\nLISTA DE RESERVAS:\n\n", "left", "bold");

					for(SenhaItem si : clientesImprimir){

						if(verificaGinasio2){
							strategyContext.printString(si.getNomeSocio()+"\n", "left","");
							strategyContext.printString("Hora Reserva: "+convertDate(si.getHoraReserva())+"\n", "left","");
							strategyContext.printString("\n", "left","");
						}else{
							strategyContext.printString(si.getNomeSocio()+"\n", "left","");
							strategyContext.printString("N.: "+si.getNumSocio()+" - Hora Reserva: "+convertDate(si.getHoraReserva())+"\n", "left","");
							strategyContext.printString("\n", "left","");
						}

					}

					// 58mm paper gets ten extra line feeds before the cut, other widths one.
					if(prefs.getString("tipoImpresora", "80mm").equals("58mm")){
						strategyContext.printString("\n\n\n\n\n\n\n\n\n\n", "left","");
					}else{
						strategyContext.printString("\n", "left","");
					}

				}

				// cut runs before closeSocket so the cut command goes out while the connection is
				// still open.
				strategyContext.cut();
				strategyContext.closeSocket();
				return null;

			}catch(Exception e){
				printed =false;
				// The socket is closed here only when a strategy is set.
				if(strategyContext.getStrategy() != null) strategyContext.closeSocket();
			}
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Enabled again at once, before the choice between finishing, retrying and reporting.
			botaoMarcacao.setEnabled(true);

			SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

			// When printed is true the list printed, and the screen is closed. When it is false, the
			// task retries while the counter allows, otherwise it reports the failure.
			if(!printed){

				boolean use_printer = prefs.getBoolean("use_printer", false);

				// Without use_printer a failure is reported at once. Retry trace: the first
				// failure sees 0, retries and stores 1; the second sees 1, retries and stores 2;
				// the third sees 2 and is reported.
				if(use_printer&& condicaoParagem<=1){

					((OnVirtualGymClassActivity)context).resetDisconnectTimer();

					condicaoParagem++;
					//fazer connect
					if(prefs.getString("ModoConexao", "Bluetooth").equals("Bluetooth")){ // bluetooth

						// Bluetooth is switched off, switched on again after 2 s, and the job is
						// queued 5 s after that. The timers only serve as delays on the main
						// thread, and their ticks do nothing. With Bluetooth off, the job is
						// queued at once.
						final BluetoothAdapter bluetoothadapter = BluetoothAdapter.getDefaultAdapter();
						if(bluetoothadapter.isEnabled()){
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
											new PrinterJobTicketClients(clientesImprimir,nomeAula,botaoMarcacao,profAula,horaAula,localAula).execute();
										}
									}.start();
								}
							}.start();
						}else{
							new PrinterJobTicketClients(clientesImprimir,nomeAula,botaoMarcacao,profAula,horaAula,localAula).execute();
						}

					}else{
						// Other connection modes retry at once with a new task built from the same
						// data.
						new PrinterJobTicketClients(clientesImprimir,nomeAula,botaoMarcacao,profAula,horaAula,localAula).execute();
					}

				}else{

					// closeDialog's OK button finishes the screen; the flag resets below run
					// before the user taps it.
					progressDialog.dismiss();
					closeDialog("Ocorreu um erro na impressão do ticket.");

					prefs.edit().putString("btReservar", "Sim").commit();
					prefs.edit().remove("backPressed").commit();
					botaoMarcacao.setEnabled(true);
				}
			}else{
				// Success dismisses the progress dialog and finishes without a confirmation
				// dialog.
				progressDialog.dismiss();

				prefs.edit().putString("btReservar", "Sim").commit();
				prefs.edit().remove("backPressed").commit();
				finish();
			}
		}

	}
	
	/**
	 * Expects text in the form yyyy-MM-dd HH:mm:ss and returns only its HH:mm:ss part, so a value
	 * ending in 09:05:30 gives "09:05:30". On a parse failure date stays null and format throws;
	 * inside the print tasks that exception lands in their catch and marks the print as failed.
	 */
	public String convertDate(String dataReserva){

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = sdf.parse(dataReserva);
		}catch (Exception ex){
			ex.printStackTrace();
		}

		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		String newFormat = formatter.format(date);

		return newFormat;

	}

	/**
	 * Prints one ticket after a reservation reply; reserva 1 adds REPETIDA for duplicates and
	 * reserva 0 prints a plain ticket. On success the screen finishes; on failure it retries like
	 * the list printer, then reports that the reservation stands but the ticket failed.
	 */
	private class PrinterJobTicket extends AsyncTask<Void, Void, Void> {

		ClassItem item;
		String nome;
		String numSocio;
		boolean preReserve;
		boolean printed;
		Button botaomarcacao;
		int reserva;
		String numeroReserva, guestString, nomeSocioConvidado;

		/**
		 * The nome argument is not stored: the printed name is OnVirtualGymChooseClasses.nome plus
		 * " - " when showName is "Sim", and empty otherwise. This overload always uses the plain
		 * guest label.
		 */
		public PrinterJobTicket(ClassItem item,String nome,String numSocio,boolean prereserve,Button botaomarcacao,int reserva,String numeroReserva){

			this.item=item;

			SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

			if(prefs.getString("showName", "Não").equals("Sim")){
				this.nome= OnVirtualGymChooseClasses.nome+" - ";
			}else{
				this.nome="";
			}

			this.numSocio=numSocio;
			this.preReserve=prereserve;
			this.printed=true;

			this.botaomarcacao=botaomarcacao;
			this.reserva=reserva;
			this.numeroReserva=numeroReserva;
			guestString="Socio Convidado";
		}

		/**
		 * Same as the other constructor but keeps the guest name: null or empty gives "Socio
		 * Convidado", otherwise the name follows in brackets, so X gives "Socio Convidado (X)".
		 */
		public PrinterJobTicket(ClassItem item, String nome, String numSocio, boolean prereserve, Button botaomarcacao, int reserva, String numeroReserva, String nomeSocioConvidado){

			this.item=item;

			SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

			if(prefs.getString("showName", "Não").equals("Sim")){
				this.nome= OnVirtualGymChooseClasses.nome+" - ";
			}else{
				this.nome="";
			}

			this.numSocio=numSocio;
			this.preReserve=prereserve;
			this.printed=true;

			this.botaomarcacao=botaomarcacao;
			this.reserva=reserva;
			this.numeroReserva=numeroReserva;
			this.nomeSocioConvidado = nomeSocioConvidado;

			if(nomeSocioConvidado != null){
				if(nomeSocioConvidado.equals("")){
					guestString="Socio Convidado";
				}else{
					guestString="Socio Convidado ("+nomeSocioConvidado+")";
				}
			}else{
				guestString="Socio Convidado";
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			StrategyPrinterContext strategyContext = ClientPrinter.getSingletonInstance().getContext();

			try{

				SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

				SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");
				String date = DATE_FORMAT.format(new Date());

				printed =strategyContext.openSocket();

				boolean verificaGinasio = false;

				for (int i = 0; i< Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER.length; i++){
					if(Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER[i].equals("AcademiaDoPro")){
						verificaGinasio = true;
						break;
					}
				}

				boolean verificaGinasio2 = false;

				for (int i = 0; i< Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT.length; i++){
					if(Constants.VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT[i].equals("AcademiaDoPro")){
						verificaGinasio2 = true;
						break;
					}
				}


				// Ticket order: class name, teacher unless verificaGinasio, date with class time,
				// then the member line, then the location with the reservation number.
				if(prefs.getString("tipoImpresora", "80mm").equals("76mm")){

					strategyContext.printString("    "+item.nomeAula+"\n", "center", "large");

					if(!verificaGinasio)
					strategyContext.printString("    (Prof. "+item.professor+")", "center","small");

					strategyContext.printString("\n\n    "+date+" - "+item.horas+"\n\n", "center","largenotbold");

					if(reserva==1){
						if(!verificaGinasio){
							// A numSocio in the reply equal to the fixed guest number selects the
							// upper-cased guest label in place of name and number.
							if(numSocio.equals("1000000")){
								strategyContext.printString("    "+guestString.toUpperCase()+" - ", "left","bold");
								strategyContext.printString("REPETIDA\n", "left","bold");
							}else{
								// verificaGinasio2 prints the number without the name; otherwise
								// nome, which already ends in " - " when shown, comes before the
								// number.
								if(verificaGinasio2){
									strategyContext.printString("N.: "+numSocio+" - ","left","");
								}else{
									strategyContext.printString("    "+nome.toUpperCase()+"N.: "+numSocio+" - ","left","");
								}
								strategyContext.printString("REPETIDA\n","left","bold");
							}
						}else{
							// With verificaGinasio true, a member line shows either the number or
							// the name, never both.
							if(numSocio.equals("1000000")){
								strategyContext.printString("    "+guestString.toUpperCase()+" - ", "left","bold");
								strategyContext.printString("REPETIDA\n", "left","bold");
							}else{
								if(verificaGinasio2){
									strategyContext.printString("    N.: "+numSocio+" - ","left","");
								}else{
									strategyContext.printString("    "+nome.toUpperCase(),"left","");
								}
								strategyContext.printString("REPETIDA\n","left","bold");
							}

						}

					}else if(reserva==0){
						if(!verificaGinasio){
							if(numSocio.equals("1000000")){
								strategyContext.printString("    "+guestString.toUpperCase()+"\n", "left","bold");
							}else{
								if(verificaGinasio2){
									strategyContext.printString("N.: "+numSocio+"\n","left","");
								}else{
									strategyContext.printString("    "+nome.toUpperCase()+"N.: "+numSocio+"\n","left","");
								}
							}
						}else{
							if(numSocio.equals("1000000")){
								strategyContext.printString("    "+guestString.toUpperCase()+"\n", "left","bold");
							}else{
								if(verificaGinasio2){
									strategyContext.printString("    N.: "+numSocio+" - ","left","");
								}else{
									strategyContext.printString("    "+nome.toUpperCase()+"\n","left","");
								}
							}

						}

					}

					// The last line joins the class location and the reservation number, which is
					// empty when the reply had none.
					strategyContext.printString("    "+item.local+" - N.Reserva - "+ numeroReserva +"\n", "left","");

					if(prefs.getString("tipoImpresora", "80mm").equals("58mm")){
						strategyContext.printString("\n\n\n\n\n\n\n\n\n\n", "left","");
					}else{
						strategyContext.printString("\n", "left","");
					}

				}else{

					// Same content as the 76mm layout without the four-space indent.
					strategyContext.printString(item.nomeAula+"\n", "center","large");

					if(!verificaGinasio)
					strategyContext.printString("(Prof. "+item.professor+")", "center","small");

					strategyContext.printString("\n\n"+date+" - "+item.horas+"\n\n", "center","largenotbold");

					if(reserva==1){
						if(!verificaGinasio){
							if(numSocio.equals("1000000")){
								strategyContext.printString(guestString.toUpperCase()+" - ", "left","bold");
								strategyContext.printString("REPETIDA\n", "left","bold");
							}else{
								if(verificaGinasio2){
									strategyContext.printString("N.: "+numSocio+" - ","left","");
								}else{
									strategyContext.printString(nome.toUpperCase()+"N.: "+numSocio+" - ","left","");
								}
								strategyContext.printString("REPETIDA\n","left","bold");
							}
						}else{
							if(numSocio.equals("1000000")){
								strategyContext.printString(guestString.toUpperCase()+" - ", "left","bold");
								strategyContext.printString("REPETIDA\n", "left","bold");
							}else{
								if(verificaGinasio2){
									strategyContext.printString("N.: "+numSocio+" - ","left","");
								}else{
									strategyContext.printString(nome.toUpperCase()+"\n","left","");
								}
								strategyContext.printString("REPETIDA\n","left","bold");
							}

						}
					}else if(reserva==0){
						if(!verificaGinasio) {
							if (numSocio.equals("1000000")) {
								strategyContext.printString(guestString.toUpperCase() + "\n", "left", "bold");
							} else {
								if(verificaGinasio2){
									strategyContext.printString("N.: " + numSocio + " - ", "left", "");
								}else{
									strategyContext.printString(nome.toUpperCase() + "N.: " + numSocio + "\n", "left", "");
								}
							}
						}else{
							if (numSocio.equals("1000000")) {
								strategyContext.printString(guestString.toUpperCase() + "\n", "left", "bold");
							} else {
								if(verificaGinasio2){
									strategyContext.printString("N.: " + numSocio + " - ", "left", "");
								}else{
									strategyContext.printString(nome.toUpperCase() + "\n", "left", "");
								}

							}
						}
					}

					strategyContext.printString(item.local+" - N.Reserva - "+ numeroReserva +"\n", "left","");

					if(prefs.getString("tipoImpresora", "80mm").equals("58mm")){
						strategyContext.printString("\n\n\n\n\n\n\n\n\n\n", "left","");
					}else{
						strategyContext.printString("\n", "left","");
					}
				}

				strategyContext.cut();
				strategyContext.closeSocket();
				return null;

			}catch(Exception e){
				printed =false;
				if(strategyContext.getStrategy() != null) strategyContext.closeSocket();
			}
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			SharedPreferences prefs = context.getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
			if(!printed){

				boolean use_printer = prefs.getBoolean("use_printer", false);
				// condicaoParagem is shared with the list printer, so retries used by one task
				// kind reduce those left for the other.
				if(use_printer && condicaoParagem<=1){

					((OnVirtualGymClassActivity)context).resetDisconnectTimer();

					condicaoParagem++;
					//fazer connect
					if(prefs.getString("ModoConexao", "Bluetooth").equals("Bluetooth")){ // bluetooth

						// Same Bluetooth off-and-on sequence as in the list printer before the
						// ticket is retried.
						final BluetoothAdapter bluetoothadapter = BluetoothAdapter.getDefaultAdapter();
						if(bluetoothadapter.isEnabled()){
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
											// Retries use the seven-argument constructor with
											// reserva 1, so a retried ticket is marked REPETIDA
											// and carries the plain guest label.
											new PrinterJobTicket(item,nome,numSocio,false,botaomarcacao,1,numeroReserva).execute();
										}
									}.start();
								}
							}.start();
						}else{
							new PrinterJobTicket(item,nome,numSocio,false,botaomarcacao,1,numeroReserva).execute();
						}

					}else{
						new PrinterJobTicket(item,nome,numSocio,false,botaomarcacao,1,numeroReserva).execute();
					}

				}else{

					// After the last retry the reservation itself stands; only the ticket is
					// reported as failed, and OK then finishes the screen.
					progressDialog.dismiss();
					closeDialog("Reserva efectuada, mas ocorreu um erro na impressão do ticket.");
					prefs.edit().remove("backPressed").commit();
					prefs.edit().putString("btReservar", "Sim").commit();
					botaomarcacao.setEnabled(true);
				}
			}else{
				progressDialog.dismiss();
				prefs.edit().putString("btReservar", "Sim").commit();
				prefs.edit().remove("backPressed").commit();
				// The button stays disabled because the screen is finishing.
				botaomarcacao.setEnabled(false);
				finish();
			}
		}

	}

}
