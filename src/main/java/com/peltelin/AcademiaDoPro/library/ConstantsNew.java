/*
 * Holds process-wide static state and request paths shared by the app's screens. configSideMenu
 * fills the parallel lists allOptions and allOptionsIds from SharedPreferences once, then binds a
 * CustomMenuAdapter, which reads those same static lists to draw and route the side-menu buttons.
 * The other fields are API path strings, one inquiry URL built on Constants.BASE_URL, and static
 * reservation lists. checkIfExistActivityOnStack looks at the top activity of the most recent
 * running task.
 */
package com.peltelin.AcademiaDoPro.library;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.ListView;

import com.peltelin.AcademiaDoPro.OnVirtualGymConfigureTablet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConstantsNew {
	
	//SIDE MENU	
	public static String LOGIN_FUNCIONARIO_AULAS =  "0000";
	/**
	 * Parallel lists: the label at index i pairs with the id at index i. In CustomMenuAdapter, ids
	 * 1, 2 and 3 open the training, classes and PT logins, and any other id goes to the generic
	 * reservation login.
	 */
	public static ArrayList<String> allOptions    = new ArrayList<String>();
	public static ArrayList<String> allOptionsIds = new ArrayList<String>();
	public static String planoDeTreino  = "Planos de Treino";
	public static String reservaDeAulas = "Reserva de Aulas";
	public static String reservaPT      = "Sessão de PT";
	
	
	
	public static void configSideMenu(SharedPreferences sharedPreferences, Context context, Activity activity, ListView list, String current){
		// Acts as a cache. Once both lists hold entries, later calls skip the preferences and only
		// rebind the adapter, so changed settings show only after the lists are cleared.
		if(allOptions.isEmpty() || allOptionsIds.isEmpty()){
			
			//THE IDS ARE 1 FOR TRAINING, 2 FOR CLASSES AND 3 FOR PT
			allOptions.clear();
			allOptionsIds.clear();
			
			//GET CORRECT OPTIONS
			String modosOperandiNew    = sharedPreferences.getString("modusOperandiNew", null);
			String modosOperandiNewIds = sharedPreferences.getString("modusOperandiNewIds", null);
			
			
			
			// Defaults to 0 when the key is absent, which selects the training-only menu below.
			Integer ModusOperandi = sharedPreferences.getInt("ModusOperandi", 0);
			

			
			// The comma-separated pair takes priority over ModusOperandi. For example,
			// "Planos,Extra" with ids "1,7" gives two buttons, and the second is routed by id 7 to
			// the generic login. Both strings must split into the same count, because the adapter
			// reads the id at each label's position.
			if(modosOperandiNew != null && modosOperandiNewIds != null){
				
				//SPLIT OPTIONS
				String [] modosOperandiNewAll = modosOperandiNew.split(",");
				allOptions.addAll(Arrays.asList(modosOperandiNewAll));
				
				//SPLIT IDS
				String [] modosOperandiNewIdsAll = modosOperandiNewIds.split(",");
				allOptionsIds.addAll(Arrays.asList(modosOperandiNewIdsAll));
			}
			else if(ModusOperandi == 0){
				
				//ADDITE THE OPTIONS
				allOptions.add(planoDeTreino);
				allOptionsIds.add("1");
			}
			else if(ModusOperandi == 1){
				
				//ADDITE THE OPTIONS
				allOptions.add(reservaDeAulas);
				allOptionsIds.add("2");
			}
			else if(ModusOperandi == 2){
				
				//ADDITE THE OPTIONS
				allOptions.add(planoDeTreino);
				allOptionsIds.add("1");
				allOptions.add(reservaDeAulas);
				allOptionsIds.add("2");
			}
			else if(ModusOperandi == 3){
				
				//ADDITE THE OPTIONS
				allOptions.add(planoDeTreino);
				allOptionsIds.add("1");
				allOptions.add(reservaPT);
				allOptionsIds.add("3");
			}
			else if(ModusOperandi == 4){
				
				//ADDITE THE OPTIONS
				allOptions.add(reservaDeAulas);
				allOptionsIds.add("2");
				allOptions.add(reservaPT);
				allOptionsIds.add("3");
			}
			else if(ModusOperandi == 5){

				//ADDITE THE OPTIONS
				allOptions.add(planoDeTreino);
				allOptionsIds.add("1");
				allOptions.add(reservaDeAulas);
				allOptionsIds.add("2");
				allOptions.add(reservaPT);
				allOptionsIds.add("3");
			}
			else if(ModusOperandi == 6){

				//ADDITE THE OPTIONS
				allOptions.add(reservaPT);
				allOptionsIds.add("3");
			}
			else{

				// OPTION UNDEFINED
				Intent mainScreen = new Intent(context,OnVirtualGymConfigureTablet.class);
				mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(mainScreen);
				activity.finish();
			}
		}
		
		// Runs on every call, including after the redirect above. It gives the ListView a fresh
		// adapter that highlights the id passed as current.
		list.setAdapter(new CustomMenuAdapter(activity,context, current));	
	}
	
	/**
	 * These paths are relative query strings, unlike URL_INQUIRY, which already includes
	 * Constants.BASE_URL.
	 */
	public static final String LOGIN_CLASSES 				  = "apiUsers.php?method=loginUserClientClasses";
	
	//PT
	public static final String LOGIN_PT 	                  = "apiPTServices.php?method=getLoginPt";
	public static final String INSERT_RESERVATION_OF_PT       = "apiPTServices.php?method=addReservationOfPt";
	
	//GROUP CLASSES
	public static final String GET_CLASSES_NEW 				  = "apiGroupClasses.php?method=getAllActivitiesOfTodayInGymFilteredWithToken";
	public static final String REMOVE_GROUP_CLASS 		      = "apiGroupClasses.php?method=removeReservationOfClientToActivityGroupClasses";
	
	//GENERIC RESERVATION
	public static ArrayList<Integer> reservationEmpIDs                        = new ArrayList<Integer>();
	public static ArrayList<String> reservationEmpDescs                       = new ArrayList<String>();
	public static ArrayList<Integer> reservationOptionsIDs                    = new ArrayList<Integer>();
    public static ArrayList<String> reservationOptionsCriterioAdicionarReserva = new ArrayList<String>();
	public static ArrayList<String> reservationOptionsDescs                   = new ArrayList<String>();
	public static ArrayList<String> reservationOptionsDescsSenha              = new ArrayList<String>();
    public static ArrayList<String> reservationOptionsDescsButton             = new ArrayList<String>();
    public static boolean firstEnter = true;
	public static final String GET_ALL_ITEMS 	              = "apiCalendarAndSchedule.php?method=getAllReserveItems";
	public static final String ADD_GENERIC_RESERVATION         = "apiCalendarAndSchedule.php?method=addGenericReservation";
	public static final String LOGIN_GENERIC_RESERVATION       = "apiCalendarAndSchedule.php?method=loginGenericReservation";
	
	//INQUIRY
	public static final String URL_INQUIRY 	  			      = Constants.BASE_URL + "ClientSurveyNew/";
	public static final String IGNORE_IQUIRY 	  			  = "apiInquiries.php?method=ignoreNPSInquiryNotification";
	
	public static Boolean checkIfExistActivityOnStack (Context context, String ativityName) {
		try {
			ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Asks only for the single most recent task and checks whether its top activity's
			// short component name contains ativityName as a substring, so a partial name can
			// match. Any Throwable, such as a null top activity, is logged and the method returns
			// false.
			List<ActivityManager.RunningTaskInfo> alltasks = mActivityManager.getRunningTasks(1);

			for (ActivityManager.RunningTaskInfo aTask : alltasks) {
				if(aTask.topActivity.flattenToShortString().contains(ativityName))
					return true;
			}

		} catch (Throwable tr) {
			Log.i("MAINACTIVITY", "Throwable caught: " + tr.getMessage(), tr);
		}

		return false;
	} 
	
}
