/*
 * Presents an app-update prompt whose title, message and download URL come from an
 * AppVersionModel. The dialog cannot be cancelled with back or an outside touch, so it only closes
 * through its two buttons. "Not now" simply dismisses it. "Update" opens the download URL with an
 * ACTION_VIEW intent through the stored context and then dismisses.
 */
package com.eltavia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.R;
import com.eltavia.kgoal.model.AppVersionModel;

public class UpdateAppDialog extends Dialog {

	private Context context;
	private AppVersionModel appVersionModel;

	public UpdateAppDialog(Context context,AppVersionModel appVersionModel) {
		super(context,R.style.customDialog);

		try {

			getWindow().setWindowAnimations(android.R.style.Animation_Toast);
			// Without this the back key would close the prompt, bypassing both buttons.
			setCancelable(false);
			this.context = context;
			this.appVersionModel = appVersionModel;
			
			inflateContentView();

		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
	}

	private void inflateContentView() {
		try {

			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.dialog_update_app, null,true);
			setContentView(layout);

			TextView updateAppTitleTxtView = (TextView)layout.findViewById(R.id.update_app_title_txt_view);
			// The model must be non-null here; otherwise the exception is logged and the remaining
			// views, including both buttons, are never wired.
			updateAppTitleTxtView.setText(appVersionModel.getTitle());
			
			TextView updateAppMessageTxtView = (TextView)layout.findViewById(R.id.update_app_message_txt_view);
			updateAppMessageTxtView.setText(appVersionModel.getMessage());
			
			Button notNowBtn = (Button)layout.findViewById(R.id.not_now_btn);
			notNowBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						dismiss();
					} catch (Exception e) {
						KGoalLogger.logHandledException(e);
					}
				}
			});

			Button updateBtn = (Button)layout.findViewById(R.id.update_btn);
			updateBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {

						// If parsing or starting the activity throws, for example when no app can
						// handle the URL, the exception is logged and the dismiss below is
						// skipped. The dialog then stays open.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appVersionModel.getDownloadUrl()));
						context.startActivity(browserIntent);

						dismiss();
					} catch (Exception e) {
						KGoalLogger.logHandledException(e);
					}
				}
			});


		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
	}
}
