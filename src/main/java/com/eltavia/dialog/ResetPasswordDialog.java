/*
 * Shows a form for a PIN and a new password, then hands them with the stored email to a
 * ForgotPasswordAsyncTask when the yes button is pressed. The task reports back through a
 * MailSentListener callback. On failure, that callback shows a toast with the error text parsed
 * from the response; on success, it passes the new password to the StartLoginListener. The dialog
 * is dismissed either way. Exceptions raised after the super constructor are logged rather than
 * thrown, so a broken layout yields an empty dialog instead of a crash.
 */
package com.eltavia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.eltavia.kgoal.ForgotPasswordAsyncTask;
import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.R;
import com.eltavia.kgoal.client.UserParser;
import com.eltavia.kgoal.listener.MailSentListener;
import com.eltavia.kgoal.listener.StartLoginListener;

/**
 * The email is fixed for the dialog's lifetime, while the PIN and new password come from the form
 * at the moment of the click.
 */
public class ResetPasswordDialog extends Dialog {

	private Context context;
	private StartLoginListener listener;
	private String emailStr;

	public ResetPasswordDialog(Context context, String emailStr, StartLoginListener listener) {
		super(context, R.style.customDialog);

		try {
			
			this.emailStr = emailStr;
			
			getWindow().setWindowAnimations(android.R.style.Animation_Toast);
			this.context = context;

			this.listener = listener;
			inflateContentView();

		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
	}

	private void inflateContentView() {

		try {

			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// With a null root the attach flag has no effect and the inflated root view itself is
			// returned, which is why it can be cast to LinearLayout.
			final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_password_reset, null, true);

			final Button yesBtn = (Button) layout.findViewById(R.id.yes_button);
			yesBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {

						// Both fields are read at click time and kept final so the async callback
						// below can use the password after this method returns.
						final String pinStr = ((EditText)layout.findViewById(R.id.pin_edit_text)).getText().toString();
						final String newPasswordStr = ((EditText)layout.findViewById(R.id.new_password_edit_text)).getText().toString();
						
						ForgotPasswordAsyncTask task = new ForgotPasswordAsyncTask(context, emailStr,
								new MailSentListener() {

									@Override
									public void notifyMailSent(boolean success, String mailSentResponse) {

										try{
											if(!success){
												Toast.makeText(context, UserParser.getErrorMessage(mailSentResponse), Toast.LENGTH_SHORT).show();
											}else{
												// Only the new password goes to the login listener;
												// the email stays with the caller that built this
												// dialog.
												listener.startLogin(newPasswordStr);
											}
											// Dismissal follows both outcomes, so a failed attempt
											// closes the form and the user must open it again to
											// retry.
											dismiss();
										}catch (Exception e) {
											KGoalLogger.logHandledException(e);
										}
									}
								}, pinStr ,newPasswordStr);

						// The task gets all its inputs through its constructor; the single null
						// element is only the execute argument.
						task.execute(new Object[] { null });

					} catch (Exception e) {
						KGoalLogger.logHandledException(e);
					}
				}
			});

			Button noBtn = (Button) layout.findViewById(R.id.no_button);
			noBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						dismiss();
					} catch (Exception e) {
						KGoalLogger.logHandledException(e);
					}
				}
			});

			setContentView(layout);

		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
	}
}
