/*
 * Bottom sheet dialog fragment that opens fully expanded rather than at its default peek height.
 * It keeps the dialog built by the base class and only adds a show listener that switches the
 * sheet's behavior to the expanded state.
 */
package com.torvilor.android.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.widget.FrameLayout;

import com.torvilor.android.R;

/**
* To always display full height
 */
public class ExpandedBottomSheetDialogFragment extends BottomSheetDialogFragment {


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Runs once the dialog is shown, when the sheet container view exists and can be found by
        // the design library's bottom sheet id.
        dialog.setOnShowListener(dialogInterface -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;

            FrameLayout bottomSheet = (FrameLayout) bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        return dialog;
    }

}
