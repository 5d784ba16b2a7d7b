/*
 * Builds an image URL for each exercise in a training plan and hands it, with the exercise and one
 * shared ImageButton, to an ImageLoader. All work starts in the constructor, which stores the
 * references, creates the loader from the application context and the first exercise, and then
 * walks the plan. The image folder is chosen from the exercise's runtime class name.
 */
package com.peltelin.AcademiaDoPro.lazyImages;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageButton;

import com.peltelin.AcademiaDoPro.library.Constants;
import com.peltelin.AcademiaDoPro.library.ListaPlanoTreino;
import com.peltelin.AcademiaDoPro.library.SubPlanoTreino;

public class LazyAdapter {

    public ImageLoader imageLoader;
    /**
     * Static, so each new adapter replaces this value for every instance.
     */
    private static LayoutInflater inflater = null;
    public ImageButton bt_imagemExercicio;

    private Activity activity;

    private ListaPlanoTreino planoTreino;

    private SubPlanoTreino firstExercise;

    public LazyAdapter(Activity a, ListaPlanoTreino planoTreino, ImageButton bt_ImagemExercicio, SubPlanoTreino firstExercise) {
        this.firstExercise = firstExercise;
        this.planoTreino = planoTreino;
        activity = a;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        imageLoader = new ImageLoader(activity.getApplicationContext(), firstExercise);

        bt_imagemExercicio = bt_ImagemExercicio;

        // Called last, because it needs both imageLoader and bt_imagemExercicio to be set already.
        getImagesOfExercises();
    }

    public void getImagesOfExercises() {

        // The plan size is read once into j; positions 0 to j-1 are fetched, and any null entry is
        // skipped.
        for (int i = 0, j = planoTreino.receberTamanho(); i < j; i++) {

            SubPlanoTreino exe = planoTreino.receberExercicioPorId(i);

            if (null != exe) {

                String className = exe.getClass().getSimpleName();
                String idExercise = exe.getIdExercicio();

                String url;

                // Matches the simple class name ignoring case; for example, a Musculacao with id
                // "12" gives AMAZON_IMAGES_URL + "musculacao/12.png".
                if (className.equalsIgnoreCase("Musculacao")) {

                    url = Constants.AMAZON_IMAGES_URL + "musculacao/" + idExercise + ".png";

                } else if (className.equalsIgnoreCase("TreinoFuncional")) {

                    url = Constants.AMAZON_IMAGES_URL + "treinoFuncional/" + idExercise + ".png";

                } else if (className.equalsIgnoreCase("CardioFitness")) {

                    url = Constants.AMAZON_IMAGES_URL + "cardioFitness/" + idExercise + ".png";

                } else {

                    // Every class not matched above, Alongamentos included, uses the
                    // "alongamentos/" folder.
                    url = Constants.AMAZON_IMAGES_URL + "alongamentos/" + idExercise + ".png";

                }

                imageLoader.DisplayImage(url, exe, bt_imagemExercicio);

            }

        }

    }

}
