/*
 * Extends SubPlanoTreino with time, speed, incline level and FCT values, plus distance, calorie
 * and heart-rate values taken from the last three constructor arguments, all as strings. Unlike
 * the other plan subclasses shown, it has a setter for every one of its own fields, and clone
 * copies them through the constructor.
 */
package com.belvidex.village.library;

public class CardioFitness extends SubPlanoTreino {

	private String tempo;
	private String velocidade;
	/**
	 * The getter spells this getInclinacaoNivel while the setter keeps setInclinacaiNivel, so both
	 * spellings appear when tracing the value.
	 */
	private String inclinacaiNivel;
	private String FCT;
    private String regDistancia;
    private String regCalorias;
    private String regFrequenciaCardiaca;

	/**
	 * The last three arguments, cardioDistance, cardioCaloryBurn and cardioHeartValue, land in
	 * regDistancia, regCalorias and regFrequenciaCardiaca, and they come after observacoes rather
	 * than next to the other cardio values.
	 */
	public CardioFitness(char plano, String nome, String ordem, String tempo,
			String velocidade, String incline, String FCT, String figura,
			String especificacao, String idExercicio, String observacoes, String cardioDistance, String cardioCaloryBurn, String cardioHeartValue) {
		super(plano, nome, ordem, figura, especificacao, idExercicio, observacoes);
		this.tempo = tempo;
		this.velocidade = velocidade;
		this.inclinacaiNivel = incline;
		this.FCT = FCT;
        this.regDistancia = cardioDistance;
        this.regCalorias = cardioCaloryBurn;
        this.regFrequenciaCardiaca = cardioHeartValue;
	}

	public String getTempo() {
		return this.tempo;
	}
	public String getVelocidade() {
		return this.velocidade;
	}

	public String getInclinacaoNivel() {
		return this.inclinacaiNivel;
	}

	public String getFCT() {
		return this.FCT;
	}

    public String getRegDistancia() {
        return this.regDistancia;
    }

    public String getRegCalorias() {
        return this.regCalorias;
    }

    public String getRegFrequenciaCardiaca() {
        return this.regFrequenciaCardiaca;
    }

    public void setRegFrequenciaCardiaca(String regFrequenciaCardiaca) {
        this.regFrequenciaCardiaca = regFrequenciaCardiaca;
    }

    public void setRegDistancia(String regDistancia) {
        this.regDistancia = regDistancia;
    }

    public void setRegCalorias(String regCalorias) {
        this.regCalorias = regCalorias;
    }

    public void setTempo(String tempo) {
        this.tempo = tempo;
    }

    public void setVelocidade(String velocidade) {
        this.velocidade = velocidade;
    }

    public void setInclinacaiNivel(String inclinacaiNivel) {
        this.inclinacaiNivel = inclinacaiNivel;
    }

    public void setFCT(String FCT) {
        this.FCT = FCT;
    }

    /**
     * Passes the reg values last to match the constructor, with getSequencia feeding ordem; the
     * copy shares the same String values.
     */
    public CardioFitness clone() {
		return new CardioFitness(super.getPlano(), super.getNome(),
                super.getSequencia(), getTempo(), getVelocidade(),
                getInclinacaoNivel(), getFCT(), super.getFigura(),
                super.getEspecificacao(), super.getIdExercicio(), super.getObservacoes(), getRegDistancia(),
                getRegCalorias(), getRegFrequenciaCardiaca());
	}

}
