package com.alvofen.notify.free;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Locale;

/**
 * Reads aloud: the caller for "check"="fromincall", otherwise the messages queued in
 * listenerserv.listmessage one by one, removing each, so one that arrives meanwhile is read too.
 * It closes when nothing is left or when incall sends ".stop" or ".end".
 */
public class pop extends Activity implements TextToSpeech.OnInitListener {

	/**
	 * "on" while a pop is open; SMS then only queues the message.
	 */
	static String activity_name = "off";

	private TextToSpeech tts;
	private String check;

	private final BroadcastReceiver stopreceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity_name = "on";
		check = getIntent().getStringExtra("check");

		IntentFilter filter = new IntentFilter("com.voice.speak.messages.stop");
		filter.addAction("com.voice.speak.messages.end");
		LocalBroadcastManager.getInstance(this).registerReceiver(stopreceiver, filter);

		tts = new TextToSpeech(this, this);
	}

	public void onInit(int status) {
		if (status != TextToSpeech.SUCCESS) {
			finish();
			return;
		}
		tts.setLanguage(Locale.getDefault());
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {
			}

			@Override
			public void onDone(String utteranceId) {
				runOnUiThread(new Runnable() {
					public void run() {
						next();
					}
				});
			}

			@Override
			public void onError(String utteranceId) {
			}
		});
		Btcontrol.streamAudioStart(this);

		if ("fromincall".equals(check)) {
			speak(getIntent().getStringExtra("incallnmb"));
		} else {
			next();
		}
	}

	/**
	 * Speaks the oldest queued message as "name: body", from the form SMS.storemessage writes.
	 */
	private void next() {
		if ("fromincall".equals(check) || listenerserv.listmessage.isEmpty()) {
			finish();
			return;
		}
		String message = listenerserv.listmessage.remove(0);
		speak(message.substring(0, message.indexOf("<<-<")) + ": " + message.substring(message.indexOf("###") + 3));
	}

	private void speak(String text) {
		// the output chosen in setting: "music" wins, then "voicecalldue", else the voice call
		String uscitaaudio = getSharedPreferences("preferenze", Context.MODE_PRIVATE).getString("uscitaaudio", null);
		int stream = AudioManager.STREAM_VOICE_CALL;
		if (uscitaaudio != null && uscitaaudio.contains("music")) {
			stream = AudioManager.STREAM_MUSIC;
		} else if (uscitaaudio != null && uscitaaudio.contains("voicecalldue")) {
			// the Bluetooth SCO stream, whose volume Btcontrol sets
			stream = 6;
		}

		String utteranceid = "pop" + text.hashCode();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Bundle params = new Bundle();
			params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, stream);
			tts.speak(text, TextToSpeech.QUEUE_ADD, params, utteranceid);
		} else {
			HashMap<String, String> params = new HashMap<>();
			params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(stream));
			params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceid);
			tts.speak(text, TextToSpeech.QUEUE_ADD, params);
		}
	}

	@Override
	protected void onDestroy() {
		activity_name = "off";
		LocalBroadcastManager.getInstance(this).unregisterReceiver(stopreceiver);
		tts.stop();
		tts.shutdown();
		Btcontrol.streamAudioStop(this);
		super.onDestroy();
	}
}
