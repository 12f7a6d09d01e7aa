/*
 * Shows a comparison of the old and new plan when the flow is an ArloSmartGen5PromotionFlow that
 * has a new plan model. Otherwise it skips the screen by advancing the flow at once.
 */
package com.torvilor.android.setupnew.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvilor.android.R;
import com.torvilor.android.setupnew.flow.ArloSmartGen5PromotionFlow;
import com.torvilor.android.setupnew.widgets.ArloSmartPlanComparisonWidget;

public class SetupArloSmartPromotionFragment extends SetupSimpleFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup viewGroup,
                             @Nullable Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, viewGroup, savedInstanceState);

        if (getSetupFlow() instanceof ArloSmartGen5PromotionFlow) {
            ArloSmartGen5PromotionFlow promotionFlow =
                    (ArloSmartGen5PromotionFlow) getSetupFlow();

            // Only the new plan is checked; the old widget is set up with whatever the old model
            // holds, using flag true where the new widget uses false.
            if (promotionFlow.getNewPlanModel() != null) {
                View rootView = inflater
                        .inflate(R.layout.fragment_arlo_smart_plan_comparison, null);
                setMainContentView(rootView);

                ArloSmartPlanComparisonWidget oldWidget =
                        rootView.findViewById(R.id.arlo_smart_plan_widget_old);

                ArloSmartPlanComparisonWidget newWidget =
                        rootView.findViewById(R.id.arlo_smart_plan_widget_new);

                oldWidget.setup(promotionFlow.getOldPlanModel(), true);
                newWidget.setup(promotionFlow.getNewPlanModel(), false);
            } else {
                // Both skip branches advance during onCreateView and still return the base layout,
                // with no main content set.
                getSetupFlow().getFlowHandler().onNext();
            }
        } else {
            getSetupFlow().getFlowHandler().onNext();
        }

        return layout;
    }
}
