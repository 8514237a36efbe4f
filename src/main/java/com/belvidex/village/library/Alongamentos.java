/*
 * Extends SubPlanoTreino with string series, time and agonist-muscle fields and a numeric muscle
 * id; the constructor passes the shared fields to the superclass and keeps the rest here.
 */
package com.belvidex.village.library;

public class Alongamentos extends SubPlanoTreino {

	private String series;
	private String tempo;

	private String musculoAgonista;
	/**
	 * Public with no accessor, so clone reads the field directly.
	 */
	public int idMusculoAgonista;
	public Alongamentos(char plano, String nome, String ordem, String series,
						String tempo, String figura, String especificacao, String idExercicio,
						int idMusculoAgonista, String musculoAgonista, String observacoes) {
		super(plano, nome, ordem, figura, especificacao, idExercicio, observacoes);
		this.series = series;
		this.tempo = tempo;
		this.musculoAgonista = musculoAgonista;
		this.idMusculoAgonista = idMusculoAgonista;
	}

	public String getSeries() {
		return this.series;
	}

	public String getTempo() {
		return this.tempo;
	}

	public String getMusculoAgonista() {
		return this.musculoAgonista;
	}

	public void setSeries(String series) {
		 this.series = series;
	}

	public void setTempo(String tempo) {
		 this.tempo = tempo;
	}

	/**
	 * Rebuilds through the constructor instead of Object.clone, feeding getSequencia into the
	 * ordem parameter; the copy shares the same String values.
	 */
	public Alongamentos clone() {
		return new Alongamentos(super.getPlano(), super.getNome(),
                super.getSequencia(), getSeries(), getTempo(),
                super.getFigura(),super.getEspecificacao(), super.getIdExercicio(), this.idMusculoAgonista, this.getMusculoAgonista(), super.getObservacoes());
	}

}
