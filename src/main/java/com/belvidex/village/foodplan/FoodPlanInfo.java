/*
 * Serializable holder for one food plan's id, description, dates, nickname, notes and status
 * counters. Its three flags default to false and atual and lido default to 0. setExpired returns
 * the instance so it can be chained after construction.
 */
package com.belvidex.village.foodplan;

import java.io.Serializable;
import java.util.HashMap;

public class FoodPlanInfo implements Serializable {
    Integer idPlanoAlimentar;
    String descricao;
    String dataInicio;
    String dataFim;
    String nickname;
    String obs;
    Boolean insertActiveLabel = false;
    Boolean insertDeActiveLabel = false;
    Boolean expired = false;
    int atual = 0;
    int lido = 0;

    /**
     * This static map is shared by every instance and is not part of any instance's serialized
     * state.
     */
    public static HashMap<Integer, Integer> img = new HashMap<Integer, Integer>();

    public FoodPlanInfo() {

    }

    public FoodPlanInfo(int idPlanoAlimentar, String descricao, String dataInicio, String dataFim, String nickname, String obs, int atual, int lido) {
        this.idPlanoAlimentar = idPlanoAlimentar;
        this.descricao = descricao;
        this.dataInicio = dataInicio;
        this.dataFim = dataFim;
        this.nickname = nickname;
        this.obs = obs;
        this.atual = atual;
        this.lido = lido;
    }

    public FoodPlanInfo setExpired(Boolean expired) {
        this.expired = expired;
        return this;
    }
}
