package com.eltavia.kgoal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.eltavia.dialog.UpdateAppDialog;
import com.eltavia.kgoal.client.AppVersionParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateOfferTest {

    @Test
    public void updateDialogShowsTheServerTextsAndOpensTheDownload() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        new UpdateAppDialog(activity, AppVersionParser.getVersionData("{\"title\":\"New version\","
                + "\"message\":\"Get it now\",\"download_url\":\"http://version-host.example/kgoal.apk\","
                + "\"app_version\":\"2.0\",\"app_version_code\":\"2\"}")).show();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("New version", ((TextView) dialog.findViewById(R.id.update_app_title_txt_view)).getText().toString());
        assertEquals("Get it now", ((TextView) dialog.findViewById(R.id.update_app_message_txt_view)).getText().toString());

        dialog.findViewById(R.id.update_btn).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://version-host.example/kgoal.apk", view.getDataString());
        assertFalse(dialog.isShowing());
    }
}
