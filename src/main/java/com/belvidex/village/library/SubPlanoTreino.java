/*
 * Holds one exercise entry of a training plan: its text, image, completion state, past records and
 * per-series counters. It is the base for concrete exercise types, and each of them must supply
 * clone. Entries sort by their sequencia read as a number. As an Observable, it notifies its
 * observers only when an image is set on it. The nested Record and GrupoMuscular classes hold one
 * recorded value per series and one muscle group.
 */
package com.belvidex.village.library;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;


public abstract class SubPlanoTreino extends Observable implements Comparable<SubPlanoTreino>{
    private char plano;
    private String sequencia;
    private String nome;
    private String figura;
    private String especificacao;
    private String observacoes;
    private String idExercicio;
    private Bitmap imageExercise;
    private String video;
    private Integer id_planoExercicio;
    private Boolean finalizado;
    private ArrayList<Record> lastRecord;
    private Date datafinalizado;
    /**
     * Starts collapsed; in this class only isColapsed and setColapsed read or change it.
     */
    private boolean colapsed = true;
    /**
     * Starts at -1, and nothing in this class changes it.
     */
    public int changedSeries = -1;
    private boolean isCounting = false;
    /**
     * The series counters all start at 1 and are public, so callers change them directly; nothing
     * here keeps them consistent with each other or with finishSeries.
     */
    public Integer currentSerie = 1;
    public Integer series = 1;
    public Integer originalSeries = 1;
    public Integer newSeries = 1;
    public  ArrayList<Integer> finishSeries = new ArrayList<Integer>();
    public Boolean finishExerciseAutomatic = false;
    public ArrayList<GrupoMuscular> grupoMusculares = new ArrayList<GrupoMuscular>();
    public String numeroMaqNew = "0";

    /**
     * Only the text fields are set here; the id, video, completion state and image stay null until
     * their setters run, and lastRecord starts empty.
     */
    public SubPlanoTreino(char plano, String nome, String sequencia, String figura, String especificacao, String idExercicio, String observacoes){
        this.plano = plano;
        this.nome = nome;
        this.sequencia = sequencia;
        this.figura = figura;
        this.especificacao = especificacao;
        this.observacoes = observacoes;
        this.idExercicio = idExercicio;
        lastRecord = new ArrayList<Record>();
    }

    public ArrayList<Record> getLastRecord() {
        return lastRecord;
    }

    public void addLastRecord(Record lastRecord) {
        // Checks for a null list even though the constructor creates one; records are added in
        // call order, and duplicates are kept.
        if(this.lastRecord == null)
            this.lastRecord = new ArrayList<Record>();

        this.lastRecord.add(lastRecord);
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

    public void setSequencia(String sequencia) {
        this.sequencia = sequencia;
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

    public void setObservacoes(String observacoes) {
        this.observacoes = observacoes;
    }

    public boolean isColapsed() {
        return colapsed;
    }

    public void setColapsed(boolean colapsed) {
        this.colapsed = colapsed;
    }

    public String getVideo() {
        return video;
    }

    public Integer getId_planoExercicio() {
        return id_planoExercicio;
    }

    public void setId_planoExercicio(Integer id_planoExercicio) {
        this.id_planoExercicio = id_planoExercicio;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public Boolean getFinalizado() {
        return finalizado;
    }

    public void setFinalizado(Boolean finalizado) {
        this.finalizado = finalizado;
    }

    public Date getDatafinalizado() {
        return datafinalizado;
    }

    public void setDatafinalizado(Date datafinalizado) {
        this.datafinalizado = datafinalizado;
    }

    /**
     * Each subclass returns its own copy, typed as SubPlanoTreino, so callers need no cast; the
     * class does not implement Cloneable, so super.clone is not what copies it.
     */
    @Override
    public abstract SubPlanoTreino clone();

    /**
     * One recorded value for one series of the exercise; editedAndNotSaved and selectedToRegist
     * start false, and registoSaved starts null.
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
        public Boolean editedAndNotSaved = false;
        public Boolean selectedToRegist = false;
        public String registoSaved;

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

    /**
     * Plain holder for a muscle group's id, label and tag, with no checks on them.
     */
    public static class GrupoMuscular{
        public int idGruposMusculares;
        public String descricao;
        public String tag;

        public GrupoMuscular(int idGruposMusculares, String descricao, String tag){
            this.idGruposMusculares = idGruposMusculares;
            this.descricao = descricao;
            this.tag = tag;
        }

    }

    /**
     * Ordering parses sequencia as an integer, so a non-numeric or null sequencia throws. Equal
     * values compare as 0.
     */
    @Override
    public int compareTo(SubPlanoTreino another) {
        // Because the values are compared as numbers, "2" sorts before "10", while a text
        // comparison would put "10" first.
        return Integer.compare(Integer.parseInt(this.sequencia), Integer.parseInt(another.sequencia));
    }

    public void setImageExercise(Bitmap imageExercise) {
        this.imageExercise = imageExercise;
        // setChanged must come first, or notifyObservers does nothing; observers receive no
        // argument, so they must call getImageExercise to get the new image.
        setChanged();
        notifyObservers();
    }

    public Bitmap getImageExercise() {
        return imageExercise;
    }
}
