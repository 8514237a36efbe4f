/*
 * Success callback for finishing a meal option: it makes the adapter's owning fragment refetch and
 * redraw the plan.
 */
package com.belvidex.village.foodplan;

class FinishMealOptionSuccessAction implements NutritionRequests.NutritionRequestsActions {

    final VirtualGymInitFoodPlanStep1.CustomAdapter adapter;

    FinishMealOptionSuccessAction(VirtualGymInitFoodPlanStep1.CustomAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void successAction() {
        adapter.getFragment().reload();
    }
}
