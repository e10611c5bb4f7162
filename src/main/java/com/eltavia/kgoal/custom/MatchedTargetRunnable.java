/*
 * Animates a view downward inside a RelativeLayout by growing its top margin on a timer, and tells
 * a listener when the view passes a target line and when it runs out of room. run hands the first
 * step to the UI thread. That step reposts itself every callDelay ms until the margin reaches
 * totalDistance minus twice patternTotalHeight, then calls notifyLeftTarget. When the next step
 * would cross beforeTargetHeight, a second timer fires notifyReachedTarget at the interpolated
 * moment.
 */
package com.eltavia.kgoal.custom;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.eltavia.kgoal.KGoalLogger;
import com.eltavia.kgoal.listener.SecondWorkoutReachedTargetListener;

public class MatchedTargetRunnable implements Runnable {

    /**
     * The margin at which the target is reported, and the view height that sets where movement
     * stops.
     */
    private float beforeTargetHeight, patternTotalHeight;
    private float totalDistance;
    private float callDelay, moveDistance;
    private View patternView;
    private Activity mActivity;
    private SecondWorkoutReachedTargetListener listener;

    public MatchedTargetRunnable(View patternView, float moveDistance, Activity mActivity, float totalDistance, float callDelay, SecondWorkoutReachedTargetListener listener, float beforeTargetHeight, float patternTotalHeight){
        this.patternView = patternView;
        this.moveDistance = moveDistance;
        this.mActivity = mActivity;
        this.totalDistance = totalDistance;
        this.callDelay = callDelay;
        this.listener = listener;
        this.beforeTargetHeight = beforeTargetHeight;
        this.patternTotalHeight = patternTotalHeight;
    }

    @Override
    public void run() {
        try{
            mActivity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    try{
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) patternView.getLayoutParams();
                        float currentTopMargin = lp.topMargin;
                        Log.i(getClass().getSimpleName(), "Measured Height is " + patternView.getMeasuredHeight());
                        // Example: totalDistance 1000 and patternTotalHeight 150 keep the view
                        // moving while its margin is below 700.
                        if(currentTopMargin < totalDistance-(patternTotalHeight*2)) {
                            currentTopMargin += moveDistance;
                            lp.setMargins(0, (int) currentTopMargin,0,0);
                            patternView.setLayoutParams(lp);
                            // Created on the UI thread, so it posts to the main looper; reposting
                            // this inner runnable repeats only the step, not the outer
                            // runOnUiThread hop.
                            Handler handler = new Handler();
                            handler.postDelayed(this, (long) callDelay);

                            // Tests whether the following step crosses the target. Example: margin
                            // 90, moveDistance 20, callDelay 50 and target 100 leave 10 px, half a
                            // step, so the reach event fires 25 ms later.
                            if(currentTopMargin < beforeTargetHeight && currentTopMargin+moveDistance >= beforeTargetHeight) {
                                float moveDistanceToReach = beforeTargetHeight-currentTopMargin;
                                float timeToReach = ((moveDistanceToReach/moveDistance)* callDelay);

                                Handler reachTimeHandler = new Handler();
                                reachTimeHandler.postDelayed(reachedTargetRunnable, (long) timeToReach);
                            }
                        } else {
                            // Reached once, because no further step is posted after this branch.
                            listener.notifyLeftTarget();
                        }
                    } catch (Exception e) {
                        KGoalLogger.logHandledException(e);
                    }
                }
            });
        } catch (Exception e){
            KGoalLogger.logHandledException(e);
        }
    }

    private Runnable reachedTargetRunnable = new Runnable(){
        @Override
        public void run() {
            try{
                listener.notifyReachedTarget();
            }
            catch(Exception ex){
                KGoalLogger.logHandledException(ex);
            }
        }
    };

}
