/*
 * An EditTextVerified that first runs the parent's color update and then mirrors the field's state
 * onto the positive button of a dialog supplied through setDialog.
 */
package com.torvilor.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import com.torvilor.android.R;
import com.torvilor.android.setup.EditTextVerified;

public class AlertDialogEditTextVerified extends EditTextVerified {
	/**
	 * Set through setDialog once the dialog exists. While it is null, or before the dialog has
	 * created its buttons, setWidgetColors applies only the parent behavior.
	 */
	AlertDialog dialog = null;
	
	public AlertDialogEditTextVerified(Context context) {
		super(context);
	}
	
	public AlertDialogEditTextVerified(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AlertDialogEditTextVerified(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setDialog(AlertDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void setWidgetColors(Boolean bAutoFill) {
		super.setWidgetColors(bAutoFill);

		if(dialog != null && dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
			//This enables the positive button of the supplied AlertDialog when validation is successful
			boolean bEnabled = bAutoFill && getText() != null && getText().toString().length() >= 0;

			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(bEnabled);
	
			// Green text marks the enabled button and inactive gray the disabled one, so color and
			// clickability change together.
			if (bEnabled) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.arlo_green));
			} else {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.arlo_gray_inactive));
			}
		}
	}
}
