/*
 * Runs the in-call screen for audio and video calls: up to two call lines with running durations,
 * a two-page swipe pager of call controls, and the remote and local video surfaces. Call state
 * comes from callManager, whose call list this activity observes. update() finishes the activity
 * once that list is empty and rebinds the screen when an event arrives for a call in state 7 or 8.
 * onCreate registers the observer, onStart disables the keyguard and takes a wake lock, and
 * onResume picks the current call, starts the per-second timer and attaches video; onPause, onStop
 * and onDestroy undo these steps. Clicks and toggles go through onClick and onCheckedChanged,
 * which act on the conference through mediaSession while mediaSession.conferenceActive is set, and
 * on currentCall otherwise.
 */
package com.ellazo.ui;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellazo.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import core.PageAdapter;
import core.SwipePager;
import core.CallSession;
import core.BaseActivity;
import core.MediaSession;
import core.CallList;
import core.CallTimer;
import core.CallTimeTask;
import core.Popups;

public class PortActivityAVCall extends BaseActivity
  implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SwipePager.OnPageSelectedListener, Observer, AdapterView.OnItemClickListener
{

  /**
   * Tag used for the onStop log line.
   */
  private static final String TAG = "ScreenAV";
  private FrameLayout remoteVideoContainer = null;
  private LinearLayout localVideoContainer = null;
  /**
   * Both surfaces are taken from app in onCreate rather than created here, so this activity only
   * attaches them to and detaches them from its own containers.
   */
  private SurfaceView remoteSurface = null;
  private SurfaceView localSurface = null;
  private SwipePager viewPager;
    /**
     * The call the controls act on. It is reassigned in onCreate, onResume, setActiveCall and
     * update, and it may be null.
     */
    public CallSession currentCall;
  private RelativeLayout lineOne;
  private RelativeLayout lineTwo;
  private TextView lineOneUri;
  private TextView lineOneTime;
  private TextView lineTwoUri;
  private TextView lineTwoTime;
  /**
   * Passed as the first argument to every sendDtmf call. onCreate sets it to 1 when the stored
   * preference is 0 (the default), and to 0 for any other value.
   */
  private int dtmfMode = 1;
  /**
   * A new task and timer each resume: scheduled in onResume every 1000 ms and both cancelled in
   * onPause, since a cancelled task cannot be scheduled again.
   */
  private CallTimeTask updateTask = new CallTimeTask(this);
  /**
   * Stays null until an onResume finds a call, which is why onPause checks it before cancelling.
   */
  private CallTimer updateTimer;
  private String placeholderText = "xxxxxxxxxxxxxxxx";
  private View rootView;
  private CallPagerAdapter pagerAdapter;
  private TextView dtmfMessage;
  private int screenHeight;
  private int screenWidth;
  /**
   * Index 0 holds the first page (audio/video, mic, speaker, dialpad) and index 1 the second
   * (hold, conference, transfer, record). Other methods read these indexes directly, so
   * initPagerViews must have run first.
   */
  private ArrayList<View> pageViews;
  private boolean pendingState = false;
  /**
   * Holds the most recently shown anchored popup, either the video selector or the dialpad.
   * onItemClick dismisses whatever this field holds at that moment.
   */
  private Popups.AnchoredPopup popup;
  /**
   * Created once in onStart, released in onPause and onDestroy, and acquired again by the next
   * onStart.
   */
  private PowerManager.WakeLock wakeLock;
  /**
   * Created in onStart and dropped in onStop after the keyguard is re-enabled, so each start
   * builds a fresh one.
   */
  private KeyguardManager.KeyguardLock keyguardLock;

    /**
     * Surfaces are added only when they have no parent, because a View can belong to one parent at
     * a time. The local preview appears only while the current call sends video or a conference is
     * active. Without a current call, e.g. a held conference, only the conference counts.
     */
    private void showVideoViews()
    {
        remoteVideoContainer.setVisibility(View.VISIBLE);
        if (remoteSurface.getParent() == null)
            remoteVideoContainer.addView(remoteSurface);
        if (((currentCall != null && currentCall.videoSending) || mediaSession.conferenceActive) && (localSurface.getParent() == null))
        {
            localVideoContainer.addView(localSurface);
            localVideoContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reverses showVideoViews. The remote container becomes INVISIBLE and keeps its layout space.
     * The local container becomes GONE only when its surface was attached. Both removals check
     * getParent, so a repeated call changes nothing more.
     */
    private void hideVideoViews()
    {
        if (remoteSurface.getParent() != null)
            remoteVideoContainer.removeView(remoteSurface);
        remoteVideoContainer.setVisibility(View.INVISIBLE);
        if (localSurface.getParent() != null)
        {
            localVideoContainer.removeView(localSurface);
            localVideoContainer.setVisibility(View.GONE);
        }
    }

    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Both registrations are undone in onDestroy.
        app.activities.add(this);
        callManager.getCallList().addObserver(this);
        // A stored value of 0 selects mode 1, and any other value selects mode 0.
        if (prefs.getInt(R.string.prefrence_dtmf_type, 0) == 0)
            dtmfMode = 1;
        else
            dtmfMode = 0;

        // A pending call is handed, by its id, to PortActivityPending. finish() only asks for this
        // activity to close, so the rest of onCreate still runs on this instance.
        CallSession pendingCall = callManager.getPendingCall();
        if (pendingCall != null)
        {
            Intent pendingIntent = new Intent();
            pendingIntent.putExtra("ID", pendingCall.id);
            pendingIntent.setClass(this, PortActivityPending.class);
            startActivity(pendingIntent);
            finish();
        }

        // This is only a first choice. onResume prefers the focused call and falls back to the
        // active call.
        currentCall = callManager.getActiveCall();

        rootView = View.inflate(this, R.layout.activity_avcall, null);
        setContentView(rootView);

        remoteSurface = app.remoteSurface;
        localSurface = app.localSurface;

        remoteVideoContainer = (FrameLayout)findViewById(R.id.avcall_remote_video);
        localVideoContainer = (LinearLayout)findViewById(R.id.avcall_local_video);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        this.screenWidth = dm.widthPixels;
        this.screenHeight = dm.heightPixels;
        // onResume calls this again, so the pages are rebuilt on every resume.
        initPagerViews();
    }

    protected void onDestroy()
    {
        if ((wakeLock != null) && (wakeLock.isHeld()))
            wakeLock.release();
        wakeLock = null;
        // Removing the observer stops update() from reaching an activity that has been destroyed.
        callManager.getCallList().deleteObserver(this);
        app.activities.remove(this);

        super.onDestroy();
    }

    protected void onPause()
    {
        super.onPause();

        // The local preview, the wake lock, the timer and the attached surfaces are all released
        // while paused, and onResume and onStart set them up again.
        mediaSession.engine.displayLocalVideo(false);
        if ((wakeLock != null) && wakeLock.isHeld())
            wakeLock.release();
        // updateTask is built when the field is declared, so it is never null here, even if
        // onResume never scheduled it.
        updateTask.cancel();
        if (updateTimer != null)
            updateTimer.cancel();
        // Detaching the shared surfaces leaves them with no parent, so the next showVideoViews can
        // add them again.
        hideVideoViews();
    }

    protected void onResume()
    {
        super.onResume();

        // The views are looked up again on each resume. updateLineLabels relies on these fields
        // being set before it runs.
        lineOne = (RelativeLayout)findViewById(R.id.avcall_line_one);
        lineTwo = (RelativeLayout)findViewById(R.id.avcall_line_two);

        lineOne.setOnClickListener(this);
        lineTwo.setOnClickListener(this);

        lineOneUri = (TextView)findViewById(R.id.avcall_line_oneuri);
        lineOneTime = (TextView)findViewById(R.id.avcall_line_onetime);
        lineTwoUri = (TextView)findViewById(R.id.avcall_line_twouri);
        lineTwoTime = (TextView)findViewById(R.id.avcall_line_twotime);

        // The focused call comes first. The active call is used only when there is no focused
        // call.
        currentCall = callManager.getFocusedCall();
        if (currentCall == null)
            currentCall = callManager.getActiveCall();
        // The timer runs only while there is a call. It starts at once and repeats every 1000 ms.
        if (currentCall != null)
        {
            updateTask = new CallTimeTask(this);
            updateTimer = new CallTimer();
            updateTimer.schedule(updateTask, 0L, 1000L);
        }
        updateLineLabels();
        // Rebuilding the pages here lets the checkboxes show the state of the call chosen just
        // above.
        initPagerViews();
        // Video is set up when a conference is running or the current call carries video.
        // Otherwise both surfaces are detached.
        if (((mediaSession != null) && (mediaSession.conferenceActive)) || ((currentCall != null) && (currentCall.hasVideo))) {
            showVideoViews();
            // The preview is turned off while the orientation is set, then turned back on. The
            // orientation is 270 for the front camera and 90 otherwise.
            mediaSession.engine.displayLocalVideo(false);

            if (mediaSession.frontCamera)
            {
                mediaSession.engine.setVideoOrientation(270);
            }
            else
            {
                mediaSession.engine.setVideoOrientation(90);
            }
            mediaSession.engine.displayLocalVideo(true);
            // The remote surface shows the conference output in a conference, or the current
            // call's video when that call is not on hold. A held call, or no call at all, leaves
            // the preview off.
            if (mediaSession.conferenceActive)
            {
                mediaSession.engine.setConferenceVideoWindow(remoteSurface);
            } else if ((currentCall != null) && (currentCall.onHold == false)) {
                currentCall.mediaSession.setRemoteWindow(currentCall.id, remoteSurface);
                mediaSession.engine.displayLocalVideo(true);
            } else {
                mediaSession.engine.displayLocalVideo(false);
            }
        }
        else
        {
            hideVideoViews();
        }
        // showVideoViews adds only surfaces that have no parent, so calling it again here cannot
        // attach a surface twice.
        if ((currentCall != null) && ((currentCall.mediaState == 4) || (currentCall.mediaState == 3)) && (currentCall.hasVideo))
            showVideoViews();
        // initPagerViews made new pages with their default drawables, so both buttons are set
        // again to match the current state.
        updateConferenceButton();
        updateVideoButton();
    }

    protected void onStart()
    {
        super.onStart();
        // The keyguard is disabled only while input is restricted by it, so the call screen can be
        // used without unlocking first.
        KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null)
        {
            if (keyguardLock == null)
                keyguardLock = keyguardManager.newKeyguardLock(PortActivityAVCall.class.getCanonicalName());
            if (keyguardManager.inKeyguardRestrictedInputMode())
                keyguardLock.disableKeyguard();
        }
        // A new wake lock is created only while the field is null; one that onPause released is
        // acquired again.
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        if (pm != null)
        {
            if (wakeLock == null)
            {
                // bright screen wake lock that turns the screen on and lingers after release
                wakeLock = pm.newWakeLock(805306378, PortActivityAVCall.class.getCanonicalName());
            }
            if ((wakeLock != null) && !wakeLock.isHeld())
                wakeLock.acquire();
        }
    }

    protected void onStop()
    {
        super.onStop();
        Log.d(TAG, "onStop");
        // The keyguard is restored when the screen stops. Clearing the field makes the next
        // onStart create a new lock.
        if (keyguardLock != null)
            keyguardLock.reenableKeyguard();
        keyguardLock = null;
    }

    /**
     * 页卡切换时更新页码指示图
     */
    @Override
    public final void onPageSelected(int poistion)
    {
        // Any position other than 0 or 1 keeps the first-page image.
        int imgres = R.drawable.calling_button_pager1;
        switch (poistion)
        {
            case 0:
                imgres = R.drawable.calling_button_pager1;
                break;
            case 1:
                imgres = R.drawable.calling_button_pager2;
                break;
        }
        ImageView imageView = (ImageView) findViewById(R.id.avcall_pager_indicate);
        imageView.setImageDrawable(getResources().getDrawable(imgres));
    }

    /**
     * Each run inflates two new pages, builds a new adapter and returns the pager to page 0. Every
     * checkbox gets its checked state before its listener is attached, so setting up the pages
     * never fires onCheckedChanged.
     */
    private void initPagerViews() {
        viewPager = (SwipePager) findViewById(R.id.vPager);
        pageViews = new ArrayList<View>();
        LayoutInflater inflater = getLayoutInflater();
        pageViews.add(inflater.inflate(R.layout.viewpager_item_first, null));
        pageViews.add(inflater.inflate(R.layout.viewpager_item_sencond, null));

        View layout1 = (View)pageViews.get(0);
        CheckBox audio_video_switcher = (CheckBox)layout1.findViewById(R.id.rb_audio_video_btn);
        // The audio/video box gets a listener only when the current call has video. Otherwise it
        // is disabled and has no listener.
        if ((this.currentCall != null) && (this.currentCall.hasVideo)) {
            audio_video_switcher.setEnabled(true);
            audio_video_switcher.setOnCheckedChangeListener(this);
        } else {
            audio_video_switcher.setEnabled(false);
        }
        CheckBox muteSwitch = (CheckBox)layout1.findViewById(R.id.rb_mic_on_off);
        // A box is checked only when there is a call and its micOn flag is set. With no call, it
        // starts unchecked.
        muteSwitch.setChecked((this.currentCall != null) && (this.currentCall.micOn));
        muteSwitch.setOnCheckedChangeListener(this);
        CheckBox speaker_switcher = (CheckBox)layout1.findViewById(R.id.rb_speaker_on_off);
        speaker_switcher.setChecked((this.currentCall != null) && (this.currentCall.speakerOn));
        speaker_switcher.setOnCheckedChangeListener(this);
        CheckBox dialpad_switcher = (CheckBox)layout1.findViewById(R.id.rb_dialpad_on_off);
        dialpad_switcher.setOnCheckedChangeListener(this);

        View layout2 = (View)pageViews.get(1);
        CheckBox hold_unhold_switch = (CheckBox)layout2.findViewById(R.id.rb_hold_unhold_btn);
        hold_unhold_switch.setChecked((this.currentCall != null) && (this.currentCall.onHold));
        hold_unhold_switch.setOnCheckedChangeListener(this);
        CheckBox confrence_switcher = (CheckBox)layout2.findViewById(R.id.rb_conference_make_btn);
        confrence_switcher.setOnCheckedChangeListener(this);
        CheckBox transfer_switcher = (CheckBox)layout2.findViewById(R.id.rb_transfer_btn);
        transfer_switcher.setOnCheckedChangeListener(this);
        CheckBox record_switcher = (CheckBox)layout2.findViewById(R.id.rb_record_on_off);
        // Recording always starts unchecked, and its handler does nothing.
        record_switcher.setChecked(false);
        record_switcher.setOnCheckedChangeListener(this);

        this.pagerAdapter = new CallPagerAdapter(this.pageViews);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.setOnPageChangeListener(this);
        this.viewPager.setCurrentItem(0);

        // The hang-up button lives in the activity layout, not in a pager page.
        findViewById(R.id.avcall_hanup).setOnClickListener(this);
    }

    /**
     * In conference mode this only swaps currentCall and shows video; callManager's active call is
     * left as it is. Outside a conference, a null call (none left active) hides the video.
     */
    private synchronized void setActiveCall(CallSession call)
    {
        if (mediaSession.conferenceActive)
        {
            if (call != null) {
                currentCall = call;
            }
            showVideoViews();
            return;
        }
        // Outside a conference, callManager's active call is changed before any video or hold
        // handling.
        callManager.setActive(call);
        if ((call != null) && (call.hasVideo)) {
            showVideoViews();
            if (call.hasVideo)
            {
                // This uses the same preview-off, orient, preview-on order as onResume. The remote
                // window is then bound to this call's id.
                mediaSession.engine.displayLocalVideo(false);
                if (mediaSession.frontCamera)
                    mediaSession.engine.setVideoOrientation(270);
                else
                {
                    mediaSession.engine.setVideoOrientation(90);
                }
                mediaSession.engine.displayLocalVideo(true);
                call.mediaSession.setRemoteWindow(call.id, app.remoteSurface);
            }
        }
        else
        {
            hideVideoViews();
        }
        // Choosing a held call resumes it. Its stored mic and loudspeaker settings are then
        // applied to the media engine again.
        if ((call != null) && call.onHold)
        {
            call.unhold();

            call.setMicEnabled(call.micOn);

            call.speakerOn = call.speakerOn;

            call.mediaSession.engine.setLoudspeakerStatus(call.speakerOn);
        }
        currentCall = call;

        // The boxes below already have listeners. Any setChecked that changes a box's state runs
        // onCheckedChanged for the new currentCall.
        updateVideoButton();

        View layout1 = (View)pageViews.get(0);
        CheckBox muteSwitch = (CheckBox)layout1.findViewById(R.id.rb_mic_on_off);
        muteSwitch.setChecked((this.currentCall != null) && (this.currentCall.micOn));
        CheckBox speaker_switcher = (CheckBox)layout1.findViewById(R.id.rb_speaker_on_off);
        speaker_switcher.setChecked((this.currentCall != null) && (this.currentCall.speakerOn));
        View layout2 = (View)pageViews.get(1);
        CheckBox hold_unhold_switch = (CheckBox)layout2.findViewById(R.id.rb_hold_unhold_btn);
        hold_unhold_switch.setChecked((this.currentCall != null) && (this.currentCall.onHold));
        CheckBox record_switcher = (CheckBox)layout2.findViewById(R.id.rb_record_on_off);
        record_switcher.setChecked(false);
    }

    public void onCheckedChanged(CompoundButton button, boolean isChecked)
    {
        // Every case acts on the conference through mediaSession while a conference is active, and
        // on currentCall otherwise.
        switch (button.getId()) {
            case R.id.rb_audio_video_btn:
                // The video selector is offered only when the current call's mediaState is 3 or 4.
                // Its list comes from R.array.video_selector, and a row click goes to onItemClick.
                // In any other state the toggle does nothing.
                if ((currentCall.mediaState == 4) || (currentCall.mediaState == 3)) {
                    popup = new Popups.AnchoredPopup(button);
                    View videoSelector = getLayoutInflater().inflate(R.layout.view_video_selector, null);
                    ListView selector = (ListView)videoSelector.findViewById(R.id.avcall_video_selector);
                    String[] selectorItems = getResources().getStringArray(R.array.video_selector);
                    selector.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, selectorItems));
                    selector.setOnItemClickListener(this);
                    updateVideoButton();
                    popup.contentView = videoSelector;
                    popup.window.setContentView(videoSelector);
                    popup.show();
                    return;
                }
                break;
            case R.id.rb_mic_on_off:
                // In a conference, mute applies to the whole conference through callManager;
                // otherwise to the current call. A checked box means the mic is enabled, matching
                // setChecked(micOn), so an unchecked box mutes.
                if (mediaSession.conferenceActive) {
                    mediaSession.micMuted = !isChecked;
                    callManager.setConferenceMicMuted(!isChecked);
                } else {
                    currentCall.setMicEnabled(isChecked);
                }
                return;
            case R.id.rb_speaker_on_off:
                // In a conference the loudspeaker flag is stored on mediaSession. Otherwise it is
                // stored on the current call, so setActiveCall can apply it again later.
                if (mediaSession.conferenceActive) {
                    mediaSession.speakerOn = isChecked;
                    mediaSession.engine.setLoudspeakerStatus(mediaSession.speakerOn);
                } else {
                    currentCall.speakerOn = isChecked;
                    currentCall.mediaSession.engine.setLoudspeakerStatus(isChecked);
                }
                return;
            case R.id.rb_dialpad_on_off:
                // A new dialpad popup is built on every toggle, checked or unchecked. Its keys
                // route to onClick, and dtmfMessage points at the new popup's text so the pressed
                // digits are echoed there.
                popup = new Popups.AnchoredPopup(button);
                View dtmf = getLayoutInflater().inflate(R.layout.view_dtmf, null);
                popup.contentView = dtmf;
                popup.window.setContentView(dtmf);
                dtmf.findViewById(R.id.dtmf_number0).setOnClickListener(this);
                dtmf.findViewById(R.id.dtmf_number1).setOnClickListener(this);
                dtmf.findViewById(R.id.dtmf_number2).setOnClickListener(this);
                dtmf.findViewById(R.id.dtmf_number3).setOnClickListener(this);
                dtmf.findViewById(R.id.dtmf_number4).setOnClickListener(this);
                dtmf.findViewById(R.id.dtmf_number5).setOnClickListener(this);
                dtmf.findViewById(R.id.dtmf_number6).setOnClickListener(this);
                dtmf.findViewById(R.id.dtmf_number7).setOnClickListener(this);
                dtmf.findViewById(R.id.dtmf_number8).setOnClickListener(this);
                dtmf.findViewById(R.id.dtmf_number9).setOnClickListener(this);
                dtmf.findViewById(R.id.dtmf_number0).setOnClickListener(this);
                dtmf.findViewById(R.id.dtmf_numbersharp).setOnClickListener(this);
                dtmf.findViewById(R.id.dtmf_numberstar).setOnClickListener(this);
                dtmfMessage = (TextView)dtmf.findViewById(R.id.dtmfmessage);
                popup.show();
                return;
            case R.id.rb_hold_unhold_btn:
                // Holding a conference sets mediaSession.onHold and clears callManager's active
                // call. Releasing it calls resumeHeld and clears the flag. Outside a conference,
                // only the current call is held or resumed.
                if (isChecked) {
                    if (mediaSession.conferenceActive) {
                        mediaSession.onHold = true;
                        callManager.setActive(null);
                    }
                    else {
                        currentCall.hold();
                    }
                } else if (mediaSession.conferenceActive) {
                    callManager.resumeHeld();
                    mediaSession.onHold = false;
                } else {
                    currentCall.unhold();
                }
                return;
            case R.id.rb_conference_make_btn:
                // When a conference is running, this button ends it. The engine conference is
                // destroyed, the flags are cleared and the video is hidden. setActiveCall then
                // applies video and hold handling to currentCall as a single call.
                if (mediaSession.conferenceActive) {
                    remoteVideoContainer.setVisibility(View.INVISIBLE);
                    if (mediaSession.conferenceActive) {
                        mediaSession.engine.destroyConference();
                        mediaSession.conferenceActive = false;
                    }
                    mediaSession.onHold = false;
                    hideVideoViews();
                    setActiveCall(currentCall);
                } else {
                    // With two or more calls, this button merges them. The code treats a return of
                    // 0 from createConference as success. Only then are the conference window, the
                    // preview and the loudspeaker turned on. On any other return conferenceActive
                    // stays false, but the call states are still cleared and the views shown.
                    if (callManager.countCalls() > 1) {
                        hideVideoViews();
                        MediaSession session = mediaSession;
                        final SurfaceView remote = app.remoteSurface;
                        if (!session.conferenceActive) {
                            int ret = session.engine.createConference(remote, 2, true);
                            if (ret == 0) {
                                session.engine.setConferenceVideoWindow(remote);
                                session.engine.displayLocalVideo(true);
                                session.speakerOn = true;
                                session.engine.setLoudspeakerStatus(session.speakerOn);
                                session.conferenceActive = true;
                            } else {
                                session.conferenceActive = false;
                            }
                        }
                        callManager.clearCallStates();
                        showVideoViews();
                        mediaSession.setVideoEnabled(mediaSession.frontCamera);
                    }
                    else if (callManager.acceptNewCall(true)) {
                        Intent intent = new Intent(this, PortTabActivity.class);
                        startActivity(intent);
                        this.finish();
                        return;
                    }
                }
                updateConferenceButton();
                return;
            case R.id.rb_transfer_btn:
                // The current call is passed to transfer first. PortTabActivity opens only when
                // acceptNewCall(false) returns true.
                callManager.transfer(currentCall);
                if (callManager.acceptNewCall(false)) {
                    Intent intent = new Intent(this, PortTabActivity.class);
                    startActivity(intent);
                    this.finish();
                }
                break;
            case R.id.rb_record_on_off:
                return;
            default:
                break;
        }
    }

    /**
     * Fills the two line rows from the first two entries of the call list, and any further calls
     * are not shown. A line shows the display name, or the remote URI when there is none, in white
     * when it is currentCall and dark gray otherwise. With one call, the second row is hidden.
     * With no calls, nothing changes.
     */
    private void updateLineLabels()
    {
        List calls = callManager.getCallList().calls;
        int callCount = calls.size();
        if (callCount > 1)
        {
            CallSession call1 = (CallSession)calls.get(0);
            String displayName1 = call1.displayName == null ? call1.remoteUri : call1.displayName;
            if ((currentCall == null) || (currentCall.id != call1.id))
            {
                lineOneUri.setTextColor(getResources().getColor(android.R.color.darker_gray));
                lineOneTime.setTextColor(getResources().getColor(android.R.color.darker_gray));
            }
            else
            {
                lineOneUri.setTextColor(getResources().getColor(android.R.color.white));
                lineOneTime.setTextColor(getResources().getColor(android.R.color.white));
            }
            lineOneUri.setText(displayName1);

            // The duration is the current time minus startTime, wrapped in a Date and formatted by
            // the call's own durationFormat. For example, a call that started 65,000 ms ago
            // formats new Date(65000).
            lineOneTime.setText(call1.durationFormat.format(new Date(new Date().getTime() - call1.startTime)));

            CallSession call2 = (CallSession)calls.get(1);
            String displayName2 = call2.displayName == null ? call2.remoteUri : call2.displayName;

            lineTwo.setVisibility(View.VISIBLE);
            if ((currentCall == null) || (currentCall.id != call2.id))
            {
                lineTwoUri.setTextColor(getResources().getColor(android.R.color.darker_gray));
                lineTwoTime.setTextColor(getResources().getColor(android.R.color.darker_gray));
            }
            else
            {
                lineTwoUri.setTextColor(getResources().getColor(android.R.color.white));
                lineTwoTime.setTextColor(getResources().getColor(android.R.color.white));
            }
            lineTwoUri.setText(displayName2);

            lineTwoTime.setText(call2.durationFormat.format(new Date(new Date().getTime() - call2.startTime)));
        }
        else if (callCount == 1)
        {
            CallSession call1 = (CallSession)calls.get(0);
            String displayName1 = call1.displayName == null ? call1.remoteUri : call1.displayName;
            lineOneUri.setText(displayName1);
            lineOneTime.setText(call1.durationFormat.format(new Date(new Date().getTime() - call1.startTime)));

            lineOneUri.setTextColor(getResources().getColor(android.R.color.white));
            lineOneTime.setTextColor(getResources().getColor(android.R.color.white));
            lineTwo.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes only the duration texts, using the same arithmetic as updateLineLabels. Names,
     * colors and row visibility stay as they were.
     */
    public final void updateCallTimes()
    {
        List calls = callManager.getCallList().calls;
        int callCount = calls.size();
        if (callCount > 1) {
            CallSession call = (CallSession)calls.get(0);
            lineOneTime.setText(call.durationFormat.format(new Date(new Date().getTime() - call.startTime)));

            call = (CallSession)calls.get(1);
            lineTwoTime.setText(call.durationFormat.format(new Date(new Date().getTime() - call.startTime)));
        } else if (callCount == 1) {
            CallSession call = (CallSession)calls.get(0);
            lineOneTime.setText(call.durationFormat.format(new Date(new Date().getTime() - call.startTime)));
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.avcall_line_one:
                // Each line row selects the call at the same index in the call list. The labels
                // are then redrawn so the white highlight follows the selection.
                setActiveCall((CallSession)callManager.getCallList().calls.get(0));
                updateLineLabels();
                break;
            case R.id.avcall_line_two:
                setActiveCall((CallSession)callManager.getCallList().calls.get(1));
                updateLineLabels();
                break;
            case R.id.avcall_hanup:
                // Video is hidden before hanging up. The count is read after hangUp, so a
                // conference is torn down once at most one call is left.
                if (currentCall != null) {
                    hideVideoViews();
                    currentCall.hangUp();
                    if (callManager.countCalls() <= 1) {
                        if (mediaSession.conferenceActive) {
                            mediaSession.engine.destroyConference();
                            mediaSession.conferenceActive = false;
                        }
                        mediaSession.onHold = false;
                    }
                }
                break;
            case R.id.dtmf_number0:
            case R.id.dtmf_number1:
            case R.id.dtmf_number2:
            case R.id.dtmf_number3:
            case R.id.dtmf_number4:
            case R.id.dtmf_number5:
            case R.id.dtmf_number6:
            case R.id.dtmf_number7:
            case R.id.dtmf_number8:
            case R.id.dtmf_number9:
            case R.id.dtmf_numberstar:
            case R.id.dtmf_numbersharp:
            {
                // ASCII code of the pressed key
                int value = 48;
                switch (v.getId()) {
                    case R.id.dtmf_number0:
                        value = 48;
                        break;
                    case R.id.dtmf_number1:
                        value = 49;
                        break;
                    case R.id.dtmf_number2:
                        value = 50;
                        break;
                    case R.id.dtmf_number3:
                        value = 51;
                        break;
                    case R.id.dtmf_number4:
                        value = 52;
                        break;
                    case R.id.dtmf_number5:
                        value = 53;
                        break;
                    case R.id.dtmf_number6:
                        value = 54;
                        break;
                    case R.id.dtmf_number7:
                        value = 55;
                        break;
                    case R.id.dtmf_number8:
                        value = 56;
                        break;
                    case R.id.dtmf_number9:
                        value = 57;
                        break;
                    case R.id.dtmf_numberstar:
                        value = 42;
                        break;
                    case R.id.dtmf_numbersharp:
                        value = 35;
                }

                // In a conference, the key is sent to every non-null call in the list. Otherwise
                // it goes only to currentCall, if there is one. In both cases it is echoed to the
                // dialpad text. For example, the sharp key gives 35, which is sent and shown as
                // '#'.
                if (mediaSession.conferenceActive) {
                    for (CallSession call : (ArrayList<CallSession>)callManager.getCallList().calls) {
                        if (call != null) {
                            call.sendDtmf(dtmfMode, (char)value);
                        }
                    }
                    if (dtmfMessage != null)
                        dtmfMessage.append((char)value + "");
                } else {
                    if (currentCall != null)
                        currentCall.sendDtmf(dtmfMode, (char)value);
                    if (dtmfMessage != null)
                        dtmfMessage.append((char)value + "");
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Called for each change to the observed call list. Once the list is empty, the activity
     * finishes and ignores the event.
     */
    public void update(Observable observable, Object arg)
    {
        if (callManager.getCallList().calls.size() <= 0)
        {
            finish();
            return;
        }
        // Only CallList.Event arguments with active set are handled. Their payload is taken to be
        // a CallSession.
        if ((arg != null) && (CallList.Event.class.isInstance(arg))) {
            CallList.Event evt = (CallList.Event)arg;
            if (evt.active) {
                CallSession call = (CallSession)evt.payload;
                // For a call in state 8 or 7 that is the current call, the screen switches to
                // callManager's active call through setActiveCall.
                if ((call.state == 8) || (call.state == 7)) {
                    if (currentCall == call) {
                        currentCall = callManager.getActiveCall();
                        setActiveCall(currentCall);
                    }
                    // When a call remains, it is shown alone on line one. The second row is hidden
                    // and the conference button is reset to its add drawable.
                    if (currentCall != null) {
                        String str = currentCall.displayName == null ? currentCall.remoteUri : currentCall.displayName;
                        if (lineOneUri != null) {
                            lineOneUri.setText(str);
                        }
                        if (lineOneTime != null) {
                            lineOneTime.setText(call.durationFormat.format(new Date(new Date().getTime() - call.startTime)));
                        }
                        if (lineTwo != null) {
                            lineTwo.setVisibility(View.GONE);
                        }
                        View layout2 = (View)pageViews.get(1);
                        CheckBox confrence_switcher = (CheckBox)layout2.findViewById(R.id.rb_conference_make_btn);
                        confrence_switcher.setButtonDrawable(R.drawable.calling_button_add);
                    }
                }
            }
        }
    }

    /**
     * The button has three looks: ending a running conference, merging when there are two or more
     * calls, or adding a call otherwise.
     */
    private void updateConferenceButton()
    {
        View layout2 = (View)pageViews.get(1);
        CheckBox confrence_switcher = (CheckBox)layout2.findViewById(R.id.rb_conference_make_btn);

        if (mediaSession.conferenceActive)
            confrence_switcher.setButtonDrawable(R.drawable.calling_unconfrence_selector);
        else if (callManager.countCalls() > 1)
            confrence_switcher.setButtonDrawable(R.drawable.calling_confrence_selector);
        else
            confrence_switcher.setButtonDrawable(R.drawable.calling_button_add);
    }

    /**
     * The audio drawable is used only outside a conference when there is a current call without
     * video. A null call gets the video drawable.
     */
    private void updateVideoButton()
    {
        View layout1 = (View)pageViews.get(0);
        CheckBox audio_video_switcher = (CheckBox)layout1.findViewById(R.id.rb_audio_video_btn);
        if (mediaSession.conferenceActive)
            audio_video_switcher.setButtonDrawable(R.drawable.calling_video_selector);
        else if ((currentCall != null) && (!currentCall.hasVideo))
            audio_video_switcher.setButtonDrawable(R.drawable.calling_audio_selector);
        else
            audio_video_switcher.setButtonDrawable(R.drawable.calling_video_selector);
    }

    /**
     * i is the row position in the video selector list. Rows 0 and 1 both start sending video and
     * attach the preview, and differ only in the flag passed to setVideoEnabled. Row 2 stops
     * sending, but only if the call is sending. Every row then updates the button and dismisses
     * the popup.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        switch (i) {
            case 0:
                if ((currentCall != null) && (currentCall.hasVideo)) {
                    currentCall.mediaSession.engine.sendVideo(currentCall.id, true);
                    currentCall.videoSending = true;
                    if (localSurface.getParent() == null) {
                        localVideoContainer.addView(localSurface);
                        localVideoContainer.setVisibility(View.VISIBLE);
                    }
                    mediaSession.engine.displayLocalVideo(true);
                    mediaSession.setVideoEnabled(true);
                }
                break;
            case 1:
                if ((currentCall != null) && (currentCall.hasVideo)) {
                    currentCall.mediaSession.engine.sendVideo(currentCall.id, true);
                    currentCall.videoSending = true;
                    mediaSession.engine.displayLocalVideo(true);
                    if (localSurface.getParent() == null) {
                        localVideoContainer.addView(localSurface);
                        localVideoContainer.setVisibility(View.VISIBLE);
                    }
                    mediaSession.setVideoEnabled(false);
                }
                break;
            case 2:
                if ((currentCall != null) && (currentCall.hasVideo) && (currentCall.videoSending)) {
                    currentCall.mediaSession.engine.sendVideo(currentCall.id, false);
                    currentCall.videoSending = false;
                    mediaSession.engine.displayLocalVideo(false);
                    if (localSurface.getParent() != null) {
                        localVideoContainer.removeView(localSurface);
                        localVideoContainer.setVisibility(View.GONE);
                    }
                }
                break;
        }
        updateVideoButton();
        popup.window.dismiss();
    }

    /**
     * Pages come from the shared pageViews list, so the adapter has as many pages as that list
     * holds.
     */
    public final class CallPagerAdapter extends PageAdapter
    {
        private List<View> pageViews;

      public CallPagerAdapter(List<View> pageViews)
      {
        this.pageViews = pageViews;
      }

      @Override
      public final int getCount() {
        return this.pageViews.size();
      }

      @Override
      public final boolean isViewFromObject(View arg1, Object arg2) {
        // Identity comparison works because instantiateItem returns the page view itself as its
        // key object.
        return arg1 == arg2;
      }

      @Override
      public final Object instantiateItem(SwipePager container, int position) {
        View page = (View)pageViews.get(position);
        // The page is inserted at child index 0 of the pager, and destroyItem removes the same
        // view instance.
        container.addView(page, 0);
        return pageViews.get(position);
      }

      @Override
      public final void destroyItem(SwipePager container, int position) {
        container.removeView((View)pageViews.get(position));
      }
    }
}
