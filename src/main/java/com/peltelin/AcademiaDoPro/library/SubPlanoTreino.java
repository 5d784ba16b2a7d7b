/*
 * Abstract base for exercise entries: holds the fields the subtypes share, set once by the
 * constructor. It also holds a Bitmap, its only mutable field, which stays null until
 * setImageExercise is called. Each subtype supplies clone, returning its own type as Musculacao
 * and TreinoFuncional do.
 */
package com.peltelin.AcademiaDoPro.library;

import android.graphics.Bitmap;

public abstract class SubPlanoTreino {
	private char plano;
	private String nome;
	private String sequencia;
	private String figura;
	private String especificacao;
	private String observacoes;
	private String idExercicio;
	
	private Bitmap imageExercise;
	
	public void setImageExercise(Bitmap imageExercise) {
		this.imageExercise = imageExercise;
	}
	
	public Bitmap getImageExercise() {
		return imageExercise;
	}
	
	public SubPlanoTreino(char plano, String nome, String sequencia,
			String figura, String especificacao, String idExercicio, String observacoes) {
		this.plano = plano;
		this.nome = nome;
		this.sequencia = sequencia;
		this.figura = figura;
		this.especificacao = especificacao;
		this.observacoes = observacoes;
		this.idExercicio = idExercicio;
	}
	public char getPlano() {
		return plano;
	}
	public String getNome() {
		return nome;
	}
	public String getSequencia() {
		return sequencia;
	}
	public String getFigura() {
		return figura;
	}
	public String getEspecificacao() {
		return especificacao;
	}
	public String getObservacoes() {
		return observacoes;
	}
	public String getIdExercicio() {
		return idExercicio;
	}
	
	/**
	 * Made public and abstract so each subtype must supply its own copy, and callers can clone
	 * without handling CloneNotSupportedException.
	 */
	@Override
	public abstract SubPlanoTreino clone();
}
