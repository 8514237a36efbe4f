/*
 * Carries the summary of one training plan, with its dates, goal, body data and method text,
 * together with flags for how it is shown in a list. It implements Serializable, so every field,
 * display flags included, is written with it. All fields are public and are read or written
 * directly.
 */
package com.belvidex.village.library;

import java.io.Serializable;


public class TrainingPlanInfo implements Serializable{

    public Integer id_planoTreino;
    public Integer idTipoPlanoTreino;
    public String professor;
    public Integer numEsquema;
    public String objectivo;
    public Integer fk_idObjectivo;
    public String inicio;
    public String fim;
    public Integer frequencia;
    public Integer peso;
    public Integer altura;
    public String metodoTreino;
    public String modoAplicacao;
    public String tipoTrabalhoMuscular;
    public String intensidade;
    public String observacoes;
    public boolean lido;
    public String linkImg;

    /**
     * Neither constructor sets this, so it stays null until it is assigned.
     */
    public Integer imgResource;

    /**
     * Display state starts at position 0, not expanded, not checked for delete, and with no label
     * inserted.
     */
    public int position = 0;
    public boolean exp = false;
    public boolean editado;
    public boolean expirado;

    public boolean checkedForDelete = false;
    public boolean insertActiveLabel = false;
    public boolean insertDeActiveLabel = false;

    /**
     * Null until it is set, unlike message, which starts as the empty string.
     */
    public String descricaoTipoPlano = null;
    public String message  ="";


    public TrainingPlanInfo(Integer id_planoTreino, Integer idTipoPlanoTreino, String professor, Integer numEsquema, String objectivo, Integer fk_idObjectivo, String inicio, String fim, Integer frequencia, Integer peso, Integer altura, String metodoTreino, String modoAplicacao, String tipoTrabalhoMuscular, String intensidade, String observacoes, boolean lido){
        this.id_planoTreino = id_planoTreino;
        this.idTipoPlanoTreino = idTipoPlanoTreino;
        this.professor = professor;
        this.numEsquema = numEsquema;
        this.objectivo = objectivo;
        this.fk_idObjectivo = fk_idObjectivo;
        this.inicio = inicio;
        this.fim = fim;
        this.frequencia = frequencia;
        this.peso = peso;
        this.altura = altura;
        this.metodoTreino = metodoTreino;
        this.modoAplicacao = modoAplicacao;
        this.tipoTrabalhoMuscular = tipoTrabalhoMuscular;
        this.intensidade = intensidade;
        this.observacoes = observacoes;
        this.lido = lido;
    }

    /**
     * Only objectivo is set here; every other object field stays null and the booleans stay false,
     * so readers must handle nulls.
     */
    public TrainingPlanInfo(String objectivo){
        this.objectivo = objectivo;
    }
}
