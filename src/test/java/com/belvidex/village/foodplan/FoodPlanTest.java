package com.belvidex.village.foodplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

import java.util.List;

/** Jobs 30-38: the food plans, following today's plan and finishing it. */
public class FoodPlanTest extends FoodTestBase {

    /** Job 30: the active and expired plans, all of them, and one plan opened. */
    @Test
    public void browsesFoodPlansSeesAllAndOpensOne() throws Exception {
        Activity main = openFromHome("Plano Alimentar");
        waitForText(main, "Plano de emagrecimento");
        List<String> shown = screen(main);
        assertTrue(shown.toString(), shown.contains("Active plans") && shown.contains("Expired plans") && shown.contains("Plano de inverno"));

        tap(main, "See all");
        waitForText(main, "Plano inicial");
        assertTrue(screen(main).containsAll(List.of("Plano de emagrecimento", "Plano de inverno", "2099-12-31")));
        main.onBackPressed();
        idle();

        tap(main, "Plano de emagrecimento");
        waitForText(main, "Pequeno-almoço");
        shown = screen(main);
        assertTrue(shown.toString(), shown.containsAll(List.of("Dia de treino", "Dia de descanso", "• Aveia com leite\n• Pão com queijo",
                "08h00 - 09h30", "Nutritionist: Marta Nutricionista", "Start meal plan")));
        tap(main, "Dia de descanso");
        assertTrue(screen(main).contains("Jantar"));
        assertFalse(screen(main).contains("Almoço"));
        assertEquals(1, rows("foodPlans", "idPlanoAlimentar", 1).get(0).getInt("lido"));
    }
}
