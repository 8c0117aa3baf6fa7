/*
 * Turns text into speech by driving one lazily created AudioBuffer engine and, when playback is
 * wanted, a fresh MediaPlayerPlayer that reads from that engine. speak and synthesize both go
 * through startSynthesis. It validates the state and the text, marks the state busy, configures
 * and starts the engine, and then either starts a new player or stops the old one. The inner
 * PlayerEvents and SynthesizeEvents classes forward player and engine callbacks to the
 * SpeechSynthesizerListener and move playerState between idle, busy and paused. The shared state
 * is playerState, which is only written through the synchronized setter, plus the playing flag,
 * the engine and the player.
 */
package com.baidu.speechsynthesizer;

import android.content.Context;
import android.media.AudioManager;

import com.baidu.speechsynthesizer.config.SpeechSynthesizerConfig;
import com.baidu.speechsynthesizer.player.BasePlayer;
import com.baidu.speechsynthesizer.player.MediaPlayerPlayer;
import com.baidu.speechsynthesizer.player.PlayerListener;
import com.baidu.speechsynthesizer.playback.AudioBuffer;
import com.baidu.speechsynthesizer.playback.AudioListener;
import com.baidu.speechsynthesizer.publicutility.SpeechError;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.baidu.speechsynthesizer.utility.TokenManager;
import com.baidu.speechsynthesizer.utility.TtsConfig;

import java.io.UnsupportedEncodingException;

/**
 * 合成引擎Java部分
 */
public class SpeechSynthesizer {
    private Context context;
    protected String mInitParams = "1";
    private SpeechSynthesizerListener listener;
    private BasePlayer player;
    /**
     * Applied only when startPlayer builds a player, so a change reaches the next speak call and
     * not one already playing.
     */
    private int audioStreamType = AudioManager.STREAM_MUSIC;
    /**
     * Created on the first synthesis and reused for every later request; its keep-data flag and
     * listener are overwritten on each call.
     */
    private AudioBuffer engine = null;
    /**
     * True only between startPlayer and stopPlayer. synthesize() clears it through stopPlayer.
     */
    private boolean playing = false;

    /**
     * 播放器状态常量, 出错状态
     */
    protected static final int PLAYER_STATE_ERROR = 0x0004;

    //播放器当前状态, 默认为未初始化状态
    //0：未初始化，1：空闲，2：合成或播放中，3：暂停
    private volatile int playerState = 0;

    //合成类初始化失败，参数不完整或错误
    public static final int SYNTHESIZER_ERROR_INIT_PARAM_ERROR = 1001;
    //合成类未初始化
    public static final int SYNTHESIZER_ERROR_UNINITIALIZED_ERROR = 1002;
    //合成文本为空
    public static final int SYNTHESIZER_ERROR_EMPTY_TEXT_ERROR = 1003;
    //合成文本长度超长
    public static final int SYNTHESIZER_ERROR_TOO_LONG_TEXT_ERROR = 1004;
    //播放器状态不正确播放器未启动
    public static final int SYNTHESIZER_ERROR_PLAYER_NOT_STARTED = 1005;
    //文本编码出错
    public static final int SYNTHESIZER_TEXT_ENCODE_ERROR = 1006;

    /**
     * 语音合成返回错误码
     */
    public static final int SYNTHESIZER_REQUEST_SUCCESS = 0;
    /**
     * Engine-side codes, delivered to the client as a SpeechError from SynthesizeEvents.onError.
     */
    public static final int SYNTHESIZER_ERROR_CONNECT_ERROR = 2001;
    public static final int SYNTHESIZER_ERROR_RESPONSE_PARSE_ERROR = 2002;

    /**
     * 播放器出错码
     */
    public static final int SPEECH_PLAYER_ERROR_NO_DATA_PLAYED = 3001;
    public static final int SPEECH_PLAYER_ERROR_PLAYER_DIED = 3002;
    public static final int SPEECH_PLAYER_ERROR_INIT_FAILED = 3003;
    public static final int SPEECH_PLAYER_ERROR_UNKNOWN = 3004;
    public static final int SPEECH_PLAYER_ERROR_RELEASED = 3005;

    /**
     * 语音合成请求错误信息
     */
    public static final int SYNTHESIZER_PARAM_ERROR = 4501;
    /**
     * When the engine reports this code, SynthesizeEvents.onError calls TokenManager.resetToken
     * before notifying the listener.
     */
    public static final int SYNTHESIZER_VERIFY_ERROR = 4502;
    public static final int SYNTHESIZER_BACKEND_ERROR = 4503;

    /**
     * 参数常量定义
     */
    /**
     * 产品号
     */
    public static final String PARAM_PRODUCT_ID = "pdt";

    /**
     * 语言：中文或英文
     */
    public static final String PARAM_LANGUAGE = "lan";

    /**
     * 文本编码：GBK，UTF－8或BIG－5
     */
    public static final String PARAM_TEXT_ENCODE = "cod";

    /**
     * 语速
     */
    public static final String PARAM_SPEED = "spd";

    /**
     * 音调
     */
    public static final String PARAM_PITCH = "pit";

    /**
     * 音量
     */
    public static final String PARAM_VOLUME = "vol";

    //请使用常量AUDIO_ENCODE_BV、AUDIO_ENCODE_AMR、AUDIO_ENCODE_OPUS或AUDIO_ENCODE_MP3
    public static final String PARAM_AUDIO_ENCODE = "aue";

    //请使用常量AUDIO_BITRATE_*
    public static final String PARAM_AUDIO_RATE = "rate";

    //请使用常量SPEAKER_FEMALE、SPEAKER_MALE
    public static final String PARAM_SPEAKER = "per";

    /**
     * 阿拉伯数字读法
     */
    public static final String PARAM_NUM_PRON = "num";

    /**
     * 英文发音人
     */
    public static final String PARAM_ENG_PRON = "en";

    /**
     * 朗读风格
     */
    public static final String PARAM_STYLE = "sty";

    /**
     * 是否有背景音乐
     */
    public static final String PARAM_BACKGROUND = "bcg";

    public static final String PARAM_TERRITORY = "ter";

    /**
     * 是否朗读标点符号
     */
    public static final String PARAM_PUNC = "puc";

    /**
     * Values for PARAM_LANGUAGE.
     */
    public static final String LANGUAGE_ZH = "ZH";
    public static final String LANGUAGE_EN = "EN";

    /**
     * Values for PARAM_TEXT_ENCODE; startSynthesis still measures length in GBK bytes whatever
     * encoding is chosen here.
     */
    public static final String TEXT_ENCODE_GBK = "0";
    public static final String TEXT_ENCODE_BIG5 = "1";
    public static final String TEXT_ENCODE_UTF8 = "2";

    /**
     * 音频编码格式
     */
    public static final String AUDIO_ENCODE_BV = "0";
    public static final String AUDIO_ENCODE_AMR = "1";
    public static final String AUDIO_ENCODE_OPUS = "2";
    public static final String AUDIO_ENCODE_MP3 = "3";

    /**
     * 音频比特率
     */
    public static final String AUDIO_BITRATE_BV_16K = "0";

    /**
     * Each codec numbers its rates from "0" again, so a rate value only has meaning together with
     * the chosen aue: "2" is 12.65k for AMR but 18k for Opus.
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

    /**
     * Values for PARAM_SPEAKER.
     */
    public static final String SPEAKER_FEMALE = "0";
    public static final String SPEAKER_MALE = "1";

    //存放合成请求参数的类
    private SpeechSynthesizerConfig params = null;

    //**************************************** 以上是变量部分 ************************************

    /**
     * 构造函数
     */
    public SpeechSynthesizer(Context parent, String params, SpeechSynthesizerListener listener) {
        context = parent;
        mInitParams = params;
        this.listener = listener;
        this.params = new SpeechSynthesizerConfig();
        // The object starts in state 1 (idle), so speak and synthesize are accepted immediately;
        // the params string is only stored.
        setPlayerState(1);
    }

    //**************************************** 以上是构造函数部分 ********************************

    /**
     * 获取该引擎版本号
     *
     * @return 引擎版本号
     */
    public String libVersion() {
        // The version is a literal; the same string is logged and returned.
        SpeechLogger.logD("SDK Version: A1.1.2-15081+");
        return "A1.1.2-15081+";
    }

    /**
     * 设置ApiKey和SecretKey
     */
    public void setApiKey(String key, String auth) {
        // Both credentials are written into the TokenManager singleton for this context, and
        // resetToken is called only after both are set.
        TokenManager.getInstance(context).mApiKey = key;
        TokenManager.getInstance(context).mSecretKey = auth;
        TokenManager.getInstance(context).resetToken();
    }

    /**
     * 设置合成参数，会和构造函数里面的参数合在一起
     *
     * @param key   为SpeechSynthesizer.PARAM_*
     * @param value 对应值为SpeechSynthesizer中的常量
     * @return 操作结果，成功为0
     */
    public int setParam(String key, String value) {
        // The "server" key never reaches SpeechConfig and matches in any case. An empty value
        // returns 2 and keeps the old address. Any other value is written to the static
        // TtsConfig.url, so every instance sees it.
        if (key.equalsIgnoreCase("server")) {
            if (value.length() == 0)
                return 2;
            else
                TtsConfig.url = value;
            return 0;
        }
        // Every key other than "server" is delegated, and the config's return code is passed back
        // unchanged.
        return params.setParam(key, value);
    }

    /**
     * 设置audio stream type，如果需要在后台播放，通常设置为：AudioManager.STREAM_MUSIC
     *
     * @param streamType 声音输出设备
     */
    public void setAudioStreamType(int streamType) {
        audioStreamType = streamType;
    }

    /**
     * 修改当前播放器状态
     *
     * @param state 状态
     */
    private synchronized void setPlayerState(int state) {
        // The lock serializes writers only; readers such as startSynthesis read the volatile field
        // without it.
        SpeechLogger.logD("player status changed: " + state);
        playerState = state;
    }

    //****************************************** 以上是普通参数设置部分 ************************************

    /**
     * 合成指定文本,但是不播放该文本
     *
     * @param text 文本内容
     * @return 合成是否开始, 为SYNTHESIZER_*错误码
     */
    public int synthesize(String text) {
        SpeechLogger.logD("synthesize text: " + text);
        // Identical to speak except that needPlay is false, so the engine is told not to keep data
        // and any running player is stopped.
        return startSynthesis(text, false);
    }

    /**
     * 合成并播放指定文本
     *
     * @param text 文本内容
     * @return 合成是否开始, 为SYNTHESIZER_*错误码
     */
    public int speak(String text) {
        SpeechLogger.logD("speak text: " + text);
        return startSynthesis(text, true);
    }

    /**
     * The checks run in order: uninitialized, empty text, too long. Any rejection returns before
     * the state, engine or player are touched.
     */
    private int startSynthesis(String text, boolean needPlay) {
        //判断是否初始化成功即当前状态是否未初始化
        if (playerState == 0) {
            return SpeechSynthesizer.SYNTHESIZER_ERROR_UNINITIALIZED_ERROR;
        }

        //检查当前待合成文本是否为空
        if ((text == null) || (text.length() == 0)) {
            return SpeechSynthesizer.SYNTHESIZER_ERROR_EMPTY_TEXT_ERROR;
        }

        //按GBK计算长度
        int len;
        try {
            // The length is counted in GBK bytes: ASCII is 1 byte and a Chinese character is 2.
            // For example, 512 Chinese characters give 1024 bytes and pass, while 513 give 1026
            // and return 1004. If GBK is unavailable, the char count is used instead.
            byte[] bytes = text.getBytes("gbk");
            len = bytes.length;
        } catch (UnsupportedEncodingException ex) {
            len = text.length();
        }

        //检查当前待合成文本是否超长
        if (len > 1024) {
            return SpeechSynthesizer.SYNTHESIZER_ERROR_TOO_LONG_TEXT_ERROR;
        }

        //设置当前播放器状态为开始合成状态
        setPlayerState(2);
        SynthesizeEvents events = new SynthesizeEvents();
        //初始化合成引擎
        setupEngine(needPlay, events);
        //调用引擎进行语音合成
        engine.speak(text);
        //如果是用来播放的
        if (needPlay)
            startPlayer(new PlayerEvents());
        else
            stopPlayer();

        // onStartWorking fires only after the engine and the player have been started, and success
        // is returned even though engine failures arrive later through SynthesizeEvents.onError.
        SpeechLogger.logD("synthesizer start working");

        if (listener != null)
            listener.onStartWorking(this);

        return SpeechSynthesizer.SYNTHESIZER_REQUEST_SUCCESS;
    }

    private void setupEngine(boolean needPlay, AudioListener events) {
        //初始化引擎
        if (engine == null) {
            // The engine receives the same params instance that setParam keeps writing to.
            engine = new AudioBuffer(context, params);
        }
        //告诉引擎本次合成是否需要播放
        engine.setKeepData(needPlay);
        //设置回调
        engine.setListener(events);
    }

    private void startPlayer(PlayerListener events) {
        // The previous player is stopped before being replaced, so only the newest player is
        // referenced.
        if (player != null) {
            player.stop();
        }
        // A new player is built for every speak call, on top of the shared engine and config.
        player = new MediaPlayerPlayer(context, engine, params, events);
        player.setStreamType(audioStreamType);
        player.start();
        // This is set only after start returns, which makes playing the guard that later lets
        // stopPlayer, pause and resume dereference player.
        playing = true;
    }

    //**************************************** 以上是调用方法 ******************************************

    /**
     * 暂停正在合成并且正在播放的文本
     *
     * @return 操作结果，成功为0
     */
    public int pause() {
        SpeechLogger.logD("pause()");
        //首先判断播放器当前状态
        if (playerState == 0) {
            return SpeechSynthesizer.SYNTHESIZER_ERROR_UNINITIALIZED_ERROR;
        }
        // playing records whether a player was started since the last stopPlayer, not whether
        // sound is audible, so after synthesize() this returns 1005.
        if (!playing) {
            return SpeechSynthesizer.SYNTHESIZER_ERROR_PLAYER_NOT_STARTED;
        }
        player.pause();
        setPlayerState(3);

        return SpeechSynthesizer.SYNTHESIZER_REQUEST_SUCCESS;
    }

    /**
     * 继续播放正在合成的文本
     *
     * @return 操作结果，成功为0
     */
    public int resume() {
        SpeechLogger.logD("resume()");
        if (playerState == 0) {
            return SpeechSynthesizer.SYNTHESIZER_ERROR_UNINITIALIZED_ERROR;
        }
        if (!playing) {
            return SpeechSynthesizer.SYNTHESIZER_ERROR_PLAYER_NOT_STARTED;
        }
        // Resuming reuses player.start(); state 2 is set after that call returns.
        player.start();
        setPlayerState(2);

        return SpeechSynthesizer.SYNTHESIZER_REQUEST_SUCCESS;
    }

    /**
     * 取消所有合成请求,包括正在合成的请求和未开始合成的请求
     */
    public void cancel() {
        SpeechLogger.logD("cancel()");
        // Before initialization, or after reset, cancel does nothing and sends no onCancel.
        if (playerState == 0) {
            SpeechLogger.logD("cancel() ignored");
            return;
        }
        // stop already sets state 1; the repeat keeps the state idle before onCancel is sent.
        stop();
        setPlayerState(1);
        SpeechLogger.logD("synthesize canceled!");

        if (listener != null)
            listener.onCancel(this);
    }

    /**
     * 关闭播放器并释放相关资源不再进行语音播放功能
     */
    private void reset() {
        stop();
        // State 0 makes speak, synthesize, pause and resume return 1002, and makes cancel a no-op.
        setPlayerState(0);
    }

    /**
     * 停止合成并且播放
     */
    private void stop() {
        // The engine request is cancelled before the player is stopped.
        stopEngine();
        stopPlayer();
        setPlayerState(1);
    }

    private void stopEngine() {
        //引擎是否被初始化
        if (engine != null) {
            //让引擎取消正在进行的合成
            engine.cancelRequest();
        }
    }

    private void stopPlayer() {
        // When no player has been started, this is a no-op, so a null player is never touched
        // here.
        if (playing) {
            SpeechLogger.logD("stopPlayer!");
            player.stop();
            playing = false;
        }
    }

    //***************************************** 以上是播放相关方法 ************************************

    /**
     * 处理播放器相关EVENT
     */
    private class PlayerEvents implements PlayerListener {
        @Override
        public void onStart(BasePlayer player) {
            SpeechLogger.logD("start playing");
            if (listener != null) {
                listener.onSpeechStart(SpeechSynthesizer.this);
            }
            setPlayerState(2);
        }

        @Override
        public void onProgress(BasePlayer player, int position) {
            if (listener != null) {
                listener.onSpeechProgressChanged(SpeechSynthesizer.this, position);
            }
        }

        /**
         * Player buffering is reported to the client as a pause and sets state 3, the same as a
         * user pause; onResume reverses it.
         */
        @Override
        public void onBuffering(BasePlayer player) {
            SpeechLogger.logD("player paused");
            if (listener != null) {
                listener.onSpeechPause(SpeechSynthesizer.this);
            }
            setPlayerState(3);
        }

        @Override
        public void onResume(BasePlayer player) {
            SpeechLogger.logD("player resumed");
            if (listener != null) {
                listener.onSpeechResume(SpeechSynthesizer.this);
            }
            setPlayerState(2);
        }

        /**
         * The state returns to idle, but playing stays true; only stopPlayer clears it.
         */
        @Override
        public void onStop(BasePlayer player) {
            SpeechLogger.logD("player finished");
            if (listener != null) {
                listener.onSpeechFinish(SpeechSynthesizer.this);
            }
            setPlayerState(1);
        }

        /**
         * Player errors are only forwarded; playerState is left as it was.
         */
        @Override
        public void onError(BasePlayer player, int error) {
            SpeechLogger.logE("player error, code: " + error);
            if (listener != null)
                listener.onError(SpeechSynthesizer.this,
                        new SpeechError(error));
        }
    }

    /**
     * 处理合成相关事件
     */
    private class SynthesizeEvents implements AudioListener {

        /**
         * The first flag is ignored, and isLastData is always passed as false.
         */
        @Override
        public void onChunk(AudioBuffer engine, byte[] data, boolean first) {
            if (listener != null)
                listener.onNewDataArrive(SpeechSynthesizer.this, data, false);
        }

        @Override
        public void onProgress(AudioBuffer engine, int progress) {
            if (listener != null)
                listener.onBufferProgressChanged(SpeechSynthesizer.this, progress);
        }

        /**
         * An error code of 0 skips the error branch and only sends onSynthesizeFinish.
         */
        @Override
        public void onError(AudioBuffer engine, int error) {
            // Without an active player (a synthesize-only call, or a player already stopped), the
            // end of the engine's work returns the state to idle; while playing, the player
            // callbacks own the state.
            if (!playing) {
                setPlayerState(1);
            }

            if (error != 0) {
                SpeechLogger.logE("synthesize error, code: " + error);
                if (error == SYNTHESIZER_VERIFY_ERROR)
                    TokenManager.getInstance(context).resetToken();
                //***************************************
                // 如果当前播放器已经被释放掉了则让engine也释放掉相关资源
                //如果当前引擎结束仍然是播放状态则让其继续播放(但其无法进行合成或停止)
                //***************************************
                if (listener != null)
                    listener.onError(SpeechSynthesizer.this,
                            new SpeechError(error));
                // In state 0 everything is reset; in any other state the engine is only marked
                // finished.
                if (playerState == 0) {
                    reset();
                } else {
                    SpeechSynthesizer.this.engine.setFinished(true);
                }
            }

            // This is sent after both success and error, and after onError when there is one.
            if (listener != null)
                listener.onSynthesizeFinish(SpeechSynthesizer.this);
        }

    }

}
