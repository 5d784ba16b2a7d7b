/*
 * Holds one exercise entry as Strings: six fields here, including tempo, on top of the shared
 * SubPlanoTreino fields. Everything is set by the constructor and only read afterwards, with no
 * checks or conversion.
 */
package com.peltelin.AcademiaDoPro.library;

public class TreinoFuncional extends SubPlanoTreino {
	private String series;
	private String carga;
	private String repeticoes;
	private String intervalo;
	private String musculoAgonista;
	private String tempo;
	
	/**
	 * Argument order differs from field order: figura, especificacao and idExercicio come between
	 * intervalo and musculoAgonista, with tempo and observacoes last.
	 */
	public TreinoFuncional(char plano, String nome, String sequencia,
			String series, String carga, String repeticoes, String intervalo,
			String figura, String especificacao, String idExercicio, String musculoAgonista,
			String tempo, String observacoes) {
		super(plano, nome, sequencia, figura, especificacao, idExercicio, observacoes);
		this.series = series;
		this.carga = carga;
		this.repeticoes = repeticoes;
		this.intervalo = intervalo;
		this.musculoAgonista = musculoAgonista;
		this.tempo = tempo;
	}
	public String getSeries() {
		return series;
	}
	public String getCarga() {
		return carga;
	}
	public String getRepeticoes() {
		return repeticoes;
	}
	public String getIntervalo() {
		return intervalo;
	}
	public String getTempo() {
		return tempo;
	}
	public String getMusculoAgonista() {
		return musculoAgonista;
	}
	
	/**
	 * Copies through the getters, so String references are shared; the base Bitmap is not passed
	 * on, and the copy starts without an image.
	 */
	@Override
	public TreinoFuncional clone() {
		return new TreinoFuncional(super.getPlano(), super.getNome(), super.getSequencia(),
				this.getSeries(), this.getCarga(), this.getRepeticoes(), this.getIntervalo(),
				super.getFigura(), super.getEspecificacao(), super.getIdExercicio(), this.getMusculoAgonista(),
				this.getTempo(), super.getObservacoes());
	}
}
