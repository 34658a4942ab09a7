/*
 * Runs a settings screen that saves audio choices to the "preferenze" preferences file and runs a
 * spoken round-trip test. onCreate restores each control from its saved value before attaching
 * that control's listener, and each listener then writes the user's choice back with apply(). The
 * test button starts Btcontrol's stream, waits until the TTS engine is ready, and speaks a test
 * phrase. The completion callback installed by speak() waits a time derived from the "delay" code,
 * then starts the recognizer, and onResults speaks back what was heard. On API 15 and up, the
 * completion of that readback stops the stream and releases audio focus, with the endlisten and
 * endtest flags keeping these steps in order.
 */
package com.alvofen.notify.free;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The activity is its own TTS init listener, recognition listener and audio-focus listener, so
 * every callback reads and writes the same fields below.
 */
public class setting extends Activity implements TextToSpeech.OnInitListener, RecognitionListener, AudioManager.OnAudioFocusChangeListener {

	/**
	 * Built in onCreate and built again in onActivityResult when voice data passes; stopped and
	 * shut down on the back key and in onDestroy.
	 */
	private TextToSpeech tts;

	private static final int MY_DATA_CHECK_CODE = 1234;

	private Switch switchaudio;
	/**
	 * Wait in milliseconds between the end of an utterance and the next step. It is recomputed
	 * from the "delay" code before each wait and reset to 1000 when a timer finishes.
	 */
	int ritardoascolto;

    /**
     * The test button sets this false and the first listen sets it true, so each test starts the
     * recognizer at most once even though speak() completes twice.
     */
    boolean endlisten=false;
	/**
	 * The test button sets this false and onResults sets it true once the readback is queued; the
	 * completion timer checks it to end the test.
	 */
	boolean endtest=false;
    /**
     * Becomes true only in onInit, and only when the engine accepts the default locale; the test
     * button's timer polls it.
     */
    private boolean ttspronto;
	private String resultvoice;
	boolean connessionebtpresente;

	BluetoothHeadset mBluetoothHeadset;
	/**
	 * realtimeBluetoothHeadset declares a local variable of the same name, so its lookup never
	 * touches this field.
	 */
	BluetoothAdapter mBtAdapter;

    /**
     * Static, so every instance shares it; it is assigned in onCreate, and requestFocus and
     * abandonFocus dereference it.
     */
    static AudioManager mAudioManager;
	/**
	 * Preferences file name.
	 */
	static final String PREFERENZE = "preferenze";

    /**
     * Called by the engine once a TextToSpeech built in onCreate or onActivityResult has bound. If
     * binding fails, or the default locale's language is missing or unsupported, ttspronto stays
     * false and the test timer keeps waiting.
     */
    public void onInit(int status)
    {
        if(status == TextToSpeech.SUCCESS)
        {

            int result = tts.setLanguage(Locale.getDefault());
            if(result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED)
            {
                ttspronto=true;
            }
        }
    }
	/**
	 * Kept in a field so that its own onFinish can restart it and onDestroy can cancel it.
	 */
	protected CountDownTimer timerstart;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);

		switchaudio = (Switch)findViewById(R.id.switch2);

		// Speaking can't start until onInit has set ttspronto; the test button waits for that flag
		// instead of calling speak() directly.
		tts = new TextToSpeech(this,  this);

        mAudioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        savevolume=0;

        SharedPreferences prefsv = getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE);
        savevolume=prefsv.getInt("volume",0);

        // Recognition results and errors come back to onResults and onError on this activity.
        recognizer = SpeechRecognizer.createSpeechRecognizer(this);
        recognizer.setRecognitionListener(this);
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().getLanguage());
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());

        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
        // Asks the recognizer for at least 3 s of input and to end after 3 s of silence. Up to 10
        // matches may come back, but onResults reads only the first.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS,3000);
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 3000);

		recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 10);

		SharedPreferences settingsaudio = getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE);
		// Null when nothing has been saved yet; the radio restore below then falls through to the
		// voicecall button.
		String uscitaaudio= settingsaudio.getString("uscitaaudio",null);

        int getdelay = settingsaudio.getInt("delay",0);
        EditText edit_Text = ((EditText) findViewById(R.id.customdelay));
        // Any positive stored code is shown, including the radio codes 1–5 and 50, while 0 leaves
        // the field empty. The text is set before the watcher is attached, so restoring it saves
        // nothing.
        if(getdelay>0) {
            edit_Text.setText(String.valueOf(getdelay));
        }

		String checkaudioa2dp= settingsaudio.getString("a2dp",null);
		// Only a value containing "on" checks the toggle. "off", null or any other text leaves it
		// unchecked.
		if(checkaudioa2dp!=null &&checkaudioa2dp.contains("on")) {
			ToggleButton onOffSwitch = (ToggleButton) findViewById(R.id.Buttona2dp);
			onOffSwitch.setChecked(true);
		}else{
			ToggleButton onOffSwitch = (ToggleButton) findViewById(R.id.Buttona2dp);
			onOffSwitch.setChecked(false);

		}



        // Typed delays share the "delay" key with the radio buttons below, so whichever was
        // changed last sets the listen wait.
        edit_Text.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only insertions (count > 0) save, so deleting text keeps the previously stored
                // delay. The whole field is parsed, and text that is no int within range saves
                // nothing.
                if (count > 0) {
                    SharedPreferences prefs = getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
					String number=((EditText) findViewById(R.id.customdelay)).getText().toString();
                    try{ editor.putInt("delay", Integer.parseInt(number)); }catch(NumberFormatException e){}
                    editor.apply();
                }
            }
        });


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        }
        // Restores the choice by substring, testing "music" first and then "voicecalldue". The
        // stored "voice_call", null, or any other text selects voicecall. These calls run before
        // the group listener is attached, so they write nothing.
        if(uscitaaudio!=null && uscitaaudio.contains("music")) {
			RadioButton rb1 = (RadioButton) findViewById(R.id.Music);
			rb1.setChecked(true);

			RadioButton rb2 = (RadioButton) findViewById(R.id.voicecall);
			rb2.setChecked(false);

			RadioButton rb3 = (RadioButton) findViewById(R.id.voicecalldue);
			rb3.setChecked(false);

		}   else  if(uscitaaudio!=null &&uscitaaudio.contains("voicecalldue")) {
			RadioButton rb1 = (RadioButton) findViewById(R.id.Music);
			rb1.setChecked(false);
			RadioButton rb2 = (RadioButton) findViewById(R.id.voicecall);
			rb2.setChecked(false);
			RadioButton rb3 = (RadioButton) findViewById(R.id.voicecalldue);
			rb3.setChecked(true);
		}
		else{
			RadioButton rb1 = (RadioButton) findViewById(R.id.Music);
			rb1.setChecked(false);
			RadioButton rb2 = (RadioButton) findViewById(R.id.voicecall);
			rb2.setChecked(true);
			RadioButton rb3 = (RadioButton) findViewById(R.id.voicecalldue);
			rb3.setChecked(false);
		}

		// Each branch writes its code back unchanged and checks the matching button; the delay
		// group's listener isn't attached yet, so checking writes nothing more. A stored 0 checks
		// the due button but leaves 0 stored, so the listen wait stays 1000 ms until a button is
		// picked. A typed code such as 7 matches no branch and changes no delay button here.
		if(getdelay==0){
			SharedPreferences.Editor editor = getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE).edit();
			editor.putInt("delay", 0);
			editor.apply();

			RadioButton rbon= (RadioButton) findViewById(R.id.due);
			rbon.setChecked(true);
			RadioButton rb1 = (RadioButton) findViewById(R.id.zerocinque);
			rb1.setChecked(false);
			RadioButton rb2 = (RadioButton) findViewById(R.id.uno);
			rb2.setChecked(false);
			RadioButton rb3 = (RadioButton) findViewById(R.id.tre);
			rb3.setChecked(false);
		}
		if(getdelay==5){
			SharedPreferences.Editor editor = getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE).edit();
			editor.putInt("delay", 5);
			editor.apply();
			RadioButton rbon= (RadioButton) findViewById(R.id.zerocinque);
			rbon.setChecked(true);
			RadioButton rb1 = (RadioButton) findViewById(R.id.uno);
			rb1.setChecked(false);
			RadioButton rb2 = (RadioButton) findViewById(R.id.due);
			rb2.setChecked(false);
			RadioButton rb3 = (RadioButton) findViewById(R.id.tre);
			rb3.setChecked(false);
			RadioButton rb4 = (RadioButton) findViewById(R.id.quattro);
			rb4.setChecked(false);
			RadioButton rb5 = (RadioButton) findViewById(R.id.cinque);
			rb5.setChecked(false);
		}

		if(getdelay==1){
			SharedPreferences.Editor editor = getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE).edit();
			editor.putInt("delay", 1);
			editor.apply();

			RadioButton rbon= (RadioButton) findViewById(R.id.uno);
			rbon.setChecked(true);
			RadioButton rb1 = (RadioButton) findViewById(R.id.zerocinque);
			rb1.setChecked(false);
			RadioButton rb2 = (RadioButton) findViewById(R.id.due);
			rb2.setChecked(false);
			RadioButton rb3 = (RadioButton) findViewById(R.id.tre);
			rb3.setChecked(false);
			RadioButton rb4 = (RadioButton) findViewById(R.id.quattro);
			rb4.setChecked(false);
			RadioButton rb5 = (RadioButton) findViewById(R.id.cinque);
			rb5.setChecked(false);
		}

		if(getdelay== 2){
			SharedPreferences.Editor editor = getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE).edit();
			editor.putInt("delay", 2);
			editor.apply();
			RadioButton rbon= (RadioButton) findViewById(R.id.due);
			rbon.setChecked(true);
			RadioButton rb1 = (RadioButton) findViewById(R.id.zerocinque);
			rb1.setChecked(false);
			RadioButton rb2 = (RadioButton) findViewById(R.id.uno);
			rb2.setChecked(false);
			RadioButton rb3 = (RadioButton) findViewById(R.id.tre);
			rb3.setChecked(false);
			RadioButton rb4 = (RadioButton) findViewById(R.id.quattro);
			rb4.setChecked(false);
			RadioButton rb5 = (RadioButton) findViewById(R.id.cinque);
			rb5.setChecked(false);
		}
		if(getdelay== 3){
			SharedPreferences.Editor editor = getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE).edit();
			editor.putInt("delay", 3);
			editor.apply();
			RadioButton rbon= (RadioButton) findViewById(R.id.tre);
			rbon.setChecked(true);
			RadioButton rb1 = (RadioButton) findViewById(R.id.zerocinque);
			rb1.setChecked(false);
			RadioButton rb2 = (RadioButton) findViewById(R.id.uno);
			rb2.setChecked(false);
			RadioButton rb3 = (RadioButton) findViewById(R.id.due);
			rb3.setChecked(false);
			RadioButton rb4 = (RadioButton) findViewById(R.id.quattro);
			rb4.setChecked(false);
			RadioButton rb5 = (RadioButton) findViewById(R.id.cinque);
			rb5.setChecked(false);
		}

		if(getdelay== 4){
			SharedPreferences.Editor editor = getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE).edit();
			editor.putInt("delay", 4);
			editor.apply();

			RadioButton rbon= (RadioButton) findViewById(R.id.quattro);
			rbon.setChecked(true);
			RadioButton rb1 = (RadioButton) findViewById(R.id.zerocinque);
			rb1.setChecked(false);
			RadioButton rb2 = (RadioButton) findViewById(R.id.uno);
			rb2.setChecked(false);
			RadioButton rb3 = (RadioButton) findViewById(R.id.due);
			rb3.setChecked(false);
			RadioButton rb4 = (RadioButton) findViewById(R.id.cinque);
			rb4.setChecked(false);
			RadioButton rb5 = (RadioButton) findViewById(R.id.tre);
			rb5.setChecked(false);
		}

		// Code 50 belongs to the cinque button, and the listen wait in speak() takes it as 50 ms.
		if(getdelay== 50){
			SharedPreferences.Editor editor = getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE).edit();
			editor.putInt("delay", 50);
			editor.apply();

			RadioButton rbon= (RadioButton) findViewById(R.id.cinque);
			rbon.setChecked(true);
			RadioButton rb1 = (RadioButton) findViewById(R.id.zerocinque);
			rb1.setChecked(false);
			RadioButton rb2 = (RadioButton) findViewById(R.id.uno);
			rb2.setChecked(false);
			RadioButton rb3 = (RadioButton) findViewById(R.id.due);
			rb3.setChecked(false);
			RadioButton rb4 = (RadioButton) findViewById(R.id.quattro);
			rb4.setChecked(false);
			RadioButton rb5 = (RadioButton) findViewById(R.id.tre);
			rb5.setChecked(false);
		}


		final ToggleButton onOffSwitch = (ToggleButton)findViewById(R.id.Buttona2dp);




		// Saves "on" or "off", which the restore above tells apart by looking for "on".
		onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				if (isChecked) {

					SharedPreferences prefs = getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("a2dp", "on");
					editor.apply();

				} else {


					SharedPreferences prefs = getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("a2dp", "off");
					editor.apply();

				}
			}
		});


        SharedPreferences xprefs = getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE);
        // Restored before the listener is attached, so opening the screen neither writes the flag
        // nor touches SCO.
        switchaudio.setChecked(xprefs.getBoolean("audiobtnormal", false));

		switchaudio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences prefs = getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();

				editor.putBoolean("audiobtnormal", isChecked);
				editor.apply();

                // Turning the switch on while MyBTReceiver.checkconnected is set or
                // realtimeBluetoothHeadset() finds a headset stops Bluetooth SCO and returns the
                // audio mode to normal. Turning it off only saves the flag.
                if (isChecked) {
                    if (MyBTReceiver.checkconnected || realtimeBluetoothHeadset()) {
						if (MyBTReceiver.checkconnected || realtimeBluetoothHeadset()) {
                            mAudioManager.stopBluetoothSco();
                            mAudioManager.setBluetoothScoOn(false);
                            mAudioManager.setMode(AudioManager.MODE_NORMAL);
                        }
                    }
                }
            }
        });

        // Each choice saves its string under "uscitaaudio" and unchecks the other two buttons by
        // hand.
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioaudioout);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

                if (checkedId == R.id.voicecall) {
                    SharedPreferences prefs = getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
 					// Saved as "voice_call", which the restore in onCreate reaches only through
 					// its default branch.
 					editor.putString("uscitaaudio", "voice_call");
					editor.apply();
					RadioButton rb1 = (RadioButton) findViewById(R.id.Music);
					rb1.setChecked(false);
					RadioButton rb2 = (RadioButton) findViewById(R.id.voicecalldue);
					rb2.setChecked(false);

                }

                else if (checkedId == R.id.Music) {
                    SharedPreferences prefs = getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
					editor.putString("uscitaaudio", "music");
                    editor.apply();

					RadioButton rb1 = (RadioButton) findViewById(R.id.voicecall);
					rb1.setChecked(false);
					RadioButton rb2 = (RadioButton) findViewById(R.id.voicecalldue);
					rb2.setChecked(false);
                }
				else if (checkedId == R.id.voicecalldue) {
					SharedPreferences prefs = getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("uscitaaudio", "voicecalldue");
					editor.apply();

					RadioButton rb1 = (RadioButton) findViewById(R.id.Music);
					rb1.setChecked(false);
					RadioButton rb2 = (RadioButton) findViewById(R.id.voicecall);
					rb2.setChecked(false);
				}
            }
        });
		// Maps each button to a code under "delay": zerocinque 5, uno 1, due 2, tre 3, quattro 4,
		// cinque 50. The other five buttons are unchecked by hand, and the new code replaces any
		// typed value.
		RadioGroup radioGroupDelay = (RadioGroup) findViewById(R.id.radioaudiodelay);
		radioGroupDelay.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {


				if (checkedId == R.id.zerocinque) {
					SharedPreferences prefs = getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("delay", 5);
					editor.apply();
					((RadioButton) findViewById(R.id.uno)).setChecked(false);
					((RadioButton) findViewById(R.id.due)).setChecked(false);
					((RadioButton) findViewById(R.id.tre)).setChecked(false);
					((RadioButton) findViewById(R.id.quattro)).setChecked(false);
					((RadioButton) findViewById(R.id.cinque)).setChecked(false);

				}

				else if (checkedId == R.id.uno) {
					SharedPreferences prefs = getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("delay", 1);
					editor.apply();

					((RadioButton) findViewById(R.id.zerocinque)).setChecked(false);
					((RadioButton) findViewById(R.id.due)).setChecked(false);
					((RadioButton) findViewById(R.id.tre)).setChecked(false);
					((RadioButton) findViewById(R.id.quattro)).setChecked(false);
					((RadioButton) findViewById(R.id.cinque)).setChecked(false);
				}
				else if (checkedId == R.id.due) {
					SharedPreferences prefs = getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("delay", 2);
					editor.apply();

					((RadioButton) findViewById(R.id.zerocinque)).setChecked(false);
					((RadioButton) findViewById(R.id.uno)).setChecked(false);
					((RadioButton) findViewById(R.id.tre)).setChecked(false);
					((RadioButton) findViewById(R.id.quattro)).setChecked(false);
					((RadioButton) findViewById(R.id.cinque)).setChecked(false);
				}
				else if (checkedId == R.id.tre) {
					SharedPreferences prefs = getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("delay", 3);
					editor.apply();
					((RadioButton) findViewById(R.id.zerocinque)).setChecked(false);
					((RadioButton) findViewById(R.id.uno)).setChecked(false);
					((RadioButton) findViewById(R.id.due)).setChecked(false);
					((RadioButton) findViewById(R.id.quattro)).setChecked(false);
					((RadioButton) findViewById(R.id.cinque)).setChecked(false);

				}
				else if (checkedId == R.id.quattro) {
					SharedPreferences prefs = getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("delay", 4);
					editor.apply();
					((RadioButton) findViewById(R.id.zerocinque)).setChecked(false);
					((RadioButton) findViewById(R.id.uno)).setChecked(false);
					((RadioButton) findViewById(R.id.due)).setChecked(false);
					((RadioButton) findViewById(R.id.tre)).setChecked(false);
					((RadioButton) findViewById(R.id.cinque)).setChecked(false);
				}
				else if (checkedId == R.id.cinque) {
					SharedPreferences prefs = getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("delay", 50);
					editor.apply();
					((RadioButton) findViewById(R.id.zerocinque)).setChecked(false);
					((RadioButton) findViewById(R.id.uno)).setChecked(false);
					((RadioButton) findViewById(R.id.due)).setChecked(false);
					((RadioButton) findViewById(R.id.tre)).setChecked(false);
					((RadioButton) findViewById(R.id.quattro)).setChecked(false);


				}


			}
		});


		Button button = (Button) findViewById(R.id.buttontestaudio);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {


				// Clears both flags so that a repeated test listens and ends again. Any speech or
				// listening still running from a previous test is stopped first.
				endtest=false;
				if(tts!=null){
					tts.stop();
				}
				if(recognizer!=null){
					recognizer.cancel();
				}


				// Focus is requested only if music is already playing (see requestFocus).
				requestFocus();
				endlisten=false;



				// The stream started here is stopped when the test ends on API 15 and up, when the
				// recognizer reports an error, or in onDestroy.
				Btcontrol.streamAudioStart(setting.this);



				// retries until the TTS engine is ready, then speaks the test phrase
				timerstart = new CountDownTimer(500, 100) {
					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {

						// If the engine is ready when the 500 ms run out, the phrase is spoken
						// once. Otherwise the timer restarts for another 500 ms, with no cap on
						// the number of retries.
						if (ttspronto) {
						speak(getResources().getString(R.string.audiotest));
                            timerstart.cancel();
						} else {

							timerstart.cancel();
							timerstart.start();

						}

					}
				};
				timerstart.start();

			}

		});


	}


    /**
     * Speaks with QUEUE_FLUSH, which drops anything still queued, then installs a completion
     * listener that drives the rest of the test. The listener is replaced on every call and fires
     * for the test phrase and the readback alike. endlisten and endtest decide what each
     * completion does: the first completion listens, and the one after onResults ends the test.
     */
    public void speak(String speak) {

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // API 21 and up use the four-argument speak with an utterance id built from this
            // activity's hash code; older versions pass a fixed id in a params map. The listener
            // ignores the id.
            String endconsenso=hashCode()+"endconsenso";
            tts.speak(speak,TextToSpeech.QUEUE_FLUSH,null,endconsenso);

        }
		else
		{

            HashMap<String, String> endcon = new HashMap<>();
            endcon.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "endconsenso");
            tts.speak(speak, TextToSpeech.QUEUE_FLUSH, endcon);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
            // Progress callbacks arrive off the main thread, so the work is posted with
            // runOnUiThread, where the CountDownTimer's handler runs on the main looper.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener()
            {
                @Override
                public void onStart(String utteranceId){
                }

                @Override
                public void onDone(String utteranceId){

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        ritardoascolto=1000;

                            String forzabt= getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE).getString("forzabt", null);

                            if(mAudioManager!=null && mAudioManager.isBluetoothScoOn()){

                            }


                            ritardoascolto=1000;
                            // The wait code applies only with a headset connected or "forzabt" on.
                            // Codes 1–4 give 1000–4000 ms, a code above 4 (5, 50 or a typed value)
                            // counts as milliseconds, and 0 keeps 1000 ms. For example, code 3
                            // gives 3000 ms with a headset and 1000 ms without.
                            if(MyBTReceiver.checkconnected||realtimeBluetoothHeadset()||(forzabt!=null&&forzabt.contains("on"))) {
                                int getdelaylv = getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE).getInt("delay", 0);
                                if(getdelaylv==1){ ritardoascolto=1000; }
                                if(getdelaylv==2){ ritardoascolto=2000; }
                                if(getdelaylv==3){ ritardoascolto=3000; }
                                if(getdelaylv==4){ ritardoascolto=4000; }
                                if(getdelaylv>4){ ritardoascolto=getdelaylv; }
                            }

                                    // The wait starts when the utterance finishes. With no headset
                                    // found and forzabt not "on", it is always 1000 ms, whatever
                                    // the delay code.
                                    new CountDownTimer(ritardoascolto, 100) {
                                        public void onTick(long millisUntilFinished) {
                                        }

                                        public void onFinish() {
                                            ritardoascolto=1000;

                                            // listen only once per test
                                            if (!endlisten) {
												endlisten = true;

												if(recognizer!=null) {
                                                   // Cancels any session left from earlier before
                                                   // starting a new one with the intent built in
                                                   // onCreate.
                                                   recognizer.cancel();
                                                   recognizer.startListening(recognizerIntent);
                                                }
                                            }

                                     		// endtest is set only by the readback in onResults, so
                                     		// this runs after the second utterance. By then endlisten
                                     		// is already true, so no new listening starts.
                                     		if(endtest) {
                                                // Ends the test: stops the stream the button started
                                                // and releases audio focus. The micbt lookup after
                                                // it changes nothing.
                                                Btcontrol.streamAudioStop(setting.this);

												abandonFocus();
												try{
													String checkmicbt=getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE).getString("micbt",null);
												if(checkmicbt!=null){} 
												if(checkmicbt!=null && checkmicbt.contains("off")){}
                                                }catch(NullPointerException  e){}

                                            }
                                        }
                                    }.start();
						}

                    });
                }

                @Override
                public void onError (String utteranceId){
                }
            });
        } else
        {
            // Before API 15, this older listener runs the same wait-and-listen sequence. At the
            // end it releases focus but doesn't call Btcontrol.streamAudioStop.
            tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                @Override
                public void onUtteranceCompleted(String utteranceId){

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            ritardoascolto=1000;


                            String forzabt= getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE).getString("forzabt", null);

                            if(mAudioManager!=null && mAudioManager.isBluetoothScoOn()){

                            }
                            ritardoascolto=1000;
                            // Same delay rule as the newer branch; for example, a connected
                            // headset with code 4 waits 4000 ms before listening.
                            if(MyBTReceiver.checkconnected||realtimeBluetoothHeadset()||(forzabt!=null && forzabt.contains("on"))) {
                                int getdelaylv = getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE).getInt("delay", 0);
                                if(getdelaylv==1){ ritardoascolto=1000; }
                                if(getdelaylv==2){ ritardoascolto=2000; }
                                if(getdelaylv==3){ ritardoascolto=3000; }
                                if(getdelaylv==4){ ritardoascolto=4000; }
                                if(getdelaylv>4){ ritardoascolto=getdelaylv; }
                            }

                                    new CountDownTimer(ritardoascolto, 100) {
                                        public void onTick(long millisUntilFinished) {
                                        }

                                        public void onFinish() {
                                            ritardoascolto=1000;

                                            // listen only once per test
                                            if (!endlisten) {
												endlisten = true;

												if(recognizer!=null) {
                                                    recognizer.cancel();
                                                    recognizer.startListening(recognizerIntent);
                                                }
                                            }

                                            if(endtest) {
												try{
													String checkmicbt=getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE).getString("micbt",null);
													if(checkmicbt!=null){}
													if(checkmicbt!=null && checkmicbt.contains("off")){}
                                                }catch(NullPointerException  e){}

												abandonFocus();
                                            }
                                        }
                                    }.start();
						}
                    });

                }



            });
        }


    }


	/**
	 * Handles only the voice-data check result. On a pass it builds a new engine, and onInit sets
	 * ttspronto again; otherwise it opens the system screen for installing voice data.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode==MY_DATA_CHECK_CODE)
		{
			if(resultCode==TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
			{
				tts =  new TextToSpeech(this, this);
				tts.setLanguage(Locale.getDefault());
			}
			else
			{
				Intent installIntent = new Intent();
				installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}
		}
	}

    public void spengoaudiobtsco() {

    }



	/**
	 * Back releases TTS, the recognizer, SCO and focus before finish(), and still passes the key
	 * to the superclass. onDestroy, which follows finish(), repeats most of these releases, so
	 * they can run twice.
	 */
	public boolean onKeyDown(int KeyCode, KeyEvent event) 
	{
		if (KeyCode == KeyEvent.KEYCODE_BACK) 
		{
			if(tts!=null){tts.stop();}
			if(tts!=null){tts.shutdown();}	

			try{ 
            		if(recognizer!=null){recognizer.destroy();}
			}catch(IllegalArgumentException  e){
			}
		
			// A NullPointerException here, such as from a missing mAudioManager, is swallowed so
			// that finishing still goes ahead.
			try{
            			mAudioManager.stopBluetoothSco();
            			mAudioManager.setBluetoothScoOn(false);
       				mAudioManager.setMode(AudioManager.MODE_NORMAL);
			}catch(NullPointerException  e){
			}

			abandonFocus();
			finish();

		}

		return super.onKeyDown(KeyCode, event);
	}

	@Override
	public void onReadyForSpeech(Bundle params) {

	}

	@Override
	public void onBeginningOfSpeech() {
		
	}

	@Override
	public void onRmsChanged(float rmsdB) {
		
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
		
	}

	@Override
	public void onEndOfSpeech() {

		

	}

	/**
	 * Any recognizer error, such as no match or a timeout, cancels the session and stops the
	 * stream. Nothing is spoken back and endtest stays false, so the test stops at this point.
	 */
	@Override
	public void onError(int error) {
		
		if(recognizer!=null) {
			recognizer.cancel();
		}
		Btcontrol.streamAudioStop(setting.this);
	
	}

	/**
	 * Created in onCreate; destroyed on the back key or in onDestroy.
	 */
	public SpeechRecognizer recognizer;
	public Intent recognizerIntent;

	/**
	 * Reads only the top match. If it contains "crivi" or "nvia", it is sent to a web search with
	 * "ok google " prefixed, and "invia" is spoken 10 s later. Any other text is read back after 1
	 * s and endtest is set. For example, hearing "hello" speaks the haipronunciato string, then ",
	 * hello,", then the selaparola string.
	 */
	@Override
	public void onResults(Bundle results) {
      		 if (results != null) {

			ArrayList<String> res = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			resultvoice="" + res.get(0).toString();

                	if(resultvoice!=null && (resultvoice.contains("crivi")||resultvoice.contains("nvia")) )
                	{

						String command="ok google "+resultvoice;
						// Starts a web-search intent aimed at one named package and activity, in a
						// new task, with the command as its "query" extra.
						Intent intent = new Intent("android.intent.action.WEB_SEARCH");
						intent.setClassName("com.google.android.googlequicksearchbox", "com.google.android.googlequicksearchbox.SearchActivity");
						intent.putExtra("query", command);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);

						// Speaks the confirmation 10 s later, without holding the UI thread.
						new CountDownTimer(10000, 1000) {
						public void onTick(long millisUntilFinished) {
						}
						public void onFinish() {
						// This speech doesn't go through speak(), but the listener from the last
						// speak() call is still installed, so its completion runs the wait step
						// too. endlisten is already true, so no listening starts, and endtest is
						// still false, so the test doesn't end there.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            String endconsenso=setting.this.hashCode()+"endconsenso";
                            tts.speak("invia",TextToSpeech.QUEUE_FLUSH,null,endconsenso);

                        }
						else
						{

                            HashMap<String, String> endcon = new HashMap<>();
                            endcon.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "endconsenso");
                            tts.speak("invia", TextToSpeech.QUEUE_FLUSH, endcon);
                        }
						}
						}.start();

                	}
			if(resultvoice.contains("crivi") || resultvoice.contains("nvia")) {}
			else {

			// The readback timer runs for time, a fixed 1000 ms, whatever the delay code is.
			int time=1000;


			ritardoascolto=1000;
			SharedPreferences settingsaudiolv = getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE);
			int getdelaylv = settingsaudiolv.getInt("delay",0);

			if(getdelaylv==1){ ritardoascolto=1000; }
			if(getdelaylv==2){ ritardoascolto=2000; }
			if(getdelaylv==3){ ritardoascolto=3000; }
			if(getdelaylv==4){ ritardoascolto=4000; }
			if(getdelaylv>4){ ritardoascolto=getdelaylv; }
			new CountDownTimer(time, 100) {
			public void onTick(long millisUntilFinished) {
			}
			public void onFinish() {
		
			// Goes through speak(), which reinstalls the completion listener. endtest is set on
			// this same thread right after, before the completion's posted work can run, so that
			// completion ends the test.
			speak(getResources().getString(R.string.haipronunciato) + ", " +resultvoice+ ","+getResources().getString(R.string.selaparola));

			endtest=true;
			}
			}.start();
		}
      		 }
	}
	
	/**
	 * On API 17 and up, works out the same listen wait as speak() and runs a timer whose finish
	 * only resets ritardoascolto to 1000.
	 */
	public void bipok()
	{
	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) 
		{
		

			String forzabt= getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE).getString("forzabt", null);
			ritardoascolto=1000;
			if(MyBTReceiver.checkconnected||realtimeBluetoothHeadset()||(forzabt!=null&&forzabt.contains("on"))) {
				int getdelaylv = getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE).getInt("delay",0);
				if(getdelaylv==1){ ritardoascolto=1000; }
				if(getdelaylv==2){ ritardoascolto=2000; }
				if(getdelaylv==3){ ritardoascolto=3000; }
				if(getdelaylv==4){ ritardoascolto=4000; }
				if(getdelaylv>4){ ritardoascolto=getdelaylv; }
			}		
			new CountDownTimer(ritardoascolto, 100) {
				public void onTick(long millisUntilFinished) {

				}
				public void onFinish() {
			ritardoascolto=1000;
			}	}.start();
		}
	}
	 @Override
	    public void onPartialResults(Bundle partialResults) {

}

	 @Override
	public void onEvent(int eventType, Bundle params) {

	}

    private int savevolume;

    /**
     * Requests transient focus on the music stream, and only while music is playing; otherwise
     * nothing is requested.
     */
    public void requestFocus() {
        if (mAudioManager.isMusicActive()) {
        mAudioManager.requestAudioFocus(this,
                                // Use the music stream.
                                AudioManager.STREAM_MUSIC,
                        // Request transient focus.
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        }

    }
    /**
     * Called when the test ends, on the back key, and in onDestroy.
     */
    public void abandonFocus(){
    mAudioManager.abandonAudioFocus(this);

}
	@Override
	public void onAudioFocusChange(int focusChange) {



	}

	/**
	 * Clears connessionebtpresente each time the screen comes back to the foreground.
	 */
	@Override
	public void onResume() {

		super.onResume();

		connessionebtpresente=false;

	}
    /**
     * Stops the stream, releases TTS and the recognizer, and cancels the startup timer so its
     * onFinish can't restart or speak after the activity is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();


        abandonFocus();
        Btcontrol.streamAudioStop(this);
        if(tts!=null){tts.stop();}
        if(tts!=null){tts.shutdown();}

        try{
            if(recognizer!=null){recognizer.destroy();}
        }catch(IllegalArgumentException  e){
        }

        if(timerstart!=null) {
            timerstart.cancel();
        }

    }

   /**
    * Checks the headset profile at call time, separately from MyBTReceiver.checkconnected. Returns
    * true only when an adapter exists and is enabled, "btfiltroattivo" is null or contains "off",
    * and the HEADSET profile is connected. With the filter set to "on", it always returns false.
    */
   public boolean realtimeBluetoothHeadset() {
       boolean BtStato=false;
	  BluetoothManager mBluetoothManager =(BluetoothManager)this.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter mBtAdapter = mBluetoothManager.getAdapter();

        if (mBtAdapter != null) {

            String btfiltrostring = getSharedPreferences(PREFERENZE, Context.MODE_PRIVATE).getString("btfiltroattivo", null);
            if(mBtAdapter.isEnabled() &&  (btfiltrostring==null || (btfiltrostring!=null&&btfiltrostring.contains("off")))) {
                if(mBtAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
                    BtStato=true;
                    return BtStato;
                }
            }
        }
        return BtStato;
    }
}
