/*
 * A concrete exercise entry that adds load, repetitions, time, rest interval, agonist muscle and
 * the registered load and repetitions, all kept as strings except the muscle id. Its clone builds
 * a new object through the constructor from the current values.
 */
package com.belvidex.village.library;

public class TreinoFuncional extends SubPlanoTreino {
    /**
     * This String field hides the inherited Integer series, so inside this class the name means
     * this field, and getSeries and setSeries use it; the inherited counter is reached only
     * through super or a SubPlanoTreino reference.
     */
    private String series;
    private String carga;
    private String repeticoes;
    private String tempo;
    private String intervalo;
    public int idMusculoAgonista;
    private String musculoAgonista;
    private String regCarga;
    private String regRepeticoes;

    public TreinoFuncional(char plano, String nome, String sequencia, String series, String carga, String repeticoes, String intervalo, String figura, String especificacao, String idExercicio, int idMusculoAgonista, String musculoAgonista, String tempo, String observacoes, String regCarga, String regRepeticoes) {
        // The base constructor sets the shared text fields and an empty record list; the fields
        // specific to this type are stored below.
        super(plano, nome, sequencia, figura, especificacao, idExercicio, observacoes);
        this.series = series;
        this.carga = carga;
        this.repeticoes = repeticoes;
        this.intervalo = intervalo;
        this.idMusculoAgonista = idMusculoAgonista;
        this.musculoAgonista = musculoAgonista;
        this.tempo = tempo;
        this.regRepeticoes = regRepeticoes;
        this.regCarga = regCarga;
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

    public String getTempo() {
        return tempo;
    }

    public String getMusculoAgonista() {
        return musculoAgonista;
    }

    public String getRegRepeticoes() {
        return regRepeticoes;
    }

    public String getRegCarga() {
        return regCarga;
    }

    public void setRegCarga(String regCarga) {
        this.regCarga = regCarga;
    }

    public void setRegRepeticoes(String regRepeticoes) {
        this.regRepeticoes = regRepeticoes;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public void setCarga(String carga) {
        this.carga = carga;
    }

    public void setRepeticoes(String repeticoes) {
        this.repeticoes = repeticoes;
    }

    public void setIntervalo(String intervalo) {
        this.intervalo = intervalo;
    }

    public void setTempo(String tempo) {
        this.tempo = tempo;
    }

    @Override
    public TreinoFuncional clone() {
        // Only the constructor's arguments are copied. In the copy, id_planoExercicio, video,
        // finalizado, datafinalizado, the image, past records, collapse state, series counters,
        // muscle groups and observers all go back to their defaults. The copy shares its String
        // values by reference.
        TreinoFuncional trainingCloned = new TreinoFuncional(super.getPlano(), super.getNome(), super.getSequencia(), this.getSeries(), this.getCarga(), this.getRepeticoes(), this.getIntervalo(), super.getFigura(), super.getEspecificacao(), super.getIdExercicio(), this.idMusculoAgonista, this.getMusculoAgonista(), this.getTempo(), super.getObservacoes(), this.getRegCarga(), this.getRegRepeticoes());
        return trainingCloned;
    }
}
