/*
 * Asks the user to confirm logging out: the yes button reports confirmation to the listener and
 * then closes the dialog, while the no button only closes it. Any exception during setup is caught
 * and passed to KGoalLogger, leaving the dialog without content if inflation failed.
 */
package com.eltavia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.R;
import com.eltavia.kgoal.listener.LogoutConfirmationListener;

/**
 * dialog for confirming logout 
 *
 */
public class LogoutConfirmationDialg extends Dialog {

	private Context context;
	private LogoutConfirmationListener listener;
	
	public LogoutConfirmationDialg(Context context, LogoutConfirmationListener listener) {
		super(context, R.style.customDialog);
		try{
			getWindow().setWindowAnimations(android.R.style.Animation_Toast);
			this.context = context;
			this.listener = listener;
			inflateContentView();
		}
		catch(Exception e){
			KGoalLogger.logHandledException(e);
		}
	}
	
	/**inflate the content view on this dialog
	 *
	 */
	private void inflateContentView(){
		try{
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with a null parent; the returned LinearLayout becomes the content view at
			// the end of this method.
			LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.dialog_logout, null, true);

			Button btnYes = (Button) layout.findViewById(R.id.yes_button);

			btnYes.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// No try/catch surrounds this call, so an exception from the listener escapes
					// the click and dismiss is skipped.
					listener.logoutConfirmed();
					dismiss();
				}
			});

			Button btnNo = (Button) layout.findViewById(R.id.no_button);

			btnNo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			
			setContentView(layout);
		}
		catch(Exception e){
			KGoalLogger.logHandledException(e);
		}
	}
	
	
}
