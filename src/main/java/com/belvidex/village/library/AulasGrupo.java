/*
 * Extends SubPlanoTreino with day, time, duration, calorie, place, staff, code and capacity
 * fields, all strings and read-only after construction. clone rebuilds a copy by feeding each
 * getter back into the constructor in its parameter order.
 */
package com.belvidex.village.library;

public class AulasGrupo extends SubPlanoTreino {

	private String diaSemana;
	private String hora;
	private String duracao;
	private String gastoCalorico;
	private String localAtividade;
	private String nickname;
	private String numFuncionario;
	private String descricao_breve;
	private String code;
	private String lotacaoTotal;

	/**
	 * Every parameter after plano is a String, so two swapped arguments still compile; clone below
	 * must list them in exactly this order.
	 */
	public AulasGrupo(char plano, String nome, String ordem, String diaSemana,
			String hora, String duracao, String gastoCalorico, String local,
			String nickname, String numFuncionario, String figura, String descricao_breve, String code, String lotacaoTotal, String especificacao, String idExercicio, String observacoes) {
		super(plano, nome, ordem, figura, especificacao, idExercicio, observacoes);
		this.diaSemana = diaSemana;
		this.hora = hora;
		this.duracao = duracao;
		this.gastoCalorico = gastoCalorico;
		// The parameter named local is stored as localAtividade and read back through
		// getLocalAtividade.
		this.localAtividade = local;
		this.nickname = nickname;
		this.numFuncionario = numFuncionario;
		this.descricao_breve = descricao_breve;
		this.code = code;
		this.lotacaoTotal = lotacaoTotal;
	}

	public String getdiaSemana() {
		return this.diaSemana;
	}

	public String getNumFuncionario() {
		return this.numFuncionario;
	}

	public String getHora() {
		return this.hora;
	}

	public String getDuracao() {
		return this.duracao;
	}

	public String getGastoCalorico() {
		return this.gastoCalorico;
	}

	public String getLocalAtividade() {
		return this.localAtividade;
	}

	public String getNickname() {
		return this.nickname;
	}

	public String getDescricaoBreve() {
		return this.descricao_breve;
	}

	public String getCode() {
		return this.code;
	}

	public String getLotacaoTotal() {
		return this.lotacaoTotal;
	}

	/**
	 * figura, especificacao, idExercicio and observacoes come from the superclass getters, and
	 * getSequencia fills ordem; the rest come from this class.
	 */
	public AulasGrupo clone() {
		return new AulasGrupo(super.getPlano(), super.getNome(),
                super.getSequencia(), getdiaSemana(), getHora(),
                getDuracao(), getGastoCalorico(), getLocalAtividade(),
                getNickname(), getNumFuncionario(),
                super.getFigura(), getDescricaoBreve(),getCode(),getLotacaoTotal(), super.getEspecificacao(), super.getIdExercicio(), super.getObservacoes());
	}

}
