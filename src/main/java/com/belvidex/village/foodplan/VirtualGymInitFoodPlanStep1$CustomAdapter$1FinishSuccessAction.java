package com.belvidex.village.foodplan;

class VirtualGymInitFoodPlanStep1$CustomAdapter$1FinishSuccessAction implements NutritionRequests.NutritionRequestsActions {

    final VirtualGymInitFoodPlanStep1.CustomAdapter adapter;

    VirtualGymInitFoodPlanStep1$CustomAdapter$1FinishSuccessAction(VirtualGymInitFoodPlanStep1.CustomAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void successAction() {
        // Goes back through the adapter to its owning fragment, which drops the parsed meals and
        // fetches the plan again.
        adapter.getFragment().reload();
    }
}
