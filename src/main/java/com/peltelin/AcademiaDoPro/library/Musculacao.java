/*
 * Holds one exercise entry as plain Strings: the seven fields declared here plus those of
 * SubPlanoTreino, all set once by the constructor and only read afterwards. No value is checked or
 * converted, so nulls and empty strings are kept as given.
 */
package com.peltelin.AcademiaDoPro.library;

public class Musculacao extends SubPlanoTreino {
	private String series;
	private String carga;
	private String repeticoes;
	private String intervalo;
	private String musculoAgonista;
	private String idExercicioAlongamento;
	private String numeroMaq;
	
	/**
	 * Argument order differs from field order: figura, especificacao and idExercicio sit between
	 * intervalo and musculoAgonista, and observacoes comes last, so positional callers must follow
	 * this list.
	 */
	public Musculacao(char plano, String nome, String sequencia, String series, String carga, String repeticoes,
			String intervalo, String figura, String especificacao, String idExercicio,
			String musculoAgonista, String idExercicioAlongamento, String numeroMaq, String observacoes) {
		super(plano, nome, sequencia, figura, especificacao, idExercicio, observacoes);
		this.series = series;
		this.carga = carga;
		this.repeticoes = repeticoes;
		this.intervalo = intervalo;
		this.musculoAgonista = musculoAgonista;
		this.idExercicioAlongamento = idExercicioAlongamento;
		this.numeroMaq = numeroMaq;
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
	public String getMusculoAgonista() {
		return musculoAgonista;
	}
	public String getIdExercicioAlongamento() {
		return idExercicioAlongamento;
	}
	public String getNumeroMaquina() {
		return numeroMaq;
	}
	/**
	 * Rebuilds through the constructor, so the copy holds the same String references; the base
	 * Bitmap is not a constructor argument, so the copy has no image until setImageExercise is
	 * called.
	 */
	@Override
	public Musculacao clone() {
		return new Musculacao(super.getPlano(), super.getNome(), super.getSequencia(),
				this.getSeries(), this.getCarga(), this.getRepeticoes(), this.getIntervalo(),
				super.getFigura(), super.getEspecificacao(), super.getIdExercicio(),
				this.getMusculoAgonista(), this.getIdExercicioAlongamento(),
				this.getNumeroMaquina(), super.getObservacoes());
	}
}
