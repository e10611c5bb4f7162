/*
 * First welcome page, where the user picks the app language. A rotating label shows the word for
 * language in each supported language, posted every two seconds on a Handler that onDestroy stops.
 * A spinner lists the languages; choosing one saves its position, switches the locale, and
 * refreshes the first custom page's texts. The chosen Locale is kept so onConfigurationChanged can
 * apply it again.
 */
package com.eltavia.kgoal.welcome;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.R;
import com.eltavia.kgoal.common.CommonMethods;
import com.eltavia.kgoal.custom.RegularCustomTextView;
import com.eltavia.kgoal.manager.SharedPreferencesManager;

import java.util.Locale;

public class WelcomeFirstFragment extends Fragment {

	private RegularCustomTextView selectLanguage;
	private Handler startTimerHandler;
	private Runnable startTimerRunnable;
	private final String LOG_TAG = WelcomeFirstFragment.class.getSimpleName();
	/**
	 * Index of the next label to show; it is a field, so it keeps counting when the view is
	 * created again.
	 */
	private int languageIndex = 0;
	private Locale myLocale;
	/**
	 * This order drives only the rotating label and is separate from the spinner's options.
	 */
	private String[] selectLanguageList =new String[] {"Language", "Langue", "Język", "язык", "Lingua", "Sprache"};
	
	public WelcomeFirstFragment() {
		// empty constructor, which the system uses when it restores the page
	}

	public WelcomeFirstFragment(FragmentPagerAdapter fPagerAdapter, ViewPager viewPager) {
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.welcome_first_fragment, null);
		initLanguageSpinnerAdapter(view);
		return view;
	}
	
	private void initLanguageSpinnerAdapter(View view) {
		try {
			selectLanguage = (RegularCustomTextView) view
					.findViewById(R.id.spinner_selection_txt_view_language);
			selectLanguage.setText(selectLanguageList[0]);

			// onCreateView can run again for the same fragment instance; removing the old callback
			// first stops two loops from posting at once.
			if (startTimerHandler != null && startTimerRunnable != null) {
				startTimerHandler.removeCallbacks(startTimerRunnable);
			}

			startTimerHandler = new Handler();
			startTimerRunnable = new Runnable() {

				@Override
				public void run() {
					selectLanguage.setText(selectLanguageList[languageIndex]);
					languageIndex++;
					if (languageIndex >= selectLanguageList.length) {
						languageIndex = 0;
					}
					startTimerHandler.postDelayed(startTimerRunnable, 2000);
				}
			};
			startTimerHandler.postDelayed(startTimerRunnable, 2000);
			final SharedPreferencesManager prefsManager = SharedPreferencesManager.getInstance(getActivity());
			final Spinner languageSpinner = (Spinner) view.findViewById(R.id.language_spinner);
			String[] languageList = CommonMethods.getLanguageOptionsArray();
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
					getActivity(), R.layout.goals_spinner_item, languageList);
			languageSpinner.setAdapter(spinnerAdapter);
			languageSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int itemPosition, long id) {
							try {
								// Positions match the numbers loadLocale in WelcomeCustomFragment
								// reads back (0 en, 1 fr, 2 pl, 3 ru, 4 it, 5 de), so the options
								// array must list the languages in this order.
								switch (itemPosition) {
								case 0:
									String language = "en";
									prefsManager.saveLanguage(itemPosition);
									changeLang(language);
									break;
								case 1:
									language = "fr";
									prefsManager.saveLanguage(itemPosition);
									changeLang(language);
									break;
								case 2:
									language = "pl";
									prefsManager.saveLanguage(itemPosition);
									changeLang(language);
									break;
								case 3:
									language = "ru";
									prefsManager.saveLanguage(itemPosition);
									changeLang(language);
									break;
								case 4:
									language = "it";
									prefsManager.saveLanguage(itemPosition);
									changeLang(language);
									break;
								case 5:
									language = "de";
									prefsManager.saveLanguage(itemPosition);
									changeLang(language);
									break;
								default:
									break;
								}
							} catch (Exception e) {
								KGoalLogger.logHandledException(e);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
			// The listener is attached first, so restoring the saved position also runs it: the
			// position is saved again and its locale applied.
			int savedLanguage = prefsManager.getLanguage();
			languageSpinner.setSelection(savedLanguage);
			RelativeLayout spinnerLayout = (RelativeLayout) view.findViewById(R.id.spinner_layout_language);
			// Tapping anywhere on the row opens the spinner's dropdown.
			spinnerLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						languageSpinner.performClick();
					} catch (Exception e) {
						KGoalLogger.logHandledException(e);
					}
				}
			});
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
	}

	/**
	 * Stores myLocale for onConfigurationChanged, changes the process default locale and the
	 * activity's base resources, then pushes the first custom page's title and details in the new
	 * language.
	 */
	public void changeLang(String language) {
		if (!language.equalsIgnoreCase("")) {
			myLocale = new Locale(language);
			Locale.setDefault(myLocale);
			Configuration config = new Configuration();
			config.locale = myLocale;
			getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
			// Both texts go to that page's views, so that page's view must already exist.
			WelcomeFragmentActivity.getFirst().setDetailsStr(getResources().getString(R.string.first_fragment_details_str));
			WelcomeFragmentActivity.getFirst().setTitleStr(getResources().getString(R.string.welcome_first_title_str));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the rotating label, which would otherwise keep reposting itself after the page is gone.
		if (startTimerHandler != null) {
			startTimerHandler.removeCallbacks(startTimerRunnable);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Without this, a change such as rotation would load resources in the system locale again;
		// myLocale stays null until the user picks a language during this fragment's lifetime.
		if (myLocale != null) {
			newConfig.locale = myLocale;
			Locale.setDefault(myLocale);
			getResources().updateConfiguration(newConfig,getResources().getDisplayMetrics());
		}
	}
}
