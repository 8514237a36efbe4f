package com.belvidex.village.library;

import java.util.ArrayList;


/**
 * A plan item. Children are held in filhos, and the ordering follows sequencia.
 */
public class TrainingPlanItem implements Comparable<TrainingPlanItem>{

    public Integer id;
    public Integer diaSemana;
    public String nome;
    public String tag;
    public String tipoPlano;
    public String fase;
    public String especificacao;
    public String urlVideo;
    public String urlImage;
    public String observacoes;
    public Boolean finalizado;
    public Integer exerciseMainCategory;
    public Integer fk_idExercicios;
    public Integer sequencia;

    public Integer fk_idConjuntosTreino = 0;
    public Boolean lastSetElem = false;

    public String valorPrescrito = "";


    public Boolean colapsed = true;

    public ArrayList<SubPlanoTreino.Record> lastRecord = new ArrayList<>();

    public Integer currentSerie = 1;
    public Integer series = 1;
    public Integer originalSeries = 1;
    public Integer newSeries = 1;
    public  ArrayList<Integer> finishSeries = new ArrayList<>();
    public Boolean finishExerciseAutomatic = false;

    public ArrayList<TrainingPlanItem> filhos = new ArrayList<>();

    public ArrayList<String> materiais = new ArrayList<>();

    public ArrayList<Integer> objectives = new ArrayList<>();

    public ArrayList<Integer> globalParameters = new ArrayList<>();


    /**
     * This constructor leaves sequencia null, so compareTo fails on such an item.
     */
    public TrainingPlanItem(Integer id, String nome, Integer diaSemana)
    {
        this.id = id;
        this.nome = nome;
        this.diaSemana = diaSemana;
    }

    /**
     * The id argument is accepted but not stored, so id stays null.
     */
    public TrainingPlanItem(Integer id, String tag, String nome)
    {
        this.tag = tag;
        this.nome = nome;
    }

    /**
     * The id argument is accepted here too without being stored.
     */
    public TrainingPlanItem(Integer id, String tag, String nome, String tipoPlano)
    {
        this.tag = tag;
        this.nome = nome;
        this.tipoPlano = tipoPlano;
    }

    public TrainingPlanItem(Integer id, String tag, String nome, String tipoPlano, String fase, String especificacao, String urlVideo, String urlImage, String observacoes, Boolean finalizado, Integer exerciseMainCategory, Integer fk_idExercicios, Integer sequencia)
    {
        this.id = id;
        this.tag = tag;
        this.nome = nome;
        this.tipoPlano = tipoPlano;
        this.fase = fase;
        this.especificacao = especificacao;
        this.urlVideo = urlVideo;
        this.urlImage = urlImage;
        this.observacoes = observacoes;
        this.finalizado = finalizado;
        this.exerciseMainCategory = exerciseMainCategory;
        this.fk_idExercicios = fk_idExercicios;
        this.sequencia = sequencia;
    }

    /**
     * Comparison unboxes sequencia, so a null sequencia throws a NullPointerException. Equal
     * values return -1, so the order is not symmetric for ties.
     */
    @Override
    public int compareTo(TrainingPlanItem another) {
        if (this.sequencia > another.sequencia)
            return 1;
        else
            return -1;
    }

    /**
     * The short constructor leaves serie and the history foreign key null.
     */
    public static class Record{
        public Integer id;
        public Integer idRelacaoEvolucaoGruposTreino;
        public String registo;
        public Integer idEvolucoesTreino;
        public String descricao;
        public String iconName;
        public String abreviatura;
        public Integer serie;
        public Integer fk_idClientesHistoricoTreinosAtividadesGrupo;
        public String registoSaved;

        public Record(Integer id, Integer idRelacaoEvolucaoGruposTreino, String registo,
                      Integer idEvolucoesTreino, String descricao, String iconName, String abreviatura){
            this.id = id;
            this.idRelacaoEvolucaoGruposTreino = idRelacaoEvolucaoGruposTreino;
            this.registo = registo;
            this.idEvolucoesTreino = idEvolucoesTreino;
            this.descricao = descricao;
            this.iconName = iconName;
            this.abreviatura = abreviatura;
        }

        public Record(Integer id, Integer idRelacaoEvolucaoGruposTreino, String registo,
                      Integer idEvolucoesTreino, String descricao, String iconName, String abreviatura, Integer serie, Integer fk_idClientesHistoricoTreinosAtividadesGrupo){
            this.id = id;
            this.idRelacaoEvolucaoGruposTreino = idRelacaoEvolucaoGruposTreino;
            this.registo = registo;
            this.idEvolucoesTreino = idEvolucoesTreino;
            this.descricao = descricao;
            this.iconName = iconName;
            this.abreviatura = abreviatura;
            this.serie = serie;
            this.fk_idClientesHistoricoTreinosAtividadesGrupo = fk_idClientesHistoricoTreinosAtividadesGrupo;
        }
    }
}
