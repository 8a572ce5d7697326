/*
 * Checks the bridge's other jobs: keeping alert lists in preferences, listing and opening exports,
 * importing a background image and custom audio, TTS languages, the launch-count prompts and
 * version upgrade, the share and settings screens, back handling, WebView state and ad logging.
 * start() builds a fresh MainActivity over the same preferences and files, which is how a restart
 * is tried. Page calls made through evaluateJavascript are read with lastJavascript, which runs
 * the main looper first.
 */
package com.seltara.cms.emergencyalertsystemsimulator;

import static com.seltara.cms.emergencyalertsystemsimulator.AlertAudioTest.item;
import static com.seltara.cms.emergencyalertsystemsimulator.AlertAudioTest.playlist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

public class BridgeJobsTest extends AppTestBase {

    @Test
    public void savedAlertListsOutliveARestart() throws Exception {
        // Two lists are kept. A value that is not JSON returns an empty string and adds nothing.
        bridge.saveAlertListStorage(playlist(item("sound", "tone_bell")));
        bridge.saveAlertListStorage(playlist(item("text", "Take cover")));
        assertEquals("", bridge.saveAlertListStorage("not json"));
        start();
        // After a restart the lists load back as a JSON array of item arrays, in the order they
        // were saved.
        JSONArray saved = new JSONArray(bridge.loadAlertListStorage());
        assertEquals(2, saved.length());
        assertEquals("tone_bell", saved.getJSONArray(0).getJSONObject(0).getString("detail"));

        // Deletion takes an array of whole lists and removes each one that matches, here the text
        // list.
        bridge.deleteAlertListStorage("[" + saved.getJSONArray(1) + "]");
        start();
        assertEquals("[[{\"type\":\"text\",\"detail\":\"Take cover\"}]]", bridge.loadAlertListStorage());
    }

    @Test
    public void exportedAlertsAreListedAndOpened() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File exported = new File(downloads, "EmergencyAlert_output_1.wav");
        exported.createNewFile();
        // The import in Downloads is not listed; only the exported output is.
        new File(downloads, "EAS_IMPORT_AUDIO.mp3").createNewFile();
        JSONArray list = new JSONArray(bridge.loadMP3List());
        assertEquals(1, list.length());
        assertEquals(exported.getName(), list.getJSONObject(0).getString("filename"));
        assertEquals(exported.getPath(), list.getJSONObject(0).getString("filepath"));

        // Opening a saved alert starts the system document picker for any type.
        bridge.openSavedMP3(exported.getPath());
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        assertEquals("*/*", open.getType());

        // With Downloads removed, the list comes back as an empty array rather than failing.
        for (File file : downloads.listFiles()) {
            file.delete();
        }
        downloads.delete();
        assertEquals("[]", bridge.loadMP3List());
    }

    @Test
    public void chosenBackgroundImageIsSavedForThePage() throws Exception {
        bridge.chooseBackgroundCustomImage();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(200, chooser.requestCode);
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        File image = new File(activity.getCacheDir(), "chosen.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AtomicBoolean closed = new AtomicBoolean();
        // The stream the app opens is tracked, so the test can see that it gets closed.
        shadowOf(activity.getContentResolver()).registerInputStream(Uri.fromFile(image), closeTracked(image, closed));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertTrue(closed.get());
        // The image is saved in the private imageDir as USER_IMAGE.jpg, and the page is told to
        // reload it.
        File saved = new File(activity.getDir("imageDir", Context.MODE_PRIVATE), "USER_IMAGE.jpg");
        assertTrue(saved.length() > 0);
        assertEquals("javascript:myApp.updateBackgroundCustomImage()", lastJavascript());

        saved.delete();
        // stopAlert's setIsPlaying(false) is sent as a marker: any page call made for the failed
        // pick would come after it.
        bridge.stopAlert();
        Uri missing = Uri.fromFile(new File(activity.getCacheDir(), "missing.png"));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(missing));
        assertFalse(saved.exists());
        assertEquals("javascript:myApp.setIsPlaying(false)", lastJavascript());
    }

    @Test
    public void chosenCustomAudioReplacesTheImportInDownloads() throws Exception {
        bridge.chooseCustomAudio();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(300, chooser.requestCode);
        assertEquals("audio/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        File imported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "EAS_IMPORT_AUDIO.mp3");
        imported.getParentFile().mkdirs();
        Files.writeString(imported.toPath(), "the old import, longer than the new one");
        File chosen = new File(activity.getCacheDir(), "chosen.mp3");
        Files.writeString(chosen.toPath(), "chosen audio");
        AtomicBoolean closed = new AtomicBoolean();
        shadowOf(activity.getContentResolver()).registerInputStream(Uri.fromFile(chosen), closeTracked(chosen, closed));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        assertTrue(closed.get());
        // The old import was longer than the new content, so an exact match shows the file was
        // truncated and not only overwritten from its start.
        assertEquals("chosen audio", Files.readString(imported.toPath()));
        // The page gets the import's path inside a single-quoted call.
        assertEquals("javascript:myApp.updateCustomAudio('" + imported.getPath() + "')", lastJavascript());

        // An import that fails is not given to the page
        bridge.stopAlert();
        Uri missing = Uri.fromFile(new File(activity.getCacheDir(), "missing.mp3"));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(missing));
        assertEquals("javascript:myApp.setIsPlaying(false)", lastJavascript());
    }

    static InputStream closeTracked(File file, AtomicBoolean closed) throws IOException {
        return new FilterInputStream(new FileInputStream(file)) {
            public void close() throws IOException {
                // The flag is set before the stream is closed, so it is set even if the underlying
                // close throws.
                closed.set(true);
                super.close();
            }
        };
    }

    @Test
    public void ttsLanguagesLeaveOutTheSkippedOnes() throws Exception {
        assertTrue(bridge.isTTSEngineLoaded());
        JSONObject languages = new JSONObject(bridge.getAvailableLanguages());
        // The shadow offers three locales. The Welsh one is left out, which leaves two name-to-tag
        // entries.
        assertEquals(2, languages.length());
        assertEquals("en_US", languages.getString("English"));
        assertEquals("fr_FR", languages.getString("French"));

        bridge.openTTSSettings();
        // The TTS settings screen is opened by its action string.
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void promptsFollowTheLaunchCountUntilTheyAreTurnedOff() throws Exception {
        // On the first launch only the disclaimer is offered.
        assertTrue(bridge.showDisclaimer());
        assertFalse(bridge.showReview());
        assertFalse(bridge.showCMSStudiosAd());
        assertEquals("SAME VERSION AS LAST TIME", bridge.getPreviousAppVersionName());
        assertEquals("googleplay", bridge.getBuildVariant());
        // The device stats start with version code 79 and SDK 35.
        assertTrue(bridge.getDeviceStats().startsWith("AppVersion: 79; SDK: 35"));
        bridge.dontShowMeDisclaimerAgain();

        // From the second launch, with the disclaimer turned off, the review and ad prompts are
        // offered.
        start();
        assertFalse(bridge.showDisclaimer());
        assertTrue(bridge.showReview());
        assertTrue(bridge.showCMSStudiosAd());
        bridge.dontShowMeReviewAgain();
        bridge.dontShowMeCMSStudiosAdAgain();
        // Two more launches show that prompts stay off once turned off.
        start();
        start();
        assertFalse(bridge.showReview());
        assertFalse(bridge.showCMSStudiosAd());

        SharedPreferences preferences = activity.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        // There were four launches: the one in startApp and the three start() calls.
        assertEquals(4, preferences.getInt("launchCount", 0));
        // Marking the last run as version 29, with alerts in an old format, makes the next launch
        // upgrade. The saved lists are cleared, the version code becomes 79, and the old name is
        // kept for getPreviousAppVersionName.
        preferences.edit().putInt("previousAppVersion", 29).putString("previousAppVersionName", "2.40")
                .putString("savedAlerts", "{'item':[[]]}").commit();
        start();
        assertEquals("[]", bridge.loadAlertListStorage());
        assertEquals(79, preferences.getInt("previousAppVersion", 0));
        assertEquals("2.40", bridge.getPreviousAppVersionName());

        // The voice feature is offered when the device reports a microphone.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        assertTrue(bridge.determineOptionalFeatures_Voice());
    }

    @Test
    public void shareAndSettingsOpenTheirScreensAndStartAsksForMedia() throws Exception {
        bridge.shareApp();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Fake EAS Simulator"));

        bridge.openPermissionsSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.getData());

        // Starting the app asked for READ_MEDIA_AUDIO, the audio permission from SDK 33 on.
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        idleFor(10000);
        // Ten seconds on, the page has not been told to show the permissions dialog.
        assertNotEquals("javascript:myApp.showPermissionsDialog = true;", lastJavascript());
    }

    @Test
    public void backClosesTheScreenAndASecondBackWithinASecondFinishes() {
        // The first back goes to the page: escape is sent by loadUrl, then the screen is removed
        // from the page's list.
        activity.onBackPressed();
        assertEquals("javascript:sendEscape()", shadowOf(activity.myWebView).getLastLoadedUrl());
        assertEquals("javascript:myApp.deleteScreenFromList()", lastJavascript());
        idleFor(1000);
        // A second later, two backs in quick succession: the first does not finish the activity,
        // the second does.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webViewStateIsSavedAndRestoredWithTheActivity() {
        // The URL pushed into history is saved in the Bundle, and it is the current entry of the
        // WebView in the rebuilt activity.
        shadowOf(activity.myWebView).pushEntryToHistory("file:android_asset/webpage/index.html#saved");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertEquals("file:android_asset/webpage/index.html#saved", restored.myWebView.copyBackForwardList().getCurrentItem().getUrl());
    }

    @Test
    public void noAdEverLoadsSoNoInterstitialIsShown() {
        // No ad loads here, so the interstitial is never shown; three calls leave two "not ready"
        // lines in the log.
        bridge.loadInterstitialAd_Helper();
        bridge.loadInterstitialAd_Helper();
        bridge.loadInterstitialAd_Helper();
        assertEquals(2, ShadowLog.getLogsForTag("TAG").stream()
                .filter(log -> log.msg.equals("The interstitial ad wasn't ready yet.")).count());
        // The failed loads of the ad and of the banner are logged with their errors.
        assertTrue(ShadowLog.getLogsForTag("mAdView").get(0).msg.startsWith("onAdFailedToLoad"));
        assertTrue(ShadowLog.getLogsForTag("SupportTest").get(0).msg.startsWith("Banner Error"));
    }
}
