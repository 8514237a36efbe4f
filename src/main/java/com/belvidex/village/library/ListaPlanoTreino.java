package com.belvidex.village.library;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Process-wide holder of the open training plan: its exercises in insertion order, each tagged
 * with its plan letter ('A'...; group classes use 'Z'), and the evolution parameters of each
 * training group.
 */
public class ListaPlanoTreino {

    /**
     * A static field, so every screen of the process shares this plan until
     * removeSingletonInstance drops it.
     */
    private static ListaPlanoTreino singletonInstance;
    private ArrayList<SubPlanoTreino> exercicios;
    /**
     * Not created by the constructor, unlike exercicios, so it stays null until
     * setEvolucoesPlanoTreino is called.
     */
    private HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> evolucoesPlanoTreino;
    /**
     * Id of the plan the exercises belong to; null until a plan is loaded.
     */
    public Integer idPlanoTreino;

    private ListaPlanoTreino() {
        exercicios = new ArrayList<>();
    }

    /**
     * Lazily created; not synchronized.
     */
    public static ListaPlanoTreino getSingletonInstance() {
        if (singletonInstance == null) {
            singletonInstance = new ListaPlanoTreino();
        }
        return singletonInstance;
    }

    /**
     * The next getSingletonInstance call starts with an empty plan. Holders of the old instance
     * keep it until they fetch the new one.
     */
    public static void removeSingletonInstance() {
        singletonInstance = null;
    }

    public void insereExercicio(SubPlanoTreino exercicio) {
        // No duplicate check: the same exercise added twice is listed and counted twice.
        exercicios.add(exercicio);
    }

    /**
     * A new list with the exercises of the given plan letter, in insertion order; empty when the
     * plan has none.
     */
    public ArrayList<SubPlanoTreino> receberListaExercicios(char plano) {
        // A fresh list each call, so changing it does not change the plan, but it holds the same
        // exercise objects.
        ArrayList<SubPlanoTreino> lista = new ArrayList<>();
        for (SubPlanoTreino exercicio : exercicios) {
            if (exercicio.getPlano() == plano) {
                lista.add(exercicio);
            }
        }
        return lista;
    }

    /**
     * Counts the exercises of the given plan letter whose simple class name is tipo
     * ("TreinoFuncional", "CardioFitness", "Musculacao", "Alongamentos").
     */
    public int receberExerciciosPorTipo(String tipo, char plano) {
        int total = 0;
        for (SubPlanoTreino exercicio : exercicios) {
            // The exact simple class name must match, so an instance of a subclass of a listed
            // type is not counted.
            if (exercicio.getPlano() == plano && exercicio.getClass().getSimpleName().equals(tipo)) {
                total++;
            }
        }
        return total;
    }

    /**
     * Number of exercises of all plan letters.
     */
    public int receberTamanho() {
        return exercicios.size();
    }

    /**
     * The exercise at that position among all plan letters (0 to receberTamanho()-1).
     */
    public SubPlanoTreino receberExercicioPorId(int index) {
        // An index outside 0 to receberTamanho()-1 throws IndexOutOfBoundsException.
        return exercicios.get(index);
    }

    /**
     * Evolution parameters by idGruposPlanoTreino (1 functional, 2 cardio, 3 weight training,
     * 4 stretching); null until a plan sets them.
     */
    public HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> getEvolucoesPlanoTreino() {
        return evolucoesPlanoTreino;
    }

    public void setEvolucoesPlanoTreino(HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> evolucoesPlanoTreino) {
        this.evolucoesPlanoTreino = evolucoesPlanoTreino;
    }
}
