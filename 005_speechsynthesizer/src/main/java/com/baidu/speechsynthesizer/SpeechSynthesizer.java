/*
 * Turns text into speech by network request, either handing the audio bytes to the listener
 * (synthesize) or playing them through a built-in player (speak). Each call checks the state and
 * the text, then creates or resets one shared data organizer, an optional player and one request
 * dispatcher, and starts dispatch. Three Handlers on the main looper do the rest: one sets the
 * status field, one routes error events to the listener and either tears everything down or marks
 * the data finished, and one turns network messages into byte delivery or errors. Construct first,
 * then optionally setApiKey and setParam, then speak or synthesize; pause and resume only work
 * after speak.
 */
package com.baidu.speechsynthesizer;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

import com.baidu.speechsynthesizer.config.SpeechSynthesizerConfig;
import com.baidu.speechsynthesizer.data.SpeechDataOrganizer;
import com.baidu.speechsynthesizer.network.RequestDispatcher;
import com.baidu.speechsynthesizer.player.AudioFilePlayer;
import com.baidu.speechsynthesizer.player.SpeechPlayer;
import com.baidu.speechsynthesizer.player.SpeechPlayerListener;
import com.baidu.speechsynthesizer.publicutility.SpeechError;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.baidu.speechsynthesizer.utility.CommonUtility;
import com.baidu.speechsynthesizer.utility.TtsConfig;
import com.baidu.speechsynthesizer.utility.TokenManager;

import java.io.UnsupportedEncodingException;

/**
 * SpeechSynthesizer is the core class of BaiduSpeechSynthesizer project. Through the listener
 * provided, programmers can monitor the status of the synthesize task and handle the process
 * accordingly.
 */
public class SpeechSynthesizer {
    /**
     * Supplies the main looper for all three handlers and is passed to TokenManager, the request
     * dispatcher and the player.
     */
    private Context context;

    /**
     * Only checked for being non-empty in verify; the constructor always overwrites this default.
     */
    private String initParams = "1";

    /**
     * Callbacks from eventHandler and networkHandler run on the main looper, while onStartWorking
     * and onCancel run on whichever thread calls synthesize, speak or cancel.
     */
    private SpeechSynthesizerListener ssListener;

    /**
     * Applied to the player each time initPlayer runs, so a new value takes effect at the next
     * speak.
     */
    private int streamtype = AudioManager.STREAM_MUSIC;

    /**
     * Status changes other than the constructor's go through statusHandler as messages, so the
     * field changes only when the main looper handles them, not at the call.
     */
    private Handler statusHandler;
    private Handler eventHandler;
    private Handler networkHandler;

    /**
     * The dispatcher, organizer and player are created on first use and reset on later calls.
     * Because the organizer is never replaced, the dispatcher and the player keep working on the
     * same instance.
     */
    private RequestDispatcher requestDispatcher = null;
    private SpeechDataOrganizer dataOrganizer = null;
    private SpeechPlayer player;
    /**
     * True only between initPlayer and resetPlayer; it lets pause and resume through and stops
     * networkHandler from passing bytes to the listener.
     */
    private boolean useBuiltInPlayer = false;

    // synthesizer status
    private static final int SYNTHESIZER_STATUS_NONE = -1;
    private static final int SYNTHESIZER_STATUS_IDLE = 0;
    private static final int SYNTHESIZER_STATUS_WORKING = 1;
    /**
     * NONE means verify failed or a fatal error ran. Every public task method returns early on
     * NONE, so work does not start again on this instance.
     */
    private int status = SYNTHESIZER_STATUS_NONE;

    // events
    private static final int SYNTHESIZER_EVENT_ERROR = 7; // return an error from API

    public static final int SYNTHESIZER_ERROR_INIT_PARAM_ERROR = 1001;
    public static final int SYNTHESIZER_ERROR_UNINITIALIZED_ERROR = 1002;
    public static final int SYNTHESIZER_ERROR_EMPTY_TEXT_ERROR = 1003;
    public static final int SYNTHESIZER_ERROR_TOO_LONG_TEXT_ERROR = 1004;
    public static final int SYNTHESIZER_ERROR_PLAYER_NOT_STARTED = 1005;

    /**
     * Returned by synthesize, speak, pause and resume on success.
     */
    public static final int SYNTHESIZER_REQUEST_SUCCESS = 0;

    public static final int SYNTHESIZER_ERROR_CONNECT_ERROR = 2001;
    public static final int SYNTHESIZER_ERROR_RESPONSE_PARSE_ERROR = 2002;

    public static final int SPEECH_PLAYER_ERROR_NO_DATA_PLAYED = 3001;
    public static final int SPEECH_PLAYER_ERROR_PLAYER_DIED = 3002;
    public static final int SPEECH_PLAYER_ERROR_UNKNOWN = 3003;

    public static final int SYNTHESIZER_PARAM_ERROR = 4501;

    public static final int SYNTHESIZER_TEXT_ENCODE_ERROR = 4502;

    /**
     * When this code reaches eventHandler, resetToken is called on the shared TokenManager before
     * the usual error handling.
     */
    public static final int SYNTHESIZER_VERIFY_ERROR = 4503;


    //------------------------------------------------------------------------------------
    //参数说明：合成引擎支持的参数，用户需要输入参数名、参数值
    //------------------------------------------------------------------------------------
    // pdt
    public static final String PARAM_PRODUCT_ID = "pdt"; // 产品ID
    // lan
    public static final String PARAM_LANGUAGE = "lan"; // 合成语言，支持中英文合成
    // cod
    public static final String PARAM_TEXT_ENCODE = "cod"; // 合成的文本编码格式：GBK、BIG5、UTF8
    // spd
    public static final String PARAM_SPEED = "spd"; // 合成的语速
    // pit
    public static final String PARAM_PITCH = "pit"; // 合成的语调
    // vol
    public static final String PARAM_VOLUME = "vol"; // 合成的音量
    // aue
    public static final String PARAM_AUDIO_ENCODE = "aue"; // 合成音频的编码格式
    // rate
    public static final String PARAM_AUDIO_RATE = "rate"; // 合成音频的比特率,根据audio-encoding的值类型定
    // per
    public static final String PARAM_SPEAKER = "per"; // 合成的发音人，目前支持普通女声和男声
    // num
    public static final String PARAM_NUM_PRON = "num"; // 合成的读数方式
    // en
    public static final String PARAM_ENG_PRON = "en"; // 英文读法
    // sty
    public static final String PARAM_STYLE = "sty"; // 合成风格
    // bcg
    public static final String PARAM_BACKGROUND = "bcg"; // 合成背景音
    // ter
    public static final String PARAM_TERRITORY = "ter"; // 领域定制参数，可用于自定义合成领域
    // puc
    public static final String PARAM_PUNC = "puc"; // 断句参数
    //------------------------------------------------------------------------------------

    // LAN: params value
    public static final String LANGUAGE_ZH = "ZH";
    public static final String LANGUAGE_EN = "EN";

    // COD: params value
    public static final String TEXT_ENCODE_GBK = "0";
    public static final String TEXT_ENCODE_BIG5 = "1";
    public static final String TEXT_ENCODE_UTF8 = "2";

    // AUE
    public static final String AUDIO_ENCODE_BV = "0";
    public static final String AUDIO_ENCODE_AMR = "1";
    public static final String AUDIO_ENCODE_OPUS = "2";
    public static final String AUDIO_ENCODE_MP3 = "3";

    // RATE
    public static final String AUDIO_BITRATE_BV_16K = "0";
    /**
     * Rate values repeat across encodings, e.g. AUDIO_BITRATE_AMR_6K6 and AUDIO_BITRATE_MP3_8K are
     * both "0", so a rate only means something together with the chosen aue value.
     */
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


    // SPEAKER
    public static final String SPEAKER_FEMALE = "0";
    public static final String SPEAKER_MALE = "1";

    /**
     * One instance per synthesizer, handed to the organizer, dispatcher and player; setParam
     * writes every key except "server" into it.
     */
    private SpeechSynthesizerConfig synthesizeConfig = null;

    /**
     * 初始化SpeechSynthesizer
     *
     * @param context      上下文对象
     * @param initParams   启动SpeechSynthesizer的初始化参数，不能为空
     * @param ssListener   SpeechSynthesizerListener，处理相关事件
     */
    public SpeechSynthesizer(Context context, String initParams,
                             SpeechSynthesizerListener ssListener) {
        this.context = context;
        this.initParams = initParams;
        this.ssListener = ssListener;
        synthesizeConfig = new SpeechSynthesizerConfig();
        // Must follow the assignment of context, because each handler is built on
        // context.getMainLooper().
        setupHandler();

        // A failed check is posted rather than thrown: the listener's onError runs after the
        // constructor returns, and since status is still NONE the event handler then runs
        // onFatalError.
        if (!verify()) {
            eventHandler.sendMessage(eventHandler.obtainMessage(
                    SYNTHESIZER_EVENT_ERROR, new SpeechError(SYNTHESIZER_ERROR_INIT_PARAM_ERROR)));
        } else {
            status = SYNTHESIZER_STATUS_IDLE;
        }
    }

    /**
     * @return whether the init params are not empty
     */
    private boolean verify() {
        // An empty string fails, leaving the instance in NONE.
        return initParams.length() > 0;
    }

    /**
     * setup handler of statuses, events and network status
     */
    private void setupHandler() {
        statusHandler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The switch has no cases, so the assignment is the handler's only effect.
                status = msg.what;
                switch (status) {
                }
            }
        };

        eventHandler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SYNTHESIZER_EVENT_ERROR: // error from api
                        SpeechError error = (SpeechError) msg.obj;
                        // The listener hears the error before the token reset and the state
                        // handling below.
                        ssListener.onError(SpeechSynthesizer.this, error);
                        SpeechLogger.logE("synthesizer error, code: " + error.errorCode);
                        if (error.errorCode == SYNTHESIZER_VERIFY_ERROR) {
                            TokenManager.getInstance(context).resetToken();
                        }

                        // With no usable state, the whole pipeline is torn down; otherwise the
                        // organizer is told no more data will come, so the delivery loop and
                        // player can finish with what they already have.
                        if (status == SYNTHESIZER_STATUS_NONE) {
                            onFatalError();
                        } else {
                            dataOrganizer.setLastPackageReceived(true);
                        }
                        break;
                }
            }
        };

        networkHandler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: // event from network
                        // speak's built-in player takes the bytes itself; synthesize hands each
                        // piece to the listener in order, looking again while a decode task runs
                        if (useBuiltInPlayer) break;
                        // Each delivered piece reposts what 0 at once, so buffered bytes drain one
                        // piece per message; e.g. three pieces give three onNewDataArrive calls in
                        // order. With nothing new while still WORKING and the data not all
                        // fetched, it polls again after 100 ms.
                        if (dataOrganizer.hasNewBytes()) {
                            byte[] data = dataOrganizer.getAvailableBytes();
                            ssListener.onNewDataArrive(SpeechSynthesizer.this, data, data.length);
                            sendEmptyMessage(0);
                        } else if (status == SYNTHESIZER_STATUS_WORKING && !dataOrganizer.isAllDataFetchedByPlayer()) {
                            // Clearing pending what 0 messages first keeps at most one delayed
                            // poll queued.
                            removeMessages(0);
                            sendEmptyMessageDelayed(0, 100);
                        }
                        break;
                    case 1:
                    case 2: { // error from network
                        // Network errors of both kinds reuse msg.obj unchanged, which eventHandler
                        // casts to SpeechError.
                        eventHandler.sendMessage(eventHandler.obtainMessage(
                                SYNTHESIZER_EVENT_ERROR, msg.obj));
                        break;
                    }
                }
            }
        };
    }

    /**
     * 设置apikey,securkey
     */
    public void setApiKey(String apiKey, String secretKey) {
        // Keys are stored on the shared TokenManager and resetToken follows, so the reset comes
        // after both new keys are in place.
        TokenManager.getInstance(context).mApiKey = apiKey;
        TokenManager.getInstance(context).mSecretKey = secretKey;
        TokenManager.getInstance(context).resetToken();
    }


    /**
     * 设定网络合成相关参数。参数Key为"server"时设置服务器地址，其余参数交给合成配置处理。
     *
     * @param key           参数Key
     * @param value         参数Value
     *
     * @return 0-成功；"server"的值为空时返回2；其余情况返回合成配置的设置结果
     */
    public int setParam(String key, String value) {
        // The key is matched case-insensitively and writes the static TtsConfig.url, which every
        // instance shares. An empty value returns 2 and leaves the URL as it was.
        if (key.equalsIgnoreCase("server")) {
            if (value.length() == 0) return 2;
            TtsConfig.url = value;
            return 0;
        }
        // Every other key's result code comes straight from the configuration.
        return synthesizeConfig.setParam(key, value);
    }

    /**
     * 设置stream type
     *
     * @param streamtype 可以为{@link android.media.AudioManager#STREAM_ALARM} 等等
     * @see android.media.AudioManager
     */
    public void setAudioStreamType(int streamtype) { this.streamtype = streamtype; }

    /**
     * 合成文字转语音,并获得音频数据流。合成的相关参数由setParam方法设置。
     *
     * @param text 到合成的文本，合成文本不可以为null或者长度为零，否则返回EMPTY_TEXT_ERROR错
     *             误。支持的最长文本长度1024个字节，超过将返回TOO_LONG_TEXT_ERROR错误。
     *
     * @return 0-成功,太长时:SYNTHESIZER_ERROR_TOO_LONG_TEXT_ERROR
     * @see #speak(String)
     */
    public int synthesize(String text) {
        return synthesize(text, false);
    }

    /**
     * 合成文字转语音并播放。合成的相关参数由setParam方法设置。
     *
     * @param text 到合成的文本，合成文本不可以为null或者长度为零，否则返回EMPTY_TEXT_ERROR错
     *             误。支持的最长文本长度1024个字节，超过将返回TOO_LONG_TEXT_ERROR错误。
     *
     * @return 0-成功,太长时:SYNTHESIZER_ERROR_TOO_LONG_TEXT_ERROR
     */
    public int speak(String text) {
        return synthesize(text, true);
    }

    /**
     * Checks run in order: NONE gives 1002, null or empty gives 1003, more than 1024 GBK bytes
     * gives 1004. Most Chinese characters take two GBK bytes, so 600 of them make 1200 bytes and
     * are rejected, while 1024 ASCII letters pass.
     */
    private int synthesize(String text, boolean speak) {
        if (status == SYNTHESIZER_STATUS_NONE) {
            return SYNTHESIZER_ERROR_UNINITIALIZED_ERROR;
        }

        if (text == null || text.length() == 0) {
            return SYNTHESIZER_ERROR_EMPTY_TEXT_ERROR;
        }

        int textLengthInGBK;
        try {
            textLengthInGBK = text.getBytes("gbk").length;
        } catch (UnsupportedEncodingException e) {
            // If the GBK charset is unavailable, the char count stands in for the byte count.
            textLengthInGBK = text.length();
        }
        if (textLengthInGBK > 1024) {
            return SYNTHESIZER_ERROR_TOO_LONG_TEXT_ERROR;
        }

        // The organizer is set up first because both the player and the dispatcher are built with
        // it; each call gets a fresh serial number.
        initDataOrganizer();
        dataOrganizer.setSerialNumber(CommonUtility.generateSerialNumber());

        // speak starts the built-in player before any data arrives; synthesize resets a player
        // left from an earlier speak, which also clears useBuiltInPlayer so bytes go to the
        // listener.
        if (speak) initPlayer();
        else resetPlayer();

        initRequestDispatcher();
        requestDispatcher.setText(text);

        // WORKING is posted, not set, so it takes effect on the main looper; the network poll
        // keeps retrying only while it is WORKING.
        statusHandler.sendEmptyMessage(SYNTHESIZER_STATUS_WORKING);
        ssListener.onStartWorking(this);
        SpeechLogger.logD("synthesizer start working");
        // Success only means dispatch started; connection or parse failures arrive later through
        // onError.
        requestDispatcher.startDispatch();
        return SYNTHESIZER_REQUEST_SUCCESS;
    }

    private void initDataOrganizer() {
        if (dataOrganizer == null) {
            dataOrganizer = new SpeechDataOrganizer(synthesizeConfig);
        } else {
            // Reuse keeps the same organizer instance that the dispatcher and player already hold.
            dataOrganizer.reset();
        }
    }

    private void initRequestDispatcher() {
        if (requestDispatcher == null) {
            requestDispatcher = new RequestDispatcher(context, synthesizeConfig, dataOrganizer,
                    networkHandler);
        } else {
            requestDispatcher.reset();
        }
    }

    /**
     * An existing player is reset and reused; a new one gets the shared organizer and
     * configuration. The flag is set last, after play was called.
     */
    private void initPlayer() {
        if (player != null) {
            player.reset();
        } else {
            player = new AudioFilePlayer(context, dataOrganizer, synthesizeConfig,
                    new PlayerStatusListener());
        }
        player.setAudioStreamType(streamtype);
        player.play();
        useBuiltInPlayer = true;
    }

    /**
     * 暂停播放
     *
     * @return 0-成功，未初始化或播放器未启动时返回相应错误码
     */
    public int pause() {
        // Checks uninitialized before whether the player was started, so an uninitialized instance
        // always reports 1002.
        if(status == SYNTHESIZER_STATUS_NONE) {
            return SYNTHESIZER_ERROR_UNINITIALIZED_ERROR;
        }
        if(!useBuiltInPlayer) {
            return SYNTHESIZER_ERROR_PLAYER_NOT_STARTED;
        }
        player.pause();
        return SYNTHESIZER_REQUEST_SUCCESS;
    }

    /**
     * 恢复播放
     *
     * @return 0-成功，未初始化或播放器未启动时返回相应错误码
     */
    public int resume() {
        if(status == SYNTHESIZER_STATUS_NONE) {
            return SYNTHESIZER_ERROR_UNINITIALIZED_ERROR;
        }
        if(!useBuiltInPlayer) {
            return SYNTHESIZER_ERROR_PLAYER_NOT_STARTED;
        }
        // Resuming reuses play on the same player.
        player.play();
        return SYNTHESIZER_REQUEST_SUCCESS;
    }

    /**
     * 取消当前任务
     */
    public void cancel() {
        // On NONE it returns without calling onCancel.
        if(status == SYNTHESIZER_STATUS_NONE){
            return;
        }
        cancelPotentialTasks();

        // Cancel returns to IDLE, unlike onFatalError, which sends NONE.
        statusHandler.sendEmptyMessage(SYNTHESIZER_STATUS_IDLE);
        ssListener.onCancel(this);
        SpeechLogger.logD("synthesize canceled!");
    }

    /**
     * After this runs, synthesize, speak, pause and resume return
     * SYNTHESIZER_ERROR_UNINITIALIZED_ERROR and cancel does nothing.
     */
    private void onFatalError() {
        cancelPotentialTasks();

        statusHandler.sendEmptyMessage(SYNTHESIZER_STATUS_NONE);
    }

    // reset all the workers to initial state
    private void cancelPotentialTasks() {
        // Stops requests and clears queued deliveries first, then resets the player.
        cancelRequests();
        resetPlayer();
    }

    private void cancelRequests() {
        // The dispatcher may not exist yet when cancel or a constructor error runs, hence the null
        // check.
        if (requestDispatcher != null) {
            requestDispatcher.cancelAllRequests();
        }
        // pieces that arrived but were not handed on yet belong to the cancelled request
        networkHandler.removeMessages(0);
    }

    private void resetPlayer() {
        // Only a player started by speak is reset; clearing the flag lets networkHandler deliver
        // bytes to the listener again.
        if (useBuiltInPlayer) {
            player.reset();
            useBuiltInPlayer = false;
        }
    }

    /**
     * Forwards player events to the synthesizer's listener, passing this synthesizer instead of
     * the player.
     */
    private class PlayerStatusListener implements SpeechPlayerListener {

        @Override
        public void onStartPlaying(SpeechPlayer speechPlayer) {
            SpeechLogger.logD("start playing");
            ssListener.onSpeechStart(SpeechSynthesizer.this);
        }

        @Override
        public void onPlayProgressChange(SpeechPlayer speechPlayer, int progress) {
            // The progress value is passed on unchanged.
            ssListener.onSpeechProgressChanged(SpeechSynthesizer.this, progress);
        }

        @Override
        public void onPause(SpeechPlayer speechPlayer) {
            SpeechLogger.logD("player paused");
            ssListener.onSpeechPause(SpeechSynthesizer.this);
        }

        @Override
        public void onResume(SpeechPlayer speechPlayer) {
            SpeechLogger.logD("player resumed");
            ssListener.onSpeechResume(SpeechSynthesizer.this);
        }

        @Override
        public void onFinish(SpeechPlayer speechPlayer) {
            SpeechLogger.logD("player finished");
            ssListener.onSpeechFinish(SpeechSynthesizer.this);
        }

        @Override
        public void onError(SpeechPlayer speechPlayer, int errorCode) {
            SpeechLogger.logE("player error, code: " + errorCode);
            // Player errors go straight to the listener as a new SpeechError, bypassing
            // eventHandler, so they trigger neither the token reset nor the status-based teardown.
            ssListener.onError(SpeechSynthesizer.this, new SpeechError(errorCode));
        }
    }
}
