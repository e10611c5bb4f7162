/*
 * Callback with a single no-argument method for the dialog's OK button.
 */
package com.eltavia.kgoal.listener;

public interface SqueezeDialogListener {
	public void onOkButtonClicked();
}
