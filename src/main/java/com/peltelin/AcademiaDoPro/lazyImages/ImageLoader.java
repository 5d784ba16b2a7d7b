package com.peltelin.AcademiaDoPro.lazyImages;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageButton;

import com.peltelin.AcademiaDoPro.VirtualGymListExercisesActivity;
import com.peltelin.AcademiaDoPro.library.SubPlanoTreino;

/**
 * Loads the exercises' images off the UI thread into the exercises themselves and redraws the
 * exercise list as each one arrives. An exercise whose image fails to load keeps none.
 */
public class ImageLoader {

    private final Handler handler;
    private final SubPlanoTreino firstExercise;

    public ImageLoader(Context context, SubPlanoTreino firstExercise) {
        handler = new Handler(context.getMainLooper());
        this.firstExercise = firstExercise;
    }

    /** The button, when given, shows the first exercise's image too. */
    public void DisplayImage(String url, final SubPlanoTreino exercise, final ImageButton button) {
        ImageLoaderImageProf.load(handler, url, 400, bitmap -> {
            exercise.setImageExercise(bitmap);
            if (button != null && exercise == firstExercise) {
                button.setImageBitmap(bitmap);
            }
            if (VirtualGymListExercisesActivity.adapter != null) {
                VirtualGymListExercisesActivity.adapter.notifyDataSetChanged();
            }
        });
    }
}
