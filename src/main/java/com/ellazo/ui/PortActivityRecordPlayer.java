package com.ellazo.ui;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ellazo.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays one recording: the path at "item" in the "play_set" list. It starts playing at once; the
 * button pauses and resumes, the seek bar shows and moves the position.
 */
public class PortActivityRecordPlayer extends AppCompatActivity implements View.OnClickListener,
	SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener {

	MediaPlayer player;
	Button playButton;
	SeekBar seekBar;
	TextView timeText;
	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable progress = new Runnable() {
		@Override
		public void run() {
			showProgress();
			if (player.isPlaying()) {
				handler.postDelayed(this, 500);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_player);
		ArrayList<String> playSet = getIntent().getStringArrayListExtra("play_set");
		String path = playSet.get(getIntent().getIntExtra("item", 0));
		((TextView) findViewById(R.id.record_player_name)).setText(new File(path).getName());
		timeText = (TextView) findViewById(R.id.record_player_time);
		seekBar = (SeekBar) findViewById(R.id.record_player_seek);
		seekBar.setOnSeekBarChangeListener(this);
		playButton = (Button) findViewById(R.id.record_player_play);
		playButton.setOnClickListener(this);

		player = new MediaPlayer();
		player.setOnCompletionListener(this);
		try {
			player.setDataSource(path);
			player.prepare();
		} catch (IOException e) {
			Toast.makeText(this, R.string.record_cannot_find, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		seekBar.setMax(player.getDuration());
		play();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(progress);
		player.release();
		super.onDestroy();
	}

	void play() {
		player.start();
		playButton.setText(R.string.record_pause);
		handler.post(progress);
	}

	void showProgress() {
		int position = player.getCurrentPosition();
		seekBar.setProgress(position);
		timeText.setText(DateUtils.formatElapsedTime(position / 1000) + " / "
				+ DateUtils.formatElapsedTime(player.getDuration() / 1000));
	}

	@Override
	public void onClick(View v) {
		if (player.isPlaying()) {
			player.pause();
			playButton.setText(R.string.record_play);
		} else {
			play();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		playButton.setText(R.string.record_play);
		showProgress();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			player.seekTo(progress);
			showProgress();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
