/*
 * Drives the page bridge the way the page's JavaScript would and checks the Android side effects
 * that Robolectric records. It covers which full-screen activity starts and what its WebView
 * loads, how voice recording and playback move the shadow recorder and player through their
 * states, and how a notification is posted at once or scheduled as a wake-up alarm. All tests use
 * the activity, bridge, controller and idle helper inherited from AppTestBase.
 */
package com.seltara.cms.emergencyalertsystemsimulator;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowWebView;

import java.text.SimpleDateFormat;

public class FullScreenVoiceNotificationTest extends AppTestBase {

    @Test
    public void loadFullscreenShowsTheAlertInTheChosenOrientation() {
        // Longer than 57 bytes, where Base64's default form breaks the line
        String code = "<h1>Tornado ✓</h1><p>Take shelter now in a basement or an interior room.</p>";
        // The orientation string alone decides which activity class the started intent names.
        bridge.loadFullscreen(code, "FALSE", "portrait");
        // getNextStartedActivity removes each intent as it returns it, so the landscape call that
        // follows sees only its own intent.
        Intent portrait = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenActivity_Portrait.class.getName(), portrait.getComponent().getClassName());
        bridge.loadFullscreen(code, "FALSE", "landscape");
        Intent landscape = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenActivity_Landscape.class.getName(), landscape.getComponent().getClassName());
        // The alert's HTML reaches the full-screen activity unchanged, as the videoCode extra.
        assertEquals(code, landscape.getStringExtra("videoCode"));

        // setup() runs the activity through create, start and resume, so its WebView has loaded
        // the local page by the time it returns.
        FullScreenActivity_Landscape fullScreen = Robolectric.buildActivity(FullScreenActivity_Landscape.class, landscape).setup().get();
        ShadowWebView webView = shadowOf(fullScreen.myWebView);
        assertEquals("file:android_asset/webpage/fullscreen.html", webView.getLastLoadedUrl());
        // Robolectric's WebView fires no client callbacks by itself, so the page-finished event is
        // sent by hand to make the activity push the code.
        webView.getWebViewClient().onPageFinished(fullScreen.myWebView, webView.getLastLoadedUrl());
        // NO_WRAP keeps the encoded text on one line inside the quoted JavaScript argument, and
        // the ✓ character makes the UTF-8 byte encoding matter.
        String base64 = Base64.encodeToString(code.getBytes(UTF_8), Base64.NO_WRAP);
        assertEquals("javascript:sendWebpageCode(\"" + base64 + "\");", webView.getLastLoadedUrl());
        assertFalse(fullScreen.getSupportActionBar().isShowing());

        // Back from the full screen, the app asks for an interstitial
        controller.pause().resume();
        assertEquals(Integer.valueOf(0), activity.saveInterstitalCount);
    }

    @Test
    public void recordsTheVoiceToThePathThePageIsGivenAndPlaysItBack() {
        // Granting the permission first lets startRecording create the recorder instead of asking,
        // as the next test shows.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        bridge.startRecording();
        ShadowMediaRecorder recorder = shadowOf(activity.voiceRecordInstance.recorder);
        // The recorder writes to the same path the bridge reports to the page, which is also what
        // playback reads.
        assertEquals(bridge.getVoicePath(), recorder.getOutputPath());
        assertEquals(MediaRecorder.OutputFormat.AAC_ADTS, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        bridge.stopRecording();
        // Stopping releases the recorder rather than only stopping it, so a new recording needs a
        // new recorder.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());

        bridge.startPlaybackRecording();
        MediaPlayer player = activity.voiceRecordInstance.player;
        // toDataSource wraps the path the way the shadow player stores it, so the two compare
        // equal.
        assertEquals(toDataSource(bridge.getVoicePath()), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        bridge.stopPlaybackRecording();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void recordingWithoutPermissionAsksForItAndShowsThePermissionsDialog() {
        bridge.startRecording();
        // No permission was granted in this test, so the bridge requests RECORD_AUDIO and creates
        // no recorder.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(activity.voiceRecordInstance.recorder);
        // Each runOneTask runs one posted main-thread task, which shows the order: the permissions
        // dialog flag is set first, then the recording flag is cleared.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("javascript:myApp.showPermissionsDialog = true;", shadowOf(activity.myWebView).getLastEvaluatedJavascript());
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("javascript:myApp.isRecordingVoice = false;", shadowOf(activity.myWebView).getLastEvaluatedJavascript());
    }

    @Test
    public void notificationIsPostedNowOrWhenItsAlarmFires() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The last argument "FALSE" posts at once, and the pattern text "[0, 500, 200, 500]" is
        // parsed into the vibration pattern of the notification's channel.
        bridge.startNotification("Tornado", "Take cover", "[0, 500, 200, 500]", "tone_bell", "2030-01-02 - 03:04", "FALSE");
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Tornado", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Take cover", posted.extras.getString(Notification.EXTRA_TEXT));
        assertArrayEquals(new long[]{0, 500, 200, 500}, manager.getNotificationChannel(posted.getChannelId()).getVibrationPattern());

        manager.cancelAll();
        // With "TRUE" the notification is scheduled for the given time, and an empty pattern and
        // tone are accepted.
        bridge.startNotification("Flood", "Move up", "", "", "2030-01-02 - 03:04", "TRUE");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The expected trigger time is parsed in the default time zone with the same "yyyy-MM-dd -
        // HH:mm" layout the bridge receives.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd - HH:mm").parse("2030-01-02 - 03:04").getTime(), alarm.getTriggerAtMs());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        // Sending the alarm's PendingIntent stands in for the alarm firing, and idle() lets the
        // delivered intent run before the check.
        alarm.operation.send();
        idle();
        assertEquals("Flood", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // Alarms of two channels post two notifications
        Thread.sleep(1000);
        bridge.startNotification("Fire", "Leave now", "", "", "2030-01-02 - 03:05", "TRUE");
        shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        idle();
        // The second alarm adds a notification rather than replacing the first.
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
    }
}
