/*
 * Fragment listing beginner, intermediate and advanced rows with arrow icons and a back button.
 * init builds all four icons from one drawable rotated by rotateImage. The on-screen back button
 * pops this fragment. The fragment's onBackPressed instead replaces it with WorkoutActivity in the
 * parent container. The three level-row handlers have empty bodies, so tapping a row does nothing.
 */
package com.eltavia.kgoal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ChooseLevelActivity extends BaseContainerFragment {
	private final String LOG_TAG = ChooseLevelActivity.class.getSimpleName();
	private ImageView advancedImg;
	private ImageView beginnerArrowImg;
	private ImageButton backBtn;
	private ImageView intermediateImg;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflation sits outside the try, so a layout failure propagates to the caller.
		View returnView = inflater.inflate(R.layout.layout_choose_level,
				container, false);
		// Anything escaping init is dropped here without logging; init already catches and logs
		// its own exceptions.
		try {
			init(returnView);
		} catch (Exception e) {
		}

		return returnView;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.i(getClass().getSimpleName(), "Back Clicked");
		// A fresh WorkoutActivity fragment replaces this one in the parent container, which
		// differs from the pop done by the on-screen back button.
		WorkoutActivity workoutActivity = new WorkoutActivity();
		((BaseContainerFragment) getParentFragment()).replaceFragment(
				workoutActivity, false);
	}

	private void init(View view) {
		try {
			backBtn = (ImageButton) view.findViewById(R.id.back_btn);
			advancedImg = (ImageView) view.findViewById(R.id.advanced_arrow_img);
			intermediateImg = (ImageView) view
					.findViewById(R.id.intermediate_arrow_img);
			beginnerArrowImg = (ImageView) view
					.findViewById(R.id.beginner_arrow_img);
			// Each view decodes the drawable again, so every icon gets its own rotated bitmap. The
			// three level arrows turn a quarter turn one way (-90) and the back button a quarter
			// turn the other way (90), so they point in opposite directions.
			advancedImg
					.setImageBitmap(rotateImage(BitmapFactory.decodeResource(
							getResources(),
							R.drawable.welcome_screen_down_arrow_image), -90));
			intermediateImg
					.setImageBitmap(rotateImage(BitmapFactory.decodeResource(
							getResources(),
							R.drawable.welcome_screen_down_arrow_image), -90));
			beginnerArrowImg.setImageBitmap(rotateImage(
					BitmapFactory.decodeResource(getResources(),
							R.drawable.welcome_screen_down_arrow_image), -90));
			backBtn.setImageBitmap(rotateImage(BitmapFactory.decodeResource(
					getResources(), R.drawable.welcome_screen_down_arrow_image),
					90));
			backBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The handlers ignore their View argument, so null is passed.
					onBackButtonClicked(null);

				}
			});
			LinearLayout beginnerLayout = (LinearLayout) view
					.findViewById(R.id.beginner_layout);
			beginnerLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onBeginnerLayoutClicked(null);

				}
			});
			LinearLayout intermediateLayout = (LinearLayout) view
					.findViewById(R.id.intermediate_layout);
			intermediateLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onIntermediateLayoutClicked(null);

				}
			});
			LinearLayout advancedLayout = (LinearLayout) view
					.findViewById(R.id.advanced_layout);
			advancedLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onAdvancedLayoutClicked(null);

				}
			});
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
			e.printStackTrace();
		}
	}

	public void onBackButtonClicked(View view) {
		try {
			// Popping removes this fragment from the container's stack instead of naming a
			// replacement, unlike onBackPressed.
			popFragment();
		} catch (Exception e) {
			KGoalLogger.logHandledException(e);
			Log.e(LOG_TAG, "Exception in " + LOG_TAG + "\n" + e.toString());
			e.printStackTrace();
		}
	}

	public void onBeginnerLayoutClicked(View view) {

	}

	public void onIntermediateLayoutClicked(View view) {

	}

	public void onAdvancedLayoutClicked(View view) {

	}

	/**
	 * createBitmap covers the whole source and applies the matrix; the true flag filters the
	 * scaled or rotated pixels. For a 40x60 source rotated by 90 or -90 degrees, the result is
	 * 60x40, because the bounding box swaps width and height.
	 */
	public Bitmap rotateImage(Bitmap src, float degree) {
		// create new matrix object
		Matrix matrix = new Matrix();
		// setup rotation degree
		matrix.postRotate(degree);
		// return new bitmap rotated using matrix
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(),
				src.getHeight(), matrix, true);
	}

}
