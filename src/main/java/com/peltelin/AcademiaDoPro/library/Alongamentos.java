/*
 * Stretching entry of a training plan that adds series, time and agonist muscle to the fields
 * SubPlanoTreino keeps, and whose clone rebuilds the object through the constructor.
 */
package com.peltelin.AcademiaDoPro.library;

public class Alongamentos extends SubPlanoTreino {

    private String series;
    private String tempo;
    private String musculoAgonista;

    public Alongamentos(char plano, String nome, String sequencia, String series, String tempo, String figura, String especificacao, String id, String musculoAgonista, String observacoes)
    {
        super(plano, nome, sequencia, figura, especificacao, id, observacoes);

        this.series = series;
        this.tempo = tempo;
        this.musculoAgonista = musculoAgonista;
    }

    public String getSeries(){
        return series;
    }

    public String getTempo(){
        return tempo;
    }

    public String getMusculoAgonista(){
        return musculoAgonista;
    }

    /**
     * Feeds every getter back into the constructor instead of calling super.clone(); arguments
     * must follow the constructor's order, with series and tempo between sequencia and figura.
     */
    public Alongamentos clone(){
        return new Alongamentos(super.getPlano(), super.getNome(),super.getSequencia(),this.getSeries(),this.getTempo(), super.getFigura(), super.getEspecificacao(), super.getIdExercicio(), this.getMusculoAgonista(), super.getObservacoes());
    }


}
