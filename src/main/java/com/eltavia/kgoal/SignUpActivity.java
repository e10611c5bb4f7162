/*
 * Lets a user sign up, log in or reset a password with an email and password, after ticking a
 * custom terms check box and choosing a goal from a spinner. The check box state is kept only in
 * checkBoxImgBtn's tag, as the string "true" or "false", and both sign-up and login read it before
 * starting any network task. Each server call runs as an async task whose listener callback starts
 * the next step. Sign-up chains into login, and a sent reset mail opens a dialog that chains into
 * login. A successful login stores the user name and email in SharedPreferencesManager, opens
 * TabsActivity and finishes this activity. The user name sent to the server is always the value
 * commonMethods.getMd5Hash returns for the email, and the spinner position plus one is saved as
 * the difficulty level.
 */
package com.eltavia.kgoal;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.eltavia.dialog.ResetPasswordDialog;
import com.eltavia.kgoal.client.LoginAsyncTask;
import com.eltavia.kgoal.client.SignUpAsyncTask;
import com.eltavia.kgoal.client.UserParser;
import com.eltavia.kgoal.common.CommonMethods;
import com.eltavia.kgoal.listener.MailSentListener;
import com.eltavia.kgoal.listener.SignUpListener;
import com.eltavia.kgoal.listener.StartLoginListener;
import com.eltavia.kgoal.manager.SharedPreferencesManager;
import com.eltavia.kgoal.model.User;

public class SignUpActivity extends AppActivity {
	
	private final String LOG_TAG = SignUpActivity.class.getSimpleName();
	
	public static String uncheckedStr = "UnChecked";
	public static String checkedStr = "Checked";
	
	private EditText emailEditText;
	private EditText passwordEditText;
	private ImageView checkBoxImgView;
	private TextView agreeTermsTxtView;
	private TextView spinnerTextView;
	/**
	 * Its tag is the only record of whether the terms were accepted; checkBoxImgView just draws
	 * the mark.
	 */
	private ImageButton checkBoxImgBtn;
	
	private Spinner goalSpinner;
	/**
	 * Options come from CommonMethods, and position i in this array is saved as difficulty level i
	 * + 1.
	 */
	private String[] spinnerStringsList;
	
	private CommonMethods commonMethods;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		try{
			super.onCreate(savedInstanceState);
			// Android rejects requestFeature once content has been set, so it must come before
			// setContentView. init then needs the inflated layout for its findViewById calls.
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_signup);
			
			init();
		}catch (Exception e) {
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
			e.printStackTrace();
		}
	}
	
	private void init() {
		
		commonMethods = CommonMethods.getInstance(this);
		goalSpinner = (Spinner) findViewById(R.id.goal_spinner);
		
		emailEditText = (EditText)findViewById(R.id.mail_edit_txt);
		passwordEditText = (EditText)findViewById(R.id.password_edit_txt);
		agreeTermsTxtView = (TextView)findViewById(R.id.agree_terms_txt_view);
		spinnerTextView = (TextView)findViewById(R.id.spinner_selection_txt_view);
		checkBoxImgView = (ImageView) findViewById(R.id.check_box_img_view);
		checkBoxImgBtn = (ImageButton)findViewById(R.id.check_box_img_btn);
		
		checkBoxImgBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				try{
					// Any tag other than "false" falls to the else branch. Clicking therefore
					// toggles between checked (mark drawn, tag "true") and unchecked (background
					// cleared, tag "false").
					if (checkBoxImgBtn.getTag().toString().equals("false")) {
						checkBoxImgBtn.setTag("true");
						checkBoxImgView.setBackground(getResources().getDrawable(R.drawable.welcome_screen_check_mark_image));
					} else {
						checkBoxImgView.setBackground(null);
						checkBoxImgBtn.setTag("false");
					}
				}catch (Exception e) {
					KGoalLogger.logHandledException(e);
					Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
					e.printStackTrace();
				}
			}
		});
		
		// The four string resources are joined with spaces and parsed as HTML. Setting
		// LinkMovementMethod on the next line is what makes any links in that text respond to
		// taps.
		agreeTermsTxtView.setText(Html.fromHtml(getResources().getString(R.string.agree_terms_str) + " " + getResources().getString(R.string.terms_of_service_str) + " " + getResources().getString(R.string.and_str) + " " + getResources().getString(R.string.privacy_policy_str)));
		agreeTermsTxtView.setMovementMethod(LinkMovementMethod.getInstance());
		
		setSpinnerAdapter();
		
		spinnerTextView.setClickable(true);
		// The text view stands in front of the spinner: a tap is forwarded to performClick, which
		// opens the spinner's dropdown.
		spinnerTextView.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				
				try{
					goalSpinner.performClick();
				}catch (Exception e) {
					KGoalLogger.logHandledException(e);
					Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
					e.printStackTrace();
				}
			}
		});
	}
	
	private void setSpinnerAdapter() {
		
		spinnerStringsList = CommonMethods.getSpinnerOptionsArray();
		
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.goals_spinner_item, spinnerStringsList);
		goalSpinner.setAdapter(spinnerAdapter);
		
		goalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
	        @Override
	        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
	        	
	    		try{
	    			SharedPreferencesManager prefsManager = SharedPreferencesManager.getInstance(SignUpActivity.this);
					// Each selection is saved at once, offset by one: the first item (position 0)
					// stores level 1, and the third (position 2) stores level 3.
					prefsManager.saveDifficultyLevel(position + 1);
	    		}catch (Exception e) {
	    			KGoalLogger.logHandledException(e);
	    			Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
	    			e.printStackTrace();
				}
	        }
	
	        @Override
	        public void onNothingSelected(AdapterView<?> parentView) {
	        }
	
	    });
	}
	
	/**
	 * Asks the server to mail a reset for the address in the email field, then opens a
	 * ResetPasswordDialog. The password the dialog hands back is used to log in, and a successful
	 * login goes through loginSucceeded like a normal login. When there is no network connection,
	 * nothing runs.
	 */
	public void onForgotPasswordBtnClicked(View view) {
		try{
		if (commonMethods.isConnectingToNetwork()) {
			// Declared final so the nested listeners can reuse the same address, both for the
			// dialog and for hashing the login user name.
			final String resetPasswordMailStr = ((EditText) findViewById(R.id.mail_edit_txt)).getText().toString();
			
			new ForgotPasswordAsyncTask(this, resetPasswordMailStr, new MailSentListener() {
				
				@Override
				public void notifyMailSent(boolean mailSent, String strMessage) {
					
					try{
						if (mailSent) {
							new ResetPasswordDialog(SignUpActivity.this, resetPasswordMailStr, new StartLoginListener() {
								
								@Override
								public void startLogin(String password) {
									
									try{
										// The user name is derived from the address the reset was
										// sent to, the same way onLoginBtnClicked and
										// onSignUpBtnClicked derive it.
										final String userName = commonMethods.getMd5Hash(resetPasswordMailStr);
										
										LoginAsyncTask task = new LoginAsyncTask(userName, password, SignUpActivity.this, new SignUpListener() {
	
											@Override
											public void notifySignupCompleted(boolean loggedIn, String strMessage) {
												
												try{
													if (loggedIn) { // after login success
														loginSucceeded(userName, resetPasswordMailStr);
														
													} else { // after login fail
														Toast.makeText(SignUpActivity.this, strMessage, Toast.LENGTH_SHORT).show();
													}
												}catch (Exception e) {
													KGoalLogger.logHandledException(e);
												}
											}
										});
										task.execute(new Object[]{null});
									}catch (Exception e) {
										KGoalLogger.logHandledException(e);
									}
								}
							}).show();
						} else {
							// On failure the server message is passed through
							// UserParser.getErrorMessage before it is shown. The login failures in
							// this class show their message unchanged.
							Toast.makeText(SignUpActivity.this, UserParser.getErrorMessage(strMessage), Toast.LENGTH_SHORT).show();
						}
					}catch (Exception e) {
						KGoalLogger.logHandledException(e);
					}
				}
			}, "", "").execute(new Object[]{null});
		}
		}catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
	}
	
	/**
	 * Logs in with the hashed email and the typed password, but only when a network is available
	 * and the terms box is ticked. Each refusal is shown as a large toast through
	 * setToastProperties.
	 */
	public void onLoginBtnClicked(View view) {
		
		try{
			if (commonMethods.isConnectingToNetwork()) {
				// The hash and the raw email are captured as finals so the callback stores exactly
				// the values used for this login.
				final String userName = commonMethods.getMd5Hash(emailEditText.getText().toString());
				final String email = emailEditText.getText().toString();
				if (checkBoxImgBtn.getTag().toString().equals("true")) {
					LoginAsyncTask task = new LoginAsyncTask(userName, passwordEditText.getText().toString(), this, new SignUpListener() {
	
						@Override
						public void notifySignupCompleted(boolean success, String result) {
							if (success) { // after login success
								loginSucceeded(userName, email);
								
							} else { // after login fail
								Toast.makeText(SignUpActivity.this, result, Toast.LENGTH_SHORT).show();
							}
						}
					});
					task.execute(new Object[]{null});
				} else {
					Toast errorToast = Toast.makeText(this, getResources().getString(R.string.agree_terms_validation), Toast.LENGTH_LONG);
					setToastProperties(errorToast);
				}
			} else {
				Toast  errorToast= Toast.makeText(this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG);
				setToastProperties(errorToast);
			}
		}catch (Exception e) {
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs only after a successful login. It stores the hashed user name and the raw email, and
	 * saves the spinner's current position plus one as the difficulty (position 1 gives level 2).
	 * It then opens TabsActivity and finishes this activity, so Back does not return to the
	 * sign-up screen.
	 */
	private void loginSucceeded(String userName, String email){
		
		try{
			SharedPreferencesManager prefsManager = SharedPreferencesManager.getInstance(SignUpActivity.this);
			
			prefsManager.setLoginUserName(userName);
			prefsManager.setLoginUserEmail(email);
			int spinnerSelectedItem = goalSpinner.getSelectedItemPosition() + 1;
			prefsManager.saveDifficultyLevel(spinnerSelectedItem);
			
			startActivity(new Intent(SignUpActivity.this, TabsActivity.class));
			finish();
		}catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
	}
	
	/**
	 * Registers a User whose userName and name are both the hashed email. If sign-up succeeds, it
	 * logs in with the same hash, so the user reaches TabsActivity without a second tap.
	 */
	public void onSignUpBtnClicked(View view) {
		
		try{
			if (commonMethods.isConnectingToNetwork()) {
				User user = new User();
				user.setEmail(emailEditText.getText().toString());
				user.setPassword(passwordEditText.getText().toString());
				final String nameStr = commonMethods.getMd5Hash(emailEditText.getText().toString());
				user.setUserName(nameStr);
				user.setName(nameStr);
				final String emailStr = emailEditText.getText().toString();
				
				if (checkBoxImgBtn.getTag().toString().equals("true")) {
					SignUpAsyncTask task = new SignUpAsyncTask(user, this, new SignUpListener() {
	
						@Override
						public void notifySignupCompleted(boolean success, String result) {
							
	
							try{
								if (success) { // after signup success
									
									// The password is read from the field again when sign-up
									// completes, so the login uses whatever the field holds at
									// that moment.
									LoginAsyncTask task = new LoginAsyncTask(nameStr, passwordEditText.getText().toString(), SignUpActivity.this, new SignUpListener() {
	
										@Override
										public void notifySignupCompleted(boolean loggedIn, String strMessage) {
											
											if (loggedIn) { // after login success
												// Unlike loginSucceeded, this path does not save the
												// difficulty level. The stored value is the one the
												// spinner listener last saved.
												SharedPreferencesManager prefsManager = SharedPreferencesManager.getInstance(SignUpActivity.this);
												prefsManager.setLoginUserName(nameStr);
												prefsManager.setLoginUserEmail(emailStr);
												
												startActivity(new Intent(SignUpActivity.this, TabsActivity.class));
												finish();
												
											} else { // after login fail
												Toast.makeText(SignUpActivity.this, strMessage, Toast.LENGTH_SHORT).show();
											}
										}
									});
									task.execute(new Object[]{null});
									
								} else { // after signup fail
									Toast.makeText(SignUpActivity.this, result,	Toast.LENGTH_SHORT).show();
								}
							}catch (Exception e) {
								KGoalLogger.logHandledException(e);
								Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
								e.printStackTrace();
							}
						}
					});
					task.execute(new Object[]{null});
				} else {
					Toast errorToast = Toast.makeText(this, "Please Agree terms first", Toast.LENGTH_LONG);
					setToastProperties(errorToast);
				}
			} else {
				Toast  errorToast= Toast.makeText(this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG);
				setToastProperties(errorToast);
			}
		}catch (Exception e) {
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Enlarges the toast text to size 22 and shows it. It expects the toast's view to be a
	 * LinearLayout whose first child is the message TextView. If either cast fails, the exception
	 * is caught and the toast is not shown.
	 */
	private void setToastProperties(Toast toastObj) {
		
		try{
			LinearLayout layout = (LinearLayout) toastObj.getView();
		    TextView tv = (TextView) layout.getChildAt(0);
		    tv.setTextSize(22);
		    toastObj.show();
		}catch (Exception e) {
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
			e.printStackTrace();
		}
		
	}
}
