/*
 * Holds one nutrient row: its values per 100, per portion and in total as strings, plus a tag, a
 * level and a unit.
 */
package com.belvidex.village.foodplan;

public class NutritionInfo {
    public String descricao;
    public String abreviatura;
    public String valorPor100;
    public String valorPorcao;
    public String valorTotal;
    public String tag;
    public String unidade;
    public Integer nivel;

    /**
     * The parameter order differs from the field order, with valorTotal before valorPorcao, so
     * callers must pass the total before the portion value.
     */
    public NutritionInfo(String descricao, String abreviatura, String valorPor100, String valorTotal, String valorPorcao, String tag, Integer nivel, String unidade) {
        this.descricao = descricao;
        this.abreviatura = abreviatura;
        this.valorPor100 = valorPor100;
        this.valorTotal = valorTotal;
        this.valorPorcao = valorPorcao;
        this.tag = tag;
        this.nivel = nivel;
        this.unidade = unidade;
    }
}
