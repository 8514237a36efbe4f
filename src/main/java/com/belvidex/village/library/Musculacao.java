package com.belvidex.village.library;

/**
 * Weight-training exercise (type 3): series, load, reps and rest are held as strings, plus the
 * stretching id, the machine number and the load records. The simple class name "Musculacao" is
 * the type code the screens dispatch on, so the class must keep this name.
 */
public class Musculacao extends SubPlanoTreino {
    /**
     * Kept exactly as given; nothing here parses them as numbers.
     */
    private String series;
    private String carga;
    private String repeticoes;
    private String intervalo;
    /**
     * Public and without a setter; the clone copies its current value.
     */
    public int idMusculoAgonista;
    private String musculoAgonista;
    private String id_along;
    private String numeroMaq;
    private String regCarga;
    private String regCargaRM;

    public Musculacao(char plano, String nome, String sequencia, String series, String carga, String repeticoes, String intervalo, String figura, String especificacao, String idExercicio, int idMusculoAgonista, String musculoAgonista, String id_along, String numeroMaq, String observacoes, String regCarga, String regCargaRM) {
        super(plano, nome, sequencia, figura, especificacao, idExercicio, observacoes);
        this.series = series;
        this.carga = carga;
        this.repeticoes = repeticoes;
        this.intervalo = intervalo;
        this.idMusculoAgonista = idMusculoAgonista;
        this.musculoAgonista = musculoAgonista;
        this.id_along = id_along;
        this.numeroMaq = numeroMaq;
        this.regCarga = regCarga;
        this.regCargaRM = regCargaRM;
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

    public String getMusculoAgonista() {
        return musculoAgonista;
    }

    /**
     * The setters change only this object; a clone made afterwards carries the edited values.
     */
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

    /**
     * As in TreinoFuncional, the copy holds only the constructor fields; the image, video,
     * finished state, records and series counters start fresh.
     */
    @Override
    public Musculacao clone() {
        // Arguments follow the constructor order. Most are Strings, so two swapped values still
        // compile and land in the wrong fields.
        return new Musculacao(super.getPlano(), super.getNome(), super.getSequencia(), this.series, this.carga, this.repeticoes, this.intervalo, super.getFigura(), super.getEspecificacao(), super.getIdExercicio(), this.idMusculoAgonista, this.musculoAgonista, this.id_along, this.numeroMaq, super.getObservacoes(), this.regCarga, this.regCargaRM);
    }
}
