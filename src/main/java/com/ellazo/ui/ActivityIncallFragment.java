/*
 * Drives the in-call screen for a SIP call. It picks the call to show from the call manager and
 * lays out the caller details and the video renderers. A bottom bar switches between the incoming,
 * outgoing, in-call and keypad views, and taps on its buttons become call-manager and SDK actions.
 * Observer notifications from the call manager and app broadcasts post refreshTask to the handler,
 * and updateCallStatus then rebuilds the layout from the shown call's state. onCreateView builds
 * the views, runnables and receivers, and onViewCreated registers the observer and does the first
 * redraw. onResume, onPause and onDestroyView start, stop and tear down the posted tasks, wake
 * lock, renderers and receivers, while a contacts loader fills in the contact of a call whose
 * record lacks one.
 */
package com.ellazo.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ellazo.PortApplication;
import com.ellazo.R;
import com.ellazo.database.DatabaseManager;
import com.ellazo.database.MessageDatabase;
import com.ellazo.javabean.ContactExtensionGuard;
import com.ellazo.javabean.ContactSubExtension;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.ActiveCall;
import com.ellazo.manager.CallHistoryRecord;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.SipCallManager;
import com.ellazo.view.MyGridLayout;
import com.ellazo.view.RoundedImageView;
import com.ellazo.view.TextViewClock;
import com.portsip.PortSIPVideoRenderer;
import com.portsip.PortSipEnumDefine;

import app.list.AudioDeviceAdapter;
import app.net.CallMediaType;
import app.net.ChangeEvent;
import app.net.DimensionUtils;
import app.net.FileUtils;
import app.net.SipUriParser;
import app.net.StringUtils;
import app.phone.model.Contact;
import app.phone.model.ContactLookup;
import app.phone.model.ContactType;
import app.phone.model.ContactsLoaderHelper;
import app.phone.model.CursorUtils;
import app.phone.model.PermissionUtils;
import app.phone.model.PreferenceStore;
import app.phone.model.SipSdkFactory;
import app.phone.model.UserProfile;
import app.widget.AudioRouter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Serves as its own listener for taps, mute checks, dialog buttons, touches on the remote video
 * area, contacts loader callbacks, audio routing choices and call manager notifications. Most
 * handlers therefore switch on a view id or an event action and then act on currentCall.
 */
public class ActivityIncallFragment extends BaseFragment
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, Observer, DialogInterface.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, View.OnTouchListener, AudioRouter.Listener {

    /**
     * Static, so every instance shares one flag. onResume clears it and onDestroyView sets it
     * again, while onPause leaves it as it is.
     */
    static boolean paused = true;
    /**
     * Created on first use by updateWakeLock. It is held only while a conference or a call with
     * active video is on screen, and onPause releases it.
     */
    private PowerManager.WakeLock wakeLock;
    private TextView networkDetail;

    /**
     * Only VIDEO_MODE changes what buildActionGrid lays out, by adding the two camera actions.
     * callMode starts at MODE_NONE and afterwards holds the mode of the last grid built.
     */
    enum CallMode {
        AUDIO_MODE,
        VIDEO_MODE,
        CONFERENCE_MODE,
        MODE_NONE
    }

    Drawable defaultAvatar;
    /**
     * Toggled by a double tap on the remote video area. True means the window has FLAG_FULLSCREEN
     * set and the remote renderer uses balanced aspect scaling instead of aspect fit.
     */
    boolean fullScreen;
    long lastCallId = -1L;

    /**
     * Only BUTTON_NEGATIVE and BUTTON_POSITIVE drop the reference to the number field.
     * Any other button leaves it set.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE || which == DialogInterface.BUTTON_POSITIVE) {
            this.numberEdit = null;
        }
    }

    /**
     * Rebuilds the audio device list when the app broadcasts a change of audio devices, then
     * repaints the speaker button of whichever bar is showing.
     */
    class AudioDeviceReceiver extends BroadcastReceiver {
        AudioDeviceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.ellazo.action.AUDIODEVICE".equals(intent.getAction())) {
                // From API 31 the Bluetooth connect permission is granted at run time. If it is
                // missing it is requested through the activity with request code 100, and the list
                // is still rebuilt in this same call without waiting for the answer.
                if (Build.VERSION.SDK_INT >= 31) {
                    if (ContextCompat.checkSelfPermission(context,
                            Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 100);
                    }
                }
                // The list is refilled in place and never reassigned, so the object handed to
                // audioDeviceAdapter in onCreateView stays the one the adapter is told about.
                audioDevices.clear();
                List<PortSipEnumDefine.AudioDevice> devices = AudioDeviceAdapter.getDevices(baseActivity.callManager.getAvailableDevices());
                audioDevices.clear();
                audioDevices.addAll(devices);
                if (audioDeviceAdapter != null) {
                    audioDeviceAdapter.notifyDataSetChanged();
                }
                refreshSpeakerButtons();
            }
        }
    }

    /**
     * Both specs carry weight 1 and the size is set to 0, so GridLayout shares the free space
     * equally and every action cell gets the same width and height whatever its content.
     */
    private void addGridItem(GridLayout grid, boolean vertical, int row, int col, View view) {
        GridLayout.Spec rowSpec = GridLayout.spec(row, 1f);
        GridLayout.Spec colSpec = GridLayout.spec(col, 1f);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(rowSpec, colSpec);
        params.height = 0;
        params.width = 0;
        grid.addView(view, params);
    }

    AudioDeviceAdapter audioDeviceAdapter;

    /**
     * Runs only while actionGrid is still null, which means once, right after inflateInCallBar.
     * The speaker icon starts from selectedAudioDevice, and buildActionGrid later rebinds it to
     * the route the call manager reports.
     */
    private void bindInCallButtons(View root) {
        if (actionGrid == null) {
            root.findViewById(R.id.fragment_incall_hanup).setOnClickListener(this);
            ((CheckBox) root.findViewById(R.id.fragment_incall_mute)).setOnCheckedChangeListener(this);
            ImageButton speaker = (ImageButton) root.findViewById(R.id.fragment_incall_speaker);
            speaker.setOnClickListener(this);
            AudioDeviceAdapter.bindSpeakerButton(speaker, selectedAudioDevice, true);
            actionGrid = (GridLayout) root.findViewById(R.id.call_actions);
        }
    }

    CallMode callMode = CallMode.MODE_NONE;

    /**
     * Holds one reusable item view per action id, filled once by buildActionViews. buildActionGrid
     * moves these same views in and out of the grid instead of inflating new ones, so icon and
     * label changes made to them persist across rebuilds.
     */
    HashMap<Integer, View> actionViews;

    /**
     * Longest gap in milliseconds between the last release and the next press for isTapGesture to
     * count the pair as a double tap.
     */
    int gestureTimeoutMs = 500;

    /**
     * The id is set on the item's root, but the click listener sits on the inner image.
     * onActionClick therefore reads the id from the image's parent, and the image has to stay a
     * direct child of the root in viewpager_item.
     */
    private View createActionView(LayoutInflater inflater, int id, ActionClickListener listener) {
        View view = inflater.inflate(R.layout.viewpager_item, null);
        view.setId(id);
        view.findViewById(R.id.viewpager_item_image).setOnClickListener(listener);
        return view;
    }

    /**
     * Creates each action item once. Only transfer, digits and open-door get a fixed icon and
     * label here; the others are labelled later by the set...Button helpers in buildActionGrid,
     * according to call state. The transfer image is given blinkAnimation, so onCreateView builds
     * that animation before calling this.
     */
    private void buildActionViews(LayoutInflater inflater) {
        ActionClickListener ac = new ActionClickListener();
        View view = createActionView(inflater, R.id.action_audiovideo, ac);
        actionViews.put(R.id.action_audiovideo, view);
        view = createActionView(inflater, R.id.action_record, ac);
        actionViews.put(R.id.action_record, view);
        view = createActionView(inflater, R.id.action_transfer, ac);
        setActionItem(view, R.drawable.calling_transfer_selector, R.string.transfer_call);
        ImageView iv = (ImageView) view.findViewById(R.id.viewpager_item_image);
        iv.setAnimation(blinkAnimation);
        actionViews.put(R.id.action_transfer, view);
        view = createActionView(inflater, R.id.action_digits, ac);
        setActionItem(view, R.drawable.calling_dtmf_selector, R.string.show_dialpad);
        actionViews.put(R.id.action_digits, view);
        view = createActionView(inflater, R.id.action_switchcamera, ac);
        actionViews.put(R.id.action_switchcamera, view);
        view = createActionView(inflater, R.id.action_closecamera, ac);
        actionViews.put(R.id.action_closecamera, view);
        view = createActionView(inflater, R.id.action_hold, ac);
        actionViews.put(R.id.action_hold, view);
        view = createActionView(inflater, R.id.action_add_conference, ac);
        actionViews.put(R.id.action_add_conference, view);
        view = createActionView(inflater, R.id.action_opendoor, ac);
        setActionItem(view, R.drawable.calling_opendoor_selector, R.string.extension_opendoor);
        actionViews.put(R.id.action_opendoor, view);
    }


    private LinearLayout calloutBar;


    /**
     * Holds at most one bar at a time, since showBottomBar empties it before adding. scheduleHide
     * and refreshSpeakerButtons look at what it currently contains.
     */
    private LinearLayout bottomBarContainer;


    /**
     * Set to the hosting activity in onCreateView and cleared in onDestroyView. Contact lookups,
     * avatar loading and local view sizing read it.
     */
    Context context = null;
    /**
     * Renderers for remote video, the own camera preview and a shared screen. They are found in
     * onCreateView, routed by updateCallStatus and released in onDestroyView.
     */
    private PortSIPVideoRenderer remoteRender = null;
    private PortSIPVideoRenderer localRender = null;
    private PortSIPVideoRenderer shareRender = null;

    // DTMF
    private int dtmfType = 1;
    /**
     * onCreateView overwrites dtmfType with 0 or 1 from a preference and dtmfBacktone with a
     * boolean preference. Both are passed unchanged with every digit sent.
     */
    private boolean dtmfBacktone = true;


    private LinearLayout dtmfLayout;
    private LinearLayout inCallBar;
    private LayoutInflater inflater = null;
    private LinearLayout incomingBar;
    /**
     * Recording directory read once in onCreateView. It is used for automatic recording on answer
     * and is passed to updateMediaType when the media changes.
     */
    private String recordPath = null;

    private LinearLayout remoteContainer;
    private LinearLayout localContainer;

    /**
     * Copies, made with MotionEvent.obtain, of the last press and the last release on the remote
     * area. Copies are needed because the framework reuses the event object it passes to onTouch.
     */
    MotionEvent lastUpEvent;
    MotionEvent lastDownEvent;
    boolean touchMoving = false;

    /**
     * Cleared when a dialog's positive or negative button is pressed, or when the focused call is
     * found terminated.
     */
    EditText numberEdit;

    private ImageView networkIcon;

    private View singleLine;
    private View multiLines;

    // dtmf view
    TextView dialingMessage;

    /**
     * Alpha pulse from full to 40% opacity over 500 ms that restarts endlessly. It is built in
     * onCreateView before the transfer item is given it.
     */
    AlphaAnimation blinkAnimation;
    /**
     * The call this screen shows. onCreateView picks the active call, else the ringing call, else
     * the first call. Observer ADD and REMOVE events and a tap on the second line replace it, and
     * each refresh task reads it when it runs rather than capturing it.
     */
    ActiveCall currentCall;

    SipSdkFactory sdk;
    /**
     * Milliseconds after the last tap or touch before hideBarTask runs. scheduleHide cancels and
     * reposts the task each time, so steady interaction keeps the bar up.
     */
    private final int hideDelayMs = 5000;
    /**
     * The three runnables are built in onCreateView and posted on handler. Before touching views,
     * each checks that the activity still exists and is not finishing, because a post can outlive
     * the activity.
     */
    private Runnable hideBarTask = null;

    private Runnable refreshTask = null;
    private Runnable statsTask = null;
    private StaticInfoReceiver staticReceiver = new StaticInfoReceiver();
    AlterViewReceiver alterViewReceiver;

    /**
     * Avatar bitmaps keyed by the record number and the contact type joined with a dash. The same
     * number under another contact type loads separately, and entries stay for the fragment's
     * lifetime.
     */
    private HashMap<String, Bitmap> avatarCache = new HashMap<>();
    private List<PortSipEnumDefine.AudioDevice> audioDevices = new ArrayList<>();
    /**
     * Only used for the first binding of the in-call speaker button. Later bindings use the call
     * manager's current route.
     */
    private PortSipEnumDefine.AudioDevice selectedAudioDevice = PortSipEnumDefine.AudioDevice.EARPIECE;
    private AudioDeviceReceiver audioDeviceReceiver = new AudioDeviceReceiver();

    /**
     * While true, showBottomBar stops right after releasing the audio router and leaves the
     * current bar in place.
     */
    boolean layoutLocked = false;
    Dialog alertDialog = null;
    /**
     * Created in onCreateView and bound to the callout and in-call speaker buttons. It is stopped
     * each time a bar is shown, and when hideBottomBar finds the in-call bar or the keypad
     * showing.
     */
    AudioRouter audioRouter = null;
    TransferDialog transferDialog;
    GridLayout actionGrid;

    /**
     * Relative to the view itself, so -1.0 and 1.0 mean one full view height above or
     * below the resting place.
     */
    Animation slideInFromTop = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, -1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
    Animation slideOutToTop = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, -1.0F);
    Animation slideInFromBottom = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
    Animation slideOutToBottom = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F);

    /**
     * Display names on the two-line view are cut to this many characters, so a 20-character name
     * keeps its first 16.
     */
    final int nameMaxLength = 16;
    /**
     * Action ids in grid order, cleared and refilled by each buildActionGrid.
     */
    LinkedList<Integer> actionOrder = new LinkedList<>();
    /**
     * buildActionGrid places entry p at row p / 4 and column p % 4, so the sixth entry (p = 5)
     * lands at row 1, column 1.
     */
    int gridColumns = 4;
    boolean refreshPending = false;
    LinkedList<ActiveCall> pendingCalls = new LinkedList<>();
    private int updateCount = 0;

    /**
     * Handler for the images inside action items. It only forwards to onActionClick, which works
     * from the image's parent id, whereas the fragment's own onClick switches on the clicked
     * view's id.
     */
    class ActionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onActionClick(v);
        }
    }

    /**
     * A null view is skipped, so callers can pass getActionView results for ids that have no item.
     * A non-null view must contain both the image and the title child.
     */
    private void setActionItem(View view, int resId, int text) {
        if (view != null) {
            ImageView imageView = (ImageView) view.findViewById(R.id.viewpager_item_image);
            imageView.setImageResource(resId);
            TextView textView = (TextView) view.findViewById(R.id.viewpager_item_title);
            textView.setText(text);
        }
    }

    /**
     * True only when no conference is active and the given call is a video call with active video.
     * A NullPointerException while reading this state counts as not video.
     */
    private synchronized boolean isOneToOneVideo(ActiveCall activeCall) {
        try {
            return !baseActivity.sipCallManager.isConferenceActive()
                    && activeCall != null
                    && activeCall.isVideoCall()
                    && activeCall.isVideoActive();
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Posts refreshTask instead of redrawing directly, so the update runs on handler's thread in
     * order with the other posted tasks.
     */
    class AlterViewReceiver extends BroadcastReceiver {
        AlterViewReceiver() {}
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.ellazo.action.ALTERVIEW".equals(intent.getAction())) {
                handler.post(refreshTask);
            }
        }
    }

    /**
     * Statistics text arrives here under the "OnStatics" extra after sdk.getStatistics is
     * called. It replaces the network detail text.
     */
    class StaticInfoReceiver extends BroadcastReceiver {
        StaticInfoReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.ellazo.action.STATIC".equals(intent.getAction())) {
                String staticString = intent.getStringExtra("OnStatics");
                networkDetail.setText(staticString);
            }
        }
    }


    /**
     * Creates the lock once, then acquires it for a conference or for a call with active video,
     * and releases it otherwise, including when there is no call. The flags keep the screen
     * bright, turn it on when the lock is taken and leave it on briefly after release. Example: a
     * call that turns from audio to video gets the lock on the next redraw while the screen is
     * resumed, and switching back releases it.
     */
    private synchronized void updateWakeLock() {
        PowerManager powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        if (powerManager != null && wakeLock == null) {
            wakeLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                    getClass().getCanonicalName());
        }
        if (null != wakeLock) {
            if (!baseActivity.sipCallManager.isConferenceActive()
                    && (currentCall == null || !currentCall.isVideoActive())) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } else {
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            }
        }
    }

    /**
     * A view that still has a parent cannot be added to another group. Every action item is
     * therefore removed from wherever it sits before buildActionGrid adds it again.
     */
    private void detachActionViews() {
        for (View view : actionViews.values()) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }

    /**
     * Returns null for an id that buildActionViews did not register.
     */
    private View getActionView(int id) {
        return actionViews.get(id);
    }

    /**
     * Builds the callout bar on first use. For extension calls, the extension section with its
     * open-door action shows only when the stored guard extension has a door password; otherwise
     * the section is hidden. currentCall must be set.
     */
    private LinearLayout getCalloutBar() {
        if (calloutBar == null) {
            initCalloutBar();
        }
        if (currentCall.isExtensionCall()) {
            CallHistoryRecord lastRecord = currentCall.getHistoryRecord();
            if (lastRecord != null) {
                String number = lastRecord.getNumber();
                ContactType contactType = lastRecord.getContactType();
                ContactSubExtension extension = MessageDatabase.getSubExtension(getContext(), number, contactType, 1, ContactSubExtension.ExTensionType.GUARD);
                View view = calloutBar.findViewById(R.id.ll_extension);

                // The sub-extension looked up with type GUARD is cast to ContactExtensionGuard, so
                // that lookup has to return that class for guard entries.
                if (extension != null && !TextUtils.isEmpty(((ContactExtensionGuard) extension).getDoorPwd())) {
                    View actionView = calloutBar.findViewById(R.id.action_opendoor);
                    actionView.setClickable(true);
                    setActionItem(actionView, R.drawable.calling_opendoor_selector, R.string.extension_opendoor);
                    view.setVisibility(View.VISIBLE);

                    // Routed to the fragment's onClick, whose action_opendoor case sends the
                    // password as DTMF.
                    actionView.setOnClickListener(this::onClick);
                } else {
                    view.setVisibility(View.GONE);
                }
            }
        }
        return calloutBar;
    }

    private LinearLayout getDtmfBar() {
        if (dtmfLayout == null) {
            initDtmfBar();
        }
        return dtmfLayout;
    }

    private LinearLayout getInCallBar() {
        if (inCallBar == null) {
            inflateInCallBar();
            bindInCallButtons(inCallBar);
        }
        return inCallBar;
    }

    /**
     * Builds the incoming bar on first use. When the boolean preference read here is on, the
     * open-door section shows only if the guard extension has a visitor password.
     * onActivityCreated reads the same key into earlyMediaEnabled with a resource default, while
     * here the default is false, so the two can differ while the key is unset.
     */
    private LinearLayout getIncomingBar() {
        if (incomingBar == null) {
            inflateIncomingBar();
        }

        boolean earlyMediaOn = baseActivity.preferences.getBoolean(this.getContext(), "dsfhfa", false);
        if (earlyMediaOn) {
            CallHistoryRecord lastRecord = currentCall.getHistoryRecord();
            if (lastRecord != null) {
                String number = lastRecord.getNumber();
                ContactType contactType = lastRecord.getContactType();
                ContactSubExtension extension = MessageDatabase.getSubExtension(getContext(), number, contactType, 1, ContactSubExtension.ExTensionType.GUARD);
                View view = incomingBar.findViewById(R.id.ll_extension);

                if (extension != null && !TextUtils.isEmpty(((ContactExtensionGuard) extension).getVisitorPwd())) {
                    View actionView = incomingBar.findViewById(R.id.action_opendoor);

                    actionView.setOnClickListener(this::onClick);
                    actionView.setClickable(true);
                    setActionItem(actionView, R.drawable.calling_opendoor_selector, R.string.extension_opendoor);
                    view.setVisibility(View.VISIBLE);
                } else {

                    view.setVisibility(View.GONE);
                }
            }
        }
        return incomingBar;
    }

    /**
     * Runs from hideBarTask and acts only when the in-call bar or the keypad is in the container.
     * The audio router is then stopped, but the bar itself is removed only during a video session,
     * so audio calls keep their controls.
     */
    private synchronized void hideBottomBar() {
        if (bottomBarContainer.findViewById(R.id.fragment_incall_bottombar) != null || bottomBarContainer.findViewById(R.id.view_dtmf) != null) {
            releaseAudioRouter();

            if (this.isVideoSession(this.currentCall)) {
                this.bottomBarContainer.removeAllViews();
            }

        }
    }

    /**
     * Shows the bar that matches the call state without touching the rest of the layout.
     * scheduleHide uses it to bring back a bar that hideBottomBar removed. States not listed leave
     * the container as it is.
     */
    private synchronized void updateBottomBar() {
        if (this.currentCall != null) {
            switch (this.currentCall.getState()) {
                case EARLY_MEDIA:
                case INCALL:
                    if (this.currentCall.isDtmfShown()) {
                        this.showBottomBar(this.getDtmfBar());
                        return;
                    } else {
                        this.showBottomBar(this.getInCallBar());
                        return;
                    }
                case INPROGRESS:
                case REMOTE_RINGING:
                    this.showBottomBar(this.getCalloutBar());
                    break;
                case INCOMING:
                    this.showBottomBar(this.getIncomingBar());
                    break;
                default:
                    break;
            }

        }
    }

    private void releaseAudioRouter() {
        if (audioRouter != null) {
            audioRouter.stop();
        }
    }
    final int loaderId = 45538;

    /**
     * Child i of the grid gets entry i of both string arrays, so each array needs at least as many
     * entries as the grid has children, or the loop throws. The number text set here is what
     * onClick later sends as the DTMF digit.
     */
    private void bindKeypad(MyGridLayout dialpad) {
        int childCount = dialpad.getChildCount();
        String[] keyNumbers = getResources().getStringArray(R.array.keynumber_values);
        String[] keyLetters = getResources().getStringArray(R.array.keyletter_values);
        for(int i =0; i< childCount; i++) {
            View keyView = dialpad.getChildAt(i);
            keyView.setOnClickListener(this);
            TextView numberView = (TextView) keyView.findViewById(R.id.keynumber);
            TextView letterView = (TextView) keyView.findViewById(R.id.keyletter);
            numberView.setText(keyNumbers[i]);
            letterView.setText(keyLetters[i]);
        }
    }

    /**
     * Wires the back key and the digit keys to onClick and keeps the message view to which
     * sendDtmf appends sent digits.
     */
    private void initDigitsPad(View view) {
        view.findViewById(R.id.fragment_dialing_digits_back).setOnClickListener(this);
        MyGridLayout digits = (MyGridLayout) view.findViewById(R.id.fragment_dialing_digits);
        bindKeypad(digits);
        int childCount = digits.getChildCount();
        for (int i =0 ;i < childCount; i++) {
            View child = digits.getChildAt(i);
            child.setOnClickListener(this);
        }
        dialingMessage = (TextView) view.findViewById(R.id.fragment_dialing_digits_message);
    }

    // A press counts as a double tap when it comes soon after and close to the last release.
    private boolean isTapGesture(MotionEvent first, MotionEvent second, MotionEvent ev) {
        // The limits are 500 ms and a squared distance below 10000, a radius of 100 px. A release
        // at (200, 300) followed 120 ms later by a press at (260, 380) gives dx -60 and dy -80,
        // and 3600 + 6400 = 10000 is not below the limit, so it is no double tap. A press at (250,
        // 370) gives 2500 + 4900 = 7400, which counts.
        if (ev.getEventTime() - second.getEventTime() > gestureTimeoutMs) return false;
        int dx = (int) second.getX() - (int) ev.getX();
        int dy = (int) second.getY() - (int) ev.getY();
        int thresholdSquared = 10000;
        return dx * dx + dy * dy < thresholdSquared;
    }

    /**
     * Looks up the guard extension of the call's record and sends the door password for an
     * outgoing call, or the visitor password for an incoming one, as DTMF digits. No record, no
     * guard or an empty password sends nothing.
     */
    private void sendDoorPassword() {
        if (currentCall != null) {
            CallHistoryRecord lastRecord = currentCall.getHistoryRecord();
            String number = null;
            ContactType type;
            ContactSubExtension guard = null;
            if (lastRecord != null) {
                number = lastRecord.getNumber();
                type = lastRecord.getContactType();
                guard = MessageDatabase.getSubExtension(getContext(), number, type, 1, ContactSubExtension.ExTensionType.GUARD);
            }
            String pwd = null;
            if (guard != null) {
                if (currentCall.isOutgoing()) {
                    pwd = ((ContactExtensionGuard) guard).getDoorPwd(); // door pwd

                } else {
                    pwd = ((ContactExtensionGuard)guard).getVisitorPwd();// visitor pwd
                }
            }

            if (!TextUtils.isEmpty(pwd)) {
                sendDtmfSequence(pwd);
            }
        }
    }

    /**
     * Cancels any pending hide, redraws the bar through updateBottomBar if the container is empty,
     * and posts the hide again. onCreateView calls this before bottomBarContainer is assigned; the
     * null check then skips the redraw and only the hide is posted.
     */
    private void scheduleHide() {
        handler.removeCallbacks(hideBarTask);
        if (bottomBarContainer != null && bottomBarContainer.getChildCount() == 0) {
            updateBottomBar();
        }
        handler.postDelayed(hideBarTask, hideDelayMs);
    }

    /**
     * Static accessors through which the runnables built in onCreateView reach the fragment's
     * handler, tasks and private methods.
     */
    static Handler getHandler(ActivityIncallFragment fragment) { return fragment.handler; }

    static Runnable getRefreshTask(ActivityIncallFragment fragment) { return fragment.refreshTask; }

    static List getAudioDevices(ActivityIncallFragment fragment) { return fragment.audioDevices; }

    static TextView getNetworkDetail(ActivityIncallFragment fragment) { return fragment.networkDetail; }

    static void runHideBottomBar(ActivityIncallFragment fragment) {
        fragment.hideBottomBar();
    }

    static void runStatsUpdate(ActivityIncallFragment fragment, ActiveCall activeCall) {
        fragment.updateNetworkStats(activeCall);
    }

    static void runStatusUpdate(ActivityIncallFragment fragment, ActiveCall activeCall) {
        fragment.updateCallStatus(activeCall);
    }

    /**
     * Releases only if held. The lock object stays so that updateWakeLock can reuse it.
     */
    private void releaseWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * Sizes the local preview box to the aspect ratio of the chosen sending resolution, with its
     * longer side fixed at 88 dp.
     */
    private void resizeLocalView(ActiveCall activeCall) {
        WindowManager windowManager = baseActivity.getWindowManager();
        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);

        int defaultResolutionIndex = context.getResources().getInteger(R.integer.prefrence_video_resolution_default);
        // A stored index, or the resource default, picks an entry of videoresolution_value. Each
        // entry packs the width into its upper 16 bits and the height into its lower 16.
        int whichResolution = PreferenceStore.getInstance().getInt(context, "eurowquroqw",
                defaultResolutionIndex);
        int resolution = context.getResources().getIntArray(R.array.videoresolution_value)[whichResolution];
        // Example: an entry of 0x028001E0 gives width 0x0280 = 640 and height 0x01E0 = 480.
        int localWidth = (resolution &0xFFFF0000) >> 16;
        int localHeight = resolution & 0x0000FFFF;
        int dp88 = DimensionUtils.dpToPx(baseActivity, 88);
        // The shorter side is divided by the longer, so the ratio is at most 1. With 88 dp = 264
        // px and 640 x 480, the ratio is 0.75 and targetWidth is 198 px.
        int targetWidth = (int) (dp88 * (localWidth > localHeight ? (float)localHeight / (float) localWidth: (float) localWidth/ (float)localHeight ));
        LinearLayout localContainer = (LinearLayout) this.getView().findViewById(R.id.fragment_dialing_local);
        ViewGroup.LayoutParams params = localContainer.getLayoutParams();

        // Continuing that example, landscape gets a wide 264 x 198 box and portrait a tall 198 x
        // 264 box.
        if (!isPortrait()) {
            params.height = targetWidth;
            params.width = dp88;
        } else {
            params.height = dp88;
            params.width = targetWidth;
        }

        // While the call shares a screen the box is twice as tall, so the portrait height of 264
        // becomes 528.
        if (activeCall != null && activeCall.isScreenSharing()) {
            params.height = params.height * 2 ;
        }
        localContainer.setLayoutParams(params);
    }
    /**
     * Sends only the first character. In a conference the digit goes through the call manager and
     * is echoed to the keypad message whenever that view exists. For a single call it goes through
     * currentCall and is echoed only if that send reports success. Empty input sends nothing.
     */
    synchronized void sendDtmf(String dtmfInfo) {
        PortApplication.getInstance().log("sendDtmf", "dtmfInfo " + dtmfInfo);
        if (TextUtils.isEmpty(dtmfInfo)) {
            return;
        }

        if (baseActivity.sipCallManager.isConferenceActive()) {
            baseActivity.callManager.sendDtmf(dtmfType, dtmfInfo.charAt(0), dtmfBacktone);
            if (null != dialingMessage) {
                dialingMessage.append(dtmfInfo);
            }
        }else {
            boolean result = false;
            if (currentCall != null) {
                result = currentCall.sendDtmf(dtmfType, dtmfInfo.charAt(0), dtmfBacktone);
            }
            if (null != dialingMessage && result) {
                dialingMessage.append(dtmfInfo);
            }
        }
    }

    /**
     * Sends each character as a separate digit and sleeps 200 ms after each one on the calling
     * thread, so a four-digit password takes about 800 ms to return. With currentCall null nothing
     * is sent, and an interrupt during a pause is rethrown as a RuntimeException.
     */
    synchronized void sendDtmfSequence(String input) {
        if (!TextUtils.isEmpty(input)) {
            for (int i = 0; i < input.length(); i++) {
                if (currentCall != null) {
                    currentCall.sendDtmf(dtmfType, input.charAt(i), dtmfBacktone);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

        }
    }

    /**
     * isOn means the call is held, so the item then offers resume; otherwise it offers hold.
     */
    void setHoldButton(View actionView, boolean isOn) {
        if (isOn) {
            setActionItem(actionView, R.drawable.calling_resume_selector, R.string.resume_call);
        }else {
            setActionItem(actionView, R.drawable.calling_hold_selector, R.string.hold_call);
        }
    }

    void setRecordButton(View actionView, boolean isOn) {
        if (isOn) {
            setActionItem(actionView, R.drawable.calling_record_stop_selector, R.string.stop_record);
        }else {
            setActionItem(actionView, R.drawable.calling_record_start_selector, R.string.start_record);
        }
    }

    /**
     * The flags are checked in order: addCall shows the add-call item, then isOn offers creating a
     * conference, then confOn offers ending one. With all three false the item keeps its previous
     * look.
     */
    void setConferenceButton(View actionView, boolean addCall, boolean isOn, boolean confOn) {
        if (addCall) {
            setActionItem(actionView, R.drawable.calling_add_selector, R.string.add_call);
        } else if (isOn) {
            setActionItem(actionView, R.drawable.calling_confrence_selector, R.string.create_conference);
        } else if (confOn) {
            setActionItem(actionView, R.drawable.calling_unconfrence_selector, R.string.destory_conference);
        }
    }

    /**
     * true means the camera is on, so the item offers to close it; false offers to open it.
     */
    void setCameraButton(View actionView, boolean initial) {
        if (initial) {
            setActionItem(actionView, R.drawable.calling_closecamera_selector, R.string.close_camera);
        } else {
            setActionItem(actionView, R.drawable.calling_opencamera_selector, R.string.open_camera);
        }
    }

    /**
     * buildActionGrid passes true when the call is not in a video session, so the item offers a
     * switch to video; false offers a switch to audio.
     */
    void setVideoButton(View actionView, boolean initial) {
        if (initial) {
            setActionItem(actionView, R.drawable.calling_video_selector, R.string.changeto_video);
        }else {
            setActionItem(actionView, R.drawable.calling_audio_selector, R.string.changeto_audio);
        }
    }

    /**
     * True for an active conference that is not audio-only.
     */
    synchronized boolean isConferenceVideo() {
        return baseActivity.sipCallManager.isConferenceActive() && !baseActivity.sipCallManager.isAudioConference();
    }

    /**
     * Needs audioRouter and audioDeviceAdapter, which onCreateView creates before any bar can be
     * requested.
     */
    void initCalloutBar() {
        calloutBar = (LinearLayout) inflater.inflate(R.layout.view_callout_bottombar, null);
        calloutBar.findViewById(R.id.fragment_dialing_hanup).setOnClickListener(this);
        ImageButton speakerButton = (ImageButton) calloutBar.findViewById(R.id.fragment_callout_speaker);
        audioRouter.bind(speakerButton, audioDeviceAdapter, this);
        ((CheckBox) calloutBar.findViewById(R.id.fragment_callout_mute)).setOnCheckedChangeListener(this);
    }

    void initDtmfBar() {
        dtmfLayout = (LinearLayout) inflater.inflate(R.layout.view_incall_dtmf, null);
        dtmfLayout.findViewById(R.id.view_dtmf).setOnClickListener(this);
        dtmfLayout.findViewById(R.id.fragment_dialing_digits_back).setOnClickListener(this);
        initDigitsPad(dtmfLayout);
    }

    /**
     * Only inflates. getInCallBar then wires its buttons and grid through bindInCallButtons.
     */
    void inflateInCallBar() {
        inCallBar = (LinearLayout) inflater.inflate(R.layout.view_incall_bottombar, null);
    }

    void inflateIncomingBar() {
        incomingBar = (LinearLayout) inflater.inflate(R.layout.view_incoming_bottombar, null);
        incomingBar.findViewById(R.id.fragment_incoming_audiocall).setOnClickListener(this);
        incomingBar.findViewById(R.id.fragment_incoming_videocall).setOnClickListener(this);
        incomingBar.findViewById(R.id.fragment_incoming_hanup).setOnClickListener(this);
    }

    public boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Attaches the contact found for loadedCallId. The contact type defaults to system unless the
     * row has an rcontact_type column, and only a positive contact id of system or local type is
     * looked up. In every other case, including an empty cursor, setContact receives null, and
     * notifyContactChanged fires either way. Nothing happens if the call is gone.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        ContactType type = ContactType.CONTACT_TYPE_SYSTEM;

        int callerContactType = type.ordinal();

        ActiveCall activeCall = baseActivity.callManager.getCallById(loadedCallId);
        if (activeCall != null) {
            int contactId = -1;
            if (CursorUtils.isValid(data)) {
                String relatedUri;

                contactId = data.getInt(CursorUtils.getColumnIndex(data, "rcontact_id"));
                if (CursorUtils.getColumnIndex(data, "rcontact_type") >= 0) {
                    callerContactType = data.getInt(CursorUtils.getColumnIndex(data, "rcontact_type"));
                }
                long id = data.getInt(CursorUtils.getColumnIndex(data, "_id"));
                relatedUri = data.getString(CursorUtils.getColumnIndex(data, "remote_uri"));

            }

            Contact contact = null;
            if (contactId > 0) {
                if (callerContactType == ContactType.CONTACT_TYPE_SYSTEM.ordinal()) {
                    contact = ContactLookup.findById(baseActivity, contactId);
                } else if (callerContactType == ContactType.CONTACT_TYPE_LOCAL.ordinal()) {
                    contact = ContactLookup.findLocalById(baseActivity, contactId);
                }
            }

            activeCall.setContact(contact);
            activeCall.notifyContactChanged();
        }
    }

    /**
     * Fires for taps on the image inside an action item, so the action id is the parent's. Each
     * tap also restarts the bar hide timer, and nothing happens while no call is shown.
     */
    public synchronized void onActionClick(View view) {
        if (this.currentCall == null) {
            return;
        }
        scheduleHide();
        View parent = (View) view.getParent();
        int id = parent.getId();
        switch (id) {
            case R.id.action_add_conference:
                // Three outcomes. With a conference active, the current call becomes the main call
                // again and the conference is torn down. With more than one call, a conference is
                // created, with video if the current call has active video, and joined. Otherwise
                // the main screen opens to add a call, and this activity finishes when
                // prepareAddCall allows it.
                if (baseActivity.sipCallManager.isConferenceActive()) {
                    baseActivity.callManager.setMainCall(this.currentCall);
                    baseActivity.callManager.exitConference();
                    baseActivity.sipCallManager.destroyConference();
                    setConferenceButton(parent, false, true, false);
                    getActionView(R.id.action_audiovideo).findViewById(R.id.viewpager_item_image).setEnabled(true);
                    remoteContainer.setVisibility(View.INVISIBLE);
                    updateCallStatus(this.currentCall);
                    break;
                }
                if (baseActivity.callManager.getCallCount() > 1) {
                    if (this.currentCall != null && this.currentCall.isVideoCall() && this.currentCall.isVideoActive()) {
                        // The remote renderer is detached from the one-to-one call before the
                        // video conference takes the renderers.
                        baseActivity.callManager.setRemoteVideo(-1L, null);
                        baseActivity.sipCallManager.createVideoConference(baseActivity, remoteRender, localRender, 352, 288);
                    } else {
                        baseActivity.sipCallManager.createAudioConference();
                    }
                    baseActivity.callManager.joinConference();
                    setConferenceButton(parent, false, false, true);
                    updateCallStatus(this.currentCall);
                    break;
                }
                getActionView(R.id.action_audiovideo).findViewById(R.id.viewpager_item_image).setEnabled(true);
                setConferenceButton(parent, true, false, false);
                if (baseActivity.callManager.prepareAddCall(true)) {
                    startActivity(new Intent(getActivity(), PortActivityMain.class));
                    getActivity().finish();
                }
                break;
            case R.id.action_audiovideo: {
                if (!PermissionUtils.checkCallPermissions(getActivity(), false)) {
                    PortActivityPermission.launchPermissionCheck(getActivity(), 820, true);
                    break;
                }
                // The media type starts as the current one and changes only when updateCall
                // returns 0. Example: for a call with active video, a 0 result turns the camera
                // and video off and records Audio; any other result leaves AudioVideo.
                CallMediaType mediaType;
                if (this.currentCall.isVideoCall() && this.currentCall.isVideoActive()) {
                    mediaType = CallMediaType.AudioVideo;
                    if (sdk.updateCall(this.currentCall.getSessionId(), true, false) == 0) {
                        this.currentCall.setCameraOn(false, false);
                        this.currentCall.setVideoActive(false);
                        mediaType = CallMediaType.Audio;
                    }
                } else {
                    mediaType = CallMediaType.Audio;
                    if (sdk.updateCall(this.currentCall.getSessionId(), true, true) == 0) {
                        this.currentCall.setCameraOn(true, false);
                        this.currentCall.setVideoActive(true);
                        mediaType = CallMediaType.AudioVideo;
                    }
                }
                this.currentCall.updateMediaType(getActivity(), mediaType.ordinal(), recordPath);
                break;
            }
            case R.id.action_closecamera:
                if (!PermissionUtils.checkCallPermissions(getActivity(), false)) {
                    PortActivityPermission.launchPermissionCheck(getActivity(), 820, true);
                    break;
                }
                // && binds tighter than ||, so this acts for a one-to-one call with active video
                // or for a conference that is not audio-only. Otherwise the tap does nothing.
                if (!baseActivity.sipCallManager.isConferenceActive() && this.currentCall.isVideoCall() && this.currentCall.isVideoActive()
                        || baseActivity.sipCallManager.isConferenceActive() && !baseActivity.sipCallManager.isAudioConference()) {
                    if (this.currentCall.isCameraOn()) {
                        this.currentCall.setCameraOn(false, true);
                        setCameraButton(parent, false);
                        break;
                    }
                    this.currentCall.setCameraOn(true, true);
                    setCameraButton(parent, true);
                }
                break;
            case R.id.action_digits:
                showBottomBar(getDtmfBar());
                this.currentCall.setDtmfShown(true);
                break;
            case R.id.action_hold:
                // In a conference the hold state is the conference's own flag. Resuming resumes
                // the calls, holding clears the main call, and the item label then follows the new
                // flag.
                if (baseActivity.sipCallManager.isConferenceActive()) {
                    if (baseActivity.sipCallManager.isConferenceHeld()) {
                        baseActivity.callManager.resumeCalls(null);
                        baseActivity.sipCallManager.setConferenceHeld(false);
                    } else {
                        baseActivity.sipCallManager.setConferenceHeld(true);
                        baseActivity.callManager.setMainCall(null);
                    }
                    setHoldButton(parent, baseActivity.sipCallManager.isConferenceHeld());
                    break;
                }
                if (this.currentCall.isHeld()) {
                    this.currentCall.unhold();
                } else {
                    this.currentCall.hold();
                }
                setHoldButton(parent, this.currentCall.isHeld());
                break;
            case R.id.action_opendoor:
                sendDoorPassword();
                break;
            case R.id.action_record: {
                // An empty recording directory shows the storage permission tip instead of
                // starting a recording.
                String path = FileUtils.getRecordDir(getActivity());
                if (!TextUtils.isEmpty(path)) {
                    if (this.currentCall.isRecording()) {
                        this.currentCall.stopRecord();
                        setRecordButton(parent, false);
                        break;
                    }
                    this.currentCall.startRecord(getActivity(), path);
                    setRecordButton(parent, true);
                    break;
                }
                PermissionUtils.showPermissionTip(false, getActivity(), getString(R.string.storage_permission_need));
                break;
            }
            case R.id.action_switchcamera: {
                if (!PermissionUtils.checkCallPermissions(getActivity(), false)) {
                    PortActivityPermission.launchPermissionCheck(getActivity(), 820, true);
                    break;
                }
                SipCallManager conferenceManager = baseActivity.sipCallManager;
                // Restarts the local preview on the other camera.
                conferenceManager.displayLocalVideo(baseActivity, !conferenceManager.isFrontCamera(), localRender);
                break;
            }
            case R.id.action_transfer:
                // Completes an attended transfer when the focus is locked, there is a focused call
                // and there are exactly two calls: the focused call is referred to the second one.
                // A missing transferring call shows a toast, and the refer is sent only when both
                // session ids are above -1. The transferring call is cleared in each of these
                // cases; otherwise the transfer choice dialog opens.
                if (CallManager.getInstance().isFocusLocked() && CallManager.getInstance().getFocusedCall() != null
                        && CallManager.getInstance().getCallCount() == 2) {
                    ActiveCall focusedCall = baseActivity.callManager.getFocusedCall();
                    ActiveCall transferingCall = baseActivity.callManager.getTransferingCall();
                    if (transferingCall == null) {
                        Toast.makeText(getActivity(), R.string.please_inputorselect_correct_dest, Toast.LENGTH_LONG).show();
                    } else if (transferingCall.getSessionId() > -1L && focusedCall != null && focusedCall.getSessionId() > -1L) {
                        sdk.attendedRefer(focusedCall.getSessionId(), transferingCall.getSessionId(), transferingCall.getRemoteUri());
                    }
                    baseActivity.callManager.setTransferingCall(null);
                    break;
                }
                showTransferDialog();
                break;
            default:
                break;
        }
    }

    /**
     * The video layout places the status block below the minimise button at the left edge and
     * hides the avatar. The audio layout centres it and shows the avatar.
     */
    void layoutCallStatus(boolean video) {
        View callStatus = getView().findViewById(R.id.fragment_dialing_callstatus);
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams statusParams;
        if (video) {
            statusParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            statusParams.addRule(RelativeLayout.BELOW, R.id.fragment_dialing_min);
            statusParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            getView().findViewById(R.id.fragment_dialing_avatar).setVisibility(View.GONE);
            itemParams.gravity = Gravity.LEFT;
            statusParams.setMargins((int) getResources().getDimension(R.dimen.fragment_marginLeft), 0, 0, 0);
            callStatus.findViewById(R.id.fragment_dialing_name).setLayoutParams(itemParams);
            statusParams.setMargins((int) getResources().getDimension(R.dimen.fragment_marginLeft),
                    (int) getResources().getDimension(R.dimen.fragment_dialing_number_marginTop), 0, 0);
            callStatus.findViewById(R.id.fragment_dialing_number).setLayoutParams(itemParams);
            statusParams.setMargins((int) getResources().getDimension(R.dimen.fragment_marginLeft),
                    (int) getResources().getDimension(R.dimen.fragment_dialing_time_marginTop), 0, 0);
            callStatus.findViewById(R.id.fragment_dialing_time).setLayoutParams(itemParams);
            statusParams.setMargins((int) getResources().getDimension(R.dimen.fragment_marginLeft),
                    (int) getResources().getDimension(R.dimen.fragment_dialing_stage_marginTop), 0, 0);
            callStatus.findViewById(R.id.fragment_dialing_stage).setLayoutParams(itemParams);
        } else {
            statusParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            statusParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            getView().findViewById(R.id.fragment_dialing_avatar).setVisibility(View.VISIBLE);
            itemParams.gravity = Gravity.CENTER;
            callStatus.findViewById(R.id.fragment_dialing_name).setLayoutParams(itemParams);
            statusParams.setMargins(0,
                    (int) getResources().getDimension(R.dimen.fragment_dialing_number_marginTop), 0, 0);
            callStatus.findViewById(R.id.fragment_dialing_number).setLayoutParams(itemParams);
            statusParams.setMargins(0, (int) getResources().getDimension(R.dimen.fragment_dialing_time_marginTop),
                    0, 0);
            callStatus.findViewById(R.id.fragment_dialing_time).setLayoutParams(itemParams);
            statusParams.setMargins(0,
                    (int) getResources().getDimension(R.dimen.fragment_dialing_stage_marginTop), 0, 0);
            callStatus.findViewById(R.id.fragment_dialing_stage).setLayoutParams(itemParams);
        }
        // statusParams keeps only the values of its last setMargins call. In video mode that is a
        // left margin of fragment_marginLeft and a top margin of fragment_dialing_stage_marginTop;
        // in audio mode it is only that top margin.
        callStatus.setLayoutParams(statusParams);
    }

    /**
     * Hides any open dialog first. Option one marks the current call as focused without the lock
     * and asks for a blind transfer target; option two marks it as focused with the lock set, for
     * an attended transfer. Both open the number picker with transferRequestCode, and cancel
     * clears the focused call.
     */
    private void showTransferDialog() {
        if (transferDialog != null && transferDialog.isShowing()) {
            transferDialog.hide();
        }

        transferDialog = new TransferDialog(getContext());
        transferDialog.setTitle(R.string.refer_title);
        transferDialog.setSubtitle(R.string.transfer_call);
        transferDialog.setDescription(R.string.attach_transfer);
        transferDialog.setListener(new TransferDialog.Listener() {
            @Override
            public void onAction(TransferDialog.Action action) {
                switch (action) {
                    case ACTION_ONE:
                        baseActivity.callManager.setFocusedCall(currentCall, false);
                        Intent intent = new Intent();
                        intent.setClass(baseActivity, PortActivityTransferNumberSelect.class);
                        intent.putExtra("CALL_ID", currentCall.getSessionId());
                        intent.putExtra("ATTACH_TRANSFER", false);
                        baseActivity.startActivityForResult(intent, transferRequestCode);
                        transferDialog.close();
                        break;
                    case ACTION_TWO:
                        baseActivity.callManager.setFocusedCall(currentCall, true);
                        intent = new Intent();
                        intent.setClass(baseActivity, PortActivityTransferNumberSelect.class);
                        intent.putExtra("CALL_ID", currentCall.getSessionId());
                        intent.putExtra("ATTACH_TRANSFER", true);
                        baseActivity.startActivityForResult(intent, transferRequestCode);
                        transferDialog.close();
                        break;
                    case ACTION_CANCEL:
                        baseActivity.callManager.setFocusedCall(null, false);
                        break;
                    default:
                        break;
                }
            }
        });
        transferDialog.show();
    }

    /**
     * Shared by the transfer number picker and the contact picker opened from
     * transfer_dest_selector, so both results go through onActivityResult the same way.
     */
    final int transferRequestCode = 4721;

    /**
     * The picked number (PortIncallActivity hands the result on). A blind transfer refers the
     * focused call to it. An attended one holds the calls and calls the number; the transfer
     * button completes it once both calls talk. An empty number is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == transferRequestCode && resultCode == Activity.RESULT_OK) {
            String number = data.getStringExtra("number");
            if (!StringUtils.isEmpty(number)) {
                Account account = AccountManager.getDefaultAccount(baseActivity);
                ActiveCall focusedCall = baseActivity.callManager.getFocusedCall();
                // The lock is set by the attended option. The new audio call goes to the picked
                // number's conversation and is stored as the transferring call, but only if
                // prepareAddCall allows another call.
                if (baseActivity.callManager.isFocusLocked()) {
                    if (baseActivity.callManager.prepareAddCall(true)) {
                        baseActivity.callManager.setTransferingCall(baseActivity.makeCall(ActiveCall.CALL_TYPE_AUDIO,
                                MessageDatabase.getConversation(baseActivity, account.getId(), number, account.getDomain())));
                    }
                } else if (focusedCall != null) {
                    // For a blind transfer the number is normalised against the default account's
                    // domain before the refer.
                    sdk.refer(focusedCall.getSessionId(), SipUriParser.normalizeUri(number, account.getDomain()));
                }
            }
        }
    }

    /**
     * Both mute checkboxes land here. In a conference the check state goes to the conference
     * speaker setting and to the call manager's mute; otherwise it mutes currentCall only.
     */
    @Override
    public synchronized  void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int viewId = buttonView.getId();
        switch (viewId) {
            case R.id.fragment_callout_mute:
            case R.id.fragment_incall_mute:
                if (baseActivity.sipCallManager.isConferenceActive()) {
                    baseActivity.sipCallManager.setSpeakerEnabled(isChecked);
                    baseActivity.callManager.setMuted(isChecked);
                } else {
                    currentCall.setMuted(isChecked);
                }
                break;
        }
    }

    /**
     * Rebuilds the action grid for the given mode and refreshes each item's icon and label from
     * the call state; getInCallBar runs first so that inCallBar and actionGrid exist. Audio
     * without a door password gives audiovideo, digits, add conference, hold, record and transfer:
     * row 0 full, row 1 with two items. Video with a door password gives audiovideo, digits, close
     * camera, switch camera, open door, hold, record and transfer: two full rows.
     */
    private synchronized void buildActionGrid(ActivityIncallFragment.CallMode mode) {
        getInCallBar();
        boolean isPort = isPortrait();
        detachActionViews();

        actionOrder.clear();
        boolean hasDoor = false;
        CallHistoryRecord lastRecord = currentCall.getHistoryRecord();
        ContactType type;
        ContactSubExtension extension = null;
        if (lastRecord != null) {
            String number = lastRecord.getNumber();
            type = lastRecord.getContactType();
            extension = MessageDatabase.getSubExtension(getContext(),number,
                    type,
                    1,
                    ContactSubExtension.ExTensionType.GUARD);
            // Same rule as sendDoorPassword: the door password counts for outgoing calls and the
            // visitor password for incoming ones. With either present, the open-door action takes
            // the conference action's place.
            if (extension != null) {
                hasDoor = ((currentCall.isOutgoing() && !TextUtils.isEmpty(((ContactExtensionGuard) extension).getDoorPwd())) || (!currentCall.isOutgoing() && !TextUtils.isEmpty(((ContactExtensionGuard)extension).getVisitorPwd())));
            }
        }

        // Each add uses an index equal to the list size, so the entries are simply appended in
        // this order.
        actionOrder.add(0, R.id.action_audiovideo);
        actionOrder.add(1, R.id.action_digits);
        int innerCounter = 2;
        if (mode == CallMode.VIDEO_MODE) {
            actionOrder.add(innerCounter++, R.id.action_closecamera);
            actionOrder.add(innerCounter++, R.id.action_switchcamera);
        }

        if (hasDoor) {
            actionOrder.add(innerCounter++, R.id.action_opendoor);
        } else {
            actionOrder.add(innerCounter++, R.id.action_add_conference);
        }

        actionOrder.add(innerCounter++, R.id.action_hold);
        actionOrder.add(innerCounter++, R.id.action_record);
        actionOrder.add(innerCounter++, R.id.action_transfer);

        actionGrid.setColumnCount(gridColumns);
        actionGrid.setRowCount(3);
        int counter = 0;
        Iterator iterator = actionOrder.iterator();
        while (iterator.hasNext()) {
            int resource = (Integer) iterator.next();
            View itemView = getActionView(resource);
            // With 4 columns the fifth item (counter 4) goes to row 1, column 0.
            this.addGridItem(actionGrid, isPort, counter / gridColumns, counter % gridColumns, itemView);
            ++counter;
        }

        this.callMode = mode;
        if (currentCall != null) {
            ((CheckBox) inCallBar.findViewById(R.id.fragment_incall_mute)).setChecked(currentCall.isMuted());
            ImageButton speakerButton = (ImageButton) inCallBar.findViewById(R.id.fragment_incall_speaker);
            // The speaker button shows the call manager's current route and is bound to the audio
            // router again after each rebuild.
            AudioDeviceAdapter.bindSpeakerButton(speakerButton, baseActivity.callManager.getCurrentRoute(), true);
            audioRouter.bind(speakerButton, audioDeviceAdapter,this);
            View itemView = this.getActionView(R.id.action_audiovideo);
            this.setVideoButton(itemView, !this.isVideoSession(this.currentCall));
            itemView = this.getActionView(R.id.action_record);
            this.setRecordButton(itemView, this.currentCall.isRecording());
            itemView = getActionView(R.id.action_hold);
            this.setHoldButton(itemView, currentCall.isHeld());
            // With a door action the grid has no conference item to label.
            if (!hasDoor) {
                if (baseActivity.sipCallManager.isConferenceActive()) {
                    this.setConferenceButton(this.getActionView(R.id.action_add_conference), false, false, true);
                } else if (baseActivity.callManager.getCallCount() > 1) {
                    this.setConferenceButton(this.getActionView(R.id.action_add_conference), false, true, false);
                } else {
                    this.setConferenceButton(this.getActionView(R.id.action_add_conference), true, false, false);
                }
            }

            // When the switch-camera item is visible it gets its fixed label and the close-camera
            // item shows the camera state. Otherwise the close-camera item is updated only during
            // a video session.
            if (this.getActionView(R.id.action_switchcamera).getVisibility() == View.VISIBLE) {
                setActionItem(this.getActionView(R.id.action_switchcamera), R.drawable.calling_switchcamera_selector, R.string.switch_camera);
                setCameraButton(this.getActionView(R.id.action_closecamera), currentCall.isCameraOn());
            } else if (this.isVideoSession(this.currentCall)) {
                setCameraButton(getActionView(R.id.action_closecamera), currentCall.isCameraOn());
            }

            // Switching between audio and video is disabled while a conference is active.
            if (baseActivity.sipCallManager.isConferenceActive()) {
                View v = this.getActionView(R.id.action_audiovideo);
                ImageView iv = (ImageView) v.findViewById(R.id.viewpager_item_image);
                iv.setEnabled(false);
            } else {
                 View v = this.getActionView(R.id.action_audiovideo);
                ImageView iv = (ImageView) v.findViewById(R.id.viewpager_item_image);
                iv.setEnabled(true);
            }

            ActiveCall focusedCall = baseActivity.callManager.getFocusedCall();
            ActiveCall transferingCall = baseActivity.callManager.getTransferingCall();

            View actionView = getActionView(R.id.action_transfer);
            // The transfer item flashes when an attended transfer is ready: focus locked, the
            // focused call talking, and a transferring call talking with a session id above -1. A
            // tap then completes it in onActionClick. transfer_flash must be an AnimationDrawable,
            // which starts only if the image is visible; the early return keeps the static icon
            // from replacing it.
            if (CallManager.getInstance().isFocusLocked() && focusedCall != null && focusedCall.getState() == ActiveCall.CallState.INCALL) {
                if (!(transferingCall == null || transferingCall.getState() != ActiveCall.CallState.INCALL || transferingCall.getSessionId() <= -1L)) {
                    this.setActionItem(actionView, R.drawable.transfer_flash, R.string.transfer_call);
                    ImageView iv = (ImageView) actionView.findViewById(R.id.viewpager_item_image);
                    AnimationDrawable animationDrawable = (AnimationDrawable) iv.getDrawable();
                    if (iv.getVisibility() == View.VISIBLE) {
                        animationDrawable.start();
                    }
                    return;
                }
            }
            this.setActionItem(actionView, R.drawable.calling_transfer_selector, R.string.transfer_call);

        }
    }

    /**
     * Requests statistics for a talking call and posts statsTask again after 2 s, so the request
     * repeats every two seconds; the text arrives through StaticInfoReceiver. In any other state
     * the detail view is hidden and the loop ends. The network icon and onDetach stop the loop;
     * onPause does not.
     */
    private synchronized void updateNetworkStats(ActiveCall activeCall) {
        if (activeCall == null) return;
        switch (activeCall.getState()) {
            case EARLY_MEDIA:
            case INCALL: {
                networkDetail.setVisibility(View.VISIBLE);
                sdk.getStatistics(activeCall.getSessionId());
                handler.postDelayed(statsTask, 2000L);
                break;
            }
            default: {
                networkDetail.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Puts the given bar into bottomBarContainer in place of the current one, after stopping the
     * audio router. A bar still attached elsewhere has its old parent emptied first. The keypad,
     * recognised by its back key, gets a full-width grid in portrait and a wrap-width,
     * left-aligned grid in landscape; other bars are full width. An IllegalStateException from
     * these view changes is ignored.
     */
    private synchronized void showBottomBar(LinearLayout view) {
        ViewGroup.LayoutParams params = null;
        try {
            releaseAudioRouter();
            if (layoutLocked) {
                return;
            }
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeAllViews();
            }

            bottomBarContainer.removeAllViews();
            if (view.findViewById(R.id.fragment_dialing_digits_back) != null) {
                MyGridLayout grid = (MyGridLayout) view.findViewById(R.id.fragment_dialing_digits);
                if (this.isPortrait()) {
                    params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    grid.setLayoutStandard(MyGridLayout.LayoutStandard.PORT);
                    grid.setLayoutParams(params);
                } else {
                    params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    ((LinearLayout.LayoutParams) params).gravity = Gravity.LEFT;
                    grid.setLayoutStandard(MyGridLayout.LayoutStandard.LAND);
                    grid.setLayoutParams(params);
                }
            } else {
                params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            bottomBarContainer.addView(view, params);
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Fills the name, number, stage and timer area from the call's history record. hideAvatar
     * hides the status block and the avatar and returns before anything else. The display name
     * comes from the record and is replaced by a found contact's name; for extension contacts this
     * is a user profile in the default account's domain. An empty name falls back to
     * SipUriParser.getUriUser of the remote URI.
     */
    private synchronized void updateCallerInfo(boolean hideAvatar, boolean loadAvatar, boolean showName, boolean showUri, boolean showStage, boolean showTime, String stage) {
        CallHistoryRecord lastRecord = currentCall.getHistoryRecord();
        // The stored record is reloaded by its id. If that finds nothing, the call's own record is
        // used and the miss is logged.
        CallHistoryRecord record = CallHistoryRecord.findByEventId(baseActivity, lastRecord.getId());
        if (record == null) {
            record = currentCall.getHistoryRecord();
            PortApplication.getInstance().log("activityIncall", "eventid failed =" + record.getId());
        }
        String uri = record.getNumber();
        ContactType contactType = record.getContactType();
        if (hideAvatar) {
            this.getView().findViewById(R.id.fragment_dialing_callstatus).setVisibility(View.INVISIBLE);
            this.getView().findViewById(R.id.fragment_dialing_avatar).setVisibility(View.INVISIBLE);
            return;
        }

        String displayName = record.getDisplayName();
        Contact contact = null;
        if (contactType != ContactType.NONE) {
            if (contactType == ContactType.CONTACT_TYPE_EXTENSION) {
                Account account = AccountManager.getDefaultAccount(getActivity());
                UserProfile profile;
                if (account != null) {
                    profile = MessageDatabase.getUserProfile(getActivity(), uri, account.getDomain());
                } else {
                    profile = null;
                }
                if (profile != null) {
                    contact = Contact.fromUserProfile(profile, displayName);
                }
            } else {
                contact = ContactLookup.findContact(context, contactType, uri);
            }

            if (contact != null) {
                displayName = contact.getDisplayName();
            }
        }

        if (TextUtils.isEmpty(displayName)) {
            displayName = SipUriParser.getUriUser(record.getRemoteUri());
        }

        if (loadAvatar) {
            this.getView().findViewById(R.id.fragment_dialing_avatar).setVisibility(View.VISIBLE);
            RoundedImageView contactImage = (RoundedImageView) this.getView().findViewById(R.id.user_avatar_image);
            TextView contactText = (TextView) this.getView().findViewById(R.id.user_avatar_text);

            contactImage.setVisibility(View.VISIBLE);
            contactText.setVisibility(View.VISIBLE);
            // getDimension already gives pixels for the screen's density.
            contactText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.fragment_dailing_useravatar_textsize));

            contactText.setText(StringUtils.getAvatarText(displayName));

            // The bitmap is loaded once per number and contact type, and a cache hit skips
            // loadAvatar. Without a contact only the avatar text is shown.
            if (contact != null) {
                String key = uri + "-" + contactType;
                Bitmap bitmap = avatarCache.get(key);
                if (null == bitmap) {
                    bitmap = ContactLookup.loadAvatar(context, contactImage, contactText, contact, displayName);
                    avatarCache.put(key, bitmap);
                }
            }
        } else {
            getView().findViewById(R.id.fragment_dialing_avatar).setVisibility(View.INVISIBLE);
        }

        getView().findViewById(R.id.fragment_dialing_callstatus).setVisibility(View.VISIBLE);
        TextView nameView = (TextView) this.getView().findViewById(R.id.fragment_dialing_name);
        if (showName) {
            nameView.setVisibility(View.VISIBLE);
            nameView.setText(displayName);
        } else {
            nameView.setVisibility(View.INVISIBLE);
        }
        TextView uriView = (TextView) this.getView().findViewById(R.id.fragment_dialing_number);
        if (showUri) {
            uriView.setVisibility(View.VISIBLE);
            uriView.setText(SipUriParser.getUriUser(record.getRemoteUri()));
        } else {
            uriView.setVisibility(View.GONE);
        }

        TextView stageView = (TextView) getView().findViewById(R.id.fragment_dialing_stage);
        // With showStage off, a non-empty stage is still shown. Example: a talking call passes
        // showStage false together with the remote-hold string while the other side holds, so that
        // text appears; with null the stage line is gone.
        if (showStage) {
            stageView.setText(TextUtils.isEmpty(stage) ? "" : stage);
            stageView.setVisibility(View.VISIBLE);
        } else {
            if (StringUtils.isEmpty(stage)) {
                stageView.setVisibility(View.GONE);
            } else {
                stageView.setText(stage);
                stageView.setVisibility(View.VISIBLE);
            }
        }

        // The timer starts from the call's connect time; showTime false hides it.
        TextViewClock clockView = (TextViewClock) getView().findViewById(R.id.fragment_dialing_time);
        if (showTime) {
            clockView.setCurrentTime(currentCall.getConnectTime());
            clockView.setVisibility(View.VISIBLE);
        } else {
            clockView.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws the screen for the given call's state: the status block layout, which renderer shows
     * what, the action grid and the bottom bar. A NullPointerException, for example once getView()
     * returns null, is logged and ends the redraw.
     */
    private synchronized void updateCallStatus(ActiveCall activeCall) {
        if (activeCall == null) return;
        // The call may have turned to video, or onPause released the lock: a shown screen takes
        // or drops it for the call as it now stands.
        if (isResumed()) {
            updateWakeLock();
        }
        try {
            this.resizeLocalView(activeCall);
            // The call count decides between the single-line caller view and the two-line view
            // further down.
            int count = baseActivity.callManager.getCallCount();
            long callId = activeCall.getSessionId();
            boolean cameraOn = activeCall.isCameraOn();

            switch (activeCall.getState()) {
                case EARLY_MEDIA:
                case INCALL: {
                    if (isVideoSession(activeCall)) {
                        this.layoutCallStatus(true);
                    } else {
                        this.layoutCallStatus(false);
                    }
                    // Minimise and add-call become available once the call has media; the dialling
                    // and incoming states disable them again.
                    this.getView().findViewById(R.id.fragment_dialing_min).setEnabled(true);
                    this.getView().findViewById(R.id.fragment_dialing_min).setVisibility(View.VISIBLE);
                    this.getView().findViewById(R.id.fragment_dialing_addcall).setEnabled(true);
                    if (isVideoSession(activeCall)) {
                        this.localContainer.setVisibility(View.VISIBLE);

                        // The local preview runs for a video conference or when the call's camera
                        // is on. The value passed to setRemoteMediaPaused is true only when the
                        // camera is on and neither side holds the call.
                        if (isConferenceVideo() || activeCall.isCameraOn()) {

                            this.localRender.setVisibility(View.VISIBLE);

                            baseActivity.sipCallManager.startLocalVideo(this.baseActivity, this.localRender);

                            baseActivity.sipCallManager.setRemoteMediaPaused(callId, cameraOn && !activeCall.isHeld() && !activeCall.isRemoteHeld());
                        } else {
                            baseActivity.sipCallManager.hideLocalVideo();
                            this.localRender.setVisibility(View.GONE);
                        }

                        // A shared screen goes to the small share renderer or to the main remote
                        // renderer, depending on isShareInSmallView; tapping share_render flips
                        // that choice.
                        if (isConferenceVideo() || activeCall.isVideoCall() && activeCall.isVideoActive()) {
                            if (activeCall.isScreenSharing()) {
                                this.shareRender.setVisibility(View.VISIBLE);
                                baseActivity.sipCallManager.setRemoteScreen(callId, activeCall.isShareInSmallView() ? this.shareRender : this.remoteRender);
                            } else {
                                baseActivity.sipCallManager.closeLocalVideo(callId);
                                this.shareRender.setVisibility(View.GONE);
                            }

                        } else if (activeCall.isScreenSharing()) {
                            baseActivity.sipCallManager.setRemoteScreen(callId, this.remoteRender);
                            this.shareRender.setVisibility(View.GONE);
                        } else {
                            baseActivity.sipCallManager.closeLocalVideo(callId);
                            this.shareRender.setVisibility(View.GONE);
                        }

                        // Video goes to the remote renderer unless a shared screen occupies the
                        // large view, in which case it goes to the share renderer. A conference
                        // routes it through setLocalVideo, and a one-to-one call through
                        // setRemoteVideo for its session.
                        if (isConferenceVideo()) {
                            if (activeCall.isScreenSharing() && !activeCall.isShareInSmallView()) {
                                baseActivity.callManager.setLocalVideo(this.shareRender);
                            } else {
                                baseActivity.callManager.setLocalVideo(this.remoteRender);
                            }

                            buildActionGrid(CallMode.VIDEO_MODE);
                        } else if (activeCall.isVideoCall() && activeCall.isVideoActive()) {
                            if (activeCall.isScreenSharing() && !activeCall.isShareInSmallView()) {
                                baseActivity.callManager.setRemoteVideo(activeCall.getSessionId(), this.shareRender);
                            } else {
                                baseActivity.callManager.setRemoteVideo(activeCall.getSessionId(), this.remoteRender);
                            }

                            buildActionGrid(CallMode.VIDEO_MODE);
                        } else {
                            this.buildActionGrid(CallMode.AUDIO_MODE);
                        }

                        // The remote renderer's last frame is cleared after the rerouting.
                        if (this.remoteRender != null) {
                            this.remoteRender.clearImage();
                        }

                        this.remoteContainer.setVisibility(View.VISIBLE);
                    } else {
                        // Outside a video session the call's remote video is detached and both
                        // video boxes are hidden.
                        baseActivity.callManager.setRemoteVideo(callId, null);
                        this.buildActionGrid(CallMode.AUDIO_MODE);
                        this.remoteContainer.setVisibility(View.INVISIBLE);
                        if (this.remoteRender != null) {
                            this.remoteRender.clearImage();
                        }
                        this.localContainer.setVisibility(View.INVISIBLE);
                        this.localRender.setVisibility(View.INVISIBLE);
                    }

                    String remote1;
                    String remote2;
                    // With more than one call, line one shows the shown call and line two the
                    // other call, each with a connect timer, and tapping line two swaps them
                    // through onClick. If the other call is not found, line two repeats line one.
                    if (count > 1) {
                        multiLines.setVisibility(View.VISIBLE);
                        singleLine.setVisibility(View.GONE);
                        this.getView().findViewById(R.id.fragment_dialing_avatar).setVisibility(View.GONE);
                        TextViewClock clock1 = (TextViewClock) multiLines.findViewById(R.id.first_line_connecttime);
                        Calendar time1 = activeCall.getConnectTime();
                        remote1 = activeCall.getRemoteDisplayName();
                        ActiveCall peerCall = baseActivity.callManager.getOtherCall(callId);
                        clock1.setCurrentTime(time1);
                        clock1.setVisibility(View.VISIBLE);

                        remote1 = remote1.length() > nameMaxLength ? remote1.substring(0, nameMaxLength) : remote1;
                        TextView remoteView = (TextView) multiLines.findViewById(R.id.first_line_remote);
                        remoteView.setText(remote1);

                        TextViewClock clock2;
                        Calendar time2;
                        if (peerCall != null) {
                            multiLines.findViewById(R.id.second_line).setOnClickListener(this);
                            clock2 = (TextViewClock) multiLines.findViewById(R.id.second_line_connecttime);
                            time2 = peerCall.getConnectTime();
                            remote2 = peerCall.getRemoteDisplayName();
                        } else {
                            clock2 = clock1;
                            time2 = time1;
                            remote2 = remote1;
                        }
                        clock2.setCurrentTime(time2);
                        clock2.setVisibility(View.VISIBLE);
                        remote2 = remote2.length() > nameMaxLength ? remote2.substring(0, nameMaxLength) : remote2;
                        TextView remoteView2 = (TextView) multiLines.findViewById(R.id.second_line_remote);
                        remoteView2.setText(remote2);

                    } else {
                        // A single call uses the large status block. The stage shows the
                        // remote-hold text only while the other side holds the call.
                        multiLines.setVisibility(View.GONE);
                        singleLine.setVisibility(View.VISIBLE);
                        TextViewClock clock = (TextViewClock) this.getView().findViewById(R.id.fragment_dialing_time);
                        clock.setCurrentTime(activeCall.getConnectTime());
                        // For an active one-to-one video call the avatar and number are left out.
                        if (isOneToOneVideo(activeCall)) {
                            updateCallerInfo(false, false, true, false, false, true, activeCall.isRemoteHeld() ? getString(R.string.remote_hold) : null);
                        } else {
                            updateCallerInfo(false, true, true, true, false, true, activeCall.isRemoteHeld() ? getString(R.string.remote_hold) : null);
                        }
                    }

                    // The keypad stays up across redraws for as long as the call records it as
                    // shown.
                    if (activeCall.isDtmfShown()) {
                        this.showBottomBar(this.getDtmfBar());
                        return;
                    } else {
                        this.showBottomBar(this.getInCallBar());
                        return;
                    }
                }
                case INPROGRESS:
                case REMOTE_RINGING :
                case TRIING : {
                    // While dialling, ringing or trying, the contact loader starts, minimise and
                    // add-call are disabled and the callout bar is shown. An outgoing video call
                    // previews its own camera in the large renderer; an incoming one shows remote
                    // video there only when early media is on.
                    this.layoutCallStatus(false);
                    this.startCallLoader(activeCall);
                    this.getView().findViewById(R.id.fragment_dialing_min).setVisibility(View.INVISIBLE);
                    this.getView().findViewById(R.id.fragment_dialing_min).setEnabled(false);
                    this.getView().findViewById(R.id.fragment_dialing_addcall).setEnabled(false);
                    if (activeCall.isVideoCall()) {
                        baseActivity.callManager.setRemoteVideo(activeCall.getSessionId(), null);
                        this.localContainer.setVisibility(View.INVISIBLE);
                        if (activeCall.isOutgoing()) {
                            this.remoteRender.setVisibility(View.VISIBLE);
                            baseActivity.sipCallManager.startLocalVideo(this.baseActivity, this.remoteRender);
                            baseActivity.sipCallManager.setRemoteMediaPaused(callId, true);
                        } else if (earlyMediaEnabled) {
                            this.remoteRender.setVisibility(View.VISIBLE);
                            baseActivity.callManager.setRemoteVideo(activeCall.getSessionId(), this.remoteRender);
                        }
                        this.updateCallerInfo(false, false, true, true, true, false, this.getString(R.string.tring));
                    } else {
                        baseActivity.sipCallManager.hideLocalVideo();
                        this.remoteContainer.setVisibility(View.INVISIBLE);
                        this.localContainer.setVisibility(View.INVISIBLE);
                        this.localRender.setVisibility(View.INVISIBLE);
                        this.updateCallerInfo(false, true, true, true, true, false, this.getString(R.string.tring));
                    }

                    this.showBottomBar(this.getCalloutBar());
                    return;
                }


                // The video answer button appears only when the incoming call has active video.
                case INCOMING: {
                    this.layoutCallStatus(false);
                    this.localContainer.setVisibility(View.INVISIBLE);
                    this.startCallLoader(activeCall);
                    if (activeCall.isVideoCall()) {
                        if (activeCall.isOutgoing()) {
                            baseActivity.sipCallManager.startLocalVideo(this.baseActivity, this.remoteRender);
                        } else {
                            CallManager.getInstance().setRemoteVideo(activeCall.getSessionId(), this.remoteRender);
                        }
                    }

                    this.getView().findViewById(R.id.fragment_dialing_min).setVisibility(View.INVISIBLE);
                    this.getView().findViewById(R.id.fragment_dialing_min).setEnabled(false);
                    this.getView().findViewById(R.id.fragment_dialing_addcall).setEnabled(false);
                    this.updateCallerInfo(false, true, true, true, true, false, this.getString(R.string.incoming));
                    if (activeCall.isVideoActive()) {
                        this.getIncomingBar().findViewById(R.id.fragment_incoming_videocall).setVisibility(View.VISIBLE);
                    } else {
                        this.getIncomingBar().findViewById(R.id.fragment_incoming_videocall).setVisibility(View.GONE);
                    }

                    this.showBottomBar(this.getIncomingBar());
                    return;
                }
                // When the focused call has also terminated, the number field is dropped and any
                // alert dialog dismissed. The local preview is hidden in either case.
                case TERMINATED: {
                    this.layoutCallStatus(false);
                    ActiveCall peerCall = baseActivity.callManager.getFocusedCall();
                    if (peerCall != null && peerCall.getState() == ActiveCall.CallState.TERMINATED) {
                        this.numberEdit = null;
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                        }
                    }

                    baseActivity.sipCallManager.hideLocalVideo();
                    break;
                }
                default:
                    break;
            }
        } catch (NullPointerException e) {
            PortApplication.getInstance().log("updateStatus", e.toString());
        }
    }

    /**
     * Refreshes the device list, then decides. More than two devices returns true and selects
     * nothing here, and exactly two toggles between them and returns false. Example: a route at
     * index 1 selects index 0, while a route at index 0, or not in the list (index -1), selects
     * index 1. Fewer than two devices returns false without a change.
     */
    @Override
    public boolean onSpeakerClick(View view, View parent, int position) {
        audioDevices.clear();
        List<PortSipEnumDefine.AudioDevice> audioDeviceList = AudioDeviceAdapter.getDevices(baseActivity.callManager.getAvailableDevices());
        audioDevices.clear();
        audioDevices.addAll(audioDeviceList);

        this.audioDeviceAdapter.notifyDataSetChanged();
        boolean hasBluetoothDevice = this.audioDevices.size() > 2;
        if (hasBluetoothDevice) {
            return true;
        }else {
            if (this.audioDevices.size() == 2) {
                PortSipEnumDefine.AudioDevice audioDevice = baseActivity.callManager.getCurrentRoute();
                int index = this.audioDevices.indexOf(audioDevice);
                PortSipEnumDefine.AudioDevice targetAudioDevice;
                if (index == 1) {
                    targetAudioDevice = this.audioDevices.get(0);
                } else {
                    targetAudioDevice = audioDevices.get(1);
                }

                 baseActivity.callManager.selectAudioDevice(targetAudioDevice);
            }

            return false;
        }

    }

    /**
     * A position past the end of the list is ignored.
     */
    @Override
    public void onDeviceSelected(View view, int id, int position) {
        if (audioDevices != null && audioDevices.size() > position) {
            PortSipEnumDefine.AudioDevice device = audioDevices.get(position);
            baseActivity.callManager.selectAudioDevice(device);
        }
    }

    /**
     * True for one-to-one video, a video conference or any call that shares a screen.
     */
    boolean isVideoSession(ActiveCall activeCall) {
        return isOneToOneVideo(activeCall) || isConferenceVideo() || activeCall.isScreenSharing();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader starts without arguments, so its first query asks for _id -1; startCallLoader
        // later restarts it with a call id.
        ContactsLoaderHelper.initLoader(baseActivity, loaderManager, loaderId, null, this);
        earlyMediaEnabled = baseActivity.preferences.getBoolean(getActivity(),
                "dsfhfa", this.getResources().getBoolean(R.bool.prefrence_earlymedia_default));
    }

    private boolean earlyMediaEnabled;

    /**
     * Stores the call id from the arguments so that onLoadFinished can find the call again, and
     * queries the remote row whose _id is the call record's remote id. Without arguments, or for
     * an unknown call, the selection _id=? gets -1.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        int remoteId = -1;
        loadedCallId = -1;
        if (args != null) {
            int callId = loadedCallId = args.getInt("CALLID", -1);
            ActiveCall activeCall = baseActivity.callManager.getCallById(callId);
            if (activeCall != null) {
                remoteId = activeCall.getHistoryRecord().getRemoteId();
            }
        }
        String[] selectionArgs = {"" + remoteId};
        return new CursorLoader(baseActivity, DatabaseManager.RemoteColumns.CONTENT_URI, null, "_id=?", selectionArgs, null);
    }

    /**
     * Builds the view tree and the fragment's working state. The order matters: the device list,
     * blinkAnimation, audioRouter and audioDeviceAdapter exist before buildActionViews and before
     * any bar is built, and the runnables exist before scheduleHide posts one.
     */
    @Override
    @SuppressLint("ResourceType")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        context = baseActivity;
        sdk = SipSdkFactory.getInstance();
        recordPath = FileUtils.getRecordDir(baseActivity);

        defaultAvatar = this.getResources().getDrawable(R.drawable.head_portrait);

        audioRouter = new AudioRouter(getActivity());

        audioDevices.clear();
        List<PortSipEnumDefine.AudioDevice> audioDeviceList = AudioDeviceAdapter.getDevices(baseActivity.callManager.getAvailableDevices());
        audioDevices.clear();
        audioDevices.addAll(audioDeviceList);
        blinkAnimation = new AlphaAnimation(1.0f, 0.4f);
        blinkAnimation.setDuration(500);
        blinkAnimation.setInterpolator(new AccelerateInterpolator());
        blinkAnimation.setRepeatCount(Integer.MAX_VALUE);
        blinkAnimation.setRepeatMode(Animation.RESTART);

        audioDeviceAdapter = new AudioDeviceAdapter(getActivity(), audioDevices);
        actionViews = new HashMap<>();
        this.inflater = inflater;
        buildActionViews(inflater);

        View root = inflater.inflate(R.layout.activity_fragment_dialing, null);
        // call view
        this.remoteRender = (PortSIPVideoRenderer) root.findViewById(R.id.remote_render);
        this.remoteRender.setScalingType(PortSIPVideoRenderer.ScalingType.SCALE_ASPECT_FIT);
        this.localRender = (PortSIPVideoRenderer) root.findViewById(R.id.local_render);
        this.shareRender = (PortSIPVideoRenderer) root.findViewById(R.id.share_render);
        this.shareRender.setOnClickListener(this::onClick);

        this.singleLine = root.findViewById(R.id.single_line);
        this.multiLines = root.findViewById(R.id.multi_lines);
        this.networkIcon = (ImageView) root.findViewById(R.id.fragment_dialing_network);
        this.networkDetail = (TextView) root.findViewById(R.id.fragment_dialing_networkdetail);
        this.networkIcon.setOnClickListener(this::onClick);
        // Picks the call to show: the active call first, then the ringing call, then the first
        // known call. It may still be null.
        if ((this.currentCall = baseActivity.callManager.getActiveCall()) == null) {
            this.currentCall = baseActivity.callManager.getRingingCall();
        }

        if (this.currentCall == null) {
            this.currentCall = baseActivity.callManager.getFirstCall();
        }
        this.hideBarTask = new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null
                        && !getActivity().isDestroyed()
                        && !getActivity().isFinishing()) {
                    runHideBottomBar(ActivityIncallFragment.this);
                }
            }
        };
        this.statsTask = new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null
                        && !getActivity().isDestroyed()
                        && !getActivity().isFinishing()) {
                    runStatsUpdate(ActivityIncallFragment.this, ActivityIncallFragment.this.currentCall);
                }
            }
        };
        this.refreshTask = new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null
                        && !getActivity().isDestroyed()
                        && !getActivity().isFinishing()) {
                    runStatusUpdate(ActivityIncallFragment.this, ActivityIncallFragment.this.currentCall);
                }
            }
        };
        this.alterViewReceiver = new AlterViewReceiver();
        // On API 34 and above the exported flag is passed, and the view-change and statistics
        // receivers are registered as not exported.
        if (Build.VERSION.SDK_INT > 33) {
            getActivity().registerReceiver(this.alterViewReceiver, new IntentFilter("com.ellazo.action.ALTERVIEW"), Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(this.staticReceiver, new IntentFilter("com.ellazo.action.STATIC"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(this.alterViewReceiver, new IntentFilter("com.ellazo.action.ALTERVIEW"));
            context.registerReceiver(this.staticReceiver, new IntentFilter("com.ellazo.action.STATIC"));
        }
        this.scheduleHide();
        root.findViewById(R.id.fragment_dialing_remote).setOnTouchListener(this);
        root.findViewById(R.id.fragment_dialing_min).setOnClickListener(this);
        root.findViewById(R.id.fragment_dialing_addcall).setOnClickListener(this);
        this.bottomBarContainer = (LinearLayout) root.findViewById(R.id.fragment_bottombar_container);
        this.remoteContainer = (LinearLayout) root.findViewById(R.id.fragment_dialing_remote);
        this.localContainer = (LinearLayout) root.findViewById(R.id.fragment_dialing_local);
        this.remoteContainer.setOnClickListener(this);
        // Any stored value other than 0 becomes 1.
        int dtmfTypeCode = baseActivity.preferences.getInt(getActivity(), "h5h4h", this.getResources().getInteger(R.integer.prefrence_dtmf_type_default));
        if (dtmfTypeCode == 0) {
            this.dtmfType = 0;
        } else {
            this.dtmfType = 1;
        }
        this.dtmfBacktone = baseActivity.preferences.getBoolean(getActivity(), "li8kkiu", this.getResources().getBoolean(R.bool.prefrence_dtmf_backtone_default));
        // The audio device receiver is registered as exported from API 33 on, and without a flag
        // below that.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(this.audioDeviceReceiver, new IntentFilter("com.ellazo.action.AUDIODEVICE"), Context.RECEIVER_EXPORTED);
        } else {
            getActivity().registerReceiver(this.audioDeviceReceiver, new IntentFilter("com.ellazo.action.AUDIODEVICE"));
        }


        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stops the refresh and hide tasks, unregisters the three receivers, releases the renderers
     * and stops observing the call manager. statsTask is removed in onDetach instead.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.handler.removeCallbacks(this.refreshTask);
        this.handler.removeCallbacks(this.hideBarTask);

        getActivity().unregisterReceiver(this.audioDeviceReceiver);
        paused = true;
        if (this.localRender != null) {
            this.localRender.release();
        }

        if (this.remoteRender != null) {
            this.remoteRender.release();
        }

        if (this.shareRender != null) {
            this.shareRender.release();
        }

        getActivity().unregisterReceiver(this.alterViewReceiver);
        getActivity().unregisterReceiver(this.staticReceiver);
        context = null;
        PortApplication.getInstance().log("screen-flash", "onDestroyView--->>");
        baseActivity.callManager.removeObserver(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Also removes statsTask, which onDestroyView and onPause leave posted.
        this.handler.removeCallbacks(this.refreshTask);
        this.handler.removeCallbacks(this.hideBarTask);
        this.handler.removeCallbacks(this.statsTask);
    }

    /**
     * Releases the wake lock, cancels pending refresh and hide tasks and detaches local video.
     * onResume starts again with a redraw.
     */
    @Override
    public synchronized void onPause() {
        super.onPause();
        releaseWakeLock();
        this.handler.removeCallbacks(this.refreshTask);
        this.handler.removeCallbacks(this.hideBarTask);

        CallManager.getInstance().setLocalVideo(null);
        baseActivity.sipCallManager.hideLocalVideo();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // The first redraw comes 200 ms after resuming.
        handler.postDelayed(refreshTask, 200L);
    }

    /**
     * On the remote area a move only records that a drag is under way. A press that comes soon
     * after, and close to, the last release toggles full screen and scaling and consumes the
     * event. Other presses and releases are copied for the next check and not consumed, so the
     * container's click listener still runs, and every touch restarts the bar hide timer.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        scheduleHide();
        switch (v.getId()) {
            case R.id.fragment_dialing_remote:
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    touchMoving = true;
                    return false;
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (lastUpEvent != null && lastDownEvent != null && isTapGesture(lastDownEvent, lastUpEvent, event)) {
                        if (fullScreen) {
                            fullScreen = false;
                            baseActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            remoteRender.setScalingType(PortSIPVideoRenderer.ScalingType.SCALE_ASPECT_FIT);
                        } else {
                            fullScreen = true;
                            baseActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            remoteRender.setScalingType(PortSIPVideoRenderer.ScalingType.SCALE_ASPECT_BALANCED);
                        }
                        return true;
                    } else {
                        lastDownEvent = MotionEvent.obtain(event);
                    }
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    lastUpEvent = MotionEvent.obtain(event);
                    touchMoving = false;
                }
                return false;
            default:
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    handler.post(refreshTask);
                }
                break;
        }

        return false;
    }

    /**
     * Dispatches on the clicked view's own id; every click restarts the bar hide timer.
     */
    @Override
    public synchronized void onClick(View view) {
        scheduleHide();
        int id = view.getId();
        switch (id) {
            case R.id.action_opendoor:
                sendDoorPassword();
                break;
            case R.id.fragment_dialing_addcall: {
                Intent intent = new Intent(baseActivity, PortActivityMain.class);
                baseActivity.startActivity(intent);
                break;
            }
            case R.id.fragment_dialing_digits_back:
                this.currentCall.setDtmfShown(false);
                showBottomBar(getInCallBar());
                break;
            case R.id.fragment_dialing_hanup:
            case R.id.fragment_incall_hanup:
                PortApplication.getInstance().log("call phone", "incall terminate call");
                if (this.currentCall != null) {
                    PortApplication.getInstance().log("call phone", "incall terminate call" + this.currentCall.getCallId());
                    this.currentCall.hangUp(baseActivity);
                }
                break;
            case R.id.fragment_dialing_min:
                getActivity().finish();
                break;
            // Toggles the statistics view: hiding it cancels statsTask, and showing it starts the
            // loop in updateNetworkStats.
            case R.id.fragment_dialing_network:
                if (networkDetail.getVisibility() == View.VISIBLE) {
                    networkDetail.setVisibility(View.GONE);
                    handler.removeCallbacks(statsTask);
                    break;
                }
                networkDetail.setVisibility(View.VISIBLE);
                handler.post(statsTask);
                break;
            case R.id.fragment_incoming_audiocall:
                if (PermissionUtils.checkCallPermissions(getActivity(), true)) {
                    if (this.currentCall != null) {
                        // When answer returns 0, the call becomes the main call and recording
                        // starts if the boolean preference read here, defaulting to
                        // prefrence_record_default, is on. The screen is redrawn whatever the
                        // result.
                        if (0L == this.currentCall.answer(baseActivity, null, false)) {
                            boolean autoRecord = getResources().getBoolean(R.bool.prefrence_record_default);
                            baseActivity.callManager.setMainCall(this.currentCall);
                            if (baseActivity.preferences.getBoolean(getActivity(), "ytryrey", autoRecord)) {
                                this.currentCall.startRecord(getActivity(), recordPath);
                            }
                        }
                        updateCallStatus(this.currentCall);
                    }
                    break;
                }
                PortActivityPermission.launchPermissionCheck(getActivity(), 820, false);
                break;
            // Swaps calls: the shown call is held, the other call becomes currentCall and is
            // resumed, and the screen is redrawn for it.
            case R.id.second_line:
                this.currentCall.hold();
                (this.currentCall = baseActivity.callManager.getOtherCall(this.currentCall.getSessionId())).unhold();
                updateCallStatus(this.currentCall);
                break;
            case R.id.share_render:
                if (this.currentCall != null) {
                    this.currentCall.setShareInSmallView(!this.currentCall.isShareInSmallView());
                    updateCallStatus(this.currentCall);
                }
                break;
            case R.id.transfer_dest_selector: {
                Intent intent = new Intent();
                intent.setClass(baseActivity, PortActivityContactSelect.class);
                baseActivity.startActivityForResult(intent, transferRequestCode);
                break;
            }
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
            case R.id.dtmf_numbersharp:
            case R.id.dtmf_numberstar:
                // The digit sent is the key's number text, which bindKeypad set from
                // keynumber_values.
                sendDtmf(((TextView) view.findViewById(R.id.keynumber)).getText().toString());
                break;
            case R.id.fragment_incoming_hanup:
                PortApplication.getInstance().log("call phone", "incoming Reject call");
                if (this.currentCall != null) {
                    PortApplication.getInstance().log("call phone", "incoming Reject call" + this.currentCall.getCallId());
                    this.currentCall.reject(baseActivity);
                }
                break;
            case R.id.fragment_incoming_videocall:
                if (PermissionUtils.checkCallPermissions(getActivity(), false)) {
                    if (this.currentCall != null) {
                        if (0L == this.currentCall.answer(baseActivity, null, true)) {
                            baseActivity.callManager.setMainCall(this.currentCall);
                            boolean autoRecord = getResources().getBoolean(R.bool.prefrence_record_default);
                            if (baseActivity.preferences.getBoolean(getActivity(), "ytryrey", autoRecord)) {
                                this.currentCall.startRecord(getActivity(), recordPath);
                            }
                        }
                        updateCallStatus(this.currentCall);
                    }
                    break;
                }
                PortActivityPermission.launchPermissionCheck(getActivity(), 820, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The local and share renderers are placed above the remote one. The wake lock is then
        // taken or dropped, and the observer is registered before the first redraw.
        this.remoteRender.setZOrderOnTop(false);
        this.localRender.setZOrderOnTop(true);
        this.shareRender.setZOrderOnTop(true);
        updateWakeLock();
        baseActivity.callManager.addObserver(this);
        updateCallStatus(currentCall);
    }

    int loadedCallId = 0;


    /**
     * Skips calls that already have a contact; otherwise restarts the loader so that
     * onCreateLoader sees the new call id.
     */
    void startCallLoader(ActiveCall activeCall) {
        if (activeCall.hasContact()) {
            return;
        }

        int callId = activeCall.getCallId();
        Bundle args = new Bundle();
        args.putInt("CALLID", callId);
        ContactsLoaderHelper.restartLoader(baseActivity, loaderManager, loaderId, args, this);
    }

    String[] audioStatsLabels = new String[]{
            "sent bytes",
             "sent packets",
            "sent but lost packet",
            "sent/lost packets",
            "round-trip time(ms)",
            "Audio codec",
            "sent jitter(ms)",
            "sent audio level",
            "received bytes",
            "received packets",
            "received but lost packets",
            "received/lost received",
            "Received Audio codec type",
            "received jitter(ms)",
            "received audio level"};
    String[] videoStatsLabels = new String[]{
            "sent bytes",
            "sent packets",
            "sent but lost packet",
            "sent/lost",
            "round-trip time(ms)",
            "Video codec type",
            "Frame width",
            "Frame height",
            "Bitrate",
            "Frame rate ",
            "received bytes",
            "received packets",
            "droped packet",
            "received/lost",
            "Video codec",
            "Frame width for received",
            "Frame height for received",
            "Bitrate for received",
            "Framerate for received",
            "sent bytes",
    };

    /**
     * Only the speaker buttons of the bar currently in the container are updated. Bars that are
     * not showing get bound when they are next built or rebuilt.
     */
    void refreshSpeakerButtons() {
        ImageButton incallBarBtn = (ImageButton) bottomBarContainer.findViewById(R.id.fragment_incall_speaker);
        PortSipEnumDefine.AudioDevice target = this.baseActivity.callManager.getCurrentRoute();
        if (incallBarBtn != null) {
            AudioDeviceAdapter.bindSpeakerButton(incallBarBtn, target, true);
        }

        ImageButton calloutBarBtn = (ImageButton) bottomBarContainer.findViewById(R.id.fragment_callout_speaker);
        if (calloutBarBtn != null) {
            AudioDeviceAdapter.bindSpeakerButton(calloutBarBtn, target, true);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }

    /**
     * Created in onCreate, before the view exists, on the thread that runs the lifecycle. Every
     * refresh, hide and statistics task runs through it.
     */
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.handler = new Handler();
        super.onCreate(savedInstanceState);
    }

    /**
     * Handles call manager notifications. Null data posts a refresh. ADD switches the shown call
     * to the added one unless it has the same call id, and posts no refresh of its own. REMOVE of
     * the shown call, or any REMOVE while none is shown, switches to the other call if there is
     * one and then posts a refresh. UPDATE posts a refresh, and a NullPointerException is ignored.
     */
    @Override
    public synchronized void update(Observable observable, Object data) {
        try {
            if (data == null) {
                this.handler.post(this.refreshTask);
                return;
            }

            if (data instanceof ChangeEvent) {
                ChangeEvent event = (ChangeEvent) data;
                Object target = event.getPayload();
                ChangeEvent.Action action = event.getAction();
                if (action != null) {
                    switch (action) {
                        case ACTIONT_ADD: {
                            if (target instanceof ActiveCall) {
                                ActiveCall activeCall = (ActiveCall) target;
                                if (this.currentCall != null && activeCall.getCallId() == this.currentCall.getCallId()) {
                                    break;
                                }
                                this.currentCall = activeCall;
                            }
                            break;
                        }
                        case ACTIONT_REMOVE: {
                            if (target instanceof ActiveCall) {
                                ActiveCall activeCall = (ActiveCall) target;
                                if (this.currentCall == null || activeCall.getCallId() == this.currentCall.getCallId()) {
                                    ActiveCall peer = baseActivity.callManager.getOtherCall(activeCall.getSessionId());
                                    if (peer != null) {
                                        this.currentCall = peer;
                                    }
                                }
                            }

                            this.handler.post(this.refreshTask);
                            break;
                        }
                        case ACTIONT_UPDATE:
                            this.handler.post(this.refreshTask);
                            break;
                        default:
                            break;
                    }

                }
            }
        } catch (NullPointerException e) {
        }
    }
}
