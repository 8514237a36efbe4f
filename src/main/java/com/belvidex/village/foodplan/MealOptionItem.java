/*
 * Holds one food item of a meal option, with quantity, unit and calories kept as strings. It also
 * holds a list of alternative items of the same type, so items can nest. Both constructors set
 * fk_idListaEquivalentes to 0 and colapsed to true and start alternativas empty. Only the
 * eight-argument constructor sets idUnidades and idDosagemAlimentos.
 */
package com.belvidex.village.foodplan;

import java.util.ArrayList;

public class MealOptionItem {

    public String descricao;
    String quantidadeRegRec;
    boolean finished;
    String finishedRegist;
    public String unidadesAbreviaturaAux;
    String finishedUnidade;
    Integer fk_idListaEquivalentes;
    ArrayList<MealOptionItem> alternativas;
    boolean colapsed;
    /**
     * mainId, idExtra and idExtraSub start at 0 and no constructor sets them.
     */
    int id,mainId=0,idExtra=0,idExtraSub=0;
    public int byUser;
    /**
     * Starts at 0, but the eight-argument constructor can overwrite it with null because the
     * parameter is an Integer.
     */
    public Integer idDosagemAlimentos=0;
    public Integer type;
    public Integer idUnidades;
    /**
     * Stays null until assigned; no constructor sets it.
     */
    public Integer choosenDosage=null;
    String quantidade;
    public String unidadesAbreviatura;
    String calorias;

    public MealOptionItem(int id, String descricao, Integer type, String quantidade, String unidadesAbreviatura, String calorias) {
        this.fk_idListaEquivalentes = 0;
        this.colapsed = true;
        this.id = id;
        this.descricao = descricao;
        this.type = type;
        this.quantidade = quantidade;
        this.unidadesAbreviatura = unidadesAbreviatura;
        this.calorias = calorias;
        alternativas = new ArrayList<>();
    }

    public MealOptionItem(int id, String descricao, Integer type, String quantidade, String unidadesAbreviatura, String calorias, Integer idUnidades, Integer idDosagemAlimentos) {
        this.fk_idListaEquivalentes = 0;
        this.colapsed = true;
        this.id = id;
        this.descricao = descricao;
        this.type = type;
        this.quantidade = quantidade;
        this.unidadesAbreviatura = unidadesAbreviatura;
        this.calorias = calorias;
        this.idUnidades = idUnidades;
        this.idDosagemAlimentos = idDosagemAlimentos;
        alternativas = new ArrayList<>();
    }
}
