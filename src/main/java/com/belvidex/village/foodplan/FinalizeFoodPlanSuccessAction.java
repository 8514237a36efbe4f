/*
 * Runs after a food plan has been finalized. It clears the activity's food plan state, then
 * reloads the food plan menu for a free-text plan or opens the resume screen for the plan's
 * history id, and hides the finish dialog if one exists. All the state it reads comes from the
 * step fragment it holds.
 */
package com.belvidex.village.foodplan;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belvidex.village.R;
import com.belvidex.village.library.MenuTitles;

class FinalizeFoodPlanSuccessAction implements NutritionRequests.NutritionRequestsActions {

    final VirtualGymInitFoodPlanStep1 step;

    FinalizeFoodPlanSuccessAction(VirtualGymInitFoodPlanStep1 step) {
        this.step = step;
    }

    @Override
    public void successAction() {
        step.mainActivity.setFoodPlan(0, null, 0, 0, "", "");

        if (step.isTextPlan) {
            step.mainActivity.closeAllFragmentsAndReload(MenuTitles.title_Plano_Alimentar, MenuTitles.title_Plano_Alimentar);
        } else {
            Fragment fragment = new VirtualGymFoodPlanResumeFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("idHistoricoPlanoAlimentar", step.idHistoricoPlanoAlimentar);
            fragment.setArguments(bundle);
            step.mainActivity.changeFragment(step.mainActivity.getSafeString(R.string.resume), false, fragment);
        }

        if (step.dialog != null) {
            step.dialog.hideDialog();
        }
    }
}
