/*
 * Shows a non-cancelable "connecting" dialog whose title, message and cancel-button text can be
 * replaced through setters after construction. The constructor inflates the layout and keeps it in
 * a field that each setter searches, so a setter called after a failed inflation hits a null
 * layout and only logs. Pressing cancel tells the listener to stop the connectivity flow and then
 * closes the dialog. Failures are caught and passed to KGoalLogger rather than thrown to the
 * caller.
 */
package com.eltavia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.R;
import com.eltavia.kgoal.custom.LightWeightCustomTextView;
import com.eltavia.kgoal.listener.ConnectingDialogCancelListener;

@SuppressWarnings("unused")
public class ConnectingDialog extends Dialog {


	/**
	 * Root of the inflated content; null until inflateContentView succeeds, and read by every
	 * setter.
	 */
	private LinearLayout layout;
	
	private ConnectingDialogCancelListener connectingDialogCancelListener;
	

	public ConnectingDialog(Context context, ConnectingDialogCancelListener connectingDialogCancelListener) {
		super(context, R.style.customDialog);
		try{
			getWindow().setWindowAnimations(android.R.style.Animation_Toast);
			// Back press cannot close the dialog, so it closes only through dismiss, which the
			// cancel button calls.
			setCancelable(false);

			this.connectingDialogCancelListener = connectingDialogCancelListener;
			inflateContentView();
		}
		catch(Exception e){

			KGoalLogger.logHandledException(e);
		}
	}
	
	/**initialize the layout on the dialog
	 *
	 */
	private void inflateContentView(){
		try{
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// With a null parent the attach flag has no effect; the returned LinearLayout itself
			// becomes the content view at the end of this method.
			layout = (LinearLayout)inflater.inflate(R.layout.dialog_connecting, null, true);

			TextView messageTextView = (TextView)layout.findViewById(R.id.dialog_connecting_message_textview);
			messageTextView.setText(R.string.connecting_message_str2);


			Button cancelBtn = (Button) layout.findViewById(R.id.cancel_btn);

			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try{
						// The listener is told first, so if it throws, dismiss is skipped, the
						// dialog stays open and the error is only logged.
						connectingDialogCancelListener.notifyCancelConnectivityFlow();
						dismiss();
					}
					catch(Exception e){

						KGoalLogger.logHandledException(e);
					}
				}
			});

			setContentView(layout);
		}
		catch(Exception e){

			KGoalLogger.logHandledException(e);
		}
	}
	
	public void setTitleText(String str){
		try{

			LightWeightCustomTextView titleTextView = (LightWeightCustomTextView)layout.findViewById(R.id.dialog_connecting_title_text_view);
			titleTextView.setText(str);
		}
		catch(Exception e){

			KGoalLogger.logHandledException(e);
		}
	}
	
	
	/**setMessage to connecting dialog
	 * @param msg
	 */
	public void setMessage(String msg){
		try{

			TextView messageTextView = (TextView)layout.findViewById(R.id.dialog_connecting_message_textview);
			messageTextView.setText(msg);
		}
		catch(Exception e){

			KGoalLogger.logHandledException(e);
		}
	}
	
	public void setCancelText(String str){
		try{

			Button cancelButton = (Button)layout.findViewById(R.id.cancel_btn);
			cancelButton.setText(str);
		}
		catch(Exception e){

			KGoalLogger.logHandledException(e);
		}
	}
	
	
	
	@Override
	public void dismiss() {
		super.dismiss();
	}
}
