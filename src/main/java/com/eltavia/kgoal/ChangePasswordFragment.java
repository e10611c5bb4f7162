/*
 * Fragment where a logged-in user sets a new password. Save checks for a network connection and
 * that both fields match. It then sends the stored name and email with the new password through
 * ChangeUserDataAsyncTask, behind a progress dialog. On success it logs in again with the new
 * password via LoginAsyncTask. A successful login returns to the settings fragment in the parent
 * container; a failed one clears stored credentials and restarts at the welcome activity. Cancel
 * and back both return to settings.
 */
package com.eltavia.kgoal;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.eltavia.kgoal.client.ChangeUserDataAsyncTask;
import com.eltavia.kgoal.client.LoginAsyncTask;
import com.eltavia.kgoal.common.CommonMethods;
import com.eltavia.kgoal.listener.SignUpListener;
import com.eltavia.kgoal.manager.SharedPreferencesManager;
import com.eltavia.kgoal.model.User;
import com.eltavia.kgoal.welcome.WelcomeFragmentActivity;

import org.json.JSONObject;

public class ChangePasswordFragment extends BaseContainerFragment {
	private Button cancelBtn;

	/**
	 * Log entries from this fragment are tagged with DashboardActivity's simple name, not this
	 * class's.
	 */
	private final String LOG_TAG = DashboardActivity.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View retView = inflater.inflate(R.layout.fragment_change_password,
				container, false);
		init(retView);
		return retView;
	}

	@Override
	public void onBackPressed() {
		// The base back handling runs first, then the same return-to-settings path as the cancel
		// button.
		super.onBackPressed();
		try {
			backBtnClicked();
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
			e.printStackTrace();
		}
	}

	private void init(final View retView) {
		try {
			cancelBtn = (Button) retView.findViewById(R.id.cancel_btn);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						backBtnClicked();
					} catch (Exception e) {
						KGoalLogger.logHandledException(e);
						Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n"
								+ e.toString());
						e.printStackTrace();
					}
				}
			});
			Button saveButton = (Button) retView.findViewById(R.id.save_btn);
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						CommonMethods commonMethods = CommonMethods
								.getInstance(getActivity());
						// With no network reported, the click does nothing at all: no toast and no
						// request.
						if (commonMethods.isConnectingToNetwork()) {
							final EditText newPasswordEditText = (EditText) retView
									.findViewById(R.id.password_edit_txt);
							EditText newPasswordConfirmationEditText = (EditText) retView
									.findViewById(R.id.password_confirmation_edit_txt);
							// Only an exact string match of the two fields proceeds. Two empty
							// fields also count as a match, so an empty password can be submitted.
							if (newPasswordConfirmationEditText.getText() != null
									&& newPasswordConfirmationEditText
											.getText() != null
									&& newPasswordEditText
											.getText()
											.toString()
											.equals(newPasswordConfirmationEditText
													.getText().toString())) {
								// Show Progress Dialog
								final ProgressDialog progressDialog = new ProgressDialog(
										getActivity());
								progressDialog.setMessage(getActivity()
										.getResources().getString(
												R.string.wait_change_password));
								// The dialog is shown before the request starts and dismissed only
								// in the completion callback below.
								progressDialog.show();

								SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager
										.getInstance(getActivity());
								// Name and email come from the stored login, so the request pairs
								// the current user's identity with the new password.
								String loginUserName = sharedPreferencesManager
										.getloginUserName();
								String loginUserEmail = sharedPreferencesManager
										.getLoginUserEmail();
								JSONObject jsonUserObject = new JSONObject();
								jsonUserObject.put(User.passwordStr,
										newPasswordEditText.getText()
												.toString());
								jsonUserObject.put(User.nameStr, loginUserName);
								jsonUserObject.put(User.emailStr,
										loginUserEmail);

								// The listener's first argument reports whether the change
								// succeeded. Its second carries the error text shown in the
								// failure toast.
								new ChangeUserDataAsyncTask(getActivity(),
										new SignUpListener() {

											@Override
											public void notifySignupCompleted(
													boolean signUpSucceeded,
													String errorMessage) {
												try {
													// Dismissing first removes the dialog on both the
													// success and the failure path.
													progressDialog.dismiss();
													if (signUpSucceeded) {
														Toast.makeText(
																getActivity(),
																"User Password is changed successfully",
																Toast.LENGTH_SHORT)
																.show();
														// Login user with new
														// Password
														final SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager
																.getInstance(getActivity());
														// This logs in again with the stored user name and
														// the password still held in the edit text, which is
														// still attached to this fragment's view.
														new LoginAsyncTask(
																sharedPreferencesManager
																		.getloginUserName(),
																newPasswordEditText
																		.getText()
																		.toString(),
																getActivity(),
																new SignUpListener() {
																	@Override
																	public void notifySignupCompleted(
																			boolean loggedIn,
																			String loginErrorMessage) {
																		try {
																			if (loggedIn) {
																				// A successful re-login swaps the parent container
																				// back to the settings fragment.
																				SettingsDebugUsingConnectorActivity settingsActivity = new SettingsDebugUsingConnectorActivity();
																				((BaseContainerFragment) getParentFragment())
																						.replaceFragment(
																								settingsActivity,
																								false);
																			} else {
																				// Login failed with the new
																				// password, redirect user to
																				// the login page
																				sharedPreferencesManager
																						.resetLoginCredentials();
																				// After the stored credentials are reset, the
																				// welcome activity is started and the host activity
																				// is finished so the user cannot return here.
																				startActivity(new Intent(
																						getActivity(),
																						WelcomeFragmentActivity.class));
																				getActivity()
																						.finish();
																			}
																		} catch (Exception e) {
																			KGoalLogger
																					.logHandledException(e);
																		}
																	}
																})
																.execute(
																		new Object[] { null });
													} else {
														// The server's error text is shown as is. If it is
														// null, Toast.makeText with a null string shows an
														// empty toast.
														Toast.makeText(
																getActivity(),
																errorMessage,
																Toast.LENGTH_SHORT)
																.show();
													}
												} catch (Exception e) {
													KGoalLogger
															.logHandledException(e);
													Log.e(LOG_TAG,
															"Exception in "
																	+ LOG_TAG
																	+ "\n"
																	+ e.toString());
													e.printStackTrace();
												}
											}
										}, jsonUserObject).execute(
										new Object[] { null });
							} else {
								Toast.makeText(
										getActivity(),
										"Password and its confirmation didn't match",
										Toast.LENGTH_SHORT).show();
							}
						}
					} catch (Exception e) {
						KGoalLogger.logHandledException(e);
						Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n"
								+ e.toString());
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * The soft keyboard is hidden before settings is swapped in, so it does not stay open over the
	 * next fragment. If there is no parent container fragment, the exception is caught and logged.
	 */
	protected void backBtnClicked() {
		try {
			CommonMethods commonMethods = CommonMethods.getInstance(getActivity());
			commonMethods.hideSoftKeyboard(getActivity());
			SettingsDebugUsingConnectorActivity settingsActivity = new SettingsDebugUsingConnectorActivity();
			((BaseContainerFragment) getParentFragment()).replaceFragment(
					settingsActivity, false);
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
			e.printStackTrace();
		}
	}

}
