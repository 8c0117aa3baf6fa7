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
 * the engine class of Baidu speech synthesizer. responsible for all synthesize
 * works
 */

public class SpeechSynthesizer {

    /** application context */
    private Context context;

    /** initialization parameters. passed from developer */
    private String initParams = "1";

    /** listener defined by application */
    private SpeechSynthesizerListener ssListener;

    /** handler for synthesize status */
    private Handler statusHandler;

    /** handler for synthesize event */
    private Handler eventHandler;

    /** hander for network */
    private Handler networkHandler;

    /** dispatcher for network requests */
    private RequestDispatcher requestDispatcher = null;
    
    /** data organizer for player */
    private SpeechDataOrganizer dataOrganizer = null;

    /** built in player */
    private SpeechPlayer player;

    /** stream type */
	private int streamtype = AudioManager.STREAM_MUSIC;
    
    /** indicates whether the built-in player is using */
    private boolean useBuiltInPlayer = false;

    /**
     * Synthesizer's synthesizing status. will be NONE after fatal error
     * happens, such as initialization error.
     */
    private int status = SYNTHESIZER_STATUS_NONE;

    /**
     * Synthesizer status: none
     */
    private static final int SYNTHESIZER_STATUS_NONE = -1;

    /**
     * Synthesizer status: idle
     */
    private static final int SYNTHESIZER_STATUS_IDLE = 0;

    /**
     * Synthesizer status: working
     */
    private static final int SYNTHESIZER_STATUS_WORKING = 1;

    /** Error code for synthesizer initialization: parameter error */
    public static final int SYNTHESIZER_ERROR_INIT_PARAM_ERROR = 1001;

    /** Error code for synthesizer: not initialized */
    public static final int SYNTHESIZER_ERROR_UNINITIALIZED_ERROR = 1002;

    /** Error code for synthesizer: text is empty */
    public static final int SYNTHESIZER_ERROR_EMPTY_TEXT_ERROR = 1003;

    /** Error code for synthesizer: text is too long */
    public static final int SYNTHESIZER_ERROR_TOO_LONG_TEXT_ERROR = 1004;

    /** Error code for synthesizer: built-in player is not started */
    public static final int SYNTHESIZER_ERROR_PLAYER_NOT_STARTED = 1005;

    /** Error code for synthesizer working status: request success */
    public static final int SYNTHESIZER_REQUEST_SUCCESS = 0;

    /** Error code for synthesizer working status: connect fail */
    public static final int SYNTHESIZER_ERROR_CONNECT_ERROR = 2001;

    /** Error code for synthesizer working status: sent to remote success but can not parse response */
    public static final int SYNTHESIZER_ERROR_RESPONSE_PARSE_ERROR = 2002;

    /** Error code for player: no data played */
    public static final int SPEECH_PLAYER_ERROR_NO_DATA_PLAYED = 3001;

    /** Error code for player: player died */
    public static final int SPEECH_PLAYER_ERROR_PLAYER_DIED = 3002;

    /** Error code for player: unknown error */
    public static final int SPEECH_PLAYER_ERROR_UNKNOWN = 3003;

    /**
     * Synthesizer event: an error occurred
     */
    private static final int SYNTHESIZER_EVENT_ERROR = 7;

    /**
     * Synthesizer working status: parameter error
     */
    public static final int SYNTHESIZER_PARAM_ERROR = 4501;

    /**
     * Synthesizer working status: text encoding error
     */
    public static final int SYNTHESIZER_TEXT_ENCODE_ERROR = 4502;

    /**
     * Synthesizer working status: verify error
     */
    public static final int SYNTHESIZER_VERIFY_ERROR = 4503;

    /** parameter for synthesizer: text encoding */
    public static final String PARAM_TEXT_ENCODE = "cod";
    
    /** parameter for synthesizer: audio encoding */
    public static final String PARAM_AUDIO_ENCODE = "aue";

    /** parameter for synthesizer: audio rate */
    public static final String PARAM_AUDIO_RATE = "rate";

    /** parameter for synthesizer: speaker */
    public static final String PARAM_SPEAKER = "per";

    /** parameter for synthesizer: text encoding used */
    public static final String TEXT_ENCODE_GBK = "0";
    /**
     * The text encoding values are string codes passed as the value for PARAM_TEXT_ENCODE.
     */
    public static final String TEXT_ENCODE_BIG5 = "1";
    public static final String TEXT_ENCODE_UTF8 = "2";

    /** parameter for synthesizer: speaker used */
    public static final String SPEAKER_FEMALE = "0";
    /**
     * The speaker values are string codes passed as the value for PARAM_SPEAKER.
     */
    public static final String SPEAKER_MALE = "1";

    /** synthesize parameter */
	private SpeechSynthesizerConfig synthesizeConfig = null;
    
    /**
     * Constructor. Depending on the initialization status, synthesizer's status
     * may initialized to SYNTHESIZER_STATUS_IDLE or
     * SYNTHESIZER_STATUS_NONE.
     * 
     * Application context is required. SpeechSynthesizerListener is
     * used to report error of initialization.
     * 
     * @param context
     *            application context
     * @param initParams
     *            initialization parameters
     * @param externalListener
     *            synthesizer listener for reporting initialization error
     */
	public SpeechSynthesizer(Context context,String initParams, SpeechSynthesizerListener externalListener) {
        this.context = context;
        this.initParams = initParams;
        this.ssListener = externalListener;

        synthesizeConfig = new SpeechSynthesizerConfig();
        
        setupHandler();
        // A failed check leaves status at NONE. The error is posted rather than reported inline,
        // so onError reaches the listener on the main looper only after the constructor has
        // returned, and the NONE status then sends the handler down the fatal-error path.
        if (!verify()) {
            eventHandler.sendMessage(eventHandler.obtainMessage(
                    SYNTHESIZER_EVENT_ERROR, SYNTHESIZER_ERROR_INIT_PARAM_ERROR, 0,
                    new SpeechError(SYNTHESIZER_ERROR_INIT_PARAM_ERROR)));
        } else {
            status = SYNTHESIZER_STATUS_IDLE;
        }
	}

    /**
     * Verifies the initialization parameters

     * @return true if initialization succeeds, or return false
     */
    private boolean verify() {
        boolean verified = false;
        // initParams must not be null. Any non-empty string passes, so this checks only that some
        // value was given.
        if (initParams.length() > 0) {
            verified = true;
        }
        return verified;
    }

    private void setupHandler() {
        //handler for status message. not used currently
        statusHandler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The message code is stored as the new status, so statusHandler messages must use
                // the SYNTHESIZER_STATUS_* values. A status posted here takes effect only when the
                // main looper runs it, so status read right after a post may still hold the old
                // value.
                status = msg.what;
                switch (msg.what) {
                default:
                    break;
                }
            }
        };

        //handler for event message. receiving message from player thread
        //while the listener is in UI context which can protect clients from
        //other threads.
        eventHandler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                //an error occurred. call back client
                case SYNTHESIZER_EVENT_ERROR: {
                    SpeechError error = (SpeechError) msg.obj;
                    if (ssListener != null) {
                        ssListener.onError(SpeechSynthesizer.this, error);
                    }
                    SpeechLogger.logE("synthesizer error, code: " + error.errorCode);
                    
                    // The cached token is dropped so the next request has to obtain a new one.
                    if (error.errorCode == SYNTHESIZER_VERIFY_ERROR) {
                    	TokenManager.getInstance(context).resetToken();
                    }
                    // NONE here means initialization failed, so everything is torn down. Any other
                    // status means a request was running, and marking the last package as received
                    // lets the data flow end. This branch needs a dataOrganizer, which exists only
                    // after a synthesize call.
                    if (status == SYNTHESIZER_STATUS_NONE) {
                        onFatalError();
                    } else {
                        dataOrganizer.setLastPackageReceived(true);
                    }
                }
                    break;

                default:
                    break;
                }
            }
        };

        //handler for network message
        networkHandler = new Handler(context.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                //new data from network
                case 0:
                    // speak's built-in player takes the bytes itself; synthesize hands each piece
                    // to the listener in order, looking again while a decode task still runs
                    if (useBuiltInPlayer) {
                        break;
                    }
                    if (dataOrganizer.hasNewBytes()) {
                        byte[] data = dataOrganizer.getAvailableBytes();
                        if (ssListener != null) {
                            ssListener.onNewDataArrive(SpeechSynthesizer.this, data, data.length);
                        }
                        sendEmptyMessage(0);
                    } else if (status == SYNTHESIZER_STATUS_WORKING && !dataOrganizer.isAllDataFetchedByPlayer()) {
                        removeMessages(0);
                        sendEmptyMessageDelayed(0, 100);
                    }
                    break;
                //network or server error
                case 1:
                // Codes 1 and 2 both forward msg.obj, which must be a SpeechError because the
                // event handler casts it. The event handler reads only obj, so arg1 is left unset
                // here.
                case 2:
                    eventHandler.sendMessage(eventHandler.obtainMessage(
                            SYNTHESIZER_EVENT_ERROR, msg.obj));
                    break;
                default:
                    break;
                }
                
            }
            
        };
    }
    
    /**
     * Set api key and secret key.
     * @param apiKey
     * @param secretKey
     */
    public void setApiKey(String apiKey, String secretKey) {
    	// The token is reset after the keys change so a token obtained with the old keys is not
    	// reused.
    	TokenManager.getInstance(context).mApiKey = apiKey;
    	TokenManager.getInstance(context).mSecretKey = secretKey;
    	TokenManager.getInstance(context).resetToken();
    }

    /**
     * set a parameter for synthesizer.
     * 
     * @param param
     *            parameter type
     * @param value
     *            parameter value
     * @return parameter setting status
     */
	public int setParam(String param,String value) {
        // The key is matched case-insensitively. An empty server value is rejected with 2. Any
        // other value replaces the static SERVER_URL, so it affects every synthesizer instance,
        // not just this one.
        if (param.equalsIgnoreCase("server")) {
            if (value.length() == 0) {
                return 2;
            } else {
                TtsConfig.url = value;
                return 0;
            }
        } else {
        	// Every key except server is passed to the config, and its return code is handed back
        	// unchanged.
        	return synthesizeConfig.setParam(param,value);
        }
	}
	/**
	 * set AudioManager stream type 
	 * @param streamtype
	 * AudioManager.STREAM_DTMF
	 * AudioManager.STREAM_MUSIC
	 * AudioManager.STREAM_VOICE_CALL
	 * AudioManager.STREAM_RING
	 * 
	 */
	public void setAudioStreamType(int streamtype) {
		// The stream type is applied only in initPlayer, so it takes effect on the next speak call
		// and not on audio already playing.
		this.streamtype = streamtype;
	}
    /**
     * Synthesize a text asynchronously.
     * 
     * @param text
     *            text needs to be synthesize, text length limit 1024 bytes in GBK
     * @return SYNTHESIZER_REQUEST_SUCCESS if the request is sent to synthesizer engine, or an error code
     */
    public int synthesize(String text) {
        return synthesize(text, false);
    }
    
	/**
	 * Synthesize a text asynchronously and play it by default player.
	 * 
	 * @param text
	 * text needs to be synthesize
	 * @return SYNTHESIZER_REQUEST_SUCCESS on success, or an error code
	 */
	public int speak(String text) {
	    return synthesize(text, true);
	}
    
	private int synthesize(String text, boolean usePlayer) {

        // Status becomes NONE after an initialization failure or a fatal error, and every later
        // request is then refused.
        if (status == SYNTHESIZER_STATUS_NONE) {
            return SYNTHESIZER_ERROR_UNINITIALIZED_ERROR;
        }
        if (text == null || text.length() == 0) {
            return SYNTHESIZER_ERROR_EMPTY_TEXT_ERROR;
        }
        int textLengthInGBK = 0;
        try {
            // The limit counts GBK bytes, not characters. For example, "ab" is 2 bytes and a
            // two-character Chinese string is 4 bytes, so the limit allows 1024 ASCII characters
            // or about 512 Chinese characters. If GBK is unavailable, the character count is used
            // instead.
            byte[] textInGBK = text.getBytes("gbk");
            textLengthInGBK = textInGBK.length;
        } catch (UnsupportedEncodingException e) {
            textLengthInGBK = text.length();
        }
        if (textLengthInGBK > 1024) {
            return SYNTHESIZER_ERROR_TOO_LONG_TEXT_ERROR;
        }
        //start work
        initDataOrganizer();
        // A fresh serial number is set after the reset, so each request gets its own number.
        dataOrganizer.setSerialNumber(CommonUtility.generateSerialNumber());
        
        if (usePlayer) {
            initPlayer();
        } else {
            resetPlayer();
        }
        initRequestDispatcher();
        requestDispatcher.setText(text);

        //send out status change(mainly for UI)
        statusHandler.sendEmptyMessage(SYNTHESIZER_STATUS_WORKING);
        if (ssListener != null) {
            ssListener.onStartWorking(this);
        }
        SpeechLogger.logD("synthesizer start working");

        // Dispatch starts last, after the player has been started and onStartWorking has been
        // delivered.
        requestDispatcher.startDispatch();
        return SYNTHESIZER_REQUEST_SUCCESS;
    }

    private void initDataOrganizer() {
        if (dataOrganizer == null) {
            // The organizer is created once and then only reset. The player and dispatcher keep
            // their reference to it, so it must never be replaced with a new instance.
            dataOrganizer = new SpeechDataOrganizer(synthesizeConfig);
        } else {
            dataOrganizer.reset();
        }
    }
    
    private void initRequestDispatcher() {
        if (requestDispatcher == null) {
            // The dispatcher posts network results to networkHandler, which runs on the main
            // looper.
            requestDispatcher = new RequestDispatcher(context, synthesizeConfig, 
                    dataOrganizer, networkHandler);
        } else {
            requestDispatcher.reset();
        }
    }

    private void initPlayer() {
        if (player != null) {
            // An existing player is reset and reused. A new one is created only the first time.
            player.reset();
        } else {
            player = new AudioFilePlayer(context, dataOrganizer, synthesizeConfig,
                    new PlayerStatusListener());        	
        }
            
        player.setAudioStreamType(streamtype);
        // Playback is started before the request is dispatched.
        player.play();
        
        // This flag gates pause, resume and resetPlayer. It is cleared only in resetPlayer.
        useBuiltInPlayer = true;
	}

    /**
     * Call this function to pause the built-in player. After a
     * pause, call {@link #resume()} to continue playing.
     * 
     * @return synthesizer status
     */
    public int pause() {
        if (status == SYNTHESIZER_STATUS_NONE) {
            return SYNTHESIZER_ERROR_UNINITIALIZED_ERROR;
        }
        // Pause and resume act only after speak has started the built-in player. Otherwise they
        // return an error code instead of touching the player.
        if (!useBuiltInPlayer) {
            return SYNTHESIZER_ERROR_PLAYER_NOT_STARTED;
        }
        player.pause();
        return SYNTHESIZER_REQUEST_SUCCESS;
    }

    /**
     * Call this function to resume the built-in player after using
     * {@link #pause()}.
     * 
     * @return synthesizer status
     */
    public int resume() {
        if (status == SYNTHESIZER_STATUS_NONE) {
            return SYNTHESIZER_ERROR_UNINITIALIZED_ERROR;
        }
        if (!useBuiltInPlayer) {
            return SYNTHESIZER_ERROR_PLAYER_NOT_STARTED;
        }
        player.play();
        return SYNTHESIZER_REQUEST_SUCCESS;
    }

    /**
     * Call this function to cancel an on-going synthesize work
     * asynchronously. The status of synthesizer will be set to
     * SYNTHESIZER_STATUS_IDLE. The built-in player, if any, will be reset.
     */
    public void cancel() {
        // An uninitialized synthesizer ignores cancel, and onCancel is not delivered.
        if (status == SYNTHESIZER_STATUS_NONE) {
            return;
        }
        cancelPotentialTasks();
        // The IDLE status is queued and applied later on the main looper.
        statusHandler.sendEmptyMessage(SYNTHESIZER_STATUS_IDLE);
        
        if (ssListener != null) {
            ssListener.onCancel(this);
        }
        
        SpeechLogger.logD("synthesize canceled!");
    }

    private void onFatalError() {
        cancelPotentialTasks();
        // Posting NONE makes later synthesize, pause and resume calls return
        // SYNTHESIZER_ERROR_UNINITIALIZED_ERROR.
        statusHandler.sendEmptyMessage(SYNTHESIZER_STATUS_NONE);
    }

    private void cancelPotentialTasks() {
        // Requests are cancelled before the player is reset.
        cancelRequests();
        resetPlayer();
    }

    private void cancelRequests() {
        if (requestDispatcher != null) {
            requestDispatcher.cancelAllRequests();
        }
        // pieces that arrived but were not handed on yet belong to the cancelled request
        networkHandler.removeMessages(0);
    }

    private void resetPlayer() {
        // The player is reset only if speak started it. Clearing the flag makes pause and resume
        // report that the player is not started.
        if (useBuiltInPlayer) {
            player.reset();
            useBuiltInPlayer = false;
        }
    }

    /**
     * Status listener for Player
     */
    private class PlayerStatusListener implements SpeechPlayerListener {

        @Override
        public void onStartPlaying(SpeechPlayer speechPlayer) {
            SpeechLogger.logD("start playing");
            if (ssListener != null) {
                ssListener.onSpeechStart(SpeechSynthesizer.this);
            }
        }

        @Override
        public void onPlayProgressChange(SpeechPlayer speechPlayer,
                int playedTime) {
            if (ssListener != null) {
                ssListener.onSpeechProgressChanged(
                        SpeechSynthesizer.this, playedTime);
            }
        }

        @Override
        public void onPause(SpeechPlayer speechPlayer) {
            SpeechLogger.logD("player paused");
            if (ssListener != null) {
                ssListener.onSpeechPause(SpeechSynthesizer.this);
            }
        }

        @Override
        public void onResume(SpeechPlayer speechPlayer) {
            SpeechLogger.logD("player resumed");
            if (ssListener != null) {
                ssListener.onSpeechResume(SpeechSynthesizer.this);
            }
        }

        @Override
        public void onFinish(SpeechPlayer speechPlayer) {
            SpeechLogger.logD("player finished");
            if (ssListener != null) {
                ssListener.onSpeechFinish(SpeechSynthesizer.this);
            }
        }

        @Override
        public void onError(SpeechPlayer speechPlayer, int errorCode) {
            SpeechLogger.logE("player error, code: " + errorCode);
            if (ssListener != null) {
                ssListener.onError(SpeechSynthesizer.this,
                        new SpeechError(errorCode));
            }
        }
    }

	/**
	 * Product id
	 */
	public static final String PARAM_PRODUCT_ID ="pdt";
	/**
	 * language
	 */
	public static final String PARAM_LANGUAGE ="lan";
	
	/**
	 * volume
	 */
	public static final String PARAM_VOLUME ="vol";
	/**
	 * speed
	 */
	public static final String PARAM_SPEED ="spd";
	/**
	 * pitch
	 */
	public static final String PARAM_PITCH ="pit";
	/**
	 * num pron
	 */
	public static final String PARAM_NUM_PRON ="num";
	/**
	 * eng pron
	 */
	public static final String PARAM_ENG_PRON ="en";
	/**
	 * style
	 */
	public static final String PARAM_STYLE ="sty";
	/**
	 * background
	 */
	public static final String PARAM_BACKGROUND ="bcg";  
	/**
	 * territories
	 */
	public static final String PARAM_TERRITORY ="ter";	
	/**
	 * punctuations
	 */
	public static final String PARAM_PUNC ="puc";	

	/**
	 * Language ZH
	 */
	public static final String LANGUAGE_ZH ="ZH";
	/**
	 * Language EN
	 */
	public static final String LANGUAGE_EN ="EN";
	
	/**
	 * Audio format BV
	 */
	public static final String AUDIO_ENCODE_BV ="0";
	/**
	 * Audio format AMR
	 */
	public static final String AUDIO_ENCODE_AMR="1";
	/**
	 * Audio format opus
	 */
	public static final String AUDIO_ENCODE_OPUS="2";
	/**
	 * Audio format mp3
	 */
	public static final String AUDIO_ENCODE_MP3 ="3";
	/**
	 * Bitrate BV 16k
	 */
	public static final String AUDIO_BITRATE_BV_16K ="0";

	/**
	 * Bitrate AMR 6.6k
	 */
	public static final String AUDIO_BITRATE_AMR_6K6 = "0";	
	
	/**
	 * Bitrate AMR 8.85K
	 */
	public static final String AUDIO_BITRATE_AMR_8K85 = "1";	
	
	/**
	 * Bitrate AMR 12.65k
	 */
	public static final String AUDIO_BITRATE_AMR_12K65 = "2";	
	
	/**
	 * Bitrate AMR 14.25k
	 */
	public static final String AUDIO_BITRATE_AMR_14K25 = "3";	
	
	/**
	 * Bitrate AMR 15.85k
	 */
	public static final String AUDIO_BITRATE_AMR_15K85="4";	
	
	/**
	 * Bitrate AMR 18.25k
	 */
	public static final String AUDIO_BITRATE_AMR_18K25 = "5";	

	/**
	 * Bitrate AMR 19.85k
	 */
	public static final String AUDIO_BITRATE_AMR_19K85="6";	
	
	/**
	 * Bitrate AMR23.05k
	 */
	public static final String AUDIO_BITRATE_AMR_23K05="7";	
	
	/**
	 * Bitrate AMR 23.85K
	 */
	public static final String AUDIO_BITRATE_AMR_23K85="8";	
	
	/**
	 * Bitrate OPUS 8k
	 */
	public static final String AUDIO_BITRATE_OPUS_8K= "0";
	
	/**
	 * Bitrate OPUS 16k
	 */
	public static final String AUDIO_BITRATE_OPUS_16K= "1";

	/**
	 * Bitrate OPUS 18k
	 */
	public static final String AUDIO_BITRATE_OPUS_18K="2" ;

	/**
	 * Bitrate OPUS 20k
	 */
	public static final String AUDIO_BITRATE_OPUS_20K="3";
	
	/**
	 * Bitrate OPUS 24k
	 */
	public static final String AUDIO_BITRATE_OPUS_24K= "4";
	
	/**
	 * Bitrate OPUS 32k
	 */
	public static final String AUDIO_BITRATE_OPUS_32K="5";

	/**
	 * Bitrate MP3 8k
	 */
	public static final String AUDIO_BITRATE_MP3_8K="0";	
	
	/**
	 * Bitrate MP3 11k
	 */
	public static final String AUDIO_BITRATE_MP3_11K="1";
	
	/**
	 * Bitrate MP3 16k
	 */
	public static final String AUDIO_BITRATE_MP3_16K="2";

	/**
	 * Bitrate MP3 24k
	 */
	public static final String AUDIO_BITRATE_MP3_24K= "3";

	/**
	 * Bitrate MP3 32k
	 */
	public static final String AUDIO_BITRATE_MP3_32K="4";	
	
}
