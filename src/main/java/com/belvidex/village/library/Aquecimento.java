/*
 * Extends SubPlanoTreino with series and repetition values kept as strings; the constructor sends
 * the shared fields to the superclass, and clone rebuilds a copy through that constructor with
 * getSequencia filling the ordem parameter.
 */
package com.belvidex.village.library;

public class Aquecimento extends SubPlanoTreino {

	private String series;
	private String repeticoes;

	public Aquecimento(char plano, String nome, String ordem, String series,
			String repeticoes, String figura,String especificacao, String idExercicio, String observacoes) {
		super(plano, nome, ordem, figura, especificacao, idExercicio, observacoes);
		this.series = series;
		this.repeticoes = repeticoes;
	}

	public String getSeries() {
		return this.series;
	}

	public String getRepeticoes() {
		return this.repeticoes;
	}

	public Aquecimento clone() {
		return new Aquecimento(super.getPlano(), super.getNome(),
                super.getSequencia(), getSeries(), getRepeticoes(), super.getFigura(), super.getEspecificacao(),super.getIdExercicio(),super.getObservacoes());
	}

}
