/*
 * Shows one page of the welcome walkthrough: a top image with its background colour and top
 * margin, a title, a detail text, and a row of page indicators with one turned blue. onCreateView
 * first applies the saved app language, then finds the views. It picks the title and details from
 * string resources by switchImgNum, replacing the strings passed to the constructor. setDetailsStr
 * and setTitleStr let another page refresh this page's texts after a language change, and they
 * need the view to exist first.
 */
package com.eltavia.kgoal.welcome;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.R;
import com.eltavia.kgoal.manager.SharedPreferencesManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class WelcomeCustomFragment extends Fragment{
	
	private float imgTopMargin;
	private ImageView topImg,fifthIndicatorImgView;
	private ImageView secondIndicatorImgView,thirdIndicatorImgView;
	private ImageView fourthIndicatorImgView,seventhIndicatorImgView;
	private String detailsStr,titleStr;
	private TextView detailsTxtView, titleTxtView;
	private Drawable imgDrawable;
	/**
	 * imgBgColor is a colour resource id resolved with getColor; switchImgNum is the page number,
	 * 1 to 4 or 6.
	 */
	private int imgBgColor, switchImgNum;
	/**
	 * Set only by the full constructor; initIndicatorImg reads drawables through it, so after the
	 * empty constructor that step fails and is logged.
	 */
	private Context context;
	
	public WelcomeCustomFragment() {
		// empty constructor, which the system uses when it restores the page
	}

	public WelcomeCustomFragment(float imgTopMargin, String detailsStr, Drawable imgDrawable, String titleStr, int imgBgColor, int switchImgNum, Context context) {
		this.imgTopMargin = imgTopMargin;
		this.detailsStr = detailsStr;
		this.imgDrawable = imgDrawable;
		this.titleStr = titleStr;
		this.imgBgColor = imgBgColor;
		this.switchImgNum = switchImgNum;
		this.context = context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Runs before inflating, so the layout and every string below resolve in the saved
		// language.
		loadLocale();
		View view = inflater.inflate(R.layout.welcome_custom_fragment, null);
		try {
			init(view);
			// Copies the width and height from the image's current params; imgTopMargin is
			// truncated to whole pixels.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(topImg.getLayoutParams());
			topImg.setBackgroundColor(getResources().getColor(imgBgColor));
			lp.setMargins(0,(int)imgTopMargin,0,0);
			topImg.setLayoutParams(lp);
			topImg.setImageDrawable(imgDrawable);
			List<String> welcomeDetailsStrsList = Arrays.asList(getResources().getString(R.string.first_fragment_details_str),getResources().getString(R.string.second_fragment_details_str),
					getResources().getString(R.string.third_fragment_details_str),getResources().getString(R.string.fourth_fragment_details_str),
					getResources().getString(R.string.recommended_technique_text));
			List<String> titlesStrsList = Arrays.asList(getResources().getString(R.string.welcome_first_title_str),getResources().getString(R.string.welcome_second_title_str),
					getResources().getString(R.string.welcome_third_title_str),getResources().getString(R.string.welcome_fourth_title_str),
					getResources().getString(R.string.recommended_technique_title));
			// Page 6 maps to the fifth entry, and pages 1 to 4 map to entries 0 to 3, so page 3
			// gets the third title. Page 5 also yields entry 4. A number below 1 throws and is
			// logged, after the image has already been set.
			if(switchImgNum == 6){
				detailsStr = welcomeDetailsStrsList.get(4);
				titleStr = titlesStrsList.get(4);	
			}else {
				detailsStr = welcomeDetailsStrsList.get(switchImgNum-1);
				titleStr = titlesStrsList.get(switchImgNum-1);
			}
			detailsTxtView.setText(detailsStr);
			titleTxtView.setText(titleStr);
			initIndicatorImg();
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
		return view;
	}

	private void initIndicatorImg() {
		try{
			// Each page turns one indicator blue; page 5 and any other number change none.
			switch (switchImgNum) {
			case 1:
				secondIndicatorImgView.setImageDrawable(context.getResources().getDrawable(R.drawable.welcome_screen_scroll_blue_image));
				break;
			case 2:
				thirdIndicatorImgView.setImageDrawable(context.getResources().getDrawable(R.drawable.welcome_screen_scroll_blue_image));
				break;
			case 3:
				fourthIndicatorImgView.setImageDrawable(context.getResources().getDrawable(R.drawable.welcome_screen_scroll_blue_image));
				break;
			case 4:
				fifthIndicatorImgView.setImageDrawable(context.getResources().getDrawable(R.drawable.welcome_screen_scroll_blue_image));
				break;
			case 6:
				seventhIndicatorImgView.setImageDrawable(context.getResources().getDrawable(R.drawable.welcome_screen_scroll_blue_image));
				break;
			default:
				break;
			}
		}catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
	}

	/**
	 * A view id missing from the layout leaves its field null without an exception; only a wrong
	 * view type is caught and logged here.
	 */
	private void init(View view) {
		try {
			topImg = (ImageView) view.findViewById(R.id.welcome_first_frag_img);
			titleTxtView = (TextView)view.findViewById(R.id.custom_welcome_title_txt_view);
			detailsTxtView = (TextView) view.findViewById(R.id.custom_fragment_details_txt_view);
			secondIndicatorImgView = (ImageView)view.findViewById(R.id.second_indicator_img_view);
			thirdIndicatorImgView = (ImageView)view.findViewById(R.id.third_indicator_img_view);
			fourthIndicatorImgView = (ImageView)view.findViewById(R.id.fourth_indicator_img_view);
			fifthIndicatorImgView = (ImageView)view.findViewById(R.id.fifth_indicator_img_view);
			seventhIndicatorImgView = (ImageView)view.findViewById(R.id.seventh_indicator_img_view);
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
		}
	}
	
	/**
	 * Maps the stored number to a language code: 1 fr, 2 pl, 3 ru, 4 it, 5 de, and anything else
	 * en. It sets the process default locale and updates this fragment's resources. It must run
	 * while the fragment is attached, since it uses getActivity.
	 */
	public void loadLocale(){
		String language = "en";							
		SharedPreferencesManager prefs =  SharedPreferencesManager.getInstance(getActivity());
		int lang = prefs.getLanguage();
		if(lang == 1){					
			language = "fr";												
		}else if(lang == 2){
			language = "pl";
		}else if(lang == 3){
			language = "ru";
		}else if(lang == 4){
			language = "it";
		}else if(lang == 5){
			language = "de";
		}
		if(!language.equalsIgnoreCase("")) {
			Locale myLocale = new Locale(language);		
			Locale.setDefault(myLocale);
			Configuration config = new Configuration();
			config.locale = myLocale;
			getResources().updateConfiguration(config, getResources().getDisplayMetrics());		
		}
	}
	
	/**
	 * Needs onCreateView to have run first; before that detailsTxtView is null and setText throws.
	 */
	public void setDetailsStr(String detailsStr){
		this.detailsStr = detailsStr;
		detailsTxtView.setText(detailsStr);
	}
	
	/**
	 * Like setDetailsStr, this needs the view to be created first.
	 */
	public void setTitleStr(String titleStr){
		this.titleStr = titleStr;
		titleTxtView.setText(titleStr);
	}
}
