/*
 * Holds one meal's id, description and time window, plus its options list, which the constructor
 * creates empty so callers can add to it at once.
 */
package com.belvidex.village.foodplan;

import java.util.ArrayList;

public class Meal {

    public String descricao;

    public ArrayList<MealOption> mealOptions;
    int id;
    String horaInicio;
    String horaFim;

    public Meal(int id, String descricao, String horaInicio, String horaFim) {
        this.id = id;
        this.descricao = descricao;
        this.horaInicio = horaInicio;
        this.horaFim = horaFim;
        this.mealOptions = new ArrayList<>();
    }
}
