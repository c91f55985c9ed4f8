package independenceday.dpmaker.Service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import independenceday.dpmaker.Activity.ListenActivity;

/**
 * Runs clap detection on a background thread and reports each clap with a local "Clap" broadcast.
 */
public class DetectionService extends Service implements DetectorThread.OnClapListener {

    public DetectionService() {
    }

    private Recorder recorder;
    private DetectorThread detectorThread;
    LocalBroadcastManager localBroadcastManager;

    Camera.Parameters cameraParameters;

    // Start a listening thread
    private void startClapDetection() {
        // Stop any running detector first so a repeated start never leaves a second recorder or
        // thread alive. Errors here are ignored.
        try { stopClapDetection(); } catch(Exception e) {}
        recorder = new Recorder();
        recorder.startRecording();

        detectorThread = new DetectorThread(recorder);
        detectorThread.setOnClapListener(this);
        detectorThread.start();

    }

    // Stop listening thread
    private void stopClapDetection() {
        if (detectorThread != null) {
            detectorThread.stopDetection();
            // Detach the listener so a late callback from the stopped thread cannot reach this
            // service.
            detectorThread.setOnClapListener(null);
            detectorThread = null;
        }

        if (recorder != null) {
            recorder.stopRecording();
            recorder = null;
        }

    }

    // At Clap event
    // Call when detect the sound
    @Override
    public void onClap() {
        // Detection ends on the first clap; another "start" action is needed to listen again.
        stopClapDetection();
        // Only receivers registered with this LocalBroadcastManager for the action "Clap" receive
        // it.
        localBroadcastManager.sendBroadcast(new Intent("Clap"));
    }

    // Called when the service is created
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Called when the service is destroyed
    @Override
    public void onDestroy() {
        stopClapDetection();
        super.onDestroy();
    }

    // called whenever startService() is called
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try{
            // Controlled by the "action" extra. Extras present but without "start" or "stop" start
            // nothing.
            if (intent != null && intent.getExtras() != null) {
                if (intent.getExtras().containsKey("action")) {
                    if (intent.getStringExtra("action").equals("start")) {
                        startClapDetection();
                    }

                    if (intent.getStringExtra("action").equals("stop")) {
                        stopClapDetection();
                        stoptourch();
                        stopSelf();
                    }

                }
                return super.onStartCommand(intent, flags, startId);
            }
        }
        catch (Exception e){
            // A stop that failed part way must not start listening again.
            if ("stop".equals(intent.getStringExtra("action"))) {
                return super.onStartCommand(intent, flags, startId);
            }
        }
        // Reached for a null intent, an intent without extras, or after an exception in any other
        // action, so detection starts by default.
        startClapDetection();
        return super.onStartCommand(intent, flags, startId);
    }


    //stop flashlight
    private void stoptourch() {
        // cam is shared with ListenActivity; releasing and nulling it lets a later Camera.open()
        // succeed.
        if(ListenActivity.cam != null)
        {
            ListenActivity.cam.stopPreview();
            ListenActivity.cam.release();
            ListenActivity.cam = null;
        }
    }

    //start flashlight
    private void starttourch(){
        // The torch turns on only when the setting is on and the device reports a flash. Failures
        // are logged, not thrown.
        if(ListenActivity.flashlight) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                try {
                    ListenActivity.cam = Camera.open();
                    cameraParameters = ListenActivity.cam.getParameters();
                    cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    ListenActivity.cam.setParameters(cameraParameters);
                    ListenActivity.cam.startPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // called when all clients have unbound with unbindService()
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    // required for communication with service but not used
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
