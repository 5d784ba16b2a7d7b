/*
 * Renders the side-menu rows from the static lists in ConstantsNew, one row per label. Each row
 * has two overlapping buttons, and only one is visible. The row whose id equals currentOption
 * shows the selected button. Tapping the unselected button of another row starts the login screen
 * for that row's id with FLAG_ACTIVITY_CLEAR_TOP and finishes the hosting activity.
 */
package com.peltelin.AcademiaDoPro.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.peltelin.AcademiaDoPro.OnVirtualGymGenericLoginActivity;
import com.peltelin.AcademiaDoPro.OnVirtualGymPTSessionLogin;
import com.peltelin.AcademiaDoPro.R;
import com.peltelin.AcademiaDoPro.VirtualGymLoginActivity;
import com.peltelin.AcademiaDoPro.VirtualGymLoginClassActivity;

public class CustomMenuAdapter extends BaseAdapter {

	/**
	 * Compared with the string ids in ConstantsNew.allOptionsIds; for example, "2" marks the
	 * classes row as current.
	 */
	private String currentOption;
	private Context context;
	private Activity activity;
	private LayoutInflater layoutinflater;
	
	//OTHER OPTION
	private Boolean otherOption = false;
	
	public CustomMenuAdapter(Activity activity, Context context, String currentOption) {
		super();
		
		this.currentOption = currentOption;
		this.context       = context;
		this.activity      = activity;
		
		//LAYOUTINFLATER
		layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public CustomMenuAdapter(Activity activity, Context context, String currentOption, Boolean otherOption) {
		super();
		
		this.currentOption = currentOption;
		this.context       = context;
		this.activity      = activity;
		this.otherOption   = otherOption;
		
		//LAYOUTINFLATER
		layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		// The count follows allOptions. getView reads allOptionsIds at the same position, so that
		// list must be at least as long.
		return  ConstantsNew.allOptions.size();
	}

	@Override
	public Object getItem(int position) {
		return ConstantsNew.allOptions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder listViewHolder;
		
		//UNIC DATA
		final String item           = ConstantsNew.allOptionsIds.get(position);
		String itemDesc             = ConstantsNew.allOptions.get(position);
		
		if(convertView == null){
			
			listViewHolder = new ViewHolder();
			// Holder pattern: the two buttons are looked up once per inflated view and then reused
			// through the tag when the ListView recycles it.
			convertView    = layoutinflater.inflate(R.layout.list_menu_item, parent, false);
		
			listViewHolder.buttonSelected  = (Button)convertView.findViewById(R.id.buttonSelected);
			listViewHolder.buttonUnSelected = (Button)convertView.findViewById(R.id.buttonUnSelected);

			convertView.setTag(listViewHolder);
		}
		else{
			listViewHolder = (ViewHolder)convertView.getTag();
		}
		
		//SET DESC
		listViewHolder.buttonSelected.setText(itemDesc);
		// Text is set on both buttons, and visibility in both branches below, because a recycled
		// view may carry another row's label and state.
		listViewHolder.buttonUnSelected.setText(itemDesc);
		
		//DEFINE WICH ONE WILL BE GONE AND WHICH ONE WILL NOT BE
		//CHECK IF BUTTON ITEM IS THE CURRENT OPTION
		if(item.equals(currentOption)){
			
			//SHOW SELECTED
			listViewHolder.buttonSelected.setVisibility(View.VISIBLE);
			listViewHolder.buttonUnSelected.setVisibility(View.GONE);
		}
		else{
						
			//UN SELECTED
			listViewHolder.buttonSelected.setVisibility(View.GONE);
			listViewHolder.buttonUnSelected.setVisibility(View.VISIBLE);
		}

		//BUTTONS CLICK 
		listViewHolder.buttonUnSelected.setOnClickListener(new View.OnClickListener() {
			
			// Only the unselected button gets a listener. A new one is attached on every bind and
			// replaces the one left on a recycled row; it captures this row's final item id.
			@Override
			public void onClick(View v) {
				
				if(item.equals(currentOption)){
					
					//AREADY PUSHED SCREEN
					currentChoosed();
				}
				else if(item.equals("1")){
					
					//CHOOSE TREINOS
					startLoginActivity();
				}
				else if(item.equals("2")){
					
					//CHOOSE AULAS
					startChooseClasses();
				}
				else if(item.equals("3")){
					
					//CHOOSE PT
					startChoosePT();
				}
				else{
					
					//CHOOSE OTHER OPTION
					startChooseOtherOption(item);
				}
				
				// Finishes the hosting activity for every branch, including the current-option
				// branch, which starts nothing.
				activity.finish();
			}
		});
		
		return convertView;
	}

	
	//CURRENT CHOOSE
	private void currentChoosed(){

	}
	
	private void startChooseOtherOption(String reservation){
		
		//GENERIC LOGIN PAGE		
		Intent mainScreen = new Intent(context,OnVirtualGymGenericLoginActivity.class);
		// Any id other than 1, 2 or 3 (for example "7") is passed as the currentModeId extra, so
		// the generic login screen receives the selected id.
		mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mainScreen.putExtra("currentModeId", reservation);
		activity.startActivity(mainScreen);
		activity.finish();		
	}
	
	private void startChooseClasses(){
		
		//AULAS LOGIN PAGE		
		Intent mainScreen = new Intent(context,VirtualGymLoginClassActivity.class);
		mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(mainScreen);
		activity.finish();
	}

	private void startChoosePT(){
		
		//PT LOGIN PAGE		
		Intent mainScreen = new Intent(context,OnVirtualGymPTSessionLogin.class);
		mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(mainScreen);
		activity.finish();
	}
	
	private void startLoginActivity(){

		// Id 1 leads here, to the training plan login.
		Intent mainScreen = new Intent(context,VirtualGymLoginActivity.class);
		mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(mainScreen);
		activity.finish();
	}
	
    //ITEM HOLDER
    static class ViewHolder {

    	Button buttonSelected;
        Button buttonUnSelected;
    }
}
