/*
 * Shows a notice with a "do not show again" checkbox and an OK button, and records the checkbox
 * state in SharedPreferencesManager. Tapping the surrounding row toggles the checkbox, so the
 * whole row acts as its touch target. Only the OK button writes the state. Closing the dialog any
 * other way stores nothing, so the previous saved value stays in place. Every step catches and
 * logs its own exceptions and also prints the stack trace.
 */
package com.eltavia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.R;
import com.eltavia.kgoal.manager.SharedPreferencesManager;

public class SqueezeDialog extends Dialog {

	private Context context;
	
	public SqueezeDialog(Context context) {
		super(context,R.style.customDialog);
		
		try {
			getWindow().setWindowAnimations(android.R.style.Animation_Toast);
			this.context = context;
			inflateContentView();
			
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
			e.printStackTrace();
		}
	}
	
	private void inflateContentView(){
		
		try {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.dialog_squeeze, null,true);
			// The content view is set before the lookups, but the lookups go through the inflated
			// layout directly, so they do not depend on this order.
			setContentView(layout);
			
			RelativeLayout doNotShowAgainLayout = (RelativeLayout)layout.findViewById(R.id.do_not_show_again_layout);
			doNotShowAgainLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					try {
						CheckBox checkBox = (CheckBox)layout.findViewById(R.id.do_not_show_again_checkbox);
						// Inverts the current state, so two taps on the row return it to where it
						// started.
						checkBox.setChecked(!checkBox.isChecked());
						
					} catch (Exception e) {
						KGoalLogger.logHandledException(e);
						e.printStackTrace();
					}
					
				}
			});
			
			Button okBtn = (Button)layout.findViewById(R.id.ok_btn);
			okBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					try {
						
						// The checkbox is looked up again at click time, so the saved value
						// reflects any toggles made since the dialog opened.
						CheckBox checkBox = (CheckBox)layout.findViewById(R.id.do_not_show_again_checkbox);
						
						SharedPreferencesManager prefsManager = SharedPreferencesManager.getInstance(context);
						// The preference is written before dismiss, so a dismissal failure does
						// not lose the user's choice.
						prefsManager.saveDoNotShowAgainState(checkBox.isChecked());
						
						dismiss();
						
					} catch (Exception e) {
						KGoalLogger.logHandledException(e);
						e.printStackTrace();
					}
				}
			});
			
			
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
			e.printStackTrace();
		}
	}
}
