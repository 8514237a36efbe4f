package com.belvidex.village.library;

/**
 * An evolution parameter of a training group: a value (load, reps, distance...) that can be
 * recorded for the exercises of group idGruposPlanoTreino. Records of it are
 * SubPlanoTreino.Record objects built from these fields.
 */
public class EvolucaosPlanoTreino {
    public int idRelacaoEvolucaoGruposTreino;
    public Integer idGruposPlanoTreino;
    public String descricaoGrupoTreino;
    public String chartIndex;
    public Integer idEvolucoesTreino;
    public String descricaoEvolucao;
    public String iconName;
    public String abreviatura;
    public String tipoResposta;
    public String regex;

    public EvolucaosPlanoTreino(int idRelacaoEvolucaoGruposTreino, Integer idGruposPlanoTreino, String descricaoGrupoTreino, String chartIndex, int idEvolucoesTreino, String descricao, String iconName, String abreviatura, String tipoResposta, String regex) {
        this.idRelacaoEvolucaoGruposTreino = idRelacaoEvolucaoGruposTreino;
        this.idGruposPlanoTreino = idGruposPlanoTreino;
        this.descricaoGrupoTreino = descricaoGrupoTreino;
        this.chartIndex = chartIndex;
        this.idEvolucoesTreino = idEvolucoesTreino;
        this.descricaoEvolucao = descricao;
        this.iconName = iconName;
        this.abreviatura = abreviatura;
        this.tipoResposta = tipoResposta;
        this.regex = regex;
    }
}
