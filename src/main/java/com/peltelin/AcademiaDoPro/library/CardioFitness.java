/*
 * Cardio entry of a training plan that adds time, speed, incline or level, and FCT to the shared
 * SubPlanoTreino fields, and whose clone rebuilds the object through the constructor.
 */
package com.peltelin.AcademiaDoPro.library;

public class CardioFitness extends SubPlanoTreino {

    private String tempo;
    private String velocidade;
    /**
     * Filled from the inclinacaoNivel parameter and returned by getInclinacaoNivel.
     */
    private String inclinacaiNivel;
    private String FCT;

    public CardioFitness(char plano, String nome, String sequencia, String tempo, String velocidade, String inclinacaoNivel, String FCT, String figura, String especificacao, String id, String observacoes)
    {
        super(plano, nome, sequencia, figura, especificacao, id, observacoes);

        this.tempo = tempo;
        this.velocidade = velocidade;
        this.inclinacaiNivel = inclinacaoNivel;
        this.FCT = FCT;
    }

    public String getTempo(){
        return tempo;
    }

    public String getVelocidade(){
        return velocidade;
    }

    public String getInclinacaoNivel(){
        return inclinacaiNivel;
    }

    public String getFCT(){
        return FCT;
    }

    /**
     * The argument order must match the constructor: the four cardio values come right after
     * sequencia and before figura.
     */
    public CardioFitness clone(){
        return new CardioFitness(super.getPlano(), super.getNome(),super.getSequencia(),this.getTempo(),this.getVelocidade(),this.getInclinacaoNivel(),this.getFCT(), super.getFigura(), super.getEspecificacao(), super.getIdExercicio(), super.getObservacoes());
    }

}
