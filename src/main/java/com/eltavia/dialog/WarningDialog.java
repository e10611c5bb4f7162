/*
 * Builds a general warning dialog in two stages. The constructor inflates a base layout holding a
 * title, a message and an empty buttons container, and keeps it in the layout field. Callers then
 * fill in the texts with setTitleText and setMessageText and append one button row with
 * bindOkButton or bindConnectCancelButton. All later methods depend on that stored layout, so the
 * constructor must have inflated it successfully. Each bind call appends a fresh row without
 * removing earlier ones, so calling one twice shows two rows.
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
import com.eltavia.kgoal.custom.LightWeightCustomTextView;
import com.eltavia.kgoal.custom.RegularCustomTextView;
import com.eltavia.kgoal.listener.WarningDialogSettingsListener;

public class WarningDialog extends Dialog {

	
	/**
	 * Set once by inflateContentView; it stays null if inflation failed, which the setters check
	 * for explicitly.
	 */
	private LinearLayout layout;
	/**
	 * May be null; the connect button then only dismisses.
	 */
	private WarningDialogSettingsListener warningDialogSettingsListener;
	
	public WarningDialog(Context context,WarningDialogSettingsListener warningDialogSettingsListener) {
		super(context,R.style.customDialog);
		try {
			getWindow().setWindowAnimations(android.R.style.Animation_Toast);
			this.warningDialogSettingsListener = warningDialogSettingsListener;
			inflateContentView();
			
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
	}
	
	private void inflateContentView() {
		try {
			
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = (LinearLayout)inflater.inflate(R.layout.dialog_warning, null,true);
			setContentView(layout);

		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
	}
	
	/**
	 * Adds a single full-width button that just closes the dialog and notifies no listener.
	 */
	public void bindOkButton(){
		
		try {
			
			// No null check on layout here; if inflation failed, the resulting exception is caught
			// and logged and no button is added.
			LinearLayout buttonsLayout = (LinearLayout)layout.findViewById(R.id.dialog_warning_buttons_layout);
			
			Button childButton = (Button)getLayoutInflater().inflate(R.layout.dialog_warning_ok_layout,null);
			// Created without a parent, the inflated button has no layout params of its own, so
			// width and height are set explicitly to span the container.
			childButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			childButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			
			buttonsLayout.addView(childButton);
			
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
	}
	
	/**
	 * Adds a cancel/connect row, and connectBtnText replaces the connect label unless it is the
	 * empty string. For example, "" keeps the label from the layout, while "Settings" replaces it.
	 */
	public void bindConnectCancelButton(String connectBtnText){
		
		try {
			
			LinearLayout buttonsLayout = (LinearLayout)layout.findViewById(R.id.dialog_warning_buttons_layout);
			
			LinearLayout childButtonsLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.dialog_warning_connect_cancel_layout,null);
			childButtonsLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
			
			Button cancelButton = (Button)childButtonsLayout.findViewById(R.id.dialog_warning_layout_cancel_button);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			
			Button connectButton = (Button)childButtonsLayout.findViewById(R.id.dialog_warning_layout_connect_button);
			// The listener is notified before dismiss, so it runs while the dialog is still
			// showing.
			connectButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {

						if(warningDialogSettingsListener!=null){
							warningDialogSettingsListener.notifyConnectButtonClicked();
						}
						dismiss();

					} catch (Exception e) {
						KGoalLogger.logHandledException(e);
					}
				}
			});
			
			// Only an exact empty string keeps the default; a null argument is passed through to
			// setText.
			if(!"".equals(connectBtnText)){
				connectButton.setText(connectBtnText);
			}
			
			buttonsLayout.addView(childButtonsLayout);
			
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
	}
	
	/**
	 * Silently does nothing when inflation failed; any other failure, such as the view missing
	 * from the layout, is logged.
	 */
	public void setTitleText(String titleText){
		
		try {
			
			if(layout!=null){
				LightWeightCustomTextView txtView = (LightWeightCustomTextView)layout.findViewById(R.id.dialog_warning_title_custom_txt_view);
				txtView.setText(titleText);
			}
			
			
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
	}
	
	/**
	 * Same guard as setTitleText, applied to the message view.
	 */
	public void setMessageText(String messageText){
		
		try {
			
			if(layout!=null){
				RegularCustomTextView txtView = (RegularCustomTextView)layout.findViewById(R.id.dialog_warning_message_regular_txt_view);
				txtView.setText(messageText);
			}
			
			
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
	}
	
}
