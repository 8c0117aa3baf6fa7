/*
 * Base class for text-to-speech front ends: it checks and starts speak and synthesize requests,
 * and subclasses supply the data task that produces audio and the player that plays it. Both
 * report back through DataCallback and PlayerCallback, which change the shared playerState and
 * post numbered messages to a Handler on the main looper; that Handler calls the
 * SpeechSynthesizerListener. newInstance picks the subclass and must call initHandler before any
 * request, since every callback posts through uiHandler. A synthesis error that comes while audio
 * is still playing is held in pendingErrorCode and reported only when playback ends.
 */
package com.baidu.speechsynthesizer;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.baidu.speechsynthesizer.data.BaseDataBuffer;
import com.baidu.speechsynthesizer.data.DataListener;
import com.baidu.speechsynthesizer.data.EmbeddedSynthesizer;
import com.baidu.speechsynthesizer.params.SynthesizerParams;
import com.baidu.speechsynthesizer.player.Player;
import com.baidu.speechsynthesizer.player.PlayerListener;
import com.baidu.speechsynthesizer.publicutility.SpeechError;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.baidu.speechsynthesizer.utility.BluetoothSco;
import com.baidu.speechsynthesizer.utility.TtsConfig;
import com.baidu.speechsynthesizer.utility.statistics.EventRecorder;
import com.baidu.speechsynthesizer.utility.support.PermissionChecker;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * 语音合成接口
 */
public abstract class SpeechSynthesizer
{
    /**
     * 播放器未初始化
     */
    public static final int PLAYER_STATE_NOT_INIT = 0;

    /**
     * 空闲态
     */
    public static final int PLAYER_STATE_IDLE = 1;

    /**
     * 播放态
     */
    public static final int PLAYER_STATE_PLAYING = 2;

    /**
     * 暂停态
     */
    public static final int PLAYER_STATE_PAUSE = 3;

    /**
     * 错误态
     */
    public static final int PLAYER_STATE_ERROR = 4;

    /**
     * Volatile because pause, resume and synthesizeInternal read it without a lock; only
     * setPlayerState writes it. The constructor sets it to IDLE, and in this class only
     * resetToIdle sets it back to NOT_INIT, after which every request returns
     * SYNTHESIZER_ERROR_UNINITIALIZED_ERROR.
     */
    protected volatile int playerState = PLAYER_STATE_NOT_INIT;

    /**
     * Methods of this class return codes from this 20xx group directly, for example 2003 from
     * speak while a request is running and 2012 from setParam for an empty value.
     */
    public static final int SYNTHESIZER_ERROR_INIT_PARAM_ERROR = 2001;

    public static final int SYNTHESIZER_ERROR_UNINITIALIZED_ERROR = 2002;

    public static final int SYNTHESIZER_ERROR_BUSY = 2003;

    public static final int SYNTHESIZER_ERROR_EMPTY_TEXT_ERROR = 2004;

    public static final int SYNTHESIZER_ERROR_TOO_LONG_TEXT_ERROR = 2005;

    public static final int SYNTHESIZER_ERROR_PLAYER_NOT_STARTED = 2006;

    public static final int SYNTHESIZER_ERROR_PLAYER_NOT_PLAYING = 2007;

    public static final int SYNTHESIZER_ERROR_PLAYER_NOT_PAUSED = 2008;

    public static final int SYNTHESIZER_ERROR_NO_BLUETOOTH_PERMISSION = 2009;

    public static final int SYNTHESIZER_ERROR_BLUETOOTH_SCO_UNAVAILABLE = 2010;

    public static final int PARAM_KEY_INVALID = 2011;

    public static final int PARAM_VALUE_INVALID = 2012;

    public static final int SYNTHESIZER_UNSUPPORTED_ENCODING = 2013;

    public static final int SYNTHESIZER_SO_UNSATISFIED_LINK_ERROR = 2014;

    public static final int SET_PARAM_FAILED = 2015;

    /**
     * Has the same value, 0, as SYNTHESIZER_SUCCESS, so callers can compare a result with either
     * one.
     */
    public static final int SYNTHESIZER_REQUEST_SUCCESS = 0;

    public static final int SYNTHESIZER_ERROR_CONNECT_ERROR = 3001;

    public static final int SYNTHESIZER_ERROR_CONNECTION_TIMEOUT = 3002;

    public static final int SYNTHESIZER_ERROR_CANNOT_CONNECT_TO_SERVER = 3003;

    public static final int SYNTHESIZER_ERROR_NETWORK_DISCONNECTED = 3004;

    public static final int SYNTHESIZER_ERROR_RESPONSE_PARSE_ERROR = 3500;

    public static final int SYNTHESIZER_PARAM_ERROR = 3501;

    public static final int SYNTHESIZER_VERIFY_ERROR = 3502;

    public static final int SYNTHESIZER_BACKEND_ERROR = 3503;

    /**
     * Codes in this group reach the listener as the code of a SpeechError, through
     * PlayerCallback.onPlayError.
     */
    public static final int SPEECH_PLAYER_ERROR_NO_DATA_PLAYED = 4001;

    public static final int SPEECH_PLAYER_ERROR_PLAYER_DIED = 4002;

    public static final int SPEECH_PLAYER_ERROR_INIT_FAILED = 4003;

    public static final int SPEECH_PLAYER_ERROR_UNKNOWN = 4004;

    public static final int SPEECH_PLAYER_ERROR_RELEASED = 4005;

    public static final int SYNTHESIZER_SUCCESS = 0;

    public static final int SYNTHESIZER_LICENCE_DOWNLOAD_FAILED = 1001;

    public static final int SYNTHESIZER_AUTH_FAILED = 1002;

    public static final int SYNTHESIZER_ERROR_NO_LICENSE_PATH = 1003;

    public static final int SYNTHESIZER_ENGINE_RESOURCE_NOT_MATCH = 1004;

    public static final int SYNTHESIZER_ENGINE_PARAM_ERROR = 1005;

    public static final int SYNTHESIZER_ENGINE_INTERNAL_ERROR = 1006;

    public static final int SYNTHESIZER_ENGINE_IS_INITIALIZING = 1007;

    public static final int SYNTHESIZER_ENGINE_NOT_INITIALIZED = 1008;

    public static final String PARAM_SPEED = "spd";

    public static final String PARAM_PITCH = "pit";

    public static final String PARAM_VOLUME = "vol";

    /**
     * setParam catches these three file keys itself and never passes them to SynthesizerParams.
     */
    public static final String PARAM_TTS_TEXT_MODEL_FILE = "tts_text_model_file";

    public static final String PARAM_TTS_SPEECH_MODEL_FILE = "tts_speech_model_file";

    public static final String PARAM_TTS_LICENCE_FILE = "tts_license_file";

    public static final String PARAM_TTS_THREAD_PRIORITY = "tts_thread_priority";

    public static final String PARAM_VOCODER_OPTIM_LEVEL = "tts_vocoder_optimization";

    public static final String PARAM_SAMPLE_RATE = "sample_rate";

    public static final String PARAM_CUSTOM_SYNTH = "custom_synth";

    public static final String PARAM_OPEN_XML = "open_xml";

    public static final String PARAM_PRODUCT_ID = "pdt";

    public static final String PARAM_LANGUAGE = "lan";

    public static final String PARAM_TEXT_ENCODE = "cod";

    public static final String PARAM_AUDIO_ENCODE = "aue";

    public static final String PARAM_AUDIO_RATE = "rate";

    public static final String PARAM_SPEAKER = "per";

    public static final String PARAM_NUM_PRON = "num";

    public static final String PARAM_ENG_PRON = "en";

    public static final String PARAM_STYLE = "sty";

    public static final String PARAM_BACKGROUND = "bcg";

    public static final String PARAM_TERRITORY = "ter";

    public static final String PARAM_PUNC = "puc";

    public static final String LANGUAGE_ZH = "ZH";

    public static final String LANGUAGE_EN = "EN";

    /**
     * Values repeat across groups: the BV, AMR, OPUS and MP3 bitrate constants all start at "0". A
     * bitrate value only has meaning together with the audio encoding it is sent with.
     */
    public static final String TEXT_ENCODE_GBK = "0";

    public static final String TEXT_ENCODE_BIG5 = "1";

    public static final String TEXT_ENCODE_UTF8 = "2";

    public static final String AUDIO_ENCODE_BV = "0";

    public static final String AUDIO_ENCODE_AMR = "1";

    public static final String AUDIO_ENCODE_OPUS = "2";

    public static final String AUDIO_ENCODE_MP3 = "3";

    public static final String AUDIO_BITRATE_BV_16K = "0";

    public static final String AUDIO_BITRATE_AMR_6K6 = "0";

    public static final String AUDIO_BITRATE_AMR_8K85 = "1";

    public static final String AUDIO_BITRATE_AMR_12K65 = "2";

    public static final String AUDIO_BITRATE_AMR_14K25 = "3";

    public static final String AUDIO_BITRATE_AMR_15K85 = "4";

    public static final String AUDIO_BITRATE_AMR_18K25 = "5";

    public static final String AUDIO_BITRATE_AMR_19K85 = "6";

    public static final String AUDIO_BITRATE_AMR_23K05 = "7";

    public static final String AUDIO_BITRATE_AMR_23K85 = "8";

    public static final String AUDIO_BITRATE_OPUS_8K = "0";

    public static final String AUDIO_BITRATE_OPUS_16K = "1";

    public static final String AUDIO_BITRATE_OPUS_18K = "2";

    public static final String AUDIO_BITRATE_OPUS_20K = "3";

    public static final String AUDIO_BITRATE_OPUS_24K = "4";

    public static final String AUDIO_BITRATE_OPUS_32K = "5";

    public static final String AUDIO_BITRATE_MP3_8K = "0";

    public static final String AUDIO_BITRATE_MP3_11K = "1";

    public static final String AUDIO_BITRATE_MP3_16K = "2";

    public static final String AUDIO_BITRATE_MP3_24K = "3";

    public static final String AUDIO_BITRATE_MP3_32K = "4";

    public static final String SPEAKER_FEMALE = "0";

    public static final String SPEAKER_MALE = "1";

    public static final String EXTRA_CONNECTION_TIMEOUT = "com.baidu.tts.connection.timeout";

    public static final String EXTRA_SO_TIMEOUT = "com.baidu.tts.so.timeout";

    protected Context context;

    protected Player player;

    protected SpeechSynthesizerListener listener;

    protected int audioStreamType = AudioManager.STREAM_MUSIC;

    /**
     * DataCallback and PlayerCallback check this flag to decide whether a finished or failed
     * synthesis ends the request at once or waits for playback. stopPlayer and synthesize-only
     * requests clear it.
     */
    protected boolean playerStarted = false;

    protected boolean bluetoothSpeakerEnabled = false;

    protected BluetoothSco bluetoothSco;

    protected SynthesizerParams params = null;

    /**
     * synthesizeInternal calls speak on this right after prepareTask, so every prepareTaskFromData
     * has to leave it non-null.
     */
    protected BaseDataBuffer dataTask = null;

    protected String speakerId = SPEAKER_MALE;

    /**
     * Zero means no held error. A non-zero value makes onPlayFinish send onError in place of
     * onSpeechFinish. Both onPlayFinish and cancelPendingTasks clear it.
     */
    protected int pendingErrorCode = 0;

    /** 默认为自动选择合成方式 */
    public static final int SYNTHESIZER_SERVER = 0;

    /**
     * In newInstance, 0 builds an OnlineSynthesizer, while 1 and 2 both get a HybridSynthesizer.
     */
    public static final int SYNTHESIZER_RESERVE = 1;

    public static final int SYNTHESIZER_AUTO = 2;

    protected int currentSynthesizer = SYNTHESIZER_SERVER;

    /**
     * Only fixSynthesizer changes this, and it accepts just AUTO or SERVER.
     */
    protected int fixedSynthesizer = SYNTHESIZER_AUTO;

    /**
     * 锁定合成方式
     *
     * @param synthesizer
     */
    public void fixSynthesizer(int synthesizer)
    {
        // Only AUTO and SERVER are accepted. RESERVE or any other value is ignored without an
        // error. Choosing SERVER also resets currentSynthesizer to 0.
        if ((synthesizer == SYNTHESIZER_AUTO) || (synthesizer == SYNTHESIZER_SERVER)) {
            fixedSynthesizer = synthesizer;
            if (synthesizer == SYNTHESIZER_SERVER) {
                currentSynthesizer = SYNTHESIZER_SERVER;
            }
        }
    }

    public int getFixedSynthesizer()
    {
        return fixedSynthesizer;
    }

    /**
     * 合成方式变化的回调
     *
     */
    public interface SynthesizerChangeListener
    {
        public void onSynthesizerChanged(int newSynthesizer);
    }

    protected SynthesizerChangeListener synthesizerChangeListener;

    public void setSynthesizerChangeListener(SynthesizerChangeListener listener)
    {
        synthesizerChangeListener = listener;
    }

    protected String lastText = "";

    protected Handler uiHandler;

    protected Handler workHandler;

    /**
     * ReportThread synchronizes on this object, so it must be assigned before any report starts; a
     * null here would throw in the report thread.
     */
    protected EventRecorder eventRecorder;

    protected static int instanceCount = 0;

    /**
     * Sets IDLE at once, so a new instance accepts requests as soon as its handler exists.
     * setPlayerState calls the subclass's getSynthesizerType here, before the subclass constructor
     * body has run.
     */
    protected SpeechSynthesizer()
    {
        params = new SynthesizerParams();

        setPlayerState(PLAYER_STATE_IDLE);
    }

    /**
     * Needs context to be set already, which the subclass constructor has to do before newInstance
     * calls this. The message codes are 0 start working, 1 speech start, 2 data chunk, 3 buffer
     * progress, 4 speech progress, 5 pause, 6 resume, 7 cancel, 8 synthesis finished, 9 speech
     * finished and 10 error.
     */
    protected void initHandler()
    {
        uiHandler = new Handler(context.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                // With no listener, messages are dropped without the verbose log line below.
                if (listener == null) {
                    return;
                }
                switch (msg.what) {
                    case 0:
                        listener.onStartWorking(SpeechSynthesizer.this);
                        break;

                    case 1:
                        listener.onSpeechStart(SpeechSynthesizer.this);
                        break;

                    case 2:
                        boolean lastData = false;
                        // DataCallback sets arg1 to 1 only for the final chunk; any other value
                        // means more data follows.
                        if (msg.arg1 == 1) {
                            lastData = true;
                        }
                        listener.onNewDataArrive(SpeechSynthesizer.this, (byte[]) msg.obj,
                                lastData);
                        break;

                    case 3:
                        listener.onBufferProgressChanged(SpeechSynthesizer.this, msg.arg1);
                        break;

                    case 4:
                        listener.onSpeechProgressChanged(SpeechSynthesizer.this, msg.arg1);
                        break;

                    case 5:
                        listener.onSpeechPause(SpeechSynthesizer.this);
                        break;

                    case 6:
                        listener.onSpeechResume(SpeechSynthesizer.this);
                        break;

                    case 7:
                        listener.onCancel(SpeechSynthesizer.this);
                        break;

                    case 8:
                        listener.onSynthesizeFinish(SpeechSynthesizer.this);
                        break;

                    case 9:
                        listener.onSpeechFinish(SpeechSynthesizer.this);
                        break;

                    case 10:
                        // Type 10 always carries a SpeechError in obj; every sender in this class
                        // builds one from an int code.
                        SpeechError error = (SpeechError)msg.obj;
                        listener.onError(SpeechSynthesizer.this, error);
                        SpeechLogger.logE(String.format(Locale.US, "error.code = %d, error.description = %s",
                                error.code, error.description));
                        break;
                }
                SpeechLogger.logV(String.format(Locale.US, "msg.what = %d, msg.arg1 = %d",
                        msg.what, msg.arg1));
            }

        };
    }

    /**
     * 生成SpeechSynthesizer对象
     *
     * @param synthesizerType
     * @param context
     * @param appId
     * @param speechSynthesizerListener
     * @return
     */
    public static SpeechSynthesizer newInstance(int synthesizerType, Context context,
            String appId, SpeechSynthesizerListener speechSynthesizerListener)
    {
        // Any type other than 0, 1 or 2 returns null without building a Handler. Each call runs
        // initHandler on the result, so a HybridSynthesizer from getInstance gets a new uiHandler
        // every time.
        SpeechSynthesizer result = null;

        switch (synthesizerType) {

            case SpeechSynthesizer.SYNTHESIZER_SERVER:
                result = new OnlineSynthesizer(context, appId, speechSynthesizerListener);
                break;

            // RESERVE falls through to the AUTO branch on purpose, so both get the same hybrid
            // object.
            case SpeechSynthesizer.SYNTHESIZER_RESERVE:

            case SpeechSynthesizer.SYNTHESIZER_AUTO:
                result = HybridSynthesizer.getInstance(context, appId, speechSynthesizerListener);
                break;

            default:
                break;
        }
        if (result != null) {

            result.initHandler();
        }

        return result;
    }

    public String libVersion()
    {
        SpeechLogger.logD("SDK Version: " + TtsConfig.version);
        return TtsConfig.version;
    }

    /**
     * 获取当前使用的合成引擎
     *
     * @return
     */
    public abstract int getSynthesizerType();

    public abstract void setAppId(String appId);

    public abstract void setApiKey(String key, String secretKey);

    /**
     * 基础参数通过该接口设置
     *
     * @param key
     * @param value
     * @return
     */
    public int setParam(String key, String value)
    {
        // "server" is compared without case and writes the static TtsConfig.url, so it affects
        // every instance. For example, setParam("SERVER", "") returns PARAM_VALUE_INVALID (2012)
        // and leaves the URL as it was. A null key or value throws here.
        if (key.equalsIgnoreCase("server")) {
            if (value.length() == 0) {

                return PARAM_VALUE_INVALID;
            }
            TtsConfig.url = value;
            return SYNTHESIZER_SUCCESS;
        }
        // The three file keys are compared with case and stored through static setters on
        // EmbeddedSynthesizer, so the paths are shared by every instance.
        if (key.equals(PARAM_TTS_TEXT_MODEL_FILE)) {
            if (value.length() == 0) {
                return PARAM_VALUE_INVALID;
            }
            EmbeddedSynthesizer.setTextDataPath(value);
            return SYNTHESIZER_SUCCESS;
        }

        if (key.equals(PARAM_TTS_SPEECH_MODEL_FILE)) {
            if (value.length() == 0) {
                return PARAM_VALUE_INVALID;
            }
            EmbeddedSynthesizer.setSpeechDataPath(value);
            return SYNTHESIZER_SUCCESS;
        }
        if (key.equals(PARAM_TTS_LICENCE_FILE)) {
            if (value.length() == 0) {
                return PARAM_VALUE_INVALID;
            }
            EmbeddedSynthesizer.setLicensePath(value);
            return SYNTHESIZER_SUCCESS;
        }

        // Every other key goes to SynthesizerParams with the current engine type, which may accept
        // or reject it for that engine.
        return params.setParam(getSynthesizerType(), key, value);

    }

    /**
     * @param streamType AudioManager.STREAM_MUSIC,AudioManager.STREAM_NOTIFICATION,
     *            AudioManager.STREAM_ALARM,AudioManager.STREAM_VOICE_CALL
     */
    public void setAudioStreamType(int streamType)
    {
        // Not checked against the listed stream constants. It is only stored for the next
        // playback.
        audioStreamType = streamType;
    }

    /**
     * Only sets a flag. synthesizeInternal reads it when speaking, and stopPlayer and onPlayFinish
     * read it to stop SCO.
     */
    public void tryBluetoothSpeaker(boolean enabled)
    {
        this.bluetoothSpeakerEnabled = enabled;
    }

    /* API */
    public int enableBluetoothAudio(BluetoothAudioListener listener)
    {
        // Fails with 2009 before anything is created. Otherwise each call builds a new
        // BluetoothSco that replaces the stored reference, and returns the code from startSco.
        if (!PermissionChecker.hasPermission(context, "android.permission.BLUETOOTH")) {

            SpeechLogger.logE("BlueTooth is not available or permission denied");
            return SYNTHESIZER_ERROR_NO_BLUETOOTH_PERMISSION;
        }

        bluetoothSco = new BluetoothSco(context, listener);
        long startTime = System.currentTimeMillis();
        int result = bluetoothSco.startSco();
        SpeechLogger.logE("startSco cost time: " + (System.currentTimeMillis() - startTime)
                + "ms");
        return result;
    }

    public void disableBluetoothAudio()
    {
        if (bluetoothSco != null) {
            bluetoothSco.stopSco();
        }
    }

    public int getPlayerStatus()
    {
        SpeechLogger
                .logD("player(type:" + getSynthesizerType() + ")" + " status lookup: " + playerState);
        return playerState;
    }

    /**
     * Synchronized writes keep the logged transition and the store together. Readers still rely on
     * the field being volatile.
     */
    protected synchronized void setPlayerState(int state)
    {
        SpeechLogger
                .logD("player(type:" + getSynthesizerType() + ")" + " status changed: " + state);
        playerState = state;
    }

    // TTS主要接口

    public int speak(String text)
    {
        return speak(text, null);
    }

    /**
     * The Bundle replaces params.extras for every later request as well, and a null Bundle clears
     * it, which makes the trial check below default to true.
     */
    public int speak(String text, Bundle param)
    {
        SpeechLogger.logD("speak text: " + text);
        params.extras = param;
        return synthesizeInternal(text, true, null, null);
    }

    public int synthesize(String text)
    {
        return synthesize(text, null);
    }

    public int synthesize(String text, Bundle param)
    {
        SpeechLogger.logD("synthesize text: " + text);
        params.extras = param;
        return synthesizeInternal(text, false, null, null);
    }

    /**
     * Checks run in this order: state (NOT_INIT gives 2002, any non-IDLE state gives 2003), then
     * empty text (2004), then length (2005). Only after all of them pass does the state change, so
     * a rejected call leaves no side effects.
     */
    protected int synthesizeInternal(String text, boolean isSpeak, DataListener dataListener,
            PlayerListener playerListener)
    {
        if (playerState == PLAYER_STATE_NOT_INIT) {
            return SYNTHESIZER_ERROR_UNINITIALIZED_ERROR;
        }
        else if (playerState != PLAYER_STATE_IDLE) {
            return SYNTHESIZER_ERROR_BUSY;
        }

        if (text == null || text.length() == 0) {
            return SYNTHESIZER_ERROR_EMPTY_TEXT_ERROR;
        }

        int textLength = 0;
        try {
            // Length is counted in GBK bytes, so a CJK character counts 2. 512 Chinese characters
            // (1024 bytes) pass, 513 (1026) fail, and 1024 ASCII characters pass. If GBK is
            // unavailable, the char count is used.
            textLength = text.getBytes("gbk").length;
        }
        catch (UnsupportedEncodingException e) {
            textLength = text.length();
        }

        int maxTextLength = 1024;
        if (textLength > maxTextLength) {
            return SYNTHESIZER_ERROR_TOO_LONG_TEXT_ERROR;
        }

        int result = SYNTHESIZER_SUCCESS;
        // PLAYING is set before the task starts, even for synthesize-only requests, so a second
        // call returns BUSY. A synthesize-only request goes back to IDLE in
        // DataCallback.onSynthesizeFinish.
        setPlayerState(PLAYER_STATE_PLAYING);
        if (dataListener == null) {
            prepareTask(isSpeak);
        }
        else {
            prepareTaskFromData(isSpeak, dataListener);
        }
        boolean checkTrial = true;
        if (params.extras != null) {
            // The "com.baidu.tts.check.trial" extra is passed on to the data task; it is true when
            // missing.
            checkTrial = params.extras.getBoolean("com.baidu.tts.check.trial", true);
        }
        String inputText = text;
        // Data production starts before playback, so the player finds the task already filled in
        // when it starts.
        dataTask.speak(inputText, checkTrial);
        if (isSpeak) {
            if (this.bluetoothSpeakerEnabled) {
                // A Bluetooth failure code becomes the return value, but playback below still
                // starts and the request keeps running.
                result = enableBluetoothAudio(null);
            }
            else {
                result = SYNTHESIZER_SUCCESS;
            }

            if (playerListener == null) {
                startDefaultPlayback();
            }
            else {
                startPlayback(playerListener);
            }
        }
        else {
            // With no player, synthesis errors are reported at once and the state returns to IDLE
            // when synthesis finishes.
            playerStarted = false;
        }

        SpeechLogger.logD("synthesizer start working");
        if (this.uiHandler != null) {
            uiHandler.sendEmptyMessage(0);
        }

        // Returns the Bluetooth result when it was not success, and 0 otherwise.
        if (result != SYNTHESIZER_SUCCESS) {
            return result;
        }
        return SYNTHESIZER_SUCCESS;
    }

    public abstract int initEngine(boolean enableDns);

    public abstract int initEngine();

    protected abstract void prepareTaskFromData(boolean isSpeak, DataListener dataListener);

    /**
     * The default path: DataCallback forwards data, progress and errors to the listener through
     * uiHandler.
     */
    protected void prepareTask(boolean isSpeak)
    {
        DataCallback listener = new DataCallback();
        prepareTaskFromData(isSpeak, listener);
    }

    protected abstract void startPlayback(PlayerListener playerCallback);

    /**
     * The default PlayerCallback maps player events to listener messages and state changes.
     */
    protected void startDefaultPlayback()
    {
        PlayerCallback playerCallback = new PlayerCallback();
        startPlayback(playerCallback);
    }

    public abstract void releaseSynthesizer();

    // Player
    public int pause()
    {
        // Returns 2002, then 2006 if no player is running, then 2007 unless PLAYING. Only then
        // does it pause the player and set PAUSE; onPlayPause later sets PAUSE again, which is
        // harmless.
        SpeechLogger.logD("pause()");
        if (playerState == PLAYER_STATE_NOT_INIT) {
            return SYNTHESIZER_ERROR_UNINITIALIZED_ERROR;
        }
        if (!playerStarted) {
            return SYNTHESIZER_ERROR_PLAYER_NOT_STARTED;
        }
        if (playerState != PLAYER_STATE_PLAYING) {
            SpeechLogger.logD("pause() ignored");
            return SYNTHESIZER_ERROR_PLAYER_NOT_PLAYING;
        }

        SpeechLogger.logD("pause() succeed");
        player.pause();
        setPlayerState(PLAYER_STATE_PAUSE);
        return SYNTHESIZER_SUCCESS;
    }

    public int resume()
    {
        // Same order of checks as pause, but it needs PAUSE and fails with 2008 otherwise.
        SpeechLogger.logD("resume()");

        if (playerState == PLAYER_STATE_NOT_INIT) {
            return SYNTHESIZER_ERROR_UNINITIALIZED_ERROR;
        }

        if (!playerStarted) {
            return SYNTHESIZER_ERROR_PLAYER_NOT_STARTED;
        }

        if (playerState != PLAYER_STATE_PAUSE) {
            SpeechLogger.logD("resume() ignored");
            return SYNTHESIZER_ERROR_PLAYER_NOT_PAUSED;
        }
        SpeechLogger.logD("resume() succeed");
        player.resume();
        setPlayerState(PLAYER_STATE_PLAYING);
        return SYNTHESIZER_SUCCESS;
    }

    /**
     * Works from any state except NOT_INIT. Even when idle it posts message 7, so the listener
     * gets onCancel whether or not anything was running.
     */
    public void cancel()
    {
        SpeechLogger.logD("cancel()");

        if (playerState == PLAYER_STATE_NOT_INIT) {
            SpeechLogger.logD("cancel() ignored");
            return;
        }

        cancelPendingTasks();
        SpeechLogger.logD("synthesize canceled!");

        if (this.uiHandler != null) {
            this.uiHandler.sendEmptyMessage(7);
        }
    }

    protected void cancelPendingTasks()
    {
        SpeechLogger.logD("cancelPotentialTasks!");

        // the player stops first, so that it asks for no chunk once the data task is cancelled
        stopPlayer();
        cancelDataTask();
        // a held synthesis error ends with its request
        pendingErrorCode = 0;
        setPlayerState(PLAYER_STATE_IDLE);
    }

    protected void resetToIdle()
    {
        // cancelPendingTasks passes through IDLE, then the state is left at NOT_INIT, so later
        // speak, pause and resume return 2002 and cancel is ignored.
        cancelPendingTasks();
        setPlayerState(PLAYER_STATE_NOT_INIT);
    }

    protected void cancelDataTask()
    {
        if (dataTask != null) {
            dataTask.stop();
        }
    }

    protected void stopPlayer()
    {
        // player.stop runs only when playback was started. SCO below is stopped whenever the
        // Bluetooth flag is set, even if no player ran.
        if (playerStarted) {
            SpeechLogger.logD("stopPlayer!");

            player.stop();

            playerStarted = false;
        }

        if (bluetoothSpeakerEnabled) {
            if (bluetoothSco != null) {
                bluetoothSco.stopSco();
            }
        }
    }

    public abstract int loadCustomResource(String text_filename);

    public abstract int freeCustomResource();

    /**
     * Every method posts to uiHandler, so listener calls happen on the main looper whatever thread
     * produces the data.
     */
    protected class DataCallback implements DataListener
    {

        @Override
        public void onDataArrive(BaseDataBuffer buffer, byte[] data, boolean isLast)
        {
            uiHandler.obtainMessage(2, isLast ? 1 : 0, 0, data).sendToTarget();
        }

        /**
         * With no player, the request ends here and the state goes to IDLE. With a player, the
         * state is left to PlayerCallback.
         */
        @Override
        public void onSynthesizeFinish(BaseDataBuffer buffer, int errorCode)
        {
            if (!playerStarted) {
                setPlayerState(PLAYER_STATE_IDLE);
            }

            // On engine type 1 a successful synthesis also posts an empty byte array flagged as
            // last, so the listener always sees an end-of-data chunk.
            if (getSynthesizerType() == SpeechSynthesizer.SYNTHESIZER_RESERVE && errorCode == 0) {
                uiHandler.obtainMessage(2, 1, 0, new byte[] {}).sendToTarget();
            }

            if (errorCode != 0) {
                SpeechLogger.logE("synthesize error, code: " + errorCode);

                if (getSynthesizerType() == SpeechSynthesizer.SYNTHESIZER_RESERVE) {
                    new ReportThread(errorCode).start();
                }

                // Synthesize-only requests get onError now. During playback the code waits in
                // pendingErrorCode until onPlayFinish, so buffered audio can finish first.
                if (!playerStarted) {
                    uiHandler.obtainMessage(10,
                            new SpeechError(errorCode)).sendToTarget();
                }
                else {
                    pendingErrorCode = errorCode;
                }

                // In NOT_INIT the pending work is torn down with resetToIdle. Otherwise the task
                // is marked complete so that the player can drain what was buffered and then
                // finish.
                if (playerState == PLAYER_STATE_NOT_INIT) {
                    resetToIdle();
                }
                else {
                    dataTask.setComplete(true);
                }
            }
            else {
                uiHandler.sendEmptyMessage(8);

                // On engine type 1, success is reported here only without a player; with a player,
                // onPlayFinish reports it.
                if (getSynthesizerType() == SpeechSynthesizer.SYNTHESIZER_RESERVE) {
                    if (!playerStarted) {
                        new ReportThread(0).start();
                    }
                }
            }
        }

        @Override
        public void onBufferProgress(BaseDataBuffer buffer, int progress)
        {
            uiHandler.obtainMessage(3, progress, 0).sendToTarget();
        }

    }

    /**
     * Writes one event record off the calling thread. Holding the lock on eventRecorder keeps
     * records from several threads from running at once, and nothing is written while the recorder
     * is disabled.
     */
    protected class ReportThread extends Thread
    {

        private int code;

        public ReportThread(int code)
        {
            this.code = code;
        }

        @Override
        public void run()
        {
            synchronized (eventRecorder) {
                if (!eventRecorder.isDisabled()) {
                    eventRecorder.record(System.currentTimeMillis(), code, 0, 0, "");
                }
            }
        }

    }

    /**
     * Sets the state for player start (PLAYING), pause, resume, finish (IDLE) and error (IDLE
     * through cancelPendingTasks), and posts the matching listener message.
     */
    protected class PlayerCallback implements PlayerListener
    {

        @Override
        public void onPlayStart(Player player)
        {
            SpeechLogger.logD("start playing");

            uiHandler.sendEmptyMessage(1);

            setPlayerState(PLAYER_STATE_PLAYING);
        }

        @Override
        public void onPlayProgress(Player player, int progress)
        {
            uiHandler.obtainMessage(4, progress, 0).sendToTarget();
        }

        @Override
        public void onPlayPause(Player player)
        {
            SpeechLogger.logD("player paused");

            uiHandler.sendEmptyMessage(5);

            setPlayerState(PLAYER_STATE_PAUSE);
        }

        @Override
        public void onPlayResume(Player player)
        {
            SpeechLogger.logD("player resumed");

            uiHandler.sendEmptyMessage(6);

            setPlayerState(PLAYER_STATE_PLAYING);
        }

        @Override
        public void onPlayFinish(Player player)
        {
            // a held error was recorded when synthesis failed
            if (getSynthesizerType() == SpeechSynthesizer.SYNTHESIZER_RESERVE && pendingErrorCode == 0) {
                new ReportThread(0).start();
            }
            SpeechLogger.logD("player finished");

            setPlayerState(PLAYER_STATE_IDLE);

            // For example, if synthesis failed with SYNTHESIZER_ERROR_CONNECTION_TIMEOUT while
            // audio was playing, the buffered audio still plays, and then the listener gets
            // onError(3002) in place of onSpeechFinish.
            if (pendingErrorCode == 0) {
                uiHandler.sendEmptyMessage(9);
            }
            else {
                uiHandler.obtainMessage(10,
                        new SpeechError(pendingErrorCode)).sendToTarget();
                pendingErrorCode = 0;
            }

            if (bluetoothSpeakerEnabled) {
                if (bluetoothSco != null) {
                    bluetoothSco.stopSco();
                }
            }
        }

        /**
         * The error is posted first, then cancelPendingTasks stops the player and the data task
         * and returns to IDLE. Unlike cancel(), this path posts no onCancel message.
         */
        @Override
        public void onPlayError(Player player, int errorCode)
        {
            SpeechLogger.logE("player error, code: " + errorCode);

            uiHandler.obtainMessage(10, new SpeechError(errorCode)).sendToTarget();

            cancelPendingTasks();
        }

    }
}
