/*
 * Offers a choice after a connection attempt fails: cancel only closes the dialog, while connect
 * asks the listener to retry and then closes it. The dialog keeps the default cancelable
 * behaviour, and errors are printed to the stack trace rather than logged.
 */
package com.eltavia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.eltavia.kgoal.R;
import com.eltavia.kgoal.listener.ConnectionFailedListener;

public class ConnectionFailedDialog extends Dialog {

	private ConnectionFailedListener mConnectionFailedListener;

	public ConnectionFailedDialog(Context context, ConnectionFailedListener connectionFailedListener) {
		super(context, R.style.customDialog);
		try{
			getWindow().setWindowAnimations(android.R.style.Animation_Toast);
			mConnectionFailedListener = connectionFailedListener;
			inflateContentView();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	private void inflateContentView(){
		try{
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with a null parent, so the LinearLayout is returned directly and set as
			// content at the end.
			LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.dialog_connection_failed, null, true);

			Button cancelBtn = (Button) layout.findViewById(R.id.dialog_connection_failed_cancel_button);

			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			Button connectBtn = (Button) layout.findViewById(R.id.dialog_connection_failed_connect_button);

			connectBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try{
						// Dismissal follows the callback, so if the listener throws, the dialog
						// remains visible.
						mConnectionFailedListener.notifyRequestConnect();
						dismiss();
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
			});

			setContentView(layout);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
