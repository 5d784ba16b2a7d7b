/*
 * Shows one group activity for today. The screen reads the activity name, image and optional
 * opening and closing hours from the launching intent, then asks the group-classes endpoint for
 * today's schedule of that activity, either with or without the member number depending on an
 * extra. The response callback fills the header views and saves four reservation window strings to
 * shared preferences. It then builds the session list, drops sessions outside the opening hours
 * and passes a notice to the list adapter. A 30-second idle timer closes the screen after setting
 * a preference flag; it restarts on each user interaction and on resume and is cancelled on stop.
 */
package com.peltelin.AcademiaDoPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.peltelin.AcademiaDoPro.library.ClassItem;
import com.peltelin.AcademiaDoPro.library.CustomListViewClassesAdapter;
import com.peltelin.AcademiaDoPro.library.RestClient;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnVirtualGymClassActivity extends Activity{

    TextView [] text;

    private ListView listViewClasses;
    private String nomeDaAula;
    /**
     * Opening and closing hours as HH:mm text. They are set to the empty string when the extra is
     * absent, so the response handlers can test length instead of null.
     */
    private String horaAbertura;
    private String horaEncerramento;
    /**
     * Rebuilt from scratch on each successful response; it holds only the sessions that passed the
     * opening-hours check.
     */
    private List<ClassItem> items;
    private TextView modalidadeTitulo;
	private TextView modalidadeDescricao;
	private ImageView modalidadeImagem;
    private LinearLayout linearLayoutReturn;
    int item;
    private String nome_imagem;
    private Bitmap imagemBitmap;
    /**
     * Loading dialog shown in onCreate and dismissed on every response path: success, a failure
     * flag, a parse error or a network failure.
     */
    public ProgressDialog progressDialog;
    /**
     * Separate from the loading dialog; only createDialog and closeDialog touch it in this class.
     */
    public ProgressDialog progressDialogPrinter;
    /**
     * Filled from the activity info array, where the last element wins; read by showMoreInfo.
     */
    private String descricaoLonga;
    private TextView moreInfoTV;
    private TextView duracaoTV, intensidadeTV, caloriasTV;

    /**
     * Tappable area that opens the long description. The response handlers hide it when that
     * description is empty or a single newline.
     */
    private RelativeLayout moreInfoLL;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

        setContentView(R.layout.class_activity);
		
		// Shown before any request is made, so it is already up when a callback dismisses it.
		progressDialog = ProgressDialog.show(OnVirtualGymClassActivity.this, "", "A carregar dados da aula.\n\nPor favor aguarde...");
		
		// Must run before the fetch and before the view setters below, because the callbacks and
		// the title, image and click-listener lines all use the views it looks up.
		importarAssets();

        Bundle extras = getIntent().getExtras();
        nomeDaAula = extras.getString("NomeDaAula");
        nome_imagem = extras.getString("ImagemDaAula");
        // The bitmap travels as a parcelable extra; when it is missing, the default logo is shown
        // further down.
        imagemBitmap = getIntent().getParcelableExtra("ImagemDaAulaBitmap");
        String imprimirAulas = extras.getString("imprimirAulas");

        // Aulas grupo a partir da horaAbertura && horaEncerramento
        if(extras.containsKey("horaAbertura")){
            horaAbertura = extras.getString("horaAbertura");
        } else {
            horaAbertura = "";
        }

        if(extras.containsKey("horaEncerramento")){
            horaEncerramento = extras.getString("horaEncerramento");
        } else {
            horaEncerramento = "";
        }

        // The value "1" selects the request without the member number. Any other number, or no
        // extra at all, selects the member-specific request; for example "0" leads to
        // getClassInfo.
        if(imprimirAulas != null)
        {
            if(Integer.parseInt(imprimirAulas) == 1) {
                getClassInfoWithoutNumSocio();
            }else
            {
                getClassInfo();
            }
        }else
        {
            getClassInfo();
        }

		// These run right after the request is queued, so the title and image appear while the
		// schedule is still loading.
		modalidadeTitulo.setText(nomeDaAula);

		if(imagemBitmap != null)
			modalidadeImagem.setImageBitmap(imagemBitmap);
        else
            modalidadeImagem.setImageResource(R.drawable.logo_gym);

        moreInfoLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreInfo();
            }
        });
	}
	
	/**
	 * Looks up every view this screen writes to and wires the return area to close the screen;
	 * nothing here depends on the intent or the server.
	 */
	public void importarAssets(){
		listViewClasses = (ListView) findViewById(R.id.listClassesListView);
		modalidadeImagem = (ImageView) findViewById(R.id.modalidade_imagem);
		modalidadeDescricao = (TextView) findViewById(R.id.modalidade_descricaocurta);
		modalidadeTitulo = (TextView) findViewById(R.id.modalidade_titulo);

        linearLayoutReturn = (LinearLayout) findViewById(R.id.linearLayoutReturn);
        linearLayoutReturn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        moreInfoTV = (TextView) findViewById(R.id.maisinformacoes);
        moreInfoLL = (RelativeLayout) findViewById(R.id.moreInfoLinearLayout);

        duracaoTV = (TextView) findViewById(R.id.duracaoTextView);
        intensidadeTV = (TextView) findViewById(R.id.intensidadeTextView);
        caloriasTV = (TextView) findViewById(R.id.caloriasTextView);
	}

    /**
     * Converts Calendar's Sunday-first numbering (Sunday 1 through Saturday 7) into a Monday-first
     * index from 0 to 6 for the dia_semana request parameter. Example: on a Wednesday Calendar
     * returns 4 and the method returns 2; on a Sunday it returns 1 and the method returns 6.
     */
    public int getDayOfWeek()
    {
        int dia_semana = 0;
        int e = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        if(Calendar.MONDAY == e) dia_semana = 0;
        else if(Calendar.TUESDAY == e) dia_semana = 1;
        else if(Calendar.WEDNESDAY == e) dia_semana = 2;
        else if(Calendar.THURSDAY == e) dia_semana = 3;
        else if(Calendar.FRIDAY == e) dia_semana = 4;
        else if(Calendar.SATURDAY == e) dia_semana = 5;
        else if(Calendar.SUNDAY == e) dia_semana = 6;

        return dia_semana;
    }

    @Override
    public void onBackPressed() {

        // A stored backPressed flag swallows exactly one back press: the flag is removed and the
        // screen stays open. Without the flag, the normal back handling runs and finish is called
        // as well.
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        if(prefs.contains("backPressed"))
        {
            prefs.edit().remove("backPressed").commit();
        }else
        {
            super.onBackPressed();
            finish();
        }
    }

    /**
     * Requests today's schedule of this activity for the member stored in preferences; gym name
     * and member number default to empty strings when absent. The handler below either fills the
     * views and the list or closes the screen on failure.
     */
    public void getClassInfo()
    {
        RequestParams params = new RequestParams();
        params.put("method", "getScheduleOfActivitityTodayInGymFiltered");
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        params.put("gymName", prefs.getString("gymName",""));
        params.put("dia_semana",String.valueOf(getDayOfWeek()));
        params.put("activityName", nomeDaAula);
        params.put("numSocio", prefs.getString("numSocio",""));
        // The access token from preferences, or the literal default when none is saved, is stored
        // on RestClient's static field before the request is sent.
        RestClient.currentToken = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiGroupClasses.php", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String str_json = "";
                try {
                    // Every Java platform must support UTF-8, so this catch is not reached in
                    // practice and str_json becomes the decoded body.
                    str_json = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    // Dismissed first so the loading dialog is gone whatever branch follows.
                    progressDialog.dismiss();

                    JSONObject json_Data = new JSONObject(str_json);
                    JSONArray json_classes;

                    //FALHA
                    if(Integer.parseInt(json_Data.getString("successGetScheduleOfActivitityTodayInGym")) == 0){
                        progressDialog.dismiss();
                        showAlertDialogMessage("Falha de comunicação", "Falha a comunicar com servidor. Verifique a sua ligação à internet");
                    }

                    //SUCESSO
                    if(Integer.parseInt(json_Data.getString("successGetScheduleOfActivitityTodayInGym")) == 1){

                        // The body is parsed again from str_json for each array read; json_Data
                        // holds the same content.
                        json_classes = (new JSONObject(str_json)).getJSONArray("activityInfo");
                        JSONObject json_Class;

                        // Each element overwrites the same views and preference keys, so with
                        // several elements the last one wins. An empty array leaves the
                        // description views and the stored values unchanged.
                        for (int i = 0; i < json_classes.length(); i++) {

                            json_Class = json_classes.getJSONObject(i);
                            modalidadeDescricao.setText(json_Class.getString("descricao_breve"));
                            duracaoTV.setText(json_Class.getString("duracao") + " min");
                            intensidadeTV.setText(json_Class.getString("intensidadeAtividade"));
                            caloriasTV.setText(json_Class.getString("gasto_calorico") + " kcal");
                            descricaoLonga = json_Class.getString("descricao_longa");

                            SharedPreferences.Editor editorPrefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).edit();
                            editorPrefs.putString("preResStart", json_Class.getString("inicioPreReserva"));
                            editorPrefs.putString("preResEnd", json_Class.getString("fimPreReserva"));
                            editorPrefs.putString("resStart", json_Class.getString("inicioReserva"));
                            editorPrefs.putString("resEnd", json_Class.getString("fimReserva"));
                            // commit writes synchronously, so the four reservation window values
                            // are stored before the list is built.
                            editorPrefs.commit();

                            // This only hides the more-info area; nothing in this screen makes it
                            // visible again.
                            if(descricaoLonga.equals("") || descricaoLonga.equals("\n")){
                                moreInfoLL.setVisibility(View.GONE);
                            }
                        }

                        // One element per session of today; an empty array yields an empty list
                        // and an empty notice.
                        json_classes = (new JSONObject(str_json)).getJSONArray("activityGroupClassesInfo");
                        items = new ArrayList<ClassItem>();
                        // Stays empty unless at least one session is dropped by the opening-hours
                        // check; it is handed to the adapter together with the list.
                        String msgFeriado = "";

                        //COLOCAR OS RESULTADOS NUMA LISTA
                        for (int i = 0; i < json_classes.length(); i++) {

                            json_Class = json_classes.getJSONObject(i);
                            // Parses and formats plain HH:mm, so every parsed time falls on the
                            // same base day and the comparisons below weigh only hours and
                            // minutes.
                            SimpleDateFormat HOUR_FORMAT_AUX = new SimpleDateFormat("HH:mm");

                            //Aulas grupo dentro dos horários de abertura e encerramento
                            if(horaAbertura.length() > 0 || horaEncerramento.length() > 0) {

                                Date horaInicioAula = null;
                                Date horaFimAula = null;
                                Date horaAberturaGym = null;
                                Date horaEncerramentoGym = null;

                                try {
                                    horaInicioAula = HOUR_FORMAT_AUX.parse(json_Class.getString("hora"));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    // The catch here is empty, so a missing opening hour leaves
                                    // the bound null without printing anything.
                                    horaAberturaGym = HOUR_FORMAT_AUX.parse(horaAbertura);
                                } catch (ParseException e) {
                                }

                                //CÁLCULO DA HORA DE FIM DA AULA
                                Calendar cal = Calendar.getInstance();
                                // The end time is the start plus the duration in minutes,
                                // formatted back to HH:mm and parsed again so it sits on the same
                                // base day as the other parsed hours. Example: hora "18:30" with
                                // duracao "45" gives "19:15"; with a closing hour of "19:00", that
                                // session is dropped.
                                cal.setTime(horaInicioAula);
                                cal.add(Calendar.MINUTE, Integer.parseInt(json_Class.getString("duracao")));
                                String stringHoraFimAula = HOUR_FORMAT_AUX.format(cal.getTime());

                                try {
                                    horaFimAula = HOUR_FORMAT_AUX.parse(stringHoraFimAula);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    horaEncerramentoGym = HOUR_FORMAT_AUX.parse(horaEncerramento);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                // The bounds are inclusive: a session that starts exactly at
                                // opening time or ends exactly at closing time is kept. Any
                                // session outside them is left off the list and sets the notice;
                                // one notice covers any number of dropped sessions. An hour that
                                // is empty or does not parse stays null and bounds nothing.
                                if ((horaAberturaGym != null && horaInicioAula.before(horaAberturaGym)) || (horaEncerramentoGym != null && horaFimAula.after(horaEncerramentoGym))) {
                                    // The notice quotes both hours as passed in the intent, so
                                    // when one of them is empty that side of the sentence is
                                    // blank.
                                    msgFeriado = "Informamos que durante o dia de hoje, as aulas de grupo apenas se encontram disponíveis entre as " + horaAbertura + " e as " + horaEncerramento + ".";
                                } else {

                                    ClassItem classItem = new ClassItem(nomeDaAula, json_Class.getString("hora"), json_Class.getString("profissionalResponsavel"), json_Class.getString("local"), json_Class.getInt("countReservations"),
                                            json_Class.getInt("lotacaoTotal"), json_Class.getInt("countEfectivePreReservations"), json_Class.getInt("countTotalPreReservations"),
                                            json_Class.getInt("id_funcionariosAtividadesGrupo"), json_Class.getString("duracao"), json_Class.getInt("idReservasAtividadesGrupo"));

                                    // aulaReservada is optional in each element; when it is
                                    // absent, the field is left as constructed.
                                    if(json_Class.has("aulaReservada")){
                                        classItem.aulaReservada = json_Class.getInt("aulaReservada");
                                    }

                                    items.add(classItem);
                                }

                            } else {

                                ClassItem classItem = new ClassItem(nomeDaAula, json_Class.getString("hora"), json_Class.getString("profissionalResponsavel"), json_Class.getString("local"), json_Class.getInt("countReservations"),
                                        json_Class.getInt("lotacaoTotal"), json_Class.getInt("countEfectivePreReservations"), json_Class.getInt("countTotalPreReservations"),
                                        json_Class.getInt("id_funcionariosAtividadesGrupo"), json_Class.getString("duracao"), json_Class.getInt("idReservasAtividadesGrupo"));

                                if(json_Class.has("aulaReservada")){
                                    classItem.aulaReservada = json_Class.getInt("aulaReservada");
                                }

                                items.add(classItem);
                            }
                        }

                        // The adapter receives the filtered list and the notice, which is empty
                        // when nothing was dropped.
                        CustomListViewClassesAdapter listViewClassesAdapter = new CustomListViewClassesAdapter(OnVirtualGymClassActivity.this, items, msgFeriado);
                        listViewClasses.setAdapter(listViewClassesAdapter);
                        // The idle timer starts counting from the moment the list is shown.
                        resetDisconnectTimer();
                    }

                } catch (Exception e) {
                    // Any exception thrown while reading the response lands here, such as a
                    // missing key or a flag or duration that is not a number. The screen shows a
                    // load-failure toast and closes.
                    e.printStackTrace();

                    try {
                        progressDialog.dismiss();
                        Toast.makeText(getBaseContext(),"Falhou o carregamento.\n\nPor favor, tente novamente.", Toast.LENGTH_LONG).show();
                        finish();
                    } catch (Exception e2) {
                        // The nested catch makes sure the screen still closes if dismissing the
                        // dialog or showing the toast throws.
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                try {
                    // Network or HTTP failure: the same close-with-toast handling as the
                    // parse-failure path, with a communication message instead.
                    progressDialog.dismiss();
                    Toast.makeText(getBaseContext(),"Falhou a comunicação com o servidor.\n\nPor favor, tente novamente.", Toast.LENGTH_LONG).show();
                    finish();
                } catch (Exception e2) {
                    finish();
                }
            }
        });    	
    }

    /**
     * Same flow as getClassInfo, except the request carries no member number and uses its own
     * method name, flag key and array key. Sessions are built with 0 as the last ClassItem
     * argument, and aulaReservada is never read.
     */
    public void getClassInfoWithoutNumSocio()
    {
        RequestParams params = new RequestParams();
        params.put("method", "getScheduleOfActivitityTodayInGymFilteredWithoutNumSocio");
        SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
        params.put("gymName", prefs.getString("gymName",""));
        params.put("dia_semana",String.valueOf(getDayOfWeek()));
        params.put("activityName", nomeDaAula);
        RestClient.currentToken = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiGroupClasses.php", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String str_json = "";
                try {
                    str_json = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    progressDialog.dismiss();

                    JSONObject json_Data = new JSONObject(str_json);
                    JSONArray json_classes;

                    //FALHA
                    if(Integer.parseInt(json_Data.getString("successGetScheduleOfActivitityTodayInGymWithoutNumSocio")) == 0){
                        progressDialog.dismiss();
                        showAlertDialogMessage("Falha de comunicação", "Falha a comunicar com servidor. Verifique a sua ligação à internet");
                    }

                    //SUCESSO
                    if(Integer.parseInt(json_Data.getString("successGetScheduleOfActivitityTodayInGymWithoutNumSocio")) == 1){

                        json_classes = (new JSONObject(str_json)).getJSONArray("activityInfo");
                        JSONObject json_Class;

                        for (int i = 0; i < json_classes.length(); i++) {

                            json_Class = json_classes.getJSONObject(i);
                            modalidadeDescricao.setText(json_Class.getString("descricao_breve"));
                            duracaoTV.setText(json_Class.getString("duracao") + " min");
                            intensidadeTV.setText(json_Class.getString("intensidadeAtividade"));
                            caloriasTV.setText(json_Class.getString("gasto_calorico") + " kcal");
                            descricaoLonga = json_Class.getString("descricao_longa");

                            SharedPreferences.Editor editorPrefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE).edit();
                            editorPrefs.putString("preResStart", json_Class.getString("inicioPreReserva"));
                            editorPrefs.putString("preResEnd", json_Class.getString("fimPreReserva"));
                            editorPrefs.putString("resStart", json_Class.getString("inicioReserva"));
                            editorPrefs.putString("resEnd", json_Class.getString("fimReserva"));
                            editorPrefs.commit();

                            if(descricaoLonga.equals("") || descricaoLonga.equals("\n")){
                                moreInfoLL.setVisibility(View.GONE);
                            }
                        }

                        // Only the key differs from the member request; each element is read with
                        // the same field names.
                        json_classes = (new JSONObject(str_json)).getJSONArray("activityGroupClassesInfoWithoutNumSocio");
                        items = new ArrayList<ClassItem>();
                        String msgFeriado = "";

                        //COLOCAR OS RESULTADOS NUMA LISTA
                        for (int i = 0; i < json_classes.length(); i++) {

                            json_Class = json_classes.getJSONObject(i);
                            SimpleDateFormat HOUR_FORMAT_AUX = new SimpleDateFormat("HH:mm");

                            //Aulas grupo dentro dos horários de abertura e encerramento
                            if(horaAbertura.length() > 0 || horaEncerramento.length() > 0) {

                                Date horaInicioAula = null;
                                Date horaFimAula = null;
                                Date horaAberturaGym = null;
                                Date horaEncerramentoGym = null;

                                try {
                                    horaInicioAula = HOUR_FORMAT_AUX.parse(json_Class.getString("hora"));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    horaAberturaGym = HOUR_FORMAT_AUX.parse(horaAbertura);
                                } catch (ParseException e) {
                                }

                                //CÁLCULO DA HORA DE FIM DA AULA
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(horaInicioAula);
                                cal.add(Calendar.MINUTE, Integer.parseInt(json_Class.getString("duracao")));
                                String stringHoraFimAula = HOUR_FORMAT_AUX.format(cal.getTime());

                                try {
                                    horaFimAula = HOUR_FORMAT_AUX.parse(stringHoraFimAula);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    horaEncerramentoGym = HOUR_FORMAT_AUX.parse(horaEncerramento);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                // Same inclusive bounds as the member request: a session is listed
                                // only if it starts at or after opening and ends at or before
                                // closing.
                                if ((horaAberturaGym != null && horaInicioAula.before(horaAberturaGym)) || (horaEncerramentoGym != null && horaFimAula.after(horaEncerramentoGym))) {
                                    msgFeriado = "Informamos que durante o dia de hoje, as aulas de grupo apenas se encontram disponíveis entre as " + horaAbertura + " e as " + horaEncerramento + ".";
                                } else {

                                    // The last argument is 0 here, where getClassInfo passes
                                    // idReservasAtividadesGrupo from the element.
                                    items.add(new ClassItem(nomeDaAula, json_Class.getString("hora"),json_Class.getString("profissionalResponsavel"),json_Class.getString("local"), json_Class.getInt("countReservations"),
                                            json_Class.getInt("lotacaoTotal"), json_Class.getInt("countEfectivePreReservations"), json_Class.getInt("countTotalPreReservations"),
                                            json_Class.getInt("id_funcionariosAtividadesGrupo"), json_Class.getString("duracao"),0));
                                }

                            } else {

                                items.add(new ClassItem(nomeDaAula, json_Class.getString("hora"),json_Class.getString("profissionalResponsavel"),json_Class.getString("local"), json_Class.getInt("countReservations"),
                                        json_Class.getInt("lotacaoTotal"), json_Class.getInt("countEfectivePreReservations"), json_Class.getInt("countTotalPreReservations"),
                                        json_Class.getInt("id_funcionariosAtividadesGrupo"), json_Class.getString("duracao"),0));
                            }
                        }

                        CustomListViewClassesAdapter listViewClassesAdapter = new CustomListViewClassesAdapter(OnVirtualGymClassActivity.this, items, msgFeriado);
                        listViewClasses.setAdapter(listViewClassesAdapter);
                        resetDisconnectTimer();
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                    try {
                        progressDialog.dismiss();
                        Toast.makeText(getBaseContext(),"Falhou o carregamento.\n\nPor favor, tente novamente.", Toast.LENGTH_LONG).show();
                        finish();
                    } catch (Exception e2) {
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                try {
                    progressDialog.dismiss();
                    Toast.makeText(getBaseContext(),"Falhou a comunicação com o servidor.\n\nPor favor, tente novamente.", Toast.LENGTH_LONG).show();
                    finish();
                } catch (Exception e2) {
                    finish();
                }
            }
        });
    }

	/**
	 * Alert with a single Ok button that closes the screen.
	 */
	private void showAlertDialogMessage(String tipoMensagem ,String msg) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(OnVirtualGymClassActivity.this);
		alertBuilder.setTitle(tipoMensagem);
		alertBuilder.setMessage(msg);
		
		// Add the button
		alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   // User clicked OK button
		        	   finish();
		           }
		       });
		
		alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		
		// Get the AlertDialog from create()
		AlertDialog alertDialog = alertBuilder.create();
		alertDialog.show();
	}

	//**********RESET DO TIMER*******************

    public long DISCONNECT_TIMEOUT = 30000; // 30 seg

    /**
     * Removes any pending disconnect callback before posting a new one, so at most one timeout is
     * queued and the 30 seconds count from the latest call. Called after the list is shown, on
     * resume and on every user interaction.
     */
    public void resetDisconnectTimer()
    {
        disconnectHandler.removeCallbacks(disconnectCallback);
        disconnectHandler.postDelayed(disconnectCallback, DISCONNECT_TIMEOUT);
    }

    /**
     * Cancels the pending timeout; onStop calls it so a stopped screen is not closed by the timer.
     */
    public void stopDisconnectTimer(){
        disconnectHandler.removeCallbacks(disconnectCallback);
    }

    /**
     * Created during activity construction, so it posts to the main thread's looper. It only
     * carries the delayed callback and handles no messages itself.
     */
    private Handler disconnectHandler = new Handler(){
        public void handleMessage(Message msg) {

        }
    };

    /**
     * On timeout, writes btReservar as "Sim" to shared preferences with a synchronous commit, then
     * finishes the screen.
     */
    private Runnable disconnectCallback = new Runnable() {
        @Override
        public void run() {

            //COMANDO DE SAIR
            SharedPreferences prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);
            prefs.edit().putString("btReservar", "Sim").commit();
            finish();
        }
    };

    /**
     * Android calls this for every touch, key or trackball event delivered to the activity, so any
     * interaction postpones the timeout by a full 30 seconds.
     */
    @Override
    public void onUserInteraction() {
        resetDisconnectTimer();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopDisconnectTimer();
    }

    @Override
    public void onResume() {
        // Restarts the timer on return to the screen, since onStop cancelled it.
        super.onResume();
        resetDisconnectTimer();
    }

    public void closeDialog(){
        // Does nothing when no printer dialog was created or it is no longer showing.
        if (progressDialogPrinter != null && progressDialogPrinter.isShowing()){
            progressDialogPrinter.dismiss();
        }
    }

    public void createDialog(String s){
        // Replaces the reference without dismissing a dialog it may already hold.
        progressDialogPrinter = ProgressDialog.show(OnVirtualGymClassActivity.this, "", s);
    }

    /**
     * Shows the long description from the last response, titled with the activity name; no buttons
     * are set on this dialog.
     */
    public void showMoreInfo(){

        AlertDialog.Builder builder = new AlertDialog.Builder(OnVirtualGymClassActivity.this);
        builder.setTitle(nomeDaAula);
        builder.setMessage(descricaoLonga);

        // Get the AlertDialog from create()
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
