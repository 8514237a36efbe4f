/*
 * Holds one option of a meal together with its items. Both constructors start mealOptionItems
 * empty. Only the six-argument constructor sets finalizado; otherwise it stays null.
 */
package com.belvidex.village.foodplan;

import java.util.ArrayList;

public class MealOption {

    public String descricao;
    public Integer opcaoPrincipal;
    public ArrayList<MealOptionItem> mealOptionItems;
    int id;
    String obs;
    String textoLivre;
    /**
     * This is an Integer, so it is null after the five-argument constructor, and unboxing it in
     * that state throws.
     */
    public Integer finalizado;
    /**
     * Defaults to false; neither constructor sets it.
     */
    public boolean finishExerciseAutomatic = false;


    public MealOption(int id, String descricao, Integer opcaoPrincipal, String obs, String textoLivre) {
        this.id = id;
        this.descricao = descricao;
        this.opcaoPrincipal = opcaoPrincipal;
        this.obs = obs;
        this.textoLivre = textoLivre;
        this.mealOptionItems = new ArrayList<>();
        mealOptionItems = new ArrayList<>();

    }

    public MealOption(int id, String descricao, Integer opcaoPrincipal, String obs, String textoLivre, int finalizado) {
        this.id = id;
        this.descricao = descricao;
        this.opcaoPrincipal = opcaoPrincipal;
        this.obs = obs;
        this.textoLivre = textoLivre;
        this.finalizado = finalizado;
        this.mealOptionItems = new ArrayList<>();
        mealOptionItems = new ArrayList<>();
    }
}
