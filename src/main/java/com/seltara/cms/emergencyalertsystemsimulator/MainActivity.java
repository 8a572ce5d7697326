/*
 * Drives an emergency-alert simulator whose interface is a local HTML page in a WebView, which
 * calls JavaScriptInterface as window.Android. An alert is a JSON playlist of sound, customSound,
 * voice, vibrate and text items. playAlertList plays one item per completion callback. A save runs
 * mergeAudio, waits for the text-to-speech files, then mergeAudioPart2 joins them with FFmpegKit
 * and copies the result to Downloads. Both paths share the playlist fields and one TTS progress
 * listener, whose onDone branch is picked by isSavingTTS and isSavingAudioList. Saved playlists
 * and opt-out flags live in SharedPreferences, and banner and interstitial ads are set up in
 * onCreate.
 */
package com.seltara.cms.emergencyalertsystemsimulator;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.hbisoft.hbrecorder.HBRecorder;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all state behind the page bridge. Bridge methods run on a WebView background thread, so
 * work that touches views or runs page script goes through webviewPost or runOnUiThread.
 */
public class MainActivity extends Activity {

    /**
     * Replaced by getFilesDir() at the start of onCreate. The TTS listener and mergeAudioPart2
     * resolve working file names against it, so neither may run before onCreate.
     */
    File INTERNAL_FILES_DIR = new File("");
    /**
     * Last playlist received from the page, as the parsed object and its "items" array.
     * playAlertList, mergeAudio and the storage methods all read or overwrite these, together with
     * alertPlaylistLength.
     */
    JSONObject currentAlertPlaylist;
    /**
     * Last settings object given to playTTS, carrying pitch, rate and language.
     */
    JSONObject ttsInfo;
    JSONArray currentAlertPlaylistArray;
    /**
     * Request codes for the pickers started by chooseBackgroundCustomImage and chooseCustomAudio;
     * onActivityResult tells the two results apart by them.
     */
    int SELECT_PICTURE = 200;
    int SELECT_AUDIO = 300;
    HBRecorder mainCopyOfHbrecorder;
    SharedPreferences preferences;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * Raw JSON of the saved playlists, shaped {'item':[...]} with one inner array per saved alert.
     * It is reread from preferences before each use.
     */
    String savedAlertsStorage;
    Integer previousAppVersion;
    /**
     * Maps a language display name to its locale string and is filled by getAvailableLanguages.
     * playAlertList and playTTS look currentLanguage up in it.
     */
    JSONObject availableLanguagesDict;
    String currentLanguage;
    String previousAppVersionName;
    /**
     * Launches counted across runs, including this one. showReview and showCMSStudiosAd return
     * true only when it is even.
     */
    Integer launchCount;
    /**
     * Read once in onCreate. The bridge setters change only the stored preference, so a new value
     * takes effect from the next launch.
     */
    Boolean dontShowMeReviewAgain;
    Boolean dontShowMeCMSStudiosAdAgain;
    Boolean dontShowMeDisclaimerAgain;

    /**
     * Maps the sound keys the page sends to raw resource ids and is filled in onCreate.
     * playAlertList, mergeAudio, playSound and startNotification all look keys up here.
     */
    Map<String, Integer> mapOfSounds = new HashMap<String, Integer>();
    /**
     * Player for built-in and custom sounds. Each play releases it and creates a new one, so no
     * code should keep an older reference.
     */
    MediaPlayer mediaPlayer;
    /**
     * Separate player for recorded "voice" items, released and rebuilt for each one.
     */
    MediaPlayer mediaPlayerVoice = new MediaPlayer();
    int alertPlaylistLength = 0;
    /**
     * Index of the next item playAlertList will play. It is advanced before the item starts, so it
     * never points at the item that is playing.
     */
    int currentPlaylistNumber = 0;
    /**
     * Resource id and URI of the item being played. playAlertList sets one of them and then builds
     * mediaPlayer from it.
     */
    int currentSound = -1;
    String currentSoundString = "";
    TextToSpeech tts;
    int playlistPos = 0;
    int position = 0;
    /**
     * A " -i path" string rebuilt by mergeAudio and cleared by mergeAudioPart2. The merge itself
     * takes its inputs from listOfFilesToMerge.
     */
    String filesToMerge = "";
    /**
     * Paths queued by every mergeAudio run. The list is never emptied, so mergeAudioPart2 uses
     * only its last numberOfSoundsInList entries as inputs.
     */
    ArrayList<String> listOfFilesToMerge = new ArrayList<String>();
    /**
     * Absolute path of the latest merge output in the internal files dir; loadFullscreen passes it
     * to the recorder screens.
     */
    String outputFilenameMp3 = "";
    /**
     * Set by saveAlertList when the page asks for a video export. It suppresses the saved-path
     * toast once and is then cleared.
     */
    boolean alsoSavingVideoAlertBoolean = false;
    Button b1;
    EditText ed1;
    WebView myWebView;
    /**
     * Applied at TTS init and replaced by playTTS. playAlertList sets only the language, so the
     * last playTTS pitch and rate carry over into playlist speech.
     */
    double ttsPitch = 1.0;
    double ttsRate = 1.0;
    /**
     * True while playAlertList is stepping through items. It is mirrored to the page through
     * myApp.setIsPlaying, and while it is set playAlert does not restart from the first item.
     */
    boolean isPlaying = false;
    boolean isTTSEngineLoaded = false;
    /**
     * Together these pick the branch of the TTS onDone listener. While saving, finished utterances
     * are converted and counted instead of advancing playback.
     */
    boolean isSavingTTS = false;
    boolean isSavingAudioList = false;
    // Set once mergeAudio has gone through the whole list, so that the merge doesn't start with part of it
    boolean isAudioListComplete = false;
    /**
     * Count of audible items added by the current mergeAudio run; mergeAudioPart2 merges only when
     * it is above 1.
     */
    int numberOfSoundsInList = 0;
    /**
     * Length in whole seconds of the latest merge output. mergeAudioPart2 reads it back and
     * loadFullscreen passes it on.
     */
    long audioAlertLength = 0;
    /**
     * File names of the TTS files requested during a list save, and of those whose onDone has
     * arrived. Equal sizes mean every text item has been written.
     */
    ArrayList<String> pendingTTSConvert = new ArrayList<>();
    ArrayList<String> completedTTSConvert = new ArrayList<>();

    private ConsentInformation consentInformation;
    /**
     * Set by the load callback in createAds and cleared when a load fails; loadInterstitialAd
     * shows it only when it is non-null.
     */
    private InterstitialAd mInterstitialAd;
    UnityBannerListener bannerListener = new UnityBannerListener();
    String bannerPlacement = "eas_bottom_banner";
    String unityGameID = "YOUR_UNITY_GAME_ID";
    /**
     * Starts at -1, so the first loadInterstitialAd call raises it to 0, an even value, and shows
     * an ad.
     */
    Integer saveInterstitalCount = -1;
    /**
     * Armed by the first back press for one second.
     */
    boolean doubleBackToExitPressedOnce = false;

    RecordVoice voiceRecordInstance = new RecordVoice();
    AlarmScheduler alarmSchedulerInstance = new AlarmScheduler();
    /**
     * Seconds since the epoch when the activity was built. It names the path returned by
     * getVoicePath and is passed to voiceRecordInstance, so that path stays the same for the whole
     * activity lifetime.
     */
    public String globalTsStart = String.valueOf(System.currentTimeMillis() / 1000);
    /**
     * Set when a fullscreen or recorder screen is launched; onResume then triggers an interstitial
     * and clears it.
     */
    Boolean previousActivityFullscreen = false;

    // Storage Permissions variables
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Requested together by verifyStoragePermissions under REQUEST_EXTERNAL_STORAGE.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Builds the screen in a fixed order: consent, ads, permissions, preferences, the WebView
     * page, the player and TTS engine, then the sound map. The TTS engine reports through onInit
     * only after this method returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Create Files Dir
        INTERNAL_FILES_DIR = this.getFilesDir();

        // Set up an instance of ConsentRequestParameters
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        // Asks for the current consent state. When that succeeds, the form is loaded and shown
        // only if the platform says it is required. Both failures are only logged, and ad setup
        // below goes ahead without waiting for either callback.
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    // Consent info update has succeeded.
                    // Load the ConsentForm and show it if required.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            MainActivity.this,
                            loadAndShowError -> {
                                if (loadAndShowError != null) {
                                    // Handle the error.
                                    Log.d("UMP_Error", String.format("%s: %s",
                                            loadAndShowError.getErrorCode(),
                                            loadAndShowError.getMessage()));
                                }
                            }
                    );
                },
                requestConsentError -> {
                    // Handle the error.
                    Log.d("UMP_Error", String.format("%s: %s",
                            requestConsentError.getErrorCode(),
                            requestConsentError.getMessage()));
                }
        );

        // Passing false sets up the banner as well as the interstitial.
        createAds(false);
        createUnityAds();

        // Verify Storage and Media Permissions
        verifyStoragePermissions(this);
        verifyReadMediaPermissions(this);

        // Saved Data Storage
        sharedPreferences = getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        // When nothing is stored, the defaults are an empty saved list, version 79 and name 2.51,
        // so a fresh install looks like the same version.
        savedAlertsStorage = sharedPreferences.getString("savedAlerts", "{'item':[]}");
        previousAppVersion = sharedPreferences.getInt("previousAppVersion", 79);
        previousAppVersionName =  sharedPreferences.getString("previousAppVersionName", "2.51");
        Integer currentLaunchCount = sharedPreferences.getInt("launchCount", 0);
        // Counts this launch and stores it below for the next one. Example: a stored 3 gives
        // launchCount 4, which makes showReview return true unless the user opted out.
        launchCount =  currentLaunchCount + 1;
        dontShowMeReviewAgain = sharedPreferences.getBoolean("dontShowMeReviewAgain", false);
        dontShowMeCMSStudiosAdAgain = sharedPreferences.getBoolean("dontShowMeCMSStudiosAdAgain", false);
        dontShowMeDisclaimerAgain = sharedPreferences.getBoolean("dontShowMeDisclaimerAgain", false);

        editor = sharedPreferences.edit();

        // Resetting data after version update
        if (previousAppVersion < 30) {
            // Only a stored version below 30 clears the saved alerts. Since 79 is written right
            // after, this happens at most once.
            editor.putString("savedAlerts", "{'item':[]}");
        }

        // Store the current version and launch count
        editor.putInt("previousAppVersion", 79);
        editor.putInt("launchCount", launchCount);
        // apply writes to disk in the background, but later reads through sharedPreferences see
        // the new values at once.
        editor.apply();

        // Setup Webview
        myWebView = findViewById(R.id.webview);

        // JavaScript and file access are needed because the interface is a local page loaded from
        // assets that runs scripts and reaches file URLs.
        myWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setAllowFileAccessFromFileURLs(true);
        myWebView.getSettings().setAllowFileAccess(true);

        // Load Javascript/HTML/CSS
        myWebView.addJavascriptInterface(new JavaScriptInterface(MainActivity.this), "Android");
        myWebView.getSettings().setBuiltInZoomControls(false);
        myWebView.getSettings().setDisplayZoomControls(false);
        // The page reaches every JavaScriptInterface method as window.Android; this activity calls
        // back into the page through webviewPost.
        myWebView.loadUrl("file:android_asset/webpage/index.html");


        // Sound Setup
        mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.emergency_alert_end_01);

        // onInit arrives asynchronously after onCreate returns. Until it reports success,
        // isTTSEngineLoaded stays false, and the page can check that flag through the bridge
        // before speaking.
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            public void onInit(int status) {
                System.out.println("Testing TTS Enabled");
                if (status != TextToSpeech.ERROR) {
                    System.out.println("No TTS Error");
                    tts.setLanguage(Locale.US);
                    tts.setPitch((float) ttsPitch);
                    tts.setSpeechRate((float) ttsRate);

                    isTTSEngineLoaded = true;

                    // One listener serves every utterance: playback uses the ID "PLAY_TTS", and
                    // file synthesis uses the file name as its ID. onDone therefore relies on the
                    // flags, not the ID, to decide what to do.
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        public void onStart(String utteranceId) {
                            Log.d("TTS_DEBUG", "TTS started with utterance ID: " + utteranceId);
                        }

                        public void onDone(String utteranceId) {
                            Log.d("TTS_DEBUG", "TTS completed for ID: " + utteranceId);

                            // onDone arrives on a TTS thread. Switching to the UI thread also
                            // orders it against the completeness check that mergeAudio posts
                            // there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isSavingTTS) {
                                        // During a list save isSavingTTS stays set so the
                                        // remaining utterances keep landing in this branch;
                                        // mergeAudioPart2 clears it at the end.
                                        if (!isSavingAudioList) {
                                            isSavingTTS = false;
                                        }
                                        File file = new File(INTERNAL_FILES_DIR,utteranceId);
                                        File file2 = new File(INTERNAL_FILES_DIR,utteranceId.replace(".wav", "") + ".mp3");
                                        completedTTSConvert.add(utteranceId);
                                        System.out.println(file.getAbsolutePath());
                                        // Writes an MP3 copy beside the WAV: -vn drops video, then
                                        // 44100 Hz, 2 channels and 128k audio. The call is
                                        // synchronous, so the check below runs after the
                                        // conversion. Example: 12345.wav yields 12345.mp3.
                                        FFmpegKit.executeWithArguments(new String[]{"-i", file.getPath(), "-vn", "-ar", "44100", "-ac", "2", "-b:a", "128k", file2.getPath()});

                                        // Merges only when mergeAudio has finished queueing and
                                        // every requested file has reported. Otherwise whichever
                                        // comes last, this check or mergeAudio's posted check,
                                        // starts the merge.
                                        if (isSavingAudioList && isAudioListComplete && (completedTTSConvert.size() == pendingTTSConvert.size())) {
                                            mergeAudioPart2();
                                        }
                                    } else {
                                        // Outside any save, a finished utterance moves playback to
                                        // the next item. A playTTS preview also lands here; if the
                                        // index is already at the end of the list, playAlertList
                                        // just clears isPlaying.
                                        if (!isSavingAudioList) {
                                            try {
                                                playAlertList();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            });
                        }

                        // Errors are only logged and neither advance playback nor add to the save
                        // count.
                        public void onError(String utteranceId) {
                            Log.e("TTS_DEBUG", "TTS encountered an error."); // Handle errors
                        }
                    });

                } else if (status == TextToSpeech.ERROR) {
                    // Initialization failed
                    System.out.println("ERROR Initializing TTS Engine");
                }
            }
        });

        // Keys are the strings the page sends as an item's detail or as chosenSound. A key missing
        // here makes the lookup return null.
        mapOfSounds.put("emergency_alert_start_01", R.raw.emergency_alert_start_01);
        mapOfSounds.put("emergency_alert_end_01", R.raw.emergency_alert_end_01);
        mapOfSounds.put("emergency_alert_amber", R.raw.emergency_alert_amber);
        mapOfSounds.put("emergency_alert_amber_texas", R.raw.emergency_alert_amber_texas);
        mapOfSounds.put("emergency_alert_chicago_tornado", R.raw.emergency_alert_chicago_tornado);
        mapOfSounds.put("emergency_alert_afghanistan", R.raw.emergency_alert_afghanistan);
        mapOfSounds.put("emergency_alert_alberta", R.raw.emergency_alert_alberta);
        mapOfSounds.put("emergency_alert_algeria", R.raw.emergency_alert_algeria);
        mapOfSounds.put("emergency_alert_argentina", R.raw.emergency_alert_argentina);
        mapOfSounds.put("emergency_alert_aruba", R.raw.emergency_alert_aruba);
        mapOfSounds.put("emergency_alert_australia", R.raw.emergency_alert_australia);
        mapOfSounds.put("emergency_alert_bangladesh", R.raw.emergency_alert_bangladesh);
        mapOfSounds.put("emergency_alert_bermuda", R.raw.emergency_alert_bermuda);
        mapOfSounds.put("emergency_alert_bhutan", R.raw.emergency_alert_bhutan);
        mapOfSounds.put("emergency_alert_brazil", R.raw.emergency_alert_brazil);
        mapOfSounds.put("emergency_alert_bulgaria", R.raw.emergency_alert_bulgaria);
        mapOfSounds.put("emergency_alert_canada", R.raw.emergency_alert_canada);
        mapOfSounds.put("emergency_alert_chile", R.raw.emergency_alert_chile);
        mapOfSounds.put("emergency_alert_china", R.raw.emergency_alert_china);
        mapOfSounds.put("emergency_alert_curacao", R.raw.emergency_alert_curacao);
        mapOfSounds.put("emergency_alert_dominica", R.raw.emergency_alert_dominica);
        mapOfSounds.put("emergency_alert_denmark", R.raw.emergency_alert_denmark);
        mapOfSounds.put("emergency_alert_france", R.raw.emergency_alert_france);
        mapOfSounds.put("emergency_alert_france_1940", R.raw.emergency_alert_france_1940);
        mapOfSounds.put("emergency_alert_germany", R.raw.emergency_alert_germany);
        mapOfSounds.put("emergency_alert_germany_1945", R.raw.emergency_alert_germany_1945);
        mapOfSounds.put("emergency_alert_germany_ww2", R.raw.emergency_alert_germany_ww2);
        mapOfSounds.put("emergency_alert_greece", R.raw.emergency_alert_greece);
        mapOfSounds.put("emergency_alert_greece_silver", R.raw.emergency_alert_greece_silver);
        mapOfSounds.put("emergency_alert_hungary", R.raw.emergency_alert_hungary);
        mapOfSounds.put("emergency_alert_india", R.raw.emergency_alert_india);
        mapOfSounds.put("emergency_alert_indonesia_1950", R.raw.emergency_alert_indonesia_1950);
        mapOfSounds.put("emergency_alert_iran", R.raw.emergency_alert_iran);
        mapOfSounds.put("emergency_alert_iraq", R.raw.emergency_alert_iraq);
        mapOfSounds.put("emergency_alert_ireland", R.raw.emergency_alert_ireland);
        mapOfSounds.put("emergency_alert_israel", R.raw.emergency_alert_israel);
        mapOfSounds.put("emergency_alert_israel_gulf_war", R.raw.emergency_alert_israel_gulf_war);
        mapOfSounds.put("emergency_alert_italy", R.raw.emergency_alert_italy);
        mapOfSounds.put("emergency_alert_japan_earthquake", R.raw.emergency_alert_japan_earthquake);
        mapOfSounds.put("emergency_alert_japan_alert_01", R.raw.emergency_alert_japan_alert_01);
        mapOfSounds.put("emergency_alert_japan_tsunami", R.raw.emergency_alert_japan_tsunami);
        mapOfSounds.put("emergency_alert_kazakhstan_1942", R.raw.emergency_alert_kazakhstan_1942);
        mapOfSounds.put("emergency_alert_kuwait_1990", R.raw.emergency_alert_kuwait_1990);
        mapOfSounds.put("emergency_alert_lithuania", R.raw.emergency_alert_lithuania);
        mapOfSounds.put("emergency_alert_malaysia", R.raw.emergency_alert_malaysia);
        mapOfSounds.put("emergency_alert_malaysia_alt", R.raw.emergency_alert_malaysia_alt);
        mapOfSounds.put("emergency_alert_mayotte", R.raw.emergency_alert_mayotte);
        mapOfSounds.put("emergency_alert_mexico_1985", R.raw.emergency_alert_mexico_1985);
        mapOfSounds.put("emergency_alert_mexico_earthquake", R.raw.emergency_alert_mexico_earthquake);
        mapOfSounds.put("emergency_alert_montserrat", R.raw.emergency_alert_montserrat);
        mapOfSounds.put("emergency_alert_morocco", R.raw.emergency_alert_morocco);
        mapOfSounds.put("emergency_alert_netherlands", R.raw.emergency_alert_netherlands);
        mapOfSounds.put("emergency_alert_new_zealand", R.raw.emergency_alert_new_zealand);
        mapOfSounds.put("emergency_alert_nigeria", R.raw.emergency_alert_nigeria);
        mapOfSounds.put("emergency_alert_north_korea", R.raw.emergency_alert_north_korea);
        mapOfSounds.put("emergency_alert_norway", R.raw.emergency_alert_norway);
        mapOfSounds.put("emergency_alert_ohio", R.raw.emergency_alert_ohio);
        mapOfSounds.put("emergency_alert_pakistan", R.raw.emergency_alert_pakistan);
        mapOfSounds.put("emergency_alert_palestine", R.raw.emergency_alert_palestine);
        mapOfSounds.put("emergency_alert_poland_1939", R.raw.emergency_alert_poland_1939);
        mapOfSounds.put("emergency_alert_russia", R.raw.emergency_alert_russia);
        mapOfSounds.put("emergency_alert_saudi_arabia", R.raw.emergency_alert_saudi_arabia);
        mapOfSounds.put("emergency_alert_saudi_arabia_1924", R.raw.emergency_alert_saudi_arabia_1924);
        mapOfSounds.put("emergency_alert_scotland_1960", R.raw.emergency_alert_scotland_1960);
        mapOfSounds.put("emergency_alert_singapore", R.raw.emergency_alert_singapore);
        mapOfSounds.put("emergency_alert_south_africa", R.raw.emergency_alert_south_africa);
        mapOfSounds.put("emergency_alert_south_korea", R.raw.emergency_alert_south_korea);
        mapOfSounds.put("emergency_alert_south_korea_1950", R.raw.emergency_alert_south_korea_1950);
        mapOfSounds.put("emergency_alert_spain", R.raw.emergency_alert_spain);
        mapOfSounds.put("emergency_alert_sweden", R.raw.emergency_alert_sweden);
        mapOfSounds.put("emergency_alert_switzerland", R.raw.emergency_alert_switzerland);
        mapOfSounds.put("emergency_alert_taiwan", R.raw.emergency_alert_taiwan);
        mapOfSounds.put("emergency_alert_tonga", R.raw.emergency_alert_tonga);
        mapOfSounds.put("emergency_alert_turkey", R.raw.emergency_alert_turkey);
        mapOfSounds.put("emergency_alert_vatican", R.raw.emergency_alert_vatican);
        mapOfSounds.put("emergency_alert_ukraine", R.raw.emergency_alert_ukraine);
        mapOfSounds.put("emergency_alert_united_kingdom", R.raw.emergency_alert_united_kingdom);
        mapOfSounds.put("emergency_alert_zambia", R.raw.emergency_alert_zambia);
        mapOfSounds.put("air_raid_01", R.raw.air_raid_01);
        mapOfSounds.put("critical_alarm_01", R.raw.critical_alarm_01);
        mapOfSounds.put("critical_alarm_02", R.raw.critical_alarm_02);
        mapOfSounds.put("radio_static_01", R.raw.radio_static_01);
        mapOfSounds.put("radio_static_02", R.raw.radio_static_02);
        mapOfSounds.put("radio_static_03", R.raw.radio_static_03);
        mapOfSounds.put("radio_static_04", R.raw.radio_static_04);
        mapOfSounds.put("ship_general_alarm", R.raw.ship_general_alarm);
        mapOfSounds.put("silence_1_sec", R.raw.silence_1_sec);
        mapOfSounds.put("silence_5_sec", R.raw.silence_5_sec);
        mapOfSounds.put("tone_440_hz", R.raw.tone_440_hz);
        mapOfSounds.put("tone_500_hz", R.raw.tone_500_hz);
        mapOfSounds.put("tone_600_hz", R.raw.tone_600_hz);
        mapOfSounds.put("tone_700_hz", R.raw.tone_700_hz);
        mapOfSounds.put("tone_800_hz", R.raw.tone_800_hz);
        mapOfSounds.put("tone_900_hz", R.raw.tone_900_hz);
        mapOfSounds.put("tone_1000_hz", R.raw.tone_1000_hz);
        mapOfSounds.put("tone_bell", R.raw.tone_bell);
        mapOfSounds.put("tone_chord", R.raw.tone_chord);
        mapOfSounds.put("tone_out_of_control", R.raw.tone_out_of_control);
        mapOfSounds.put("tornado_warning_01", R.raw.tornado_warning_01);

        // Verify Permissions
        final Handler handler = new Handler(Looper.getMainLooper());
        // Rechecks ten seconds after launch, once the user has had time to answer the request made
        // above. If write access is still missing, it asks the page to show its own permissions
        // dialog.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!verifyStoragePermissions(MainActivity.this)) {
                    System.out.println("Showing Permissions Dialog");
                    webviewPost("myApp.showPermissionsDialog = true;");
                }
            }
        }, 10000);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Audio Setup - Stop Sounds from starting up automatically when opening the app
        stopAudioMain();
    }

    /**
     * Checks write access and asks for both storage permissions when it is missing. From API 33
     * (TIRAMISU) both reads are treated as granted, so nothing is requested there. The dialog
     * answers asynchronously, so the return value is the state at the moment of the call, not the
     * user's answer.
     */
    public static boolean verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        System.out.println("Permission to store: " + permission);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = PackageManager.PERMISSION_GRANTED;
        }

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            System.out.println("Requesting Permission OnCreate");
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }

        int afterCheck = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            afterCheck = PackageManager.PERMISSION_GRANTED;
        }

        return afterCheck == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Asks for READ_MEDIA_AUDIO whenever it is not granted. The caller gets no result back.
     */
    public void verifyReadMediaPermissions(Activity activity) {
        int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_AUDIO);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[] {Manifest.permission.READ_MEDIA_AUDIO},
                    1
            );
        }
    }

    /**
     * Runs a script in the page. Bridge methods run on a WebView background thread and
     * evaluateJavascript must be called on the UI thread, so the call is posted to the WebView.
     * Example: "myApp.setIsPlaying(false)" is evaluated as javascript:myApp.setIsPlaying(false).
     */
    public void webviewPost(final String commandToRun) {
        myWebView.post(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                myWebView.evaluateJavascript("javascript:" + commandToRun, null);
            }
        });
    }

    /**
     * Plays the item at currentPlaylistNumber and returns. Each kind's completion (player, voice
     * player, vibration timer or TTS onDone) calls this method again, so the list advances one
     * item per call. Example: for [sound, text, vibrate "500"], the sound's completion speaks the
     * text, TTS onDone starts a 500 ms vibration, and the timer's call finds index 3 and reports
     * playback stopped.
     */
    private void playAlertList() throws JSONException {
        isPlaying = true;
        System.out.println(availableLanguagesDict);
        System.out.println(currentLanguage);
        // Looks currentLanguage up in availableLanguagesDict, so getAvailableLanguages must have
        // run and the name must be a key, or getString throws. Underscores become hyphens to form
        // a tag: en_US becomes en-US.
        int setLanguageRC = tts.setLanguage(Locale.forLanguageTag(availableLanguagesDict.getString(currentLanguage).replace("_", "-")));
        System.out.println("SetLanguageRC: " + setLanguageRC);

        // End of list, and also where an empty playlist stops on the first call: the page is told
        // playback stopped.
        if (currentPlaylistNumber >= alertPlaylistLength) {
            isPlaying = false;
            webviewPost("myApp.setIsPlaying(" + isPlaying + ")");
            return;
        }

        JSONObject currentAlertItem = currentAlertPlaylistArray.getJSONObject(currentPlaylistNumber);
        String audioType = currentAlertItem.getString("type");
        String audioDetail = currentAlertItem.getString("detail");
        System.out.println(audioType);
        System.out.println(audioDetail);
        // Advanced before the item starts, so the completion callback picks up the next item.
        currentPlaylistNumber += 1;

        // For sound and customSound this only records what to play; the shared player code at the
        // end plays both.
        if (audioType.equals("sound")) {
            // Map the sound number to a specific sound
            currentSound = mapOfSounds.get(audioDetail);
        } else if (audioType.equals("customSound")) {
            currentSoundString = audioDetail;
        } else if (audioType.equals("voice")) {
            // A voice item plays from its file path on its own player, and prepare() blocks until
            // the file is ready. A file that throws IOException is skipped by moving straight to
            // the next item.
            try {
                mediaPlayerVoice.release();
                mediaPlayerVoice = new MediaPlayer();
                mediaPlayerVoice.setDataSource(audioDetail);
                mediaPlayerVoice.prepare(); // might take long! (for buffering, etc)
                mediaPlayerVoice.start();

                mediaPlayerVoice.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // Once finished, start next step
                        try {
                            playAlertList();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                return;
            } catch (IOException e) {
                Log.e("TAG", "Custom Voice failed to play", e);
                // Go on with the next step
                playAlertList();
                return;
            }
        } else if (audioType.equals("vibrate")) {
            // The detail is a duration in milliseconds. A value that is not an integer throws
            // NumberFormatException out of this method.
            int milliseconds = Integer.parseInt(audioDetail);

            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);

            // Vibrate and wait for the specified number of milliseconds
            long[] pattern = {0, milliseconds, 0, 0};

            // The waveform {0, ms, 0, 0} means no initial delay, then ms of vibration; the -1
            // means it does not repeat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                //deprecated in API 26
                v.vibrate(milliseconds);
            }

            // Once finished, start next step
            final Handler handler = new Handler();
            // The timer fires after the same duration as the vibration, so the next item starts as
            // the vibration ends. new Handler() uses the calling thread's looper.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        playAlertList();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, milliseconds);

            // Exit/return early because vibrate is not a sound you hear
            return;
        }  else if (audioType.equals("text")) {
            // QUEUE_FLUSH drops any speech still queued. The "PLAY_TTS" utterance's onDone, with
            // no save running, calls this method for the next item.
            int responseCode = tts.speak(audioDetail, TextToSpeech.QUEUE_FLUSH, null, "PLAY_TTS");
            System.out.println("RC: " + responseCode);

            // Return because the on complete happens in the listener automatically
            return;
        }

        // Only sound and customSound reach this point. The old player is released before a new one
        // is built from either the URI or the resource id.
        mediaPlayer.release();
        if (audioType.equals("customSound")) {
            mediaPlayer = MediaPlayer.create(this.getApplicationContext(), Uri.parse(currentSoundString));
        } else {
            System.out.println(currentSound);
            mediaPlayer = MediaPlayer.create(this.getApplicationContext(), currentSound);
        }

        mediaPlayer.start(); // no need to call prepare(); create() does that for you

        // Once finished, start next step
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    playAlertList();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Handles the two picker results by request code. Cancelled pickers and other codes, such as
     * the 0 used by openSavedMP3, are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // The picked image is decoded and rewritten as the app-private
            // imageDir/USER_IMAGE.jpg, replacing the previous one, and the page is told to reload
            // its background.
            if (requestCode == SELECT_PICTURE) {
                // Get the url of the image from data
                Uri selectedImageUri = data.getData();
                System.out.println(selectedImageUri);
                String path = selectedImageUri.getPath();
                System.out.println(path);

                if (null != selectedImageUri) {

                    Boolean gotBitmap = false;
                    Bitmap bitmap = null;

                    try (InputStream inputStream = getContentResolver().openInputStream(selectedImageUri)) {
                        if (inputStream == null) {
                            gotBitmap = false;
                        } else {
                            gotBitmap = true;
                            bitmap = BitmapFactory.decodeStream(inputStream);
                        }
                    } catch (IOException e) {
                        gotBitmap = false;
                    }

                    if (gotBitmap) {
                        ContextWrapper cw = new ContextWrapper(getApplicationContext());
                        // The app's private imageDir directory
                        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                        File path2 = new File(directory, "USER_IMAGE.jpg");

                        // Deleting first means the exists() check below passes and a fresh file is
                        // written even when an earlier image was there.
                        if (path2.exists()) {
                            boolean wasDeleted = path2.delete();
                            System.out.println("Deleting file " + wasDeleted);
                        }

                        if (!path2.exists()) {
                            Log.d("path", path2.toString());
                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(path2);
                                // Quality 100 is the highest JPEG setting; the image is re-encoded
                                // as JPEG whatever its original format.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                fos.flush();
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        webviewPost("myApp.updateBackgroundCustomImage()");
                    }
                }
            } else if (requestCode == SELECT_AUDIO) {
                // Get the url of the file from data
                Uri selectedFileUri = data.getData();
                System.out.println(selectedFileUri);
                String path = selectedFileUri.getPath();
                System.out.println(path);

                // Every import is copied to this same Downloads name, so it replaces the previous
                // import whatever the source format; the page receives this path.
                String tempFileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + "EAS_IMPORT_AUDIO.mp3";

                try {
                    // Copy the chosen audio into the Downloads folder
                    File tempFileToDelete = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "EAS_IMPORT_AUDIO.mp3");

                    if (tempFileToDelete.exists()) {
                        boolean wasDeleted = tempFileToDelete.delete();
                        System.out.println("Deleting file " + wasDeleted);
                    }

                    try (InputStream inputStream = getContentResolver().openInputStream(selectedFileUri); // Open an InputStream to the content URI.
                         OutputStream outputStream = new FileOutputStream(tempFileName)) {  // Create an OutputStream to write to the temporary file.
                        // Copies in 1 KB chunks until read returns no more bytes.
                        byte[] buffer = new byte[1024];  // Copy data from the InputStream to the OutputStream.
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    }

                    // The page is given the import only once it is copied
                    webviewPost("myApp.updateCustomAudio('" + tempFileName + "')");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Stops the sound player and any speech, then tells the page playback ended. onStart,
     * saveAlertList and saveAlertListStorage call it.
     */
    public void stopAudioMain() {
        mediaPlayer.stop();
        tts.stop();
        isPlaying = false;
        webviewPost("myApp.setIsPlaying(" + isPlaying + ")");
    }

    /**
     * Copies a file from the internal files dir into Downloads under the same name. On API 29 (Q)
     * and later it goes through a new MediaStore Downloads entry; earlier versions write the
     * public folder directly. A missing source or a failed insert only prints an error and
     * returns. mergeAudioPart2 uses it to publish the merged alert.
     */
    public static void copyFileToDownloads(Context context, String fileName) {
        try {
            // Find the file in app's internal storage
            File internalFile = new File(context.getFilesDir(), fileName);
            if (!internalFile.exists()) {
                System.err.println("Source file not found!");
                return;
            }

            // Open output stream to Downloads folder
            OutputStream outputStream;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Using MediaStore API for Android 10+
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                // Generic binary type; the display name keeps the file's own extension.
                values.put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream");
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

                Uri uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    System.err.println("Failed to create file in Downloads!");
                    return;
                }
                outputStream = context.getContentResolver().openOutputStream(uri);
            } else {
                // Legacy file saving for Android 9 and below
                File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File outputFile = new File(downloadsFolder, fileName);
                outputStream = new FileOutputStream(outputFile);
            }

            // Copy data
            FileInputStream inputStream = new FileInputStream(internalFile);
            byte[] buffer = new byte[1024];
            int len;
            // Copies in 1 KB chunks.
            while ((len = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }

            inputStream.close();
            outputStream.close();
            System.out.println("File copied successfully!");

        } catch (IOException e) {
            e.printStackTrace();
            System.err.println("Error copying file: " + e.getMessage());
        }
    }

    /**
     * Starts asynchronous synthesis of text into a WAV in the internal files dir, with fileName as
     * the utterance ID so the onDone listener can locate the file by that ID. On API 29 and later
     * it also creates a MediaStore Downloads entry with the same name, but synthesis writes only
     * the internal file.
     */
    public void saveTTSOutput(Context context, String text, String fileName, String ttsUniqueId) {
    try {
        File file;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Insert into MediaStore for Android 10+
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
            values.put(MediaStore.Downloads.MIME_TYPE, "audio/wav");
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

            Uri uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);

            if (uri == null) {
                System.out.println("Failed to create file in MediaStore.");
                return;
            }

            // Get file reference in app's internal storage (not in `Downloads`) for synthesizeToFile()
            file = new File(context.getFilesDir(), fileName);
        } else {
            // Older Android versions: the same internal file, where the merge and the conversion read it
            file = new File(context.getFilesDir(), fileName);
        }

        // Save TTS output as WAV first
        tts.synthesizeToFile(text, null, file, fileName);

        // Printed when synthesis is queued, before the file is complete.
        System.out.println("TTS file saved successfully: " + file.getAbsolutePath());

    } catch (Exception e) {
        e.printStackTrace();
    }
}

    /**
     * First half of an alert save, run on the worker thread started by saveAlertList. Built-in and
     * custom sounds are copied to EmergencyAlert_export_<index>.wav, text is queued for synthesis
     * as <millis>.wav, and voice recordings are used in place. Example: [sound, vibrate, text,
     * voice] queues three paths and sets numberOfSoundsInList to 3. With no text item,
     * mergeAudioPart2 runs at once; otherwise it waits for the TTS files.
     */
    public void mergeAudio() throws IOException, JSONException {
        // Marks a save as running so TTS onDone converts files instead of advancing playback.
        isSavingAudioList = true;
        isAudioListComplete = false;
        String outputFile = ""; //String of the file being exported
        Resources resources = getResources();
        boolean convertTTSComplete = true;
        filesToMerge = "";
        numberOfSoundsInList = 0;

        for (int x = 0; x < alertPlaylistLength; x++) {
            JSONObject currentAlertItem = currentAlertPlaylistArray.getJSONObject(x);
            String audioType = currentAlertItem.getString("type");
            String audioDetail = currentAlertItem.getString("detail");
            System.out.println(audioType);
            System.out.println(audioDetail);

            // Skip vibrate because it is not a sound you hear
            if (audioType.equals("vibrate")) {
                continue;
            }

            if (audioType.equals("sound") || audioType.equals("customSound")) {
                // Named by playlist index, so no two items in one save share a copy.
                outputFile = INTERNAL_FILES_DIR + "/EmergencyAlert_export_" + x +  ".wav";

                try {
                    InputStream inputStream;

                    if (audioType.equals("sound")) {
                        // Map the sound number to a specific sound
                        currentSound = mapOfSounds.get(audioDetail);
                        inputStream = resources.openRawResource(currentSound);
                    } else {
                        // Custom audio support
                        inputStream = getContentResolver().openInputStream(Uri.fromFile(new File(audioDetail)));
                    }

                    // openInputStream can return null; this ends the whole save here, before any
                    // merge.
                    if (inputStream == null) {
                        Log.e("FileCopy", "Error: Input stream is null.");
                        return;
                    }

                    // Create a destination file
                    File outputFileToCopy = new File(outputFile);

                    // Copy data from InputStream to OutputStream
                    try (FileOutputStream outputStream = new FileOutputStream(outputFileToCopy)) {
                        byte[] buffer = new byte[4096];
                        int bytesRead;

                        while ((bytesRead = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                    }

                    // Close InputStream
                    inputStream.close();
                    Log.d("FileCopy", "File copied successfully to " + outputFile);

                } catch (IOException e) {
                    Log.e("FileCopy", "Error copying file", e);
                    // A sound that can't be read is left out of the merge
                    continue;
                }

                System.out.println(outputFile);
            } else if (audioType.equals("text")) {
                // Export the TTS to a file using an instance of the TTS module
                convertTTSComplete = false;
                // Named by the current millisecond. The same name serves as the utterance ID that
                // onDone reports.
                String filename = System.currentTimeMillis() + ".wav"; //String of the file being exported

                outputFile = getFilesDir() + "/" + filename;  // This is the location of the wav file
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, filename);
                values.put(MediaStore.Downloads.MIME_TYPE, "audio/wav");
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

                // On API 29 and later this adds a Downloads entry named after the TTS file, as
                // saveTTSOutput does again. The audio itself goes to getFilesDir().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                }

                // Counted before the TTS can finish it
                pendingTTSConvert.add(filename);
                // Set before synthesis starts, so the first onDone already takes the save branch.
                isSavingTTS = true;

                saveTTSOutput(this, audioDetail, filename, filename);
            } else if (audioType.equals("voice")) {
                System.out.println(audioDetail);
                // Recorded voice files are merged from where they are, and mergeAudioPart2 keeps
                // them afterwards.
                outputFile = audioDetail;
            }

            // Add it to the files to merge!
            listOfFilesToMerge.add(outputFile);
            filesToMerge = filesToMerge + " -i " + outputFile;
            numberOfSoundsInList += 1;
            System.out.println("Running number of sounds: " + numberOfSoundsInList);
        }

        // Otherwise the merge runs once the TTS files are done
        if (convertTTSComplete) {
            mergeAudioPart2();
        } else {
            // On the UI thread, as the TTS listener's count: the TTS files may all be done already
            runOnUiThread(() -> {
                isAudioListComplete = true;
                // If some TTS files are still pending, the last onDone sees isAudioListComplete
                // and starts the merge instead.
                if (completedTTSConvert.size() == pendingTTSConvert.size()) {
                    mergeAudioPart2();
                }
            });
        }
    }

    /**
     * Second half of an alert save. With more than one input, it concatenates them into
     * EmergencyAlert_output_<seconds>.wav in the internal files dir and copies that file to
     * Downloads, where loadMP3List finds it by name. It then deletes the temporary inputs, resets
     * the save state, tells the page saving ended, shows a toast and reads the output's length. It
     * runs on the save thread or the UI thread, depending on whether text items were present.
     */
    public void mergeAudioPart2() {
        // Merge all the files together with ffmpeg
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

        String outputFileTemp = "EmergencyAlert_output_" + timestamp + ".wav";

        File file = new File(INTERNAL_FILES_DIR, outputFileTemp);

        outputFilenameMp3 = file.getAbsolutePath();

        System.out.println("Number of files to process: " + numberOfSoundsInList);
        System.out.println(listOfFilesToMerge);

        if (numberOfSoundsInList > 1) {
            List<String> ffmpegArguments = new ArrayList<String>();
            // The list keeps paths from earlier saves, so only its tail belongs to this one.
            // Example: 3 paths left from a previous save plus 2 now give size 5 and firstInput 3.
            int firstInput = listOfFilesToMerge.size() - numberOfSoundsInList;
            for (int x = firstInput; x < listOfFilesToMerge.size(); x++) {
                ffmpegArguments.add("-i");
                ffmpegArguments.add(listOfFilesToMerge.get(x));
            }
            ffmpegArguments.add("-filter_complex");
            // Example with two inputs: -i a.wav -i b.wav -filter_complex
            // [0:a][1:a]concat=n=2:v=0:a=1 out.wav, giving audio only, with no video stream.
            ffmpegArguments.add("[0:a][1:a]concat=n=" + numberOfSoundsInList + ":v=0:a=1");
            ffmpegArguments.add(outputFilenameMp3);
            // Runs synchronously, so the output exists before the copy below.
            FFmpegKit.executeWithArguments(ffmpegArguments.toArray(new String[0]));
            System.out.println("Files merged");


            copyFileToDownloads(this, file.getName());
        }

        // Walks the whole list, including paths from earlier saves that are already gone; the
        // exists() check skips those.
        for (int x = 0; x < listOfFilesToMerge.size(); x++) {
            // making the path of the file to be deleted
            File fileToDelete = new File(listOfFilesToMerge.get(x));

            // Recorded voice files are kept
            if (listOfFilesToMerge.get(x).contains("EAS_VOICE_")) {
                // Do nothing
            } else {
                if (fileToDelete.exists()) {
                    if (fileToDelete.delete())  // Here is real delete operation
                    {
                        System.out.println("file Deleted :" + listOfFilesToMerge.get(x));
                  } else {
                        System.out.println("file not Deleted :" + listOfFilesToMerge.get(x));
                    }
                }
            }

        }

        // Resets the counters and flags so the next save starts clean and TTS onDone goes back to
        // driving playback.
        completedTTSConvert.removeAll(completedTTSConvert);
        pendingTTSConvert.removeAll(pendingTTSConvert);
        isSavingAudioList = false;
        isSavingTTS = false;
        filesToMerge = "";

        webviewPost("myApp.setIsSavingAudio(" + isSavingAudioList + ")");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // One or zero audible items produce no output file, only this hint.
                if (numberOfSoundsInList > 1) {
                    if (!alsoSavingVideoAlertBoolean) {
                        Toast.makeText(getApplicationContext(), "Alert has been saved to: " + outputFilenameMp3, Toast.LENGTH_SHORT).show();
                    } else {
                        alsoSavingVideoAlertBoolean = false;
                    }
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "Please add more than 1 sound to the alert list to generate output.", Toast.LENGTH_LONG);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

        // Reads the output's duration in milliseconds and stores whole seconds; for example, 12480
        // ms becomes 12. When setDataSource or parsing fails, audioAlertLength keeps its previous
        // value.
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(outputFilenameMp3);
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            Log.v("time", time);
            long timeInMilliseconds = Long.parseLong(time);

            audioAlertLength = timeInMilliseconds / 1000;
            System.out.println(audioAlertLength);
        } catch (Exception e) {
            // This runs off the main thread, where no toast can be made
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(getApplicationContext(), "Unknown Error.  Please contact the developer. E1111", Toast.LENGTH_LONG);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.show();
                }
            });

            e.printStackTrace();
        }
    }

    /**
     * Concatenates the raw bytes of built-in sound resources into Downloads/test.mp3, and only
     * when that file does not exist yet. A text item is spoken and ends the method before anything
     * is written; other item types are left out.
     */
    public void mergeAudio_ORIG() throws IOException, JSONException {
        Resources resources = getResources();
        File src = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/test.mp3"); // test file
        Vector v = new Vector();

        for (int x = 0; x < alertPlaylistLength; x++) {
            JSONObject currentAlertItem = currentAlertPlaylistArray.getJSONObject(x);
            String audioType = currentAlertItem.getString("type");
            String audioDetail = currentAlertItem.getString("detail");
            System.out.println(audioType);
            System.out.println(audioDetail);

            if (audioType.equals("sound")) {
                // Map the sound number to a specific sound
                currentSound = mapOfSounds.get(audioDetail);

                v.add(resources.openRawResource(currentSound));
            } else if (audioType.equals("text")) {
                tts.speak(audioDetail, TextToSpeech.QUEUE_FLUSH, null, "PLAY_TTS");
                return;
            }

        }

        Enumeration e = v.elements();
        SequenceInputStream sistemp = new SequenceInputStream(e);
        FileOutputStream fos;

        if (!src.exists()) {
            fos = new FileOutputStream(src, true);

            int temp;
            // Copies one byte per read call from the chained resource streams.
            while ((temp = sistemp.read()) != -1) {
                fos.write(temp);
            }

            fos.close();
            sistemp.close();

            for (int i = 0; i < v.size(); i++)
                ((InputStream) v.get(i)).close();

            System.out.println("File Saved");
        }

    }

    public class JavaScriptInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        JavaScriptInterface(Context c) {
            mContext = c;
        }

        /**
         * True when the device reports a microphone feature.
         */
        @android.webkit.JavascriptInterface
        public boolean determineOptionalFeatures_Voice() {
            return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
        }

        /**
         * Stops and replaces the shared player with the named built-in sound; the key must be in
         * mapOfSounds.
         */
        @android.webkit.JavascriptInterface
        public String playSound(String audioType) throws IOException {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            int sound = mapOfSounds.get(audioType);
            mediaPlayer.release();
            mediaPlayer = MediaPlayer.create(getApplicationContext(), sound);
            mediaPlayer.start(); // no need to call prepare(); create() does that for you
            return "";
        }

        /**
         * Same as playSound, but builds the player from a URI string.
         */
        @android.webkit.JavascriptInterface
        public String playCustomSound(String audioPath) throws IOException {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            System.out.println(audioPath);
            mediaPlayer.release();
            mediaPlayer = MediaPlayer.create(getApplicationContext(), Uri.parse(audioPath));
            mediaPlayer.start(); // no need to call prepare(); create() does that for you
            return "";
        }

        /**
         * Unlike the playlist vibrate step, this first checks for a vibrator and the VIBRATE
         * permission, and only logs when either is missing.
         */
        @android.webkit.JavascriptInterface
        public void playVibrate(int milliseconds) {
            System.out.println("Vibrating");

            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);

            // Vibrate and wait for the specified number of milliseconds
            long[] pattern = {0, milliseconds, 0, 0};

            if (v != null && ContextCompat.checkSelfPermission(mContext, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                //do vibration
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createWaveform(pattern, -1));
                } else {
                    v.vibrate(milliseconds);
                }
            } else {
                // No vibrator or no permission to vibrate
                Log.e("Vibration", "Vibration permission not granted!");
            }
        }

        @android.webkit.JavascriptInterface
        public boolean isTTSEngineLoaded() {
            System.out.println("Is TTS loaded?:" + isTTSEngineLoaded);
            return isTTSEngineLoaded;
        }

        /**
         * True on even launch counts unless the user opted out. Example: launch 6 returns true and
         * launch 7 returns false.
         */
        @android.webkit.JavascriptInterface
        public boolean showReview() {
            System.out.println("Current Launch Count:" + launchCount);
            if (dontShowMeReviewAgain) {
                return false;
            }

            if (launchCount % 2 == 0) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Same rule as showReview, with its own opt-out flag.
         */
        @android.webkit.JavascriptInterface
        public boolean showCMSStudiosAd() {
            System.out.println("Current Launch Count:" + launchCount);
            if (dontShowMeCMSStudiosAdAgain) {
                return false;
            }

            if (launchCount % 2 == 0) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * True until the opt-out stored by dontShowMeDisclaimerAgain is read at a later launch.
         */
        @android.webkit.JavascriptInterface
        public boolean showDisclaimer() {
            if (dontShowMeDisclaimerAgain) {
                return false;
            }

            return true;
        }

        /**
         * Stores the opt-out. showReview reads the field set in onCreate, so the opt-out applies
         * from the next launch.
         */
        @android.webkit.JavascriptInterface
        public void dontShowMeReviewAgain() {
            editor.putBoolean("dontShowMeReviewAgain", true);
            editor.apply();
            System.out.println("dontShowMeReviewAgain: " + dontShowMeReviewAgain);
        }

        @android.webkit.JavascriptInterface
        public void dontShowMeCMSStudiosAdAgain() {
            editor.putBoolean("dontShowMeCMSStudiosAdAgain", true);
            editor.apply();
            System.out.println("dontShowMeCMSStudiosAdAgain: " + dontShowMeCMSStudiosAdAgain);
        }

        @android.webkit.JavascriptInterface
        public void dontShowMeDisclaimerAgain() {
            editor.putBoolean("dontShowMeDisclaimerAgain", true);
            editor.apply();
            System.out.println("dontShowMeDisclaimerAgain: " + dontShowMeDisclaimerAgain);
        }

        /**
         * Builds one line such as "AppVersion: 79; SDK: 34 (<release>); Device: <model>" from a
         * fixed version code and the Build fields.
         */
        @android.webkit.JavascriptInterface
        public String getDeviceStats() {
            String appVersion = "AppVersion: " + Integer.toString(79);
            String SDKVersionString = android.os.Build.VERSION.RELEASE;
            String SDKVersion = "SDK: " + android.os.Build.VERSION.SDK_INT + " (" + SDKVersionString + ")";
            String deviceType = "Device: " + android.os.Build.MODEL;

            return appVersion + "; " + SDKVersion + "; " + deviceType;
        }

        /**
         * Lets the page poll the playback state kept by playAlertList and the stop methods.
         */
        @android.webkit.JavascriptInterface
        public boolean isPlaying() {
            return isPlaying;
        }

        /**
         * Previews one text. The settings JSON needs numeric pitch and rate and a language name
         * that is a key of availableLanguagesDict. Parsed values stay in the fields, so later
         * playlist speech uses this pitch and rate. A malformed settings object returns "" without
         * speaking.
         */
        @android.webkit.JavascriptInterface
        public String playTTS(String audioDetail, String ttsInfoJson) throws JSONException {
            try {
                MainActivity.this.ttsInfo = new JSONObject(ttsInfoJson);
                ttsPitch = ttsInfo.getDouble("pitch");
                ttsRate = ttsInfo.getDouble("rate");
                currentLanguage = ttsInfo.getString("language");
                System.out.println(currentLanguage);

            } catch (Exception e) {
                System.out.println("ERROR");
                System.out.println(e);
                return "";
            }

            tts.setLanguage(Locale.forLanguageTag(availableLanguagesDict.getString(currentLanguage).replace("_", "-")));
            tts.setPitch((float) ttsPitch);
            tts.setSpeechRate((float) ttsRate);
            // Uses the playback utterance ID, so its onDone goes through the same branch as
            // playlist speech.
            tts.speak(audioDetail, TextToSpeech.QUEUE_FLUSH, null, "PLAY_TTS");
            return "";
        }

        /**
         * Starts a save of the given playlist. It stops playback, counts toward an interstitial,
         * stores the playlist in the shared fields, and runs mergeAudio on a new thread, returning
         * at once. A videoExport of "FALSE" means a plain save; any other value suppresses the
         * saved-path toast. The page learns the save has ended through myApp.setIsSavingAudio.
         */
        @android.webkit.JavascriptInterface
        public String saveAlertList(String playlist, String videoExport) throws JSONException {
            stopAudioMain();
            if (videoExport.equals("FALSE")) {
                alsoSavingVideoAlertBoolean = false;
            } else {
                alsoSavingVideoAlertBoolean = true;
            }

            loadInterstitialAd();

            try {
                // The page sends {"items":[...]}, and only the items array is used afterwards.
                currentAlertPlaylist = new JSONObject(playlist);
                currentAlertPlaylistArray = currentAlertPlaylist.getJSONArray("items");
                System.out.println(currentAlertPlaylistArray);
                alertPlaylistLength = currentAlertPlaylistArray.length();
            } catch (Exception e) {
                System.out.println("ERROR");
                System.out.println(e);
                return "";
            }

            // Merge the audio off the calling thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mergeAudio();
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            return "";
        }

        /**
         * Replaces the playlist and language, and starts from the first item only when nothing is
         * playing. During playback the running sequence continues at its current index in the new
         * list.
         */
        @android.webkit.JavascriptInterface
        public String playAlert(String playlist, String language) throws JSONException {
            try {
                currentAlertPlaylist = new JSONObject(playlist);
                currentAlertPlaylistArray = currentAlertPlaylist.getJSONArray("items");
                System.out.println(currentAlertPlaylistArray);
                alertPlaylistLength = currentAlertPlaylistArray.length();
                currentLanguage = language;
            } catch (Exception e) {
                System.out.println("ERROR");
                System.out.println(e);
                return "";
            }

            if (!isPlaying) {
                currentPlaylistNumber = 0;
                playAlertList();
            }

            return "";
        }

        /**
         * Same steps as stopAudioMain.
         */
        @android.webkit.JavascriptInterface
        public void stopAlert() {
            mediaPlayer.stop();
            tts.stop();
            isPlaying = false;
            webviewPost("myApp.setIsPlaying(" + isPlaying + ")");
        }

        /**
         * Appends the playlist's items array as one new entry of the stored list and writes the
         * list back. Example: stored {'item':[[a,b]]} plus items [c] becomes {'item':
         * [[a,b],[c]]}. It also replaces the shared playlist fields, and returns an empty string
         * on success and on bad input alike.
         */
        @android.webkit.JavascriptInterface
        public String saveAlertListStorage(String newAdditionalAlert) throws JSONException {
            stopAudioMain();
            savedAlertsStorage = sharedPreferences.getString("savedAlerts", "{'item':[]}");
            JSONObject alertsList = new JSONObject(savedAlertsStorage);
            JSONArray alertsListArray;
            System.out.println(alertsList);

            try {
                alertsListArray = alertsList.getJSONArray("item");
            } catch (Exception e) {
                System.out.println("ERROR");
                System.out.println(e);
                return "";
            }

            try {
                currentAlertPlaylist = new JSONObject(newAdditionalAlert);
                currentAlertPlaylistArray = currentAlertPlaylist.getJSONArray("items");
                System.out.println(currentAlertPlaylistArray);
                alertPlaylistLength = currentAlertPlaylistArray.length();
            } catch (Exception e) {
                System.out.println("ERROR1");
                System.out.println(e);
                return "";
            }

            // put adds the whole items array as a single element, nesting it rather than merging
            // in its items.
            alertsListArray.put(currentAlertPlaylistArray);
            System.out.println(alertsListArray);

            // Wrapped by hand in the same {'item': ...} shape the defaults use; org.json accepts
            // the single quotes when this is read back.
            editor.putString("savedAlerts", "{'item': " + alertsListArray.toString() + "}");
            editor.apply();

            return "";
        }

        /**
         * Returns the stored array of saved alerts as JSON text: "[]" when none were saved, and ""
         * if the stored value has no item array.
         */
        @android.webkit.JavascriptInterface
        public String loadAlertListStorage() throws JSONException {
            savedAlertsStorage = sharedPreferences.getString("savedAlerts", "{'item':[]}");
            JSONObject alertsList = new JSONObject(savedAlertsStorage);
            JSONArray alertsListArray;
            System.out.println(alertsList);

            try {
                alertsListArray = alertsList.getJSONArray("item");
            } catch (Exception e) {
                System.out.println("ERROR");
                System.out.println(e);
                return "";
            }

            return alertsListArray.toString();
        }

        /**
         * Besides the stored list, this overwrites currentAlertPlaylistArray and
         * alertPlaylistLength, which playback and saving read, with the saved-alerts array.
         */
        @android.webkit.JavascriptInterface
        public void deleteAlertListStorage(String remainingAlerts) throws JSONException {
            // Replaces the stored alerts with the given list
            System.out.println(remainingAlerts);
            currentAlertPlaylistArray = new JSONArray(remainingAlerts);

            try {
                currentAlertPlaylistArray = new JSONArray(remainingAlerts);
                System.out.println(currentAlertPlaylistArray);
                alertPlaylistLength = currentAlertPlaylistArray.length();
            } catch (Exception e) {
                System.out.println("ERROR1");
                System.out.println(e);
                return;
            }

            editor.putString("savedAlerts", "{'item': " + currentAlertPlaylistArray.toString() + "}");
            editor.apply();
        }

        /**
         * When simulationAlert is "FALSE", this opens the fullscreen screen for the orientation
         * with the videoCode. Any other value opens the recorder screen, which also gets
         * audioAlertLength and outputFilenameMp3 from the last finished save. Either way, onResume
         * triggers an interstitial on return.
         */
        @android.webkit.JavascriptInterface
        public void loadFullscreen(String videoCode, String simulationAlert, String orientation) {
            System.out.println(orientation);
            if (simulationAlert.equals("FALSE")) {
                Intent FullScreenIntent;

                if (orientation.equals("landscape")) {
                    System.out.println("Show landscape");
                    FullScreenIntent = new Intent(MainActivity.this, FullScreenActivity_Landscape.class);
                } else {
                    System.out.println("Show portrait");
                    FullScreenIntent = new Intent(MainActivity.this, FullScreenActivity_Portrait.class);
                }

                FullScreenIntent.putExtra("videoCode", videoCode);
                System.out.println(videoCode);

                startActivity(FullScreenIntent);
            } else {
                System.out.println("Start Recording Video");

                Intent ScreenRecorderIntent;

                if (orientation.equals("landscape")) {
                    ScreenRecorderIntent = new Intent(MainActivity.this, ScreenRecorder_Landscape.class);
                } else {
                    ScreenRecorderIntent = new Intent(MainActivity.this, ScreenRecorder_Portrait.class);
                }

                ScreenRecorderIntent.putExtra("videoCode", videoCode);
                ScreenRecorderIntent.putExtra("audioAlertLength", audioAlertLength);
                ScreenRecorderIntent.putExtra("outputFilenameMp3", outputFilenameMp3);
                startActivity(ScreenRecorderIntent);
            }
            previousActivityFullscreen = true;
        }

        /**
         * Lists Downloads files whose names contain EmergencyAlert_output, the name
         * mergeAudioPart2 gives its copies, as [{"filename":..., "filepath":...}].
         */
        @android.webkit.JavascriptInterface
        public String loadMP3List() throws JSONException {
            JSONArray MP3List = new JSONArray();

            String path = String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));

            File directory = new File(path);
            File[] files = directory.listFiles();
            // listFiles returns null when the folder cannot be read, which gives "[]".
            if (files == null) {
                return MP3List.toString();
            }

            Log.d("Files", "Size: "+ files.length);
            for (int i = 0; i < files.length; i++)
            {
                // Only showing exported alerts
                if (files[i].getName().contains("EmergencyAlert_output")) {
                    JSONObject newMP3Item = new JSONObject();
                    newMP3Item.put("filename", files[i].getName());
                    newMP3Item.put("filepath",  path + "/" + files[i].getName());
                    Log.d("Files", "FileName:" + files[i].getName());
                    MP3List.put(newMP3Item);
                }
            }


            return MP3List.toString();
        }

        /**
         * Same as playCustomSound, for a path from loadMP3List.
         */
        @android.webkit.JavascriptInterface
        public String playSavedMP3(String audioPath) throws IOException {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            mediaPlayer.release();
            mediaPlayer = MediaPlayer.create(getApplicationContext(), Uri.parse(audioPath));
            mediaPlayer.start(); // no need to call prepare(); create() does that for you
            return "";
        }

        /**
         * Opens the system document picker, passing the Downloads path as the initial-location
         * extra. Its request code 0 has no branch in onActivityResult, so this activity does
         * nothing with the chosen file.
         */
        @android.webkit.JavascriptInterface
        public String openSavedMP3(String audioPath) throws IOException {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");

            //open location of Download folder
            String uri = Uri.parse(String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))) + "/";
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);

            startActivityForResult(intent,0);

            return "";
        }

        /**
         * Posts a notification now or schedules it. scheduledTime must match yyyy-MM-dd - HH:mm in
         * the default time zone, or ParseException is thrown before anything is posted.
         * vibrationPattern is list text such as "[0, 500, 200]", which gives {0, 500, 200}; empty
         * text gives {0}. chosenSound is a mapOfSounds key, or empty for the silent sound. A
         * scheduleAlarm of "FALSE" posts at once with id 0, replacing the previous immediate
         * notification; any other value hands the time and builder to alarmSchedulerInstance.
         */
        @android.webkit.JavascriptInterface
        public void startNotification(String title, String contentText, String vibrationPattern, String chosenSound, String scheduledTime, String scheduleAlarm) throws ParseException {
            // Get Permission
            int permissionPostNotification = ContextCompat.checkSelfPermission(mContext, Manifest.permission.POST_NOTIFICATIONS);
            System.out.println("Post Notification Permissions: " + permissionPostNotification);
            // The request is asynchronous; the notification is still built and sent in this call
            // whatever the answer.
            if (permissionPostNotification != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        MainActivity.this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS
                        }, 1);
            }

            String dateFormat = "yyyy-MM-dd - HH:mm";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat);
            Date date = simpleDateFormat.parse(scheduledTime);

            long timeInMilliseconds = date.getTime();

            System.out.println(scheduleAlarm);
            System.out.println("Current Timestamp:" + timeInMilliseconds);

            String timeString = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new java.util.Date());
            // Creates a channel per call, named by the current time to the second. On API 26 and
            // later a channel's sound and vibration cannot change once it exists, so a new channel
            // lets each notification carry its own.
            String channelId = "EAS Alert " + timeString;
            String channelName = "EAS Alert " + timeString;
            long[] vibrationPatternFinal;

            System.out.println(vibrationPattern);
            String VibrationPatternStringFinal = vibrationPattern.replaceAll("\\[","").replaceAll("\\]","").replaceAll(" ","");
            List<String> myList = new ArrayList<String>(Arrays.asList(VibrationPatternStringFinal.split(",")));
            List<Integer> myListNo = new ArrayList<Integer>();

            if (VibrationPatternStringFinal.equals("")) {
                vibrationPatternFinal = new long[]{0};
            } else {
                for (String s : myList) {
                    // Integer.parseInt throws NumberFormatException for any non-numeric element,
                    // which ends the call.
                    myListNo.add(Integer.parseInt(s));
                }

                System.out.println(myListNo);
                vibrationPatternFinal = new long[myListNo.size()];
                for (int i = 0; i < myListNo.size(); i++) {
                    vibrationPatternFinal[i] = myListNo.get(i);
                }

                System.out.println(vibrationPatternFinal);
            }

            int notificationSound = R.raw.silence_1_sec; // Silent unless a sound was chosen

            if (!chosenSound.equals("")) {
                notificationSound = mapOfSounds.get(chosenSound);
            }

            Uri alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getApplicationContext().getPackageName() + "/" + notificationSound);

            NotificationManager mNotifyMgr = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent contentIntent;

            Intent appIntent = new Intent(getApplicationContext(),MainActivity.class);

            // From API 31 (S) a mutability flag is required; older versions use a one-shot
            // immutable intent. Both reopen this activity with request code 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                contentIntent = PendingIntent.getActivity(MainActivity.this, 0, appIntent, PendingIntent.FLAG_MUTABLE);
            } else {
                contentIntent = PendingIntent.getActivity(MainActivity.this, 0, appIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            }

            // On API 26 and later, sound, vibration and lights come from the channel; the
            // builder's own settings below serve older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                notificationChannel.setLightColor(Color.GRAY);
                notificationChannel.enableLights(true);
                notificationChannel.setDescription("These notifications are used with the Fake EAS Simulator app");
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION) .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                notificationChannel.setSound(alarmSound, audioAttributes);
                notificationChannel.enableVibration(true);
                notificationChannel.enableLights(true);

                notificationChannel.setVibrationPattern(vibrationPatternFinal);

                if (mNotifyMgr != null) {
                    mNotifyMgr.createNotificationChannel(notificationChannel);
                }
            }

            NotificationCompat.Builder builder  = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(contentText)
                    .setVibrate(vibrationPatternFinal)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSound(alarmSound)
                    .setAutoCancel(true);

            builder.setContentIntent(contentIntent);

            if (scheduleAlarm.equals("FALSE")) {
                // Immediately show the notification
                mNotifyMgr.notify(0, builder.build());
            } else {
                // Scheduling counts toward an interstitial, as a save does.
                loadInterstitialAd();

                // Schedule the notification for a later Date/Time
                alarmSchedulerInstance.scheduleNotification(getApplicationContext(), timeInMilliseconds, channelId, builder);
                CharSequence text = "Android Alert Notification has been scheduled!";
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(getApplicationContext(), text, duration);
                toast.show();
            }
        }

        /**
         * Starts recording through voiceRecordInstance with globalTsStart. When it returns false,
         * the page is told to show its permissions dialog and clear its recording state, and
         * recording is stopped.
         */
        @android.webkit.JavascriptInterface
        public void startRecording() {
            System.out.println("Start Recording");
            boolean hasPermissions = voiceRecordInstance.startRecording(getApplicationContext(), MainActivity.this, globalTsStart);
            if (hasPermissions == false) {
                System.out.println("Showing Permissions Dialog - Recording");
                webviewPost("myApp.showPermissionsDialog = true;");
                webviewPost("myApp.isRecordingVoice = false;");
                stopRecording();
            }
        }

        @android.webkit.JavascriptInterface
        public void stopRecording() {
            System.out.println("Stop Recording");
            voiceRecordInstance.stopRecording(getApplicationContext(), MainActivity.this);
        }

        @android.webkit.JavascriptInterface
        public void startPlaybackRecording() {
            System.out.println("Start Playback Recording");
            voiceRecordInstance.startPlaybackRecording(getApplicationContext(), MainActivity.this);
        }

        @android.webkit.JavascriptInterface
        public void stopPlaybackRecording() {
            System.out.println("Stop Playback Recording");
            voiceRecordInstance.stopPlaybackRecording(getApplicationContext(), MainActivity.this);
        }

        /**
         * Returns Downloads/EAS_VOICE_<globalTsStart>.aac. mergeAudioPart2 keeps any merge input
         * whose path contains EAS_VOICE_, so recordings survive a save.
         */
        @android.webkit.JavascriptInterface
        public String getVoicePath() {
            System.out.println("Getting Custom Voice Path");
            String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
            return dirPath + "EAS_VOICE_" + globalTsStart + ".aac";
        }

        /**
         * Opens the system share chooser with a fixed text message.
         */
        @android.webkit.JavascriptInterface
        public void shareApp() {
            System.out.println("Sharing App");

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT,"Check out this cool app, Fake EAS Simulator!\n https://play.google.com/store/apps/details?id=com.seltara.cms.emergencyalertsystemsimulator");
            sendIntent.setType("text/plain");

            Intent shareIntent = Intent.createChooser(sendIntent, null);
            startActivity(shareIntent);
        }

        @android.webkit.JavascriptInterface
        public String getBuildVariant() {
            System.out.println("Getting Build Variant: googleplay");
            return "googleplay";
        }

        /**
         * Returns the version name stored by the previous run, or SAME VERSION AS LAST TIME when
         * it equals 2.51, and records 2.51 for the next run. A fresh install has nothing stored,
         * so the default 2.51 gives the same-version answer.
         */
        @android.webkit.JavascriptInterface
        public String getPreviousAppVersionName() {
            editor.putString("previousAppVersionName", "2.51");
            editor.apply();


            if (previousAppVersionName.equals("2.51")) {
                previousAppVersionName = "SAME VERSION AS LAST TIME";
            }

            System.out.println("Previous App Version Name: " + previousAppVersionName);
            return previousAppVersionName;
        }

        /**
         * The result arrives in onActivityResult under SELECT_PICTURE.
         */
        @android.webkit.JavascriptInterface
        public void chooseBackgroundCustomImage() {
            // select a file
            Intent photoIntent = new Intent(Intent.ACTION_GET_CONTENT);
            photoIntent.setType("image/*");
            photoIntent = Intent.createChooser(photoIntent, "Choose a file");
            startActivityForResult(photoIntent, SELECT_PICTURE);
        }

        /**
         * The result arrives in onActivityResult under SELECT_AUDIO.
         */
        @android.webkit.JavascriptInterface
        public void chooseCustomAudio() {
            Intent audioIntent = new Intent(Intent.ACTION_GET_CONTENT);
            audioIntent.setType("audio/*");
            audioIntent = Intent.createChooser(audioIntent, "Choose a file");
            startActivityForResult(audioIntent, SELECT_AUDIO);
        }

        /**
         * Builds availableLanguagesDict from the engine's locales, keyed by display name, and
         * returns it as JSON text. Locales with the same display name, such as two English
         * variants, share a key, so the one met last in the set wins. It must run before
         * playAlertList or playTTS, which look names up here.
         */
        @android.webkit.JavascriptInterface
        public String getAvailableLanguages() throws JSONException {
            Set<Locale> availableLanguages = tts.getAvailableLanguages();
            availableLanguagesDict = new JSONObject();
            System.out.println(availableLanguages);

            for (Locale language : availableLanguages) {
                String languageName = language.getDisplayLanguage();

                // Skip a couple that crash the app
                if (languageName.equals("Albanian") || languageName.equals("Bosnian")|| languageName.equals("Croatian")||languageName.equals("Swahili")||languageName.equals("Welsh")) {
                    continue;
                }

                try {
                    availableLanguagesDict.put(languageName, language.toString());
                } catch (Exception e) {
                    System.out.print(e);
                }
            }

            return availableLanguagesDict.toString();
        }

        /**
         * Opens the system text-to-speech settings through its action string, in a new task.
         */
        @android.webkit.JavascriptInterface
        public void openTTSSettings() {
            Intent intent = new Intent();
            intent.setAction("com.android.settings.TTS_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }

        /**
         * Opens this app's details page in system settings, where permissions can be granted.
         */
        @android.webkit.JavascriptInterface
        public void openPermissionsSettings() {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }

        /**
         * Lets the page trigger the every-other-call interstitial rule directly.
         */
        @android.webkit.JavascriptInterface
        public void loadInterstitialAd_Helper() {
            loadInterstitialAd();
        }
    }

    /**
     * The first press asks the page to drop its current screen, sends it an escape, and arms a
     * one-second window. A second press inside that window does the normal back action. Example:
     * presses 0.4 s apart exit, while presses 1.5 s apart each count as a first press.
     */
    @Override public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        webviewPost("myApp.deleteScreenFromList()");
        doubleBackToExitPressedOnce = true;

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 1000);
        System.out.println("BACK");
        // A javascript: URL runs the script in the page, as webviewPost does, but directly on this
        // UI thread.
        myWebView.loadUrl("javascript:sendEscape()");
    }

    /**
     * Keeps the page's history and state across activity recreation; onRestoreInstanceState puts
     * them back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        myWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        myWebView.restoreState(savedInstanceState);
    }

    /**
     * Triggers the every-other-call interstitial on return from a fullscreen or recorder screen.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (previousActivityFullscreen) {
            loadInterstitialAd();
            previousActivityFullscreen = false;
        }
    }

    /**
     * Banner callbacks; only load failures are logged.
     */
    private static class UnityBannerListener implements BannerView.IListener {
        @Override
        public void onBannerLoaded(BannerView bannerAdView) {

        }

        @Override
        public void onBannerClick(BannerView bannerAdView) {

        }

        @Override
        public void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo) {
            Log.d("SupportTest", "Banner Error" + errorInfo);
        }

        @Override
        public void onBannerLeftApplication(BannerView bannerAdView) {

        }

        @Override
        public void onBannerShown(BannerView bannerAdView) {

        }
    }

    /**
     * Counts every trigger and acts only on even counts: when an ad is loaded, calls 1, 3 and 5
     * show it (counts 0, 2 and 4) and calls 2 and 4 do not. The show is posted to the UI thread
     * because callers include bridge methods on a WebView thread. With no loaded ad, the trigger
     * is only logged.
     */
    public void loadInterstitialAd() {
        saveInterstitalCount += 1;
        if (saveInterstitalCount % 2 == 0) {
            System.out.println("AAAAAAAAAA");

            if (mInterstitialAd != null) {
                myWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mInterstitialAd.show(MainActivity.this);
                    }
                });
            } else {
                Log.d("TAG", "The interstitial ad wasn't ready yet.");
            }
        }
    }

    /**
     * Starts the Unity Ads SDK with test mode off, adds a 320x50 bottom banner to the UnityAdView
     * container, then loads it.
     */
    public void createUnityAds() {
        UnityAds.initialize(MainActivity.this, unityGameID , false, null);

        // Create our Unity Banner View
        BannerView bottomBanner = new BannerView(this, bannerPlacement, new UnityBannerSize(320, 50));

        // Set the listener on the BannerView
        bottomBanner.setListener(bannerListener);

        // Create Relative Layout and add our BannerView
        RelativeLayout bannerContainer = findViewById(R.id.UnityAdView);
        bannerContainer.addView(bottomBanner);

        // Finally Load the Ad into BannerView
        bottomBanner.load();
    }

    /**
     * Builds a banner with the same placement and size, without attaching or loading it.
     */
    BannerView SetUpBanner() {
        return new BannerView(this, bannerPlacement, new UnityBannerSize(320, 50));
    }

    /**
     * Initializes the Google Mobile Ads SDK and loads one interstitial into mInterstitialAd
     * through the callback. With interstitalOnly false, it also loads a banner into adView using
     * the same request and brings it to the front.
     */
    public void createAds(boolean interstitalOnly) {
        // Initialize the Google Mobile Ads SDK
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,"YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID", adRequest, new InterstitialAdLoadCallback() {
            private static final String TAG = "";

            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until
                // an ad is loaded.
                mInterstitialAd = interstitialAd;
                Log.i(TAG, "onAdLoaded");
            }
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.i(TAG, loadAdError.getMessage());
                mInterstitialAd = null;
            }
        });

        if (!interstitalOnly) {
            // Create Mobile Ads - BANNER Ad
            AdView mAdView = findViewById(R.id.adView);
            mAdView.loadAd(adRequest);

            mAdView.bringToFront();

            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdClicked() {
                    // Code to be executed when the user clicks on an ad.
                }

                @Override
                public void onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                    // Code to be executed when an ad request fails.
                    Log.d("mAdView", "onAdFailedToLoad. But why? " + adError);
                }

                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                }

                @Override
                public void onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                }
            });
        }
    }
}
