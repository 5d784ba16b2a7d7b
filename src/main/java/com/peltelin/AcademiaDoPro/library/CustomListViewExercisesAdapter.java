/*
 * Binds exercise rows to a ListView. It inflates item_list_exercises only when no view is
 * recycled, then refills the image and text fields from each ListViewItem. An empty string hides
 * the matching optional text view, margins depend on screen density, and every bound row replays a
 * slide-in animation.
 */
package com.peltelin.AcademiaDoPro.library;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltelin.AcademiaDoPro.R;
import com.peltelin.AcademiaDoPro.VirtualGymListExercisesActivity;

import java.util.List;

public class CustomListViewExercisesAdapter extends BaseAdapter {

	LayoutInflater inflater;
	Context context;
	
	List<VirtualGymListExercisesActivity.ListViewItem> items;
	
	private int lastPosition = -1;
	
	/**
	 * Takes an Activity because the layout inflater comes from it. The items list is kept by
	 * reference, so the caller's changes show on the next redraw after notifyDataSetChanged.
	 */
	public CustomListViewExercisesAdapter(Activity context, List<VirtualGymListExercisesActivity.ListViewItem> items) {
		super();
		this.items = items;

		inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE); 
		this.context = context;
	}

	@Override
	public int getCount(){
		return items.size();
	}

	@Override
	public Object getItem(int pos){
		return null;
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		
		// Each call reads this position's item and resets every field, because a recycled view
		// still carries the previous row's text and visibility.
		final VirtualGymListExercisesActivity.ListViewItem item = items.get(position);
		
		if (view == null){
			// Inflating with a null parent drops the layout's own root layout params, which is why
			// margins are set in code below.
			view = inflater.inflate(R.layout.item_list_exercises, null);
		}
		
		RelativeLayout layout   = (RelativeLayout) view.findViewById(R.id.itemRelativeLayoutExercises);
		
		ImageView imageExercise = (ImageView) view.findViewById(R.id.itemImageViewExercise);
		
		TextView txtTitle       = (TextView) view.findViewById(R.id.itemTextViewTitle);
		
		TextView txtMaquina       = (TextView) view.findViewById(R.id.itemTextViewSubTitle);
		TextView txtCamposLeft    = (TextView) view.findViewById(R.id.itemTextViewSubFirst);
		TextView txtCamposRight   = (TextView) view.findViewById(R.id.itemTextViewSubSecond);
		
		TextView txtObservacoes   = (TextView) view.findViewById(R.id.itemTextViewObservacoes);
		
		TextView txtSequence      = (TextView) view.findViewById(R.id.itemTextViewSequence);
		TextView txtTypePlan      = (TextView) view.findViewById(R.id.itemTextViewTypePlan);
		
		//LAYOUT PARAMS
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		//MANUAL MARGIS
		DisplayMetrics metrics = new DisplayMetrics();
		int dpi = context.getResources().getDisplayMetrics().densityDpi;
		
		// Margins are raw pixels chosen by exact density: 160 dpi gets 20, 120 dpi gets 5, and any
		// other density, such as 240 or 480, gets 35.
		if(dpi == 160){
			
			//MARGINS
			relativeParams.setMargins(20, 20, 20, 20);
		}
		else if(dpi == 120){

			//MARGINS
			relativeParams.setMargins(5, 5, 5, 5);
		}
		else{

			//MARGINS
			relativeParams.setMargins(35, 35, 35, 35);
		}
		
		layout.setLayoutParams(relativeParams);
		
		layout.setBackgroundColor(Color.TRANSPARENT);
		layout.getBackground().setAlpha(140); 
		
		imageExercise.setImageBitmap(item.subPlanoTreino.getImageExercise());
		
		txtTitle.setText(item.title);
		
		// equals is called on the item's strings, so maquina, camposLeft, camposRight and
		// observacoes must be non-null. An empty string sets the view to GONE so it takes no
		// space.
		if(item.maquina.equals("")){
			txtMaquina.setVisibility(View.GONE);
		}
		else{
			txtMaquina.setVisibility(View.VISIBLE);
			txtMaquina.setText(item.maquina);
		}
		
		if(item.camposLeft.equals("")){
			txtCamposLeft.setVisibility(View.GONE);
		}
		else{
			txtCamposLeft.setVisibility(View.VISIBLE);			
			txtCamposLeft.setText(item.camposLeft);
		}
		if(item.camposRight.equals("")){
			txtCamposRight.setVisibility(View.GONE);
		}
		else{
			txtCamposRight.setVisibility(View.VISIBLE);
			txtCamposRight.setText(item.camposRight);
		}
		
		if(item.observacoes.equals("")){
			txtObservacoes.setVisibility(View.GONE);
		}
		else{
			txtObservacoes.setVisibility(View.VISIBLE);	
			txtObservacoes.setText(item.observacoes);
		}
		
		// Sequence and plan type are always shown, with no empty check.
		txtSequence.setText(item.sequence);
		txtTypePlan.setText(item.typePlan);
		
		//APPLY ANIMATION
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.up_from_bottom);
		// The animation runs on every bind, including rows scrolled back into view.
		view.startAnimation(animation);
		lastPosition = position;

		//RETURN VIEW
		return view;
	}
}
