/*
 * Captures a photo or a video with CameraView and lets the user keep or discard it. The VideoPress
 * button starts either path. onTakePicture writes a JPEG from the picture callback. onStartRecord
 * and onStopRecord record an mp4, and onRecordSaved then swaps the camera view for playView, whose
 * surface callbacks loop the file in mediaPlayer. Both paths save to a random file name under the
 * FileUtils media directory, kept in mediaPath. Confirm returns that path with RESULT_OK; back
 * deletes the file and restarts the preview. Pausing stops the sensor, orientation listener and
 * camera, and pauses an active recording for onResume to continue.
 */
package com.ellazo.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ellazo.PortApplication;
import com.ellazo.R;
import com.ellazo.view.VideoPress;
import com.ellazo.view.widget.CameraView;
import com.ellazo.view.widget.FocusImageView;
import camera.CameraHelper;
import model.RecordState;
import recorder.MediaRecorderHelper;
import sensor.SensorController;
import app.net.FileUtils;
import utils.ScreenSize;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class RecordedActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener,
        SensorController.Listener, MediaRecorderHelper.Callback, VideoPress.OnRecordListener, SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, CameraHelper.Callback {

    private CameraView cameraView;
    OrientationEventListener orientationListener ;
    private FocusImageView focusView;
    private VideoPress recordButton;
    private ImageView switchButton;
    private ImageView backButton;
    private ImageView confirmButton;

    private SurfaceView playView;
    private MediaPlayer mediaPlayer;
    /**
     * Playback start offset in milliseconds, used by onPrepared. surfaceDestroyed resets it to 0.
     */
    private int seekPosition = 0;
    private boolean pausedWhileRecording = false;
    /**
     * Marks a recording that onPause paused, so onResume resumes only that one. onPause checks
     * pausedWhileRecording to skip its automatic pause.
     */
    private boolean resumeRecording = false;
    /**
     * Set true when a recording starts. onStopRecord or a back press during recording sets it
     * false.
     */
    private boolean recording = false;

    /**
     * Path of the latest capture, set by onTakePicture or onStartRecord. The picture callback,
     * surfaceCreated, confirm and back all read it.
     */
    String mediaPath = null;

    /**
     * Updates the focus indicator from the camera's autofocus result, for both tap focus and
     * button focus.
     */
    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (success) {
                focusView.onFocusSuccess();
            } else {
                focusView.onFocusFailed();
            }
        }
    };

    private SensorController sensorHelper;

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorde);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setLooping(true);
        sensorHelper = SensorController.getInstance(this);
        sensorHelper.setListener(this);
        // Snaps the device angle to a right angle only when it is within 10 degrees of one. For
        // example, 85 becomes 90 and 355 becomes 0, while 45 returns early and leaves the camera
        // orientation unchanged. An unknown orientation, -1, is passed on as -1.
        orientationListener = new OrientationEventListener(this,
                SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(final int orientation) {
                PortApplication.getInstance().log("onOrientationChanged", "orientation = " + orientation);
                int newOri = -1;
                if (orientation == -1){
                    newOri = -1;
                }else if((orientation > 350 || orientation < 10)){
                    newOri  = 0;
                }else  if((orientation > 80 && orientation < 100)){
                    newOri  = 90;
                }else  if((orientation > 170 && orientation < 190)){
                    newOri  = 180;
                }else  if((orientation > 260 && orientation < 280)){
                    newOri  = 270;
                }else{
                    return;
                }
                cameraView.setOriatation( newOri);
            }
        };
        initViews();
    }

    private void initViews() {
        cameraView = (CameraView) findViewById(R.id.camera_view);
        recordButton = (VideoPress) findViewById(R.id.btn_camera_record);
        focusView = (FocusImageView) findViewById(R.id.focusImageView);
        recordButton.setOnRecordListener(this);
        backButton = (ImageView) findViewById(R.id.btn_camera_back);
        backButton.setOnClickListener(this);
        confirmButton = (ImageView) findViewById(R.id.btn_camera_confirm);
        switchButton = (ImageView) findViewById(R.id.btn_camera_switch);
        cameraView.setOnTouchListener(this);
        playView = (SurfaceView)findViewById(R.id.playView);
        playView.getHolder().addCallback(this);
        switchButton.setOnClickListener(this);
        // Confirm and back stay hidden until a capture exists. onRecordSaved or the picture
        // callback shows them.
        confirmButton.setVisibility(View.INVISIBLE);
        backButton.setVisibility(View.INVISIBLE);
        confirmButton.setOnClickListener(this);

    }

    @Override
    public void onSensorValues(float[] values) {

    }

    @Override
    public void onRecordSaved(int result) {
        // runOnUiThread keeps these view changes on the UI thread, whichever thread calls this.
        // Making playView visible creates its surface, and surfaceCreated then starts playback of
        // mediaPath.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordButton.setVisibility(View.INVISIBLE);
                switchButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
                cameraView.setVisibility(View.GONE);
                playView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onTakePicture() {
        mediaPath = FileUtils.getMediaDirectory(this);
        if (!TextUtils.isEmpty(mediaPath)) {
            // A random UUID name keeps each capture from overwriting an earlier one, and missing
            // parent directories are created first. When the directory is empty, nothing happens.
            mediaPath += "/"  + UUID.randomUUID().toString() + ".jpg";
            File file = new File(mediaPath);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            cameraView.setSavePath(mediaPath);
            takePicture();
            // Switch and record are hidden immediately. Confirm and back appear from the picture
            // callback.
            switchButton.setVisibility(View.INVISIBLE);
            recordButton.setVisibility(View.INVISIBLE);

        }
    }

    @Override
    public void onStateChanged(RecordState type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (type == RecordState.NONE) {
                }
            }
        });
    }

    @Override
    public void onStartRecord() {
        mediaPath = FileUtils.getMediaDirectory(this);
        if (!TextUtils.isEmpty(mediaPath)) {
            // The video is named the same way as a photo. recording becomes true only after the
            // camera view has been given the path and started.
            mediaPath += "/"  + UUID.randomUUID().toString() +".mp4";
            File file = new File(mediaPath);
            if(!file.getParentFile().exists()){
                file.getParentFile().mkdirs();
            }
            cameraView.setSavePath(mediaPath);
            cameraView.startRecord();
            recording = true;
        } else {
            // Without a directory, the recording never starts and recording stays false.
            Toast.makeText(this,"need storage write permission",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStopRecord(int second) {
        recording = false;
        // The activity is passed as the recorder callback, and its onRecordSaved switches the
        // screen to playback.
        cameraView.stopRecord(this);
    }

    @Override
    public void onFocus() {
        // Button focus is skipped on the front camera. Otherwise it aims at the centre of the
        // screen.
        if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return;
        Point point = new Point(ScreenSize.width / 2,
                ScreenSize.height / 2);
        cameraView.focus(point, autoFocusCallback);
    }

    @Override
    public void onBackPressed() {
        // A back press during recording only clears the flag and keeps the screen open. A second
        // press leaves the screen.
        if (recording) {
            recording = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.btn_camera_switch:
                cameraView.switchCamera();
                if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraView.setFlashMode(0);
                } else {
                    cameraView.setFlashMode(0);
                };
                break;
            case R.id.btn_camera_confirm:
                playView.setVisibility(View.GONE);
                cameraView.setVisibility(View.VISIBLE);
                // The result carries mediaPath under the extra key, with a duration of 0 for both
                // photos and videos.
                Intent intent = new Intent();
                intent.putExtra("fdsafasa", mediaPath);
                intent.putExtra("durantion", 0);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.btn_camera_back:
                playView.setVisibility(View.GONE);
                cameraView.setVisibility(View.VISIBLE);
                // Discarding deletes the capture file and sets RESULT_CANCELED, so leaving now
                // returns no file. It then goes back to the live preview with the capture buttons
                // shown.
                if (!TextUtils.isEmpty(mediaPath)){
                    File file = new File(mediaPath);
                    if(file.exists()){
                        file.delete();
                    }
                }
                setResult(RESULT_CANCELED);
                cameraView.restartPreview();
                recordButton.setVisibility(View.VISIBLE);
                switchButton.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.INVISIBLE);
                backButton.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the recorder with no callback and then releases the player.
        cameraView.stopRecord(null);
        mediaPlayer.release();
        sensorHelper = null;
    }

    @Override
    protected void onPause() {
        sensorHelper.stop();
        orientationListener.disable();
        super.onPause();
        // An active recording is paused here once, and resumeRecording remembers this for
        // onResume.
        if (recording && !pausedWhileRecording) {
            cameraView.pauseRecord(true);
            resumeRecording = true;
        }
        cameraView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera resumes before an interrupted recording continues.
        cameraView.onResume();
        if (recording && resumeRecording) {
            cameraView.resumeRecord(true);
            resumeRecording = false;
        }
        sensorHelper.start();
        // If the device cannot detect orientation, the listener stays disabled.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        } else {
            orientationListener.disable();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Tap focus applies only to the rear camera. Touches on the front camera return false and
        // pass on.
        if (cameraView.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float x = event.getRawX();
            float y = event.getRawY();
            // map the touch point into camera preview coordinates
            int newX = (int) (y * ScreenSize.width / ScreenSize.height);
            int newY = (int) ((ScreenSize.width - x) * ScreenSize.height / ScreenSize.width);

            // The mapping swaps the axes and scales them. On a 1080x1920 screen, a tap at (270,
            // 960) gives newX = 960*1080/1920 = 540 and newY = (1080-270)*1920/1080 = 1440.
            Point point = new Point(newX, newY);
            cameraView.focus(point, autoFocusCallback);
            // The indicator is drawn at the raw touch point, not at the mapped one.
            focusView.startFocus(new Point((int) x, (int) y));
        }
        return true;
    }

    public void takePicture() {
        cameraView.takePicture(new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                try {
                    // The frame is decoded, rotated by the camera view, and written as a JPEG at
                    // quality 85 to mediaPath.
                    camera.stopPreview();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    bitmap = cameraView.rotateBitmap(bitmap);
                    String path = mediaPath;
                    if (!TextUtils.isEmpty(path)) {
                        FileOutputStream out = new FileOutputStream(path);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                        out.close();
                    }
                    // Confirm appears only after the write succeeds. Back is shown in finally, so
                    // a failed capture can still be discarded.
                    confirmButton.setVisibility(View.VISIBLE);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    backButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Restarts playback from the beginning when it ends.
        mediaPlayer.start();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playback starts at seekPosition, which is 0 after surfaceDestroyed.
        mediaPlayer.seekTo(seekPosition);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.start();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            try {
                // The player is reset for each new surface because setDataSource needs the idle
                // state. On failure, the error is logged, the player is reset, and nothing plays.
                mediaPlayer.reset();
                mediaPlayer.setDisplay(surfaceHolder);
                mediaPlayer.setDataSource(this.mediaPath);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                mediaPlayer.reset();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The next surface starts playback from the beginning.
        seekPosition = 0;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }
}
