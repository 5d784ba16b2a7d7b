/*
 * Runs the tablet's first setup: it fetches the reservation modes and the gym and studio lists
 * from the server, lets the user pick from them in dialogs, and saves everything to one
 * preferences file. Both requests start from onCreate and fill the shared static lists as their
 * replies arrive, so the dialogs show whatever has arrived by the time they open. The printer and
 * card-reader choices are written as soon as they are picked. The gym, modes and studios are only
 * written by finalizeConfiguration, which checks them, commits, and restarts the process.
 */
package com.peltelin.AcademiaDoPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.peltelin.AcademiaDoPro.library.Constants;
import com.peltelin.AcademiaDoPro.library.ConstantsNew;
import com.peltelin.AcademiaDoPro.library.RestClient;
import com.peltelin.AcademiaDoPro.printerLibrary.ClientPrinter;
import com.peltelin.AcademiaDoPro.printerLibrary.StrategyPrinterContext;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * First-run setup of the tablet: the gym, the modes, the studios, the ticket printer and the card
 * reader. Saving writes the preferences every other screen reads and restarts the app, so the
 * launcher routes by the new ModusOperandi. The static lists are shared with
 * OnVirtualGymUpdateApp, which fills and reads them the same way.
 */
public class OnVirtualGymConfigureTablet extends Activity {

    /**
     * Gym descriptions in server order; a tap in the gym dialog indexes this list.
     */
    public static ArrayList<String> AllGyms = new ArrayList<>();
    /**
     * Studio names shown in the studios dialog, in reply order; arrayClassroom holds their ticks
     * at the same indexes.
     */
    public static CharSequence[] AllClassRoom = new CharSequence[0];
    public static boolean[] arrayClassroom = new boolean[0];
    /**
     * Studio id to description, used in finalizeConfiguration to turn ticked names back into ids.
     */
    public static HashMap<Integer, String> classRoomMap = new HashMap<>();
    public static ArrayList<Integer> classRoomID = new ArrayList<>();
    /**
     * ids, desc, modos and array are parallel: index i is the same reservation item in all four.
     */
    public static ArrayList<Integer> ids = new ArrayList<>();
    public static ArrayList<String> desc = new ArrayList<>();
    public static CharSequence[] modos = new CharSequence[0];
    public static boolean[] array = new boolean[0];
    /**
     * Indexes into modos of the ticked modes, in the order they were ticked; spinner_text holds
     * their names in the same order.
     */
    public static ArrayList<Integer> selectedIndexs = new ArrayList<>();
    public static ArrayList<Integer> seletedItems = new ArrayList<>();
    public static ArrayList<Integer> seletedItemsRoomClass = new ArrayList<>();
    public static ArrayList<CharSequence> spinner_text = new ArrayList<>();
    public static ArrayList<CharSequence> spinner_text_class_room = new ArrayList<>();

    /**
     * Dialog order of printer kinds; for indexes 1 to 4, configPrinter gets index minus one as its
     * type, and it maps the type back to a label with type plus one.
     */
    private static final String[] printers = {"Sem impressora", "Wi-Fi", "Bluetooth", "Bluetooth USB", "USB"};

    private SharedPreferences prefs;
    private Button botaoSelectGym, spinner_modes, spinnerClassRoom, botaoSelectPrinter, botaoSelectCardReader;
    /**
     * Stays empty until a gym is tapped; finalizeConfiguration refuses to save while it is empty.
     */
    private String gymName = "";

    /**
     * Restarts the app from its launch intent in a new task and ends this process, so the statics
     * start over and the launcher routes by the saved mode.
     */
    public static void triggerRebirth(Context context) {
        // The launch intent is used only for its component, the activity the launcher would open.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Clears the task and starts that activity as its new root.
        context.startActivity(Intent.makeRestartActivityTask(intent.getComponent()));
        // The process ends right here, so every preference must already be committed;
        // finalizeConfiguration commits synchronously just before calling this.
        Process.killProcess(Process.myPid());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.configure_tablet);

        prefs = getSharedPreferences("com.onvirtualgym.tablet", Context.MODE_PRIVATE);

        botaoSelectGym = findViewById(R.id.botaoSelectGym);
        spinner_modes = findViewById(R.id.spinner_modes);
        spinnerClassRoom = findViewById(R.id.spinnerClassRoom);
        botaoSelectPrinter = findViewById(R.id.botaoSelectPrinter);
        botaoSelectCardReader = findViewById(R.id.botaoSelectCardReader);

        // Nothing is chosen yet; the replies below rebuild the lists and their ticks.
        selectedIndexs.clear();
        spinner_text.clear();
        seletedItemsRoomClass.clear();
        spinner_text_class_room.clear();

        // The two requests run in parallel and their replies can come in either order; before a
        // reply arrives, the matching dialog lists no items.
        getAllModes();
        getAllGyms();
    }

    /**
     * Same request and handling as OnVirtualGymUpdateApp.getAllModes: ids 1, 2 and 3 get the fixed
     * names the mode codes are matched on, other ids their description.
     */
    private void getAllModes() {
        // Cleared before the request so that a repeated call does not append to the rows of an
        // earlier reply.
        ids.clear();
        desc.clear();

        RestClient.get("apiCalendarAndSchedule.php?method=getAllReserveItems", new RequestParams(),
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(new String(response, "UTF-8"));

                            // Any code other than 1 leaves ids and desc empty and modos and array
                            // as they were.
                            if (jsonResponse.getInt("successGetAllReserveItems") == 1) {

                                JSONArray getAllReserveItems = jsonResponse.getJSONArray("getAllReserveItems");
                                // Fresh arrays sized to the rows, so every mode starts unticked.
                                modos = new CharSequence[getAllReserveItems.length()];
                                array = new boolean[getAllReserveItems.length()];

                                for (int i = 0; i < getAllReserveItems.length(); i++) {
                                    JSONObject row = getAllReserveItems.getJSONObject(i);
                                    int id = row.getInt("idTiposReserva");
                                    ids.add(id);
                                    desc.add(row.getString("descricao"));
                                    // desc.get(i) is the description added just above, because
                                    // desc was cleared and gains one entry per row; for example,
                                    // id 2 becomes ConstantsNew.reservaDeAulas, while id 7 with
                                    // description "Spa" shows as "Spa".
                                    modos[i] = id == 1 ? ConstantsNew.planoDeTreino : id == 2 ? ConstantsNew.reservaDeAulas
                                            : id == 3 ? ConstantsNew.reservaPT : desc.get(i);
                                }

                                // Each module flag is 1 when its id is among the returned items
                                // and 0 otherwise, whatever the user later ticks.
                                Constants.MODULO_PLANOS_TREINO = ids.contains(1) ? 1 : 0;
                                Constants.MODULO_RESERVA_AULAS = ids.contains(2) ? 1 : 0;
                                Constants.MODULO_SESSAO_PT = ids.contains(3) ? 1 : 0;
                            }
                        } catch (Exception e) {
                            // A malformed reply is only logged; rows read before the error stay in
                            // ids and desc.
                            e.printStackTrace();
                        }
                    }

                    // A failed modes request shows nothing to the user, and the modes dialog keeps
                    // whatever modos held.
                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    }
                });
    }

    /**
     * Same request and handling as OnVirtualGymUpdateApp.getAllGyms: the gyms, then the studios,
     * each with its own success code.
     */
    private void getAllGyms() {
        // The request body is the empty JSON object; a single reply carries both the gyms and the
        // studios.
        RestClient.postJson(this, Constants.BASE_URL, "apiUsers.php?method=getConfigurationsDataTablet", new StringEntity("{}", "UTF-8"),
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // Replaced before the reply is parsed, so even a failed reply leaves the
                        // gym dialog empty.
                        AllGyms = new ArrayList<>();
                        try {
                            JSONObject json = new JSONObject(new String(response, "UTF-8"));

                            // Codes arrive as strings. On 0 the method returns at once, so the
                            // studios in the same reply are not read either.
                            if (Integer.parseInt(json.getString("successGetAllGyms")) == 0) {
                                showAlertDialogMessage("Falha no pedido", "Lamentamos, mas ocorreu uma falha no pedido da listagem dos clubes.\nPor favor, tente de novo.");
                                return;
                            }
                            // A code other than 0 or 1 leaves AllGyms empty but still goes on to
                            // read the studios.
                            if (Integer.parseInt(json.getString("successGetAllGyms")) == 1) {
                                JSONArray gyms = json.getJSONArray("getAllGyms");
                                for (int i = 0; i < gyms.length(); i++) {
                                    AllGyms.add(gyms.getJSONObject(i).getString("descricao"));
                                }
                            }

                            int res2 = Integer.parseInt(json.getString("successGetAllClassroomTablet"));
                            if (res2 == 0) {
                                showAlertDialogMessage("Falha no pedido", "Lamentamos, mas ocorreu uma falha no pedido na obtenção dos estúdios.\nPor favor, tente de novo.");
                            } else if (res2 == 1) {
                                JSONArray rooms = json.getJSONArray("getAllClassRoomTablet");
                                // All three studio structures are replaced together, so ticks from
                                // an earlier reply are dropped.
                                AllClassRoom = new CharSequence[rooms.length()];
                                arrayClassroom = new boolean[rooms.length()];
                                classRoomMap = new HashMap<>();

                                for (int i = 0; i < rooms.length(); i++) {
                                    JSONObject room = rooms.getJSONObject(i);
                                    AllClassRoom[i] = room.getString("descricao");
                                    // Ids are parsed from strings. Two rows with the same id leave
                                    // one map entry, holding the later description, so the map can
                                    // be smaller than AllClassRoom: 3 rows with ids 4, 4 and 9
                                    // give a map of size 2.
                                    classRoomMap.put(Integer.parseInt(room.getString("idLocalAtividades")), room.getString("descricao"));
                                }
                                // Stores the number of distinct studio ids, not the number of
                                // rows.
                                prefs.edit().putInt("classRoomSize", classRoomMap.size()).commit();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        // Network or HTTP failure, as opposed to a refusal reported inside a
                        // successful reply.
                        showAlertDialogMessage("Falha de Comunicação", "Lamentamos, houve um problema de comunicação com o servidor.\n\nPor favor, tente novamente.");
                    }
                });
    }

    public void chooseGym(View v) {
        // The list shown is a snapshot of AllGyms taken when the dialog opens; a tap sets the gym
        // and closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Escolha o clube")
                .setItems(AllGyms.toArray(new String[AllGyms.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gymName = AllGyms.get(which);
                        // Only the field and the label change here; the gym is written to
                        // preferences by finalizeConfiguration.
                        botaoSelectGym.setText("Clube:\n" + gymName);
                    }
                })
                .create().show();
    }

    /**
     * The modes dialog of OnVirtualGymUpdateApp.chooseMode; the ticks are the choice and OK shows
     * them on the button.
     */
    public void chooseMode(View v) {
        new AlertDialog.Builder(this)
                .setTitle("Escolha os Modos de Operação")
                .setMultiChoiceItems(modos, array, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
                        // The dialog was given array itself, so this keeps the ticks in place when
                        // the dialog is opened again.
                        array[indexSelected] = isChecked;
                        if (isChecked) {
                            // Appended in ticking order; finalizeConfiguration sorts
                            // selectedIndexs, but the button label keeps this order.
                            spinner_text.add(modos[indexSelected]);
                            selectedIndexs.add(indexSelected);
                        } else {
                            // remove(Object) drops the first equal name, which is this mode's only
                            // entry.
                            spinner_text.remove(modos[indexSelected]);
                            // Integer.valueOf makes this remove(Object); with an int it would
                            // remove by position, so unticking mode 2 from [5, 2] would try to
                            // remove the element at position 2 and throw instead of removing the
                            // value 2.
                            selectedIndexs.remove(Integer.valueOf(indexSelected));
                        }
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // OK only refreshes the label; the ticks were recorded as they were
                        // tapped, so closing the dialog any other way keeps them too.
                        spinner_modes.setText("Modos:\n" + TextUtils.join(", ", spinner_text));
                    }
                })
                .create().show();
    }

    /**
     * The studios dialog of OnVirtualGymUpdateApp.chooseClassRoom.
     */
    public void chooseClassRoom(View v) {
        new AlertDialog.Builder(this)
                .setTitle("Escolha os Estúdios")
                .setMultiChoiceItems(AllClassRoom, arrayClassroom, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
                        // Same bookkeeping as the modes dialog: ticks kept in the array the dialog
                        // shows, and the index and name added or removed by value.
                        arrayClassroom[indexSelected] = isChecked;
                        if (isChecked) {
                            seletedItemsRoomClass.add(indexSelected);
                            spinner_text_class_room.add(AllClassRoom[indexSelected]);
                        } else {
                            seletedItemsRoomClass.remove(Integer.valueOf(indexSelected));
                            spinner_text_class_room.remove(AllClassRoom[indexSelected]);
                        }
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Names appear in the order they were ticked; finalizeConfiguration also
                        // saves this order as classRoomDescrition.
                        spinnerClassRoom.setText("Estúdios:\n" + TextUtils.join(", ", spinner_text_class_room));
                    }
                })
                .create().show();
    }

    /**
     * Saved at once: a Wi-Fi printer asks for its address, the Bluetooth kinds list the paired
     * printers to choose from.
     */
    public void choosePrinter(View v) {
        new AlertDialog.Builder(this)
                .setTitle("Escolha a impressora")
                .setItems(printers, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Sem impressora" turns printing off and drops the stored printer_mod.
                        if (which == 0) {
                            prefs.edit().putBoolean("use_printer", false).remove("printer_mod").commit();
                            botaoSelectPrinter.setText("Impressora:\n" + printers[0]);
                        } else if (which == 1) {
                            // Nothing is saved for Wi-Fi until an address is confirmed.
                            askPrinterIp();
                        } else {
                            // Dialog index 2, 3 or 4 becomes type 1, 2 or 3, with no address.
                            configPrinter(which - 1, "");
                        }
                    }
                })
                .create().show();
    }

    private void askPrinterIp() {
        final EditText input = new EditText(this);
        // Prefilled with the last saved address, so reconfiguring only needs OK.
        input.setText(prefs.getString("printer_ip", ""));

        new AlertDialog.Builder(this)
                .setTitle("IP da impressora Wi-Fi")
                .setView(input)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The address is trimmed but not checked, so an empty one is also
                        // accepted; Cancel saves nothing.
                        configPrinter(0, input.getText().toString().trim());
                    }
                })
                .setNegativeButton("Cancelar", null)
                .create().show();
    }

    /**
     * Type 0 Wi-Fi, 1 Bluetooth, 2 Bluetooth USB, 3 USB, as ClientPrinter.generatePrinterSocket
     * takes them; it saves printer_mod.
     */
    private void configPrinter(int type, String ip) {
        // ModoConexao is "Wifi" for type 0, "USB" for type 3 and "Bluetooth" for types 1 and 2.
        // printer_ip is overwritten on every call, so it becomes empty for any kind other than
        // Wi-Fi.
        prefs.edit().putBoolean("use_printer", true).putString("printer_ip", ip)
                .putString("ModoConexao", type == 0 ? "Wifi" : type == 3 ? "USB" : "Bluetooth").commit();

        StrategyPrinterContext strategyContext = ClientPrinter.getSingletonInstance().getContext();
        // The printer strategy is replaced on the shared ClientPrinter context, so it takes effect
        // for this process as well as through the saved preferences.
        strategyContext.setStrategy(ClientPrinter.getSingletonInstance().generatePrinterSocket(type, this, ip));
        if (type == 1 || type == 2) {
            strategyContext.configure();
        }
        // type + 1 maps back to the dialog label, for example type 0 to "Wi-Fi".
        botaoSelectPrinter.setText("Impressora:\n" + printers[type + 1]);
    }

    /**
     * Saved at once: useCard marks a card reader, and TipoRFID converts its reads (DECIMAL: hex to
     * decimal, HEXADECIMALCONV: decimal to hex). finalizeConfiguration lays the login out by it.
     */
    public void chooseCardReader(View v) {
        // Index 0 removes the reader, 1 and 2 set a conversion, and 3 marks a reader with no
        // TipoRFID.
        final String[] items = {"Sem leitor de cartões", "Leitor de cartões (DECIMAL)", "Leitor de cartões (HEXADECIMALCONV)", "Leitor de cartões (sem conversão)"};

        new AlertDialog.Builder(this)
                .setTitle("Escolha o leitor de cartões")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both keys are cleared first, so moving from DECIMAL to "sem conversão"
                        // leaves no stale TipoRFID and "Sem leitor" leaves neither key.
                        SharedPreferences.Editor editor = prefs.edit().remove("TipoRFID").remove("useCard");
                        if (which > 0) {
                            editor.putString("useCard", "YES");
                        }
                        if (which == 1 || which == 2) {
                            editor.putString("TipoRFID", which == 1 ? "DECIMAL" : "HEXADECIMALCONV");
                        }
                        editor.commit();
                        botaoSelectCardReader.setText(items[which]);
                    }
                })
                .create().show();
    }

    /**
     * Saves the gym, the modes (ModusOperandi by the codes of
     * OnVirtualGymUpdateApp.finalizeConfiguration, the names and ids as configNewModusOperandi
     * stores them) and the studios, then restarts the app. A gym and one of the three main modes
     * are needed.
     */
    public void finalizeConfiguration(View view) {
        // Sorting puts names and ids in server order rather than ticking order: ticking index 2
        // and then 0 saves them as 0,2.
        Collections.sort(selectedIndexs);
        ArrayList<CharSequence> modeNames = new ArrayList<>();
        ArrayList<Integer> modeIds = new ArrayList<>();
        for (Integer index : selectedIndexs) {
            modeNames.add(modos[index]);
            modeIds.add(ids.get(index));
        }
        // The mode flags below are found by substring search in this joined text.
        String choosenMode = TextUtils.join(",", modeNames);
        boolean planos = choosenMode.contains(ConstantsNew.planoDeTreino);
        boolean aulas = choosenMode.contains(ConstantsNew.reservaDeAulas);
        boolean pt = choosenMode.contains(ConstantsNew.reservaPT);
        // All three modes give 5, plans and classes 2, plans and PT 3, classes and PT 4, and any
        // one alone gives 0, 1 or 6; with none it is -1. For example, ticking classes and PT gives
        // 4.
        int modusOperandi = planos && aulas && pt ? 5 : planos && aulas ? 2 : planos && pt ? 3 : aulas && pt ? 4
                : planos ? 0 : aulas ? 1 : pt ? 6 : -1;

        // Validation runs after the mode is computed but before anything is written, so an invalid
        // choice changes no preferences.
        if (gymName.equals("")) {
            Toast.makeText(this, "Escolha o clube do tablet.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (modusOperandi == -1) {
            Toast.makeText(this, "Escolha pelo menos um dos modos Planos de Treino, Reserva de Aulas ou Sessão de PT.", Toast.LENGTH_SHORT).show();
            return;
        }

        // modusOperandiNewIds uses the same order as modusOperandiNew, for example "1,3" beside
        // the two matching names.
        SharedPreferences.Editor editor = prefs.edit().putString("gymName", gymName).putInt("ModusOperandi", modusOperandi)
                .putString("modusOperandiNew", choosenMode).putString("modusOperandiNewIds", TextUtils.join(",", modeIds));
        // The login screens lay out the typed login of the saved type (onlyCard), or the card prompt (cardAndLogin).
        editor.remove("onlyCard").remove("cardAndLogin").putString(prefs.contains("useCard") ? "cardAndLogin" : "onlyCard", "YES");

        // Studios are found by their description, as OnVirtualGymUpdateApp.finalizeConfiguration does.
        classRoomID = new ArrayList<>();
        // Each ticked name is checked against every map entry, so two studios sharing a
        // description both add their ids.
        for (CharSequence cs : spinner_text_class_room) {
            for (Map.Entry<Integer, String> pair : classRoomMap.entrySet()) {
                if (pair.getValue().equals(cs)) {
                    classRoomID.add(pair.getKey());
                }
            }
        }
        // When no studio matches, the earlier classRoom keys are left as stored rather than
        // cleared.
        if (!classRoomID.isEmpty()) {
            editor.putString("classRoomID", TextUtils.join(", ", classRoomID))
                    .putString("classRoomDescrition", TextUtils.join(", ", spinner_text_class_room))
                    .putInt("classRoomSizeSelected", classRoomID.size());
        }
        // commit writes synchronously, which is needed because triggerRebirth ends the process
        // right after.
        editor.commit();

        triggerRebirth(getApplicationContext());
    }

    private void showAlertDialogMessage(String title, String message) {
        // Ok only closes the dialog; the screen stays as it was so the user can try again.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Ok", null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create().show();
    }
}
