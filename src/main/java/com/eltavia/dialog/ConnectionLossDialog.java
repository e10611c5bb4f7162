/*
 * Reuses the connection-failed layout, replacing its message and both button labels with string
 * resources. The left button asks the listener to dismiss and the right one asks it to reconnect;
 * neither click handler calls dismiss itself, so the dialog stays open unless something else
 * dismisses it. Exceptions are printed rather than logged.
 */
package com.eltavia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltavia.kgoal.R;
import com.eltavia.kgoal.listener.ReconnectListener;

public class ConnectionLossDialog extends Dialog {

	private ReconnectListener reconnectListener;

	public ConnectionLossDialog(Context context, ReconnectListener reconnectListener) {
		super(context, R.style.customDialog);
		try{
			getWindow().setWindowAnimations(android.R.style.Animation_Toast);
			this.reconnectListener = reconnectListener;
			inflateContentView();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	private void inflateContentView(){
		try{
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Same layout resource as ConnectionFailedDialog, which is why the view ids below
			// carry the connection-failed prefix.
			LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.dialog_connection_failed, null, true);

			TextView messageTextView = (TextView)layout.findViewById(R.id.dialog_connection_failed_message_txt_view);
			messageTextView.setText(R.string.titlebluetoothloseconnection_str);
			Button cancelBtn = (Button) layout.findViewById(R.id.dialog_connection_failed_cancel_button);
			cancelBtn.setText(R.string.endworkout_str);
			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Unlike the reconnect handler, this call has no try/catch, so an exception
					// from the listener propagates out of the click.
					reconnectListener.notifyRequestDismiss();
				}
			});

			Button reconnectBtn = (Button) layout.findViewById(R.id.dialog_connection_failed_connect_button);
			reconnectBtn.setText(R.string.reconnect_str);
			reconnectBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try{
						reconnectListener.notifyRequestReconnect();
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
