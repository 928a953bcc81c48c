/*
 * A process-wide singleton that plays the incoming-call ringtone, the outgoing ringback tone, the
 * busy tone and one-shot notification alerts, and manages the vibrator. init must run first to set
 * the application context and vibrator. Each tone start saves the current audio mode in
 * previousAudioMode and switches to MODE_RINGTONE; the stop methods restore the saved mode and
 * reset it to -2. startRinging plays the busy tone instead whenever setCallAction has stored a
 * nonzero action. release stops every tone and clears the context, after which the entry points
 * that check the context return early until init runs again.
 */
package app.net;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import com.ellazo.R;

import app.phone.model.PreferenceStore;

import java.lang.reflect.Field;

public class CallToneManager {
	/**
	 * Set by init and cleared by release; while null, the methods that check it return without
	 * doing anything.
	 */
	private static Context appContext;
	/**
	 * Created eagerly; the private constructor means getInstance is the only way to reach it.
	 */
	static CallToneManager instance = new CallToneManager();
	
	/**
	 * Created lazily by startRinging and set back to null whenever it is stopped, so the next ring
	 * reads the ringtone preference again.
	 */
	protected Ringtone ringTone;
	private Ringtone ringBackTone;
	private Ringtone busyTone;
	
	/**
	 * Both flags are loaded from resource defaults in init; playNotification reads its own
	 * preference into a local of the same name instead.
	 */
	boolean ringEnabled;
	boolean vibrateEnabled;
	/**
	 * Any nonzero value makes startRinging play the busy tone rather than ring.
	 */
	int callAction = 0;
	/**
	 * Counts startRinging calls that began the vibrate pattern; stopRingTone cancels vibration in
	 * vibrate mode only when this falls to zero.
	 */
	int vibrateCount = 0;
	
	Vibrator vibrator = null;
	
	/**
	 * -2 means no audio mode is saved. A start stores the current mode here, unless one is saved
	 * already (another tone plays), before switching to MODE_RINGTONE, and the stop methods
	 * restore it.
	 */
	int previousAudioMode = -2;
	
	public static CallToneManager getInstance()
	{
		return instance;
	}
	
	private CallToneManager()
	{}
	/**
	 * Any ringer mode other than silent or vibrate counts as normal, but the answer is false once
	 * release has cleared the context.
	 */
	private synchronized boolean isNormalMode(int ringerMode)
	{
		if(appContext == null)
		{
			return false;
		}
		return ringerMode != AudioManager.RINGER_MODE_SILENT && ringerMode != AudioManager.RINGER_MODE_VIBRATE;
	}
	private synchronized boolean isVibrateMode(int ringerMode)
	{
		return ringerMode == AudioManager.RINGER_MODE_VIBRATE;
	}
	
	// Pre-P ringtones have no setLooping, so loop the hidden local player via reflection
	private void enableLooping(Ringtone tone)
	{
		// Any failure, such as the field being absent or its player being null, is swallowed, and
		// the tone then plays only once.
		try {
			 Field field = Ringtone.class
	                    .getDeclaredField("mLocalPlayer"); 
			 field.setAccessible(true);
			 MediaPlayer mp = (MediaPlayer) field.get(tone);
			 mp.setLooping(true);
		}catch(Exception e)
		{

		}
	}
	 
	/**
	 * Stores the application context, so the singleton never keeps an Activity alive; startRinging
	 * and stopRingTone use vibrator directly, so this must run first.
	 */
	public synchronized void init(Context context)
	{
		this.appContext = context.getApplicationContext();
		vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
		ringEnabled = appContext.getResources().getBoolean(R.bool.prefrence_ring_default);
		vibrateEnabled = appContext.getResources().getBoolean(R.bool.prefrence_vibrate_default);
	}

	public synchronized void playBusytone()
	{
		Log.i("xxxaudioManager", "playBusytone");
		// The busy tone is not started over an incoming ringtone that is still sounding.
		if(ringTone!= null && ringTone.isPlaying())
		{
			return;
		}
		if(busyTone == null)
		{
			Uri ringtoneUri = Uri.parse("android.resource://" + appContext.getPackageName() + "/" + R.raw.busy);
			busyTone = RingtoneManager.getRingtone(appContext, ringtoneUri);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				busyTone.setLooping(true);
			}
			else
			{
				enableLooping(busyTone);
			}

		}
		if(busyTone != null && !busyTone.isPlaying())
		{
			AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
			// Saves the mode only if none is saved yet, so if the ringback tone already switched
			// to MODE_RINGTONE, the original mode is kept rather than MODE_RINGTONE.
			if(previousAudioMode == -2)
			{
				previousAudioMode = audioManager.getMode();
			}
			Log.i("xxxaudioManager", "xxxxxx6Mode"+previousAudioMode+"R");
			audioManager.setMode(AudioManager.MODE_RINGTONE);
			busyTone.play();
		}
		
	}
	
	/**
	 * Plays a one-shot notification sound and/or a short vibration; each call builds a fresh
	 * Ringtone that is not cached, so the stop methods never touch it.
	 */
	public void playNotification() {
		if(appContext == null)
		{
			return;
		}
		PreferenceStore prefsStore = PreferenceStore.getInstance();
		Uri defNot = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// The stored notification URI falls back to the system default, or to an empty string if
		// the device has none, which then plays no sound.
		String notificationUri = prefsStore.getString(appContext, "gfdsg", defNot==null?"":defNot.toString());
		PreferenceStore.getInstance().getBoolean(appContext, "48fdjqgynb", false);
		boolean vibrateOn = PreferenceStore.getInstance().getBoolean(appContext, "sgfdty", false);
		boolean vibrateEnabled = vibrateOn;
		AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();
		// Example: ringer on vibrate with the vibrate preference off returns at once; ringer on
		// vibrate with it on only vibrates; ringer normal plays the sound and vibrates only if the
		// preference is on.
		if(!isNormalMode(ringerMode) && !vibrateEnabled)
		{
			return;
		}

		if(isNormalMode(ringerMode))
		{			
			try
			{
				Uri ringtoneUri = null;
				if(!TextUtils.isEmpty(notificationUri))
				{
					ringtoneUri = Uri.parse(notificationUri);
				}
				if(ringtoneUri != null)
				{
					Ringtone tone = RingtoneManager.getRingtone(appContext, ringtoneUri);
					tone.play();
				}
			}catch(Exception e)
			{
				// A failure while building or playing the sound also skips the vibration below.
				return;
			}
		}
		if(vibrateEnabled && vibrator!=null && vibrator.hasVibrator())
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				vibrator.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
			} else {
				//deprecated in API 26
				vibrator.vibrate(300);
			}			
		}
	}
	
	public void setCallAction(int ringAction) {
		this.callAction = ringAction;
	}

	/**
	 * Starts the looping ringback tone from a raw resource; if it is already playing the call does
	 * nothing, and if creation fails the audio mode is left unchanged.
	 */
	public synchronized void startRingBackTone() {
		if(appContext == null)
		{
			return;
		}
		if (ringBackTone != null && ringBackTone.isPlaying())
			return;
		if (ringBackTone == null) {
			try {
				Uri ringtoneUri;
				ringtoneUri = Uri.parse("android.resource://" + appContext.getPackageName() + "/" + R.raw.ringback2);
				ringBackTone = RingtoneManager.getRingtone(appContext, ringtoneUri);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					ringBackTone.setLooping(true);
				}
				else
				{
					enableLooping(ringBackTone);
				}
			}catch (Exception e) {
				Log.i("xxxaudioManager", "xxxxxx4Mode"+e.toString()+"R");
				return;
			}			
		}
		
		if(ringBackTone!= null)
		{
			AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
			if(previousAudioMode == -2)
			{
				previousAudioMode = audioManager.getMode();
			}
			Log.i("xxxaudioManager", "xxxxxx4Mode"+previousAudioMode+"R");
			audioManager.setMode(AudioManager.MODE_RINGTONE);
			synchronized (ringBackTone) {
				ringBackTone.play();
			}
		}
	}
	 
	/**
	 * Rings for an incoming call according to the ringer mode: silent does nothing, vibrate runs
	 * the vibration pattern, normal plays the ringtone.
	 */
	public synchronized void startRinging()
	{
		if(appContext == null)
		{
			return;
		}
		if(callAction != 0)
		{
			Log.i("TelephonyManagercallAction", "callAction"+callAction+"playBusytone");
			playBusytone();
			return;
		}
		PreferenceStore prefsStore = PreferenceStore.getInstance();
		AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();
		if(!isNormalMode(ringerMode) && !isVibrateMode(ringerMode))
		{
			return;
		}
		// Pattern values alternate off and on starting with a 1000 ms delay; repeat index 1 loops
		// from the first 2000 ms on-period until cancel is called.
		if(isVibrateMode(ringerMode) && vibrator.hasVibrator())
		{
			vibrateCount++;
			vibrator.vibrate(new long[]{1000, 2000, 1000, 2000}, 1);
		}
		else {
			// Clears any vibration, such as one left from an earlier ring in vibrate mode.
			vibrator.cancel();
		}

		if(isNormalMode(ringerMode))
		{
			if(ringTone != null && ringTone.isPlaying())
			{
				return;
			}
			if(ringTone == null && appContext != null)
			{
				try
				{
					Uri ringtoneUri = null;
					// The device default ringtone is used unless a non-empty ringtone URI is
					// stored in preferences.
					ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(appContext, RingtoneManager.TYPE_RINGTONE);
					String ringUrl = prefsStore.getString(appContext, "retewt", null);
					if(!TextUtils.isEmpty(ringUrl))
					{
						ringtoneUri = Uri.parse(ringUrl);
					}
					if(ringtoneUri != null)
					{
						ringTone =  RingtoneManager.getRingtone(appContext, ringtoneUri);
					}
				}catch(Exception e)
				{
					// If the ringtone cannot be built, the method returns before the audio mode is
					// changed.
					return;
				}				
			}
			if(ringTone != null)
			{
				synchronized (ringTone) {
					if(previousAudioMode == -2)
					{
						previousAudioMode = audioManager.getMode();
					}
					Log.i("xxxaudioManager", "xxxxxx1 Mode"+previousAudioMode);
					audioManager.setMode(AudioManager.MODE_RINGTONE);
					ringTone.play();
				}
			}			
		}
		else
		{
			// Reached in vibrate mode: stops a ringtone begun while the ringer was normal and
			// restores the saved mode, but leaves previousAudioMode set, so a later stopRingTone
			// restores that mode again.
			if(ringTone != null)
			{
				synchronized (ringTone) {
					if(ringTone.isPlaying())
					{
						ringTone.stop();
						if(previousAudioMode != -2)
						{
							Log.i("xxxaudioManager", "xxxxxx2Mode" + previousAudioMode);
							audioManager.setMode(previousAudioMode);
						}
						ringTone = null;
					}
				}
			}			
		}		
	}
	
	/**
	 * Stops the ringback tone, then the ringtone, which also stops the busy tone; the result is
	 * always true.
	 */
	public boolean stopRingingTones()
	{
		stopRingBackTone();
		stopRingTone();
		return true;
	}

	/**
	 * Acts only while the busy tone is playing; it clears the saved mode after restoring it, so
	 * the next start captures a fresh one.
	 */
	public void stopBusytone() {
		Log.i("xxxaudioManager", "stopBusytone");
		if(busyTone != null && busyTone.isPlaying())
		{
			busyTone.stop();
			AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
			if(previousAudioMode != -2)
			{
				Log.i("xxxaudioManager", "xxxxxx7Mode"+previousAudioMode);
				audioManager.setMode(previousAudioMode);
				previousAudioMode = -2;
			}

		}
	}
	/**
	 * Drops the tone after stopping it, so the next startRingBackTone builds a new one.
	 */
	public synchronized void stopRingBackTone()
	{
		Log.i("xxxaudioManager", "stopRingBackTone");
		if(appContext == null)
		{
			return;
		}
		Log.i("xxxaudioManager", "stopRingBackTone2");
		if(ringBackTone != null)
		{
			ringBackTone.stop();
			ringBackTone = null;
			AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
			if(previousAudioMode != -2)
			{
				Log.i("xxxaudioManager", "xxxxxx5Mode"+previousAudioMode);
				audioManager.setMode(previousAudioMode);
				previousAudioMode = -2;
			}

		}
	}
	/**
	 * Stops the busy tone and the ringtone, settles the vibrator, and restores whichever tone's
	 * saved audio mode is still pending.
	 */
	public synchronized void stopRingTone()
	{
		Log.i("xxxaudioManager", "stopRingTone");
		if(appContext == null)
		{
			return;
		}
		Log.i("xxxaudioManager", "stopRingTone2");
		stopBusytone();
		AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();
		if(!isVibrateMode(ringerMode))
		{
			vibrateCount = 0;
			vibrator.cancel();
		}
		else {
			// Example: two startRinging calls in vibrate mode raise the count to 2; the first stop
			// lowers it to 1 and the vibration goes on, the second lowers it to 0 and cancels it.
			if(--vibrateCount<=0)
			{
				vibrator.cancel();
				vibrateCount = 0;
			}
		}


		
		if(isNormalMode(ringerMode))
		{
			if(ringTone != null)
			{
				ringTone.stop();
				ringTone = null;
			}
		}
		else
		{
			if(ringTone != null) { 			
				ringTone.stop();
				ringTone = null;
			}
		}
		if(previousAudioMode != -2)
		{
			Log.i("xxxaudioManager", "xxxxxx3Mode"+previousAudioMode);
			audioManager.setMode(previousAudioMode);
			previousAudioMode = -2;
		}
	}
	/**
	 * Clearing the context last lets the stop calls above still reach the audio service.
	 */
	public synchronized void release()
	{
		stopRingBackTone();
		stopRingTone();
		stopBusytone();
		appContext = null;
	}
}
