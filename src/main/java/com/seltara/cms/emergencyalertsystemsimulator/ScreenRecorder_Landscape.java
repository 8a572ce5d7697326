/*
 * Shows an alert page full screen in a WebView, records the screen without sound, and merges that
 * recording with a separate audio file into a timestamped MP4 in Downloads. onCreate builds the
 * view and the recorder, then calls startScreenRecording, which asks for screen-capture permission
 * and sets the length and file name. onActivityResult loads the page, sends it the alert code from
 * the intent once loaded, and starts recording 2 seconds later. When HBRecorder reports
 * completion, HBRecorderOnComplete runs FFmpeg on a worker thread 5 seconds later and deletes the
 * raw video only if the merge succeeds.
 */
package com.seltara.cms.emergencyalertsystemsimulator;

import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.ReturnCode;
import com.hbisoft.hbrecorder.HBRecorder;
import com.hbisoft.hbrecorder.HBRecorderListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScreenRecorder_Landscape extends AppCompatActivity implements HBRecorderListener {
    private HBRecorder hbRecorder;
    /**
     * Must match the check in onActivityResult; it tags the permission request launched by
     * startScreenRecording.
     */
    private static final int SCREEN_RECORD_REQUEST_CODE = 0;
    /**
     * Set in onCreate and used again in onActivityResult and its WebViewClient, so onCreate must
     * run first.
     */
    WebView myWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_view);
        hideSystemBars();
        getSupportActionBar().hide();

        myWebView = findViewById(R.id.webviewFullscreen);

        myWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        myWebView.getSettings().setJavaScriptEnabled(true);
        // These file-access settings allow the page, which is loaded from a file URL, to reach
        // other local files.
        myWebView.getSettings().setAllowFileAccessFromFileURLs(true);
        myWebView.getSettings().setAllowFileAccess(true);
        // Page scripts reach the interface object through the global name "Android".
        myWebView.addJavascriptInterface(new FullScreenActivity_Landscape.JavaScriptInterface(this), "Android");
        myWebView.getSettings().setBuiltInZoomControls(false);
        myWebView.getSettings().setDisplayZoomControls(false);

        //Initialize HBRecorder
        hbRecorder = new HBRecorder(this, this);

        // The recorder is created just above because startScreenRecording sets its duration and
        // file name.
        startScreenRecording();
    }

    @Override
    public void HBRecorderOnStart() {
        System.out.println("HBRecorderOnStart()");
    }

    @Override
    public void HBRecorderOnResume() {
        System.out.println("HBRecorder resumed.");
    }

    @Override
    public void HBRecorderOnPause() {

    }

    @Override
    public void HBRecorderOnComplete() {
        System.out.println("HBRecorderOnComplete()");
        // finish() only asks for the activity to close. The rest of this method and the delayed
        // merge still run.
        finish();
        String videoFilename = hbRecorder.getFilePath();

        // This audio path comes from the intent, and FFmpeg uses it as the second input.
        String audioFilename = getIntent().getStringExtra("outputFilenameMp3");
        // Get current time and date to append to final MP4 file output
        Date d = new Date();
        SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy_HH_mm_ss");
        String date = f.format(d);

        // The final name follows the same pattern as the raw file, FAKE_EAS_VIDEO_FINAL_ plus
        // dd-MM-yyyy_HH_mm_ss plus .mp4, so two merges within one second write to the same path.
        String finalOutputFilename = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/FAKE_EAS_VIDEO_FINAL_"+ date + ".mp4";

        //Merge video & audio. FFmpeg is used.
        Handler handler = new Handler();
        // The merge starts 5 seconds after HBRecorder reports completion. The handler belongs to
        // the thread that created it, and the worker thread posts its toasts back through it.
        handler.postDelayed(new Runnable() {
            public void run() {
                System.out.println(audioFilename);
                System.out.println(videoFilename);
                System.out.println(finalOutputFilename);
                // The merge runs off the main thread, so that a long video doesn't freeze the app
                new Thread(() -> {
                    // executeWithArguments blocks until FFmpeg exits. The video stream is copied
                    // without re-encoding and the audio is encoded to AAC. No -shortest option is
                    // given, so the output runs as long as the longer input.
                    FFmpegSession session = FFmpegKit.executeWithArguments(new String[]{"-i", videoFilename, "-i", audioFilename, "-c:v", "copy", "-c:a", "aac", finalOutputFilename});
                    if (!ReturnCode.isSuccess(session.getReturnCode())) {
                        // The raw recording is kept, so that the video isn't lost
                        handler.post(() -> Toast.makeText(getApplicationContext(), "Alert video could not be saved. The recording is kept at: " + videoFilename, Toast.LENGTH_LONG).show());
                        return;
                    }
                    // A toast can't be shown from the worker thread, so it is posted to the
                    // handler's thread.
                    handler.post(() -> Toast.makeText(getApplicationContext(), "Alert has been saved to: " + finalOutputFilename, Toast.LENGTH_SHORT).show());

                    // The raw recording is removed only on this success path. If the delete fails,
                    // it is only logged.
                    File fdelete = new File(videoFilename);
                    if (fdelete.exists()) {
                        if (fdelete.delete()) {
                            System.out.println("file Deleted :" + videoFilename);
                        } else {
                            System.out.println("file not Deleted :" + videoFilename);
                        }
                    }
                }).start();

            }
        }, 5000);
    }

    @Override
    public void HBRecorderOnError(int errorCode, String reason) {
        System.err.println(reason);
        // On a recording error no merge is scheduled and the activity closes.
        Toast.makeText(getApplicationContext(), "Alert video could not be recorded: " + reason, Toast.LENGTH_LONG).show();
        finish();
    }

    //Start screen recording with HBRecorder
    public void startScreenRecording() {
        System.out.println("HBRecorder startScreenRecording()");
        Date d = new Date();
        SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy_HH_mm_ss");
        // With this pattern the raw file is named FAKE_EAS_RECORDING_RAW_VIDEO_ followed by, for
        // example, 05-11-2023_14_30_00.
        String date = f.format(d);

        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        Intent permissionIntent = null;
        if (mediaProjectionManager != null) {
            permissionIntent = mediaProjectionManager.createScreenCaptureIntent();
        }
        // The user's answer arrives later in onActivityResult. The recorder setup below runs at
        // once, so it is in place before recording can start.
        startActivityForResult(permissionIntent, SCREEN_RECORD_REQUEST_CODE);

        // The default is 10 if the extra is missing. toIntExact throws ArithmeticException for
        // values beyond int range. The maximum duration adds 4, so 10 becomes 14.
        long audioAlertLength = getIntent().getLongExtra("audioAlertLength", 10);
        System.out.println("HBRecorder Recoding Length " + audioAlertLength);
        hbRecorder.setMaxDuration(Math.toIntExact(audioAlertLength) + 4);
        hbRecorder.setFileName("FAKE_EAS_RECORDING_RAW_VIDEO_"+date);

        // Disable sound
        hbRecorder.isAudioEnabled(false);

    }

    //Start the recording process
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("HBRecorder onActivityResult()");
        if (requestCode == SCREEN_RECORD_REQUEST_CODE) {
            // Only a granted permission loads the page and starts recording. Any other result does
            // nothing here.
            if (resultCode == RESULT_OK) {
                System.out.println("HBRecorder Start screen recording");

                myWebView.loadUrl("file:android_asset/webpage/fullscreen.html");
                myWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // The alert code is UTF-8 encoded and then Base64 encoded without line
                        // breaks. The result holds only A–Z, a–z, 0–9, + / and =, so it fits
                        // inside the double-quoted JavaScript string. For example, "Hi" becomes
                        // "SGk=".
                        String inputString = getIntent().getStringExtra("videoCode");
                        byte[] myByte = new byte[0];
                        try {
                            myByte = inputString.getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        String html = Base64.encodeToString(myByte, Base64.NO_WRAP);
                        System.out.println(inputString);
                        // This runs page function sendWebpageCode with the encoded text, after the
                        // page has finished loading.
                        myWebView.loadUrl("javascript:sendWebpageCode(\"" + html + "\");");
                    }
                });

                Handler handler2 = new Handler();
                // The 2-second timer starts when the load is requested, not when onPageFinished
                // runs. The permission result and data are passed straight to HBRecorder.
                handler2.postDelayed(new Runnable() {
                    public void run() {
                        hbRecorder.startScreenRecording(data, resultCode);
                    }
                }, 2000);
            }
        }
    }

    /**
     * Hides the status and navigation bars, which a swipe brings back for a moment. If no insets
     * controller is available, nothing is hidden.
     */
    private void hideSystemBars() {
        WindowInsetsControllerCompat windowInsetsController =
                ViewCompat.getWindowInsetsController(getWindow().getDecorView());
        if (windowInsetsController == null) {
            return;
        }
        // Configure the behavior of the hidden system bars
        windowInsetsController.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );
        // Hide both the status bar and the navigation bar
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
    }

    /**
     * This only calls the superclass.
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }
}
