/*
 * Models one entry of a training plan that can hold child entries in filhos, so plans form a tree.
 * The four constructors fill more and more fields: the smallest sets an id, a name and a weekday,
 * and the largest sets a full exercise with media, state and sequencia. Fields a constructor does
 * not set stay null or keep their defaults. Items sort by sequencia, and those without one come
 * last. The nested Record holds one recorded value per series, like SubPlanoTreino.Record but
 * without its edit flags.
 */
package com.belvidex.village.library;

import java.util.ArrayList;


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

    /**
     * Defaults to 0 rather than null, so code that reads it needs no null check; lastSetElem
     * likewise starts false.
     */
    public Integer fk_idConjuntosTreino = 0;
    public Boolean lastSetElem = false;

    /**
     * Starts as the empty string, not null.
     */
    public String valorPrescrito = "";


    public Boolean colapsed = true;

    /**
     * This list holds SubPlanoTreino.Record objects, not this class's own Record type.
     */
    public ArrayList<SubPlanoTreino.Record> lastRecord = new ArrayList<>();

    /**
     * Per-series progress counters start at 1 and are changed directly by callers; nothing here
     * keeps them in step with finishSeries.
     */
    public Integer currentSerie = 1;
    public Integer series = 1;
    public Integer originalSeries = 1;
    public Integer newSeries = 1;
    public  ArrayList<Integer> finishSeries = new ArrayList<>();
    public Boolean finishExerciseAutomatic = false;

    /**
     * Child entries; the list is empty by default and is never null unless it is reassigned.
     */
    public ArrayList<TrainingPlanItem> filhos = new ArrayList<>();

    public ArrayList<String> materiais = new ArrayList<>();

    public ArrayList<Integer> objectives = new ArrayList<>();

    public ArrayList<Integer> globalParameters = new ArrayList<>();


    /**
     * This constructor leaves sequencia null, so compareTo orders such an item last.
     */
    public TrainingPlanItem(Integer id, String nome, Integer diaSemana)
    {
        this.id = id;
        this.nome = nome;
        this.diaSemana = diaSemana;
    }

    /**
     * Creates an item with the given id, tag and name.
     */
    public TrainingPlanItem(Integer id, String tag, String nome)
    {
        this.id = id;
        this.tag = tag;
        this.nome = nome;
    }

    /**
     * Same as the tag constructor, but it also stores tipoPlano; sequencia stays null.
     */
    public TrainingPlanItem(Integer id, String tag, String nome, String tipoPlano)
    {
        this.id = id;
        this.tag = tag;
        this.nome = nome;
        this.tipoPlano = tipoPlano;
    }

    /**
     * The only constructor that sets sequencia; an item built with a null sequencia here still
     * sorts last.
     */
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
     * Orders by sequencia; items without a sequencia come last. Equal values return 0.
     */
    @Override
    public int compareTo(TrainingPlanItem another) {
        // For sequencia 3 against null the result is -1, for null against 3 it is 1, and two nulls
        // give 0, so sorting the values [null, 2, 1] gives [1, 2, null].
        if (this.sequencia == null || another.sequencia == null)
            return this.sequencia == null ? (another.sequencia == null ? 0 : 1) : -1;
        // Integer.compareTo compares the values as numbers, so 2 sorts before 10.
        return this.sequencia.compareTo(another.sequencia);
    }

    /**
     * Both constructors fill the same first seven fields; only the longer one sets serie and the
     * history id, which the shorter one leaves null.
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
