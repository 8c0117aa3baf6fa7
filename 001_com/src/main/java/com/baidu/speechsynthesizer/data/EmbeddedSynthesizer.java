/*
 * Wraps a native offline text-to-speech engine as an audio data buffer. speak() starts a worker
 * thread that brings up the shared static engine through init(), applies numeric settings from the
 * params' extra map, checks the license and runs synthesis. The engine reports audio and text
 * positions through onAudioData and onProgress. These forward everything to the listener and, when
 * data is retained, store 1-based AudioChunk entries with cumulative byte end offsets, which
 * readers pull with nextChunk and map back to text progress with getByteOffset. Engine, handle,
 * data paths and license state are static, so every instance shares them. stop() and uninit() end
 * a run through the cancelled and working flags.
 */
package com.baidu.speechsynthesizer.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.baidu.speechsynthesizer.params.SynthesizerParams;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.baidu.speechsynthesizer.utility.Device;
import com.baidu.speechsynthesizer.utility.TtsConfig;
import com.baidu.speechsynthesizer.utility.report.LicenseUploadTask;
import com.baidu.speechsynthesizer.utility.report.StatProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Map;

/**
 * 离线合成器
 */
public class EmbeddedSynthesizer extends BaseDataBuffer implements
        EmbeddedSynthesizerEngine.AudioCallback,
        EmbeddedSynthesizerEngine.PositionCallback {
    /**
     * Shared engine instance. uninit sets it to null and initEngine recreates it; the worker
     * thread and checkLicense treat null as "released".
     */
    private static volatile EmbeddedSynthesizerEngine engine = new EmbeddedSynthesizerEngine();

    /**
     * Set on the first audio callback of a run and cleared again by reset().
     */
    private boolean hasAudio = false;
    /**
     * Key of the next chunk to store. Chunks are numbered from 1, so the most recently stored
     * chunk is always at dataIndex - 1.
     */
    private int dataIndex;
    /**
     * Latest text position from onProgress. It is stamped onto each new chunk and returned for
     * byte offsets past the end of the stored audio.
     */
    private int lastProgress;
    /**
     * Written by stop() on the caller's thread and read by the worker and by onAudioData, whose -1
     * return asks the engine to abort.
     */
    private volatile boolean cancelled = false;
    /**
     * True while the worker thread runs; stop() polls it until notifyError clears it.
     */
    private volatile boolean working = false;
    private Thread synthThread;

    /**
     * Guards the background license download started when verification returns -6.
     */
    private static boolean licenseFetchStarted = false;

    /**
     * Claimed under initLock so that a second concurrent init() returns 1007 instead of
     * initializing the native engine twice.
     */
    private static volatile boolean initializing = false;
    private static final Object initLock = new Object();
    /**
     * Set after a successful native init and cleared by uninit(). While it is false, reloadData
     * and the domain methods return 2002.
     */
    private static boolean engineInitialized = false;

    /**
     * When true, speak() opens a PCM dump file, onAudioData appends retained audio to it and the
     * worker closes it after synthesis.
     */
    private static boolean dumpAudio = false;
    private static FileOutputStream pcmOutput;


    /**
     * Requested model file paths. The static setters take effect on the next init(), which
     * compares them with the loaded paths below.
     */
    private static String textDataPath;
    private static String speechDataPath;

    /**
     * current data path
     */
    private static String loadedTextDataPath = null;
    /**
     * Paths actually handed to the engine. initEngine records them even when native init fails,
     * and init() updates each one only after its reload succeeds.
     */
    private static String loadedSpeechDataPath = null;

    /**
     * Caller-chosen license path. checkLicense replaces it with the default when it is null, when
     * the default file exists, or when it is not writable before a download.
     */
    private static String licensePath = null;
    /**
     * Computed once on the first checkLicense call, from the app data directory or, failing that,
     * external storage.
     */
    private static String defaultLicensePath = null;

    /**
     * prefixApplied decides whether the expiry prefix is prepended to the text and whether
     * reported positions are shifted back by its length.
     */
    private boolean streamable = true;
    private boolean prefixApplied = false;

    /**
     * Both are written only by checkLicense. licenseValid is false for a verify result of 0 to 999
     * and true for 1000 or more, when expiryPrefix carries the remaining days.
     */
    private static boolean licenseValid = true;
    private static String expiryPrefix = "";

    /**
     * Counts finished, uncancelled runs. Streaming runs prepend the prefix when this is a multiple
     * of 20.
     */
    private static int synthCount = 0;

    /**
     * A one-element array lets the native init write the engine handle back; element 0 is passed
     * to every later native call.
     */
    private static int[] engineHandle = new int[1];

    /**
     * The engine callbacks are registered through static setters on the engine class.
     */
    public EmbeddedSynthesizer(Context context, SynthesizerParams params) {
        super(context, params);

        EmbeddedSynthesizerEngine.setAudioCallback(this);
        EmbeddedSynthesizerEngine.setPositionCallback(this);
    }

    @Override
    public int getType() {
        return 1;
    }

    /**
     * initialize engine
     *
     * @param forceUpdate Force to reinitialize engine
     * @return initialize result
     */
    public int init(boolean forceUpdate) {
        // Takes one of three paths: first initialization; a forced full reinit through uninit()
        // and initEngine(); or, when already initialized, a reload of only the data files whose
        // requested path differs from the loaded one. Every return clears initializing again. The
        // flag is claimed inside initLock so that the test and the set happen as one step.
        synchronized (initLock) {
            if (initializing) {
                SpeechLogger.logE("some one other is initializing engine!");
                return 1007;
            } else {
                initializing = true;
            }
        }

        int ret = 0;

        initializing = true;

        if (!engineInitialized) {// 没有初始化引擎 直接初始化
            ret = initEngine();

            if (ret != 0) {
                initializing = false;
                return ret;
            }

            engineInitialized = true;
        } else {
            // uninit() calls stop(), which waits for any running worker, and then nulls the
            // engine, which initEngine recreates.
            if (forceUpdate) {
                uninit();

                ret = initEngine();

                if (ret != 0) {
                    initializing = false;
                    return ret;
                }

                engineInitialized = true;
            } else {
                // 已经初始化了 但是文件路径换了
                if (!loadedTextDataPath.equals(textDataPath) || !loadedSpeechDataPath.equals(speechDataPath)) {
                    // Each file is reloaded separately and its loaded path is updated only after
                    // success. If the speech file fails, the text change stays recorded and the
                    // next call retries only the speech file.
                    if (!loadedTextDataPath.equals(textDataPath)) {
                        SpeechLogger.logD("ReInit Embedded TTS Engine from "
                                + loadedTextDataPath + " to " + textDataPath);

                        ret = reloadData(textDataPath);
                        if (ret != 0) {
                            initializing = false;
                            return ret;
                        }
                        loadedTextDataPath = textDataPath;
                    }

                    if (!loadedSpeechDataPath.equals(speechDataPath)) {
                        SpeechLogger.logD("ReInit Embedded TTS Engine from "
                                + loadedSpeechDataPath + " to " + speechDataPath);

                        ret = reloadData(speechDataPath);
                        if (ret != 0) {
                            initializing = false;
                            return ret;
                        }
                        loadedSpeechDataPath = speechDataPath;
                    }
                }
            }
        }

        initializing = false;

        return 0;
    }

    /**
     * @return init result of embedded tts engine
     */
    private int initEngine() {
        // Must come before checkLicense, which returns 4 whenever the engine is null.
        if (engine == null) {
            engine = new EmbeddedSynthesizerEngine();
        }

        // The license is verified before native init; a nonzero result goes through mapErrorCode,
        // so 4 becomes 1008.
        try {
            /* authentication before init */
            int authRet = checkLicense(context);

            if (authRet != 0) {
                SpeechLogger.logE("bdTTSGetAuthorize failed!");
                return mapErrorCode(authRet);
            }

            SpeechLogger.logD("mTTSTextDataFilePath: " + textDataPath);
            // The native side takes C-style strings, so each path is passed as null-terminated
            // bytes.
            byte[] bdFileName = toNullTerminatedBytes(textDataPath);
            SpeechLogger.logD("mTTSSpeechDataFilePath: " + speechDataPath);
            byte[] cdFileName = toNullTerminatedBytes(speechDataPath);

            long time1 = System.currentTimeMillis();
            // On success, the native call writes the new handle into engineHandle[0].
            int ret = EmbeddedSynthesizerEngine.bdTTSEngineInit(bdFileName, cdFileName, engineHandle);
            long time2 = System.currentTimeMillis();

            long timeToInit = time2 - time1;
            SpeechLogger.logD("Init time is: " + timeToInit + "ms");

            /* store last data path */
            loadedTextDataPath = textDataPath;
            // Recorded before the result is checked, so a failed init still updates the loaded
            // paths.
            loadedSpeechDataPath = speechDataPath;

            if (ret != 0) {
                SpeechLogger.logE("bdTTSEngineInit failed!");
                return EmbeddedSynthesizerEngine.toErrorCode(ret);
            }
        } catch (UnsatisfiedLinkError e) {
            // A missing native method surfaces as UnsatisfiedLinkError and is reported as 2014.
            e.printStackTrace();
            return 2014;
        }

        return 0;
    }

    /**
     * reload model data
     *
     * @param dataFilePath new data file path
     * @return reload result
     */
    public int reloadData(String dataFilePath) {
        // Requires an initialized engine and rechecks the license on every reload before handing
        // the new file to the existing handle.
        if (!engineInitialized) {
            return 2002;
        }

        int authRet = checkLicense(context);

        if (authRet != 0) {
            SpeechLogger.logE("bdTTSGetAuthorize failed!");
            return mapErrorCode(authRet);
        }

        SpeechLogger.logD("dataFilePath: " + dataFilePath);
        byte[] fileName = toNullTerminatedBytes(dataFilePath);

        try {
            int ret = EmbeddedSynthesizerEngine.bdTTSReInitData(fileName, engineHandle[0]);
            if (ret != 0) {
                SpeechLogger.logE("bdTTSReInitData failed!");
                return EmbeddedSynthesizerEngine.toErrorCode(ret);
            }
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return 2014;
        }

        SpeechLogger.logD("bdTTSReInitData success");

        return 0;
    }

    /**
     * Encodes with the platform default charset and appends one zero byte. For example, "ab"
     * becomes {97, 98, 0}, and null is treated as "" and becomes just {0}.
     */
    private byte[] toNullTerminatedBytes(String source) {
        if (source == null) {
            source = "";
        }

        byte[] strBytes = source.getBytes();
        byte[] array = new byte[1];
        array[0] = 0;
        byte[] result = new byte[strBytes.length + 1];
        System.arraycopy(strBytes, 0, result, 0, strBytes.length);
        System.arraycopy(array, 0, result, strBytes.length, array.length);

        return result;
    }

    /**
     * map authentication error code
     * @param authRet authentication result
     * @return error code
     */
    private int mapErrorCode(int authRet) {
        // Translates checkLicense results: 1 to 1002, 2 to 1001, 3 to 1003, 4 to 1008, anything
        // else to -1. Callers only pass nonzero values here.
        int errorCode = -1;
        switch (authRet) {
            case 1:
                errorCode = 1002;
                break;
            case 2:
                errorCode = 1001;
                break;
            case 3:
                errorCode = 1003;
                break;
            case 4:
                errorCode = 1008;
                break;
            default:
                break;
        }
        return errorCode;
    }

    /**
     * initialize domain data
     * @param domainName domain 名称
     * @return initialization result
     */
    public int initDomainData(String domainName) {
        // Loads domain data named by domainName into the current handle. It needs an initialized
        // engine, otherwise it returns 2002; native failures go through toErrorCode.
        if (!engineInitialized) {
            return 2002;
        }

        byte[] domain = toNullTerminatedBytes(domainName);

        try {
            int ret = EmbeddedSynthesizerEngine.bdTTSDomainDataInit(domain, engineHandle[0]);
            if (ret != 0) {
                SpeechLogger.logE("bdTTSDomainDataInit failed!");
                return EmbeddedSynthesizerEngine.toErrorCode(ret);
            }
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return 2014;
        }

        SpeechLogger.logD("bdTTSDomainDataInit success");

        return 0;
    }

    /**
     * uninitialize domain data
     * @return uninitialize result
     */
    public int uninitDomainData() {
        // Releases domain data from the current handle, with the same 2002 and 2014 rules as
        // initDomainData.
        if (!engineInitialized) {
            return 2002;
        }

        try {
            int ret = EmbeddedSynthesizerEngine.bdTTSDomainDataUninit(engineHandle[0]);
            if (ret != 0) {
                SpeechLogger.logE("bdTTSDomainDataUninit failed!");
                return EmbeddedSynthesizerEngine.toErrorCode(ret);
            }
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return 2014;
        }

        SpeechLogger.logD("bdTTSDomainDataUninit success");

        return 0;
    }

    @Override
    protected void reset() {
        // Called by speak() before the worker starts. Restarting dataIndex at 1 makes the first
        // stored chunk's endOffset equal its own length.
        hasAudio = false;
        cancelled = false;
        dataIndex = 1;
        lastProgress = 0;
        super.reset();
    }

    @Override
    public void stop() {
        // Sets cancelled, which onAudioData turns into a -1 return, then polls working every 100
        // ms. If nothing is running, it returns after one sleep. An interrupt returns at once
        // without waiting. cancelled stays set until the next reset().
        SpeechLogger.logD("cancel engine...");

        cancelled = true;

        do {
            try {
                Thread.sleep(100);
                SpeechLogger.logD("wait engine...");
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }

            SpeechLogger.logD("isWorking: " + (working ? "true" : "false"));
        } while (working);

        SpeechLogger.logD("engine canceled!");
    }

    /**
     * Takes effect on the next init(); a change after initialization makes init(false) reload that
     * file.
     */
    public static void setTextDataPath(String textDataPath) {
        EmbeddedSynthesizer.textDataPath = textDataPath;
    }

    public static void setSpeechDataPath(String speechDataPath) {
        EmbeddedSynthesizer.speechDataPath = speechDataPath;
    }

    /**
     * set license file path
     *
     * @param licensePath license file path
     */
    public static void setLicensePath(String licensePath) {
        // checkLicense may still override this with the default path.
        EmbeddedSynthesizer.licensePath = licensePath;
    }

    @Override
    public void speak(final String text, boolean streamable) {

        // Prepares the per-run flags, resets the buffer and starts a worker thread. The outcome is
        // reported through notifyError rather than returned.
        this.streamable = streamable;

        if (this.streamable) {
            // For example, synthCount 0 or 20 applies the prefix, while 7 does not; non-streaming
            // runs never apply it.
            prefixApplied = (synthCount % 20 == 0);
        } else {
            prefixApplied = false;
        }

        // The dump file is deleted and reopened for append, so each run starts with an empty file.
        if (dumpAudio) {
            try {
                String file = Environment.getExternalStorageDirectory() + "/tts/" + "tts.pcm";
                new File(file).delete();
                pcmOutput = new FileOutputStream(file, true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Runs before the thread starts, so callbacks of the new run see cancelled false and
        // dataIndex 1.
        reset();

        synthThread = new Thread(new Runnable() {
            @Override
            public void run() {
                SpeechLogger.logD("synthesizeThread priority is: " + Thread.currentThread().getPriority());
                working = true;

                // Lazily initializes the engine, or reloads changed data paths, on the worker
                // thread. It returns 1007 if another init is in progress.
                int ret = init(false);
                if (ret != 0) {
                    notifyError(ret);
                    return;
                }

                // Holds the same monitor that uninit() uses, so the engine cannot be released
                // while parameters are being set.
                synchronized (EmbeddedSynthesizer.this) {
                    if (engine == null) {
                        SpeechLogger.logE("mSOSynthesizer released!");
                        notifyError(5);
                        return;
                    }

                    try {

                        // Per the log messages, parameter ids 0 and 18 select callback output for
                        // audio and positions; either failing ends the run.
                        int status = EmbeddedSynthesizerEngine.bdTTSSetParam(engineHandle[0], 0, 0);
                        if (status != 0) {
                            SpeechLogger.logE("bdTTSSetParam(callback_output) failed!");
                            notifyError(EmbeddedSynthesizerEngine.toErrorCode(status));
                            return;
                        }

                        status = EmbeddedSynthesizerEngine.bdTTSSetParam(engineHandle[0], 18, 0);
                        if (status != 0) {
                            SpeechLogger.logE("bdTTSSetParam(callback_tts_position_output) failed!");
                            notifyError(EmbeddedSynthesizerEngine.toErrorCode(status));
                            return;
                        }

                        // Each value is parsed as an int first, then as a float; values that are
                        // neither are logged and skipped. Only vol, spd and pit can send a float,
                        // so "5.5" for spd goes through bdTTSSetParamFloat. The other recognised
                        // keys always send iVal.
                        if (params != null) {
                            for (Map.Entry<String, String> entry : params.getExtraParams().entrySet()) {

                                String value = entry.getValue();
                                boolean bInteger = true;
                                int iVal = 0;
                                float fVal = 0;
                                try {
                                    iVal = Integer.parseInt(value);
                                } catch (Exception e) {
                                    try {
                                        fVal = Float.parseFloat(value);
                                        bInteger = false;
                                    } catch (Exception e1) {
                                        SpeechLogger.logE("param " + entry.getKey() + " invalid!");
                                        continue;
                                    }
                                }

                                int setRet = -1;
                                if (entry.getKey().equals("vol")) {
                                    if (bInteger) {
                                        setRet = EmbeddedSynthesizerEngine.bdTTSSetParam(engineHandle[0], 5, iVal);
                                    } else {
                                        setRet = EmbeddedSynthesizerEngine.bdTTSSetParamFloat(engineHandle[0], 5, fVal);
                                    }
                                } else if (entry.getKey().equals("spd")) {
                                    if (bInteger) {
                                        setRet = EmbeddedSynthesizerEngine.bdTTSSetParam(engineHandle[0], 6, iVal);
                                    } else {
                                        setRet = EmbeddedSynthesizerEngine.bdTTSSetParamFloat(engineHandle[0], 6, fVal);
                                    }
                                } else if (entry.getKey().equals("pit")) {
                                    if (bInteger) {
                                        setRet = EmbeddedSynthesizerEngine.bdTTSSetParam(engineHandle[0], 7, iVal);
                                    } else {
                                        setRet = EmbeddedSynthesizerEngine.bdTTSSetParamFloat(engineHandle[0], 7, fVal);
                                    }
                                } else if (entry.getKey().equals("tts_vocoder_optimization")) {
                                    setRet = EmbeddedSynthesizerEngine.bdTTSSetParam(engineHandle[0], 17, iVal);
                                } else if (entry.getKey().equals("sample_rate")) {
                                    setRet = EmbeddedSynthesizerEngine.bdTTSSetParam(engineHandle[0], 19, iVal);
                                } else if (entry.getKey().equals("custom_synth")) {
                                    setRet = EmbeddedSynthesizerEngine.bdTTSSetParam(engineHandle[0], 20, iVal);
                                } else if (entry.getKey().equals("open_xml")) {
                                    setRet = EmbeddedSynthesizerEngine.bdTTSSetParam(engineHandle[0], 9, iVal);
                                } else {
                                    // Unrecognised keys, tts_thread_priority among them, are
                                    // skipped without a native call.
                                    continue;
                                }

                                if (setRet != 0) {
                                    SpeechLogger.logE("bdTTSSetParam: " + entry.getKey()
                                            + " failed! ret = " + setRet);
                                } else {
                                    SpeechLogger.logD("bdTTSSetParam: "
                                            + entry.getKey() + " = " + iVal);
                                }
                            }
                        }
                    } catch (UnsatisfiedLinkError uple) {
                        // Only logged: the run continues to the license check, where a missing
                        // native method raises another UnsatisfiedLinkError that is caught below
                        // and reported as 2014.
                        SpeechLogger.logE("UnsatisfiedLinkError occured! cannot recover.");
                    }
                }

                int authRet;
                try {
                    // Rechecked right before synthesis; this also refreshes licenseValid and
                    // expiryPrefix, which the prefix decision below reads.
                    authRet = checkLicense(context);
                    if (authRet != 0) {
                        SpeechLogger.logE("bdTTSGetAuthorize failed!");
                        int errorCode = mapErrorCode(authRet);
                        notifyError(errorCode);
                        return;
                    }

                    // Returns code 5, which notifyError marks complete without telling the
                    // listener.
                    if (cancelled) {
                        notifyError(5);
                        return;
                    }

                    String textToSynth = text;
                    // When prepended, onProgress and getByteOffset subtract the prefix length, so
                    // the positions reported match the caller's own text.
                    if (prefixApplied && licenseValid && expiryPrefix.length() >= 0) {
                        textToSynth = expiryPrefix + textToSynth;
                    }

                    SpeechLogger.logD("engine start synthesis text: " + textToSynth);

                    synchronized (EmbeddedSynthesizer.this) {
                        if (engine == null) {
                            SpeechLogger.logE("mSOSynthesizer released!");
                            notifyError(5);
                            return;
                        }
                        // The engine receives GBK-encoded bytes. Audio and positions arrive
                        // through onAudioData and onProgress.
                        ret = EmbeddedSynthesizerEngine.bdTTSSynthesis(engineHandle[0], textToSynth.getBytes("gbk"),
                                textToSynth.getBytes("gbk").length);
                    }

                    if (ret != 0) {
                        SpeechLogger.logE("bdTTSSessionSynthesis failed!");
                        notifyError(EmbeddedSynthesizerEngine.toErrorCode(ret));
                        return;
                    }

                    if (dumpAudio) {
                        try {
                            pcmOutput.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Only an uncancelled success counts toward synthCount and reports 0 to the
                    // listener.
                    if (!cancelled) {
                        ++synthCount;
                        notifyError(0);
                    } else {
                        notifyError(5);
                    }
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    notifyError(2013);
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                    notifyError(2014);
                }
            }
        });

        // Starts at 5. If tts_thread_priority is absent, Map.get yields null, and parseInt throws
        // NumberFormatException for it, so the default stays.
        int threadPriority = 5;

        if (params != null) {
            try {
                threadPriority = Integer.parseInt(params.getExtraParams().get("tts_thread_priority"));
            } catch (NumberFormatException e) {
                SpeechLogger.logE("param tts_thread_priority invalid!");
            }
        }

        try {
            // Values outside Thread.MIN_PRIORITY..MAX_PRIORITY, such as 11, throw and are only
            // logged; the thread then keeps the priority it inherited.
            synthThread.setPriority(threadPriority);
        } catch (IllegalArgumentException e) {
            SpeechLogger.logE("setPriority should in [" + Thread.MIN_PRIORITY + ", "
                    + Thread.MAX_PRIORITY + "]");
        }

        synthThread.start();
    }

    /**
     * notify engine that the synthesis process finished
     *
     * @param errorCode engine error code
     */
    private void notifyError(int errorCode) {
        // Every way the synthesis thread ends passes through here, so working is cleared and the
        // buffer is marked complete even on errors, after the listener has held an error for the
        // player. Code 5 marks cancellation or release and is not reported to the listener.
        working = false;

        SpeechLogger.logD("isWorking: " + (working ? "true" : "false"));

        SpeechLogger.logD("engine exit with error: " + errorCode);

        if (errorCode != 5) {
            listener.onSynthesizeFinish(this, errorCode);
        }

        setComplete(true);
    }

    /**
     * @return license valid
     */
    public static boolean isLicenseValid() {
        return licenseValid;
    }

    /**
     * @return prefix of synthesized text to add
     */
    public static String getExpiryPrefix() {
        return expiryPrefix;
    }

    /**
     * check license
     *
     * @param context application context
     * @return TTS authentication result
     */
    public static synchronized int checkLicense(final Context context) {
        // Static and synchronized, so one caller at a time updates the shared license path and
        // license state. Returns 0 when synthesis may go ahead. It returns 4 when the engine is
        // released, 2 when a download fails and 1 when verification fails; callers map these
        // through mapErrorCode.
        if (engine == null) {
            return 4;
        }

        // Falls back to external storage only if the package cannot be looked up.
        if (defaultLicensePath == null) {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            ApplicationInfo info;

            try {
                info = pm.getPackageInfo(packageName, 0).applicationInfo;
                defaultLicensePath = info.dataDir + "/" + "baidu_tts_licence.dat";
            } catch (PackageManager.NameNotFoundException e) {
                defaultLicensePath = Environment.getExternalStorageDirectory() + "/baidu/tts/"
                        + "baidu_tts_licence.dat";
                SpeechLogger
                        .logW("Error package name not found " + e);
            }
        }

        /*
         * no license path is set or the default license file exists: use
         * the default path instead
         */
        if (licensePath == null || new File(defaultLicensePath).exists()) {
            licensePath = defaultLicensePath;
            SpeechLogger.logD("using default license path: " + defaultLicensePath);
        }

        SpeechLogger.logD("mTTSLicenseFilePath: " + licensePath);

        int authRet = -1;

        final String cuid = Device.getDeviceID(context);

        // Without a license file, one is downloaded first; a negative download result clears the
        // prefix and returns 2.
        if (!new File(licensePath).exists()) {
            String stat = StatProvider.getStat(context, null);
            int getLicenseStatus = EmbeddedSynthesizerEngine.bdTTSGetLicense(context, SynthesizerParams.getSessionId(), cuid,
                    stat, TtsConfig.extraParams, licensePath);
            SpeechLogger.logD("bdTTSGetLicense ret " + getLicenseStatus);
            SpeechLogger.logV("cuid: " + cuid + ", stat: " + stat);
            if (getLicenseStatus < 0) {
                expiryPrefix = "";
                return 2;
            }
        }

        // The native verify call fills this buffer with an app id followed by the marker "end".
        byte[] appIdBuf = new byte[32];

        SpeechLogger.logD("bdTTSVerifyLicense: " + context + ", cuid: " + cuid + ", license: "
                + licensePath + ", appID len: " + appIdBuf.length);

        authRet = EmbeddedSynthesizerEngine.bdTTSVerifyLicense(context, SynthesizerParams.getSessionId(), cuid,
                licensePath, appIdBuf);

        // The text before "end" is sent through LicenseUploadTask. For example, a buffer reading
        // "12345end" uploads "12345"; without the marker nothing is uploaded.
        String appIdStr = new String(appIdBuf);
        if (appIdStr != null) {
            int appIdEnd = appIdStr.indexOf("end");
            if (appIdEnd != -1) {
                String appId = appIdStr.substring(0, appIdEnd);
                new LicenseUploadTask(context, appId).start();
            }
        }

        SpeechLogger.logD("bdTTSVerifyLicense authRet " + authRet);
        SpeechLogger.logV("appIdStr: " + appIdStr);

        // Non-negative results all succeed. A result of 1000 or more means the prefix shows
        // authRet - 1000 days, so 1030 gives 30. A result of 0 to 999 marks licenseValid false and
        // clears the prefix.
        if (authRet >= 0) {
            if (authRet < 1000) {
                licenseValid = false;
                expiryPrefix = "";
            } else {
                licenseValid = true;
                expiryPrefix = String.format(Locale.US, "百度语音试用服务%d天后到期，", (authRet - 1000));
            }
            return 0;
        } else if (authRet == -6) {
            if (!licenseFetchStarted) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String stat = StatProvider.getStat(context, null).toString();
                        // An unwritable custom path is swapped for the default before downloading
                        // into it.
                        if (!new File(licensePath).canWrite()) {
                            licensePath = defaultLicensePath;
                            SpeechLogger.logD("using default license path: " + defaultLicensePath);
                        }
                        int getLicenseStatus = EmbeddedSynthesizerEngine.bdTTSGetLicense(context,
                                SynthesizerParams.getSessionId(), cuid, stat, TtsConfig.extraParams, licensePath);
                        SpeechLogger.logD("bdTTSGetLicense ret = " + getLicenseStatus);
                        SpeechLogger.logV("cuid: " + cuid + ", stat: " + stat);

                        if (getLicenseStatus > 0) {
                            licenseFetchStarted = true;
                        }
                    }
                }).start();
            }
            return 0;
        } else if (authRet == -5 || authRet == -10) {
            SpeechLogger.logD("license expired, try get new one...");
            String stat = StatProvider.getStat(context, null).toString();
            if (!new File(licensePath).canWrite()) {
                licensePath = defaultLicensePath;
                SpeechLogger.logD("using default license path: " + defaultLicensePath);
            }
            int getLicenseStatus = EmbeddedSynthesizerEngine.bdTTSGetLicense(context, SynthesizerParams.getSessionId(), cuid,
                    stat, TtsConfig.extraParams, licensePath);
            SpeechLogger.logD("bdTTSGetLicense ret = " + getLicenseStatus);
            SpeechLogger.logV("cuid: " + cuid + ", stat: " + stat);
            if (getLicenseStatus > 0) {
                authRet = EmbeddedSynthesizerEngine.bdTTSVerifyLicense(context, SynthesizerParams.getSessionId(),
                        cuid, licensePath, appIdBuf);
                SpeechLogger.logD("bdTTSVerifyLicense ret = " + authRet);

                if (authRet >= 0) {
                    if (authRet < 1000) {
                        licenseValid = false;
                        expiryPrefix = "";
                    } else {
                        licenseValid = true;
                        expiryPrefix = String.format(Locale.US, "百度语音试用服务%d天后到期，", (authRet - 1000));
                    }
                    return 0;
                }

                expiryPrefix = "百度语音试用服务已经到期，请及时更新授权，";
                return 1;
            }

            expiryPrefix = "百度语音试用服务已经到期，请及时更新授权，";
            return 2;
        }

        // Any other negative verify result returns 1, which callers turn into 1002.
        expiryPrefix = "百度语音试用服务已经到期，请及时更新授权，";
        return 1;
    }

    /***
     * {@inheritDoc}
     */
    @Override
    public int onAudioData(byte[] data) {
        // Called by the engine for each audio block. The listener receives every block, while
        // chunks are stored only when retainData is set. Returning -1 after stop() asks the engine
        // to abort.
        SpeechLogger.logV("new_audio_data_callback: " + data.length);

        if (!hasAudio) {
            hasAudio = true;
        }

        // notify listener
        listener.onDataArrive(this, data, false);

        // store data
        if (retainData) {
            if (dumpAudio) {
                try {
                    pcmOutput.write(data);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            AudioChunk chunk = new AudioChunk();
            chunk.data = data;
            chunk.index = dataIndex;
            chunk.progress = lastProgress;

            if (dataIndex == 1) {
                chunk.endOffset = data.length;
            } else {
                // End offsets are cumulative: blocks of 320 and 640 bytes give chunks ending at
                // 320 and 960.
                chunk.endOffset = chunks.get(dataIndex - 1).endOffset + data.length;
            }

            storeChunk(chunk);

            ++dataIndex;
        }

        return (cancelled ? -1 : 0);
    }

    /***
     * {@inheritDoc}
     */
    @Override
    public int onProgress(int position) {
        // The position is saved for later chunks and also written onto the most recently stored
        // chunk.
        SpeechLogger.logV("new_progress_callback: " + position);

        lastProgress = position;
        if (retainData) {
            AudioChunk chunk = chunks.get(dataIndex - 1);
            if (chunk != null) {
                chunk.progress = position;
            }
        }

        // Removes the prepended prefix. With a prefix of length 12, position 15 becomes 3, and any
        // position up to 12 becomes 0.
        if (prefixApplied && licenseValid && expiryPrefix.length() > 0) {
            if (position <= expiryPrefix.length()) {
                position = 0;
            } else {
                position -= expiryPrefix.length();
            }
        }

        // notify listener
        listener.onBufferProgress(this, position);

        return 0;
    }

    /**
     * store audio chunk
     *
     * @param chunk audio chunk will be stored
     */
    public void storeChunk(AudioChunk chunk) {
        // Locks the same chunks monitor as nextChunk, so the callback thread and the reader never
        // interleave. Chunks are keyed by the absolute value of their index.
        synchronized (chunks) {
            chunks.put(Math.abs(chunk.index), chunk);
            SpeechLogger.logV("received data length: " + chunk.data.length);
        }
    }

    /**
     * Maps a byte offset to text progress by linear interpolation between chunk end offsets,
     * searching downward from chunk iteratorPosFlag. Example: chunk 1 ends at 320 with progress 2
     * and chunk 2 ends at 960 with progress 6. Offset 640 from flag 2 gives 2 + 320 * 4 / 640 = 4,
     * and offset 160 from flag 1 gives 160 * 2 / 320 = 1. Integer division truncates.
     */
    public int interpolateProgress(int iteratorPosFlag, int byteOffset) {
        if (byteOffset <= 0) {
            return 0;
        }

        /* byteOffset at or past the end of the last chunk: use the last reported progress */
        if (byteOffset >= chunks.get(dataIndex - 1).endOffset) {
            return lastProgress;
        }

        int prevIndex = 0; // last chunk ending before byteOffset

        // Stops at the first chunk ending at or before byteOffset; an exact match returns that
        // chunk's stored progress directly.
        for (int processing = iteratorPosFlag; processing >= 1; --processing) {
            if (chunks.get(processing).endOffset == byteOffset) {
                return chunks.get(processing).progress;
            }
            if (chunks.get(processing).endOffset < byteOffset) {
                prevIndex = processing;
                break;
            }
        }

        if (prevIndex == 0) { // interpolate from the start of the audio
            AudioChunk next = chunks.get(prevIndex + 1);
            return 0 + (byteOffset - 0) * (next.progress - 0) / (next.endOffset - 0);
        }

        // interpolate between the neighbouring chunks
        AudioChunk prev = chunks.get(prevIndex);
        AudioChunk next = chunks.get(prevIndex + 1);
        return prev.progress + ((byteOffset - prev.endOffset) * (next.progress - prev.progress)
                / (next.endOffset - prev.endOffset));
    }

    /***
     * {@inheritDoc}
     */
    @Override
    public int getByteOffset(int iteratorPosFlag, int byteOffset) {
        // Returns a text position, not a byte offset: interpolated progress with the same prefix
        // shift as onProgress.
        int progress = interpolateProgress(iteratorPosFlag, byteOffset);
        if (prefixApplied && licenseValid && expiryPrefix.length() > 0) {
            if (progress <= expiryPrefix.length()) {
                progress = 0;
            } else {
                progress -= expiryPrefix.length();
            }
        }

        return progress;
    }

    /***
     * {@inheritDoc}
     */
    @Override
    public boolean isFinished() {
        // complete is set by notifyError, so this holds only after the run has ended and every
        // stored chunk has been read.
        if (complete && (readIndex >= chunks.size())) {
            return true;
        } else {
            return false;
        }
    }

    /***
     * {@inheritDoc}
     */
    @Override
    public AudioChunk nextChunk() {
        // readIndex counts the chunks already read; since keys start at 1, the next chunk is at
        // readIndex + 1.
        synchronized (chunks) {
            if (!hasNext()) {
                return null;
            } else {
                AudioChunk chunk = chunks.get(readIndex + 1);
                ++readIndex;

                return chunk;
            }
        }
    }

    /**
     * uninitialize embedded tts engine
     */
    public void uninit() {
        // Stops the worker first, so the native engine is not released mid-synthesis. Holding this
        // object's monitor keeps the worker's guarded sections out. The state is cleared even if
        // the native uninit fails, and checkLicense returns 4 until initEngine recreates the
        // engine.
        stop();

        if (engineInitialized) {
            synchronized (this) {
                long time1 = System.currentTimeMillis();
                /* free engine resource */
                try {
                    int ret = EmbeddedSynthesizerEngine.bdTTSEngineUninit(engineHandle[0]);
                    if (ret != 0) {
                        SpeechLogger.logW("bdTTSEngineUninit ret = " + ret);
                    }
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                }
                long time2 = System.currentTimeMillis();

                long timeToUninit = time2 - time1;
                SpeechLogger.logD("UnInit time is: " + timeToUninit + "ms");
                engineInitialized = false;
                engine = null;
            }
        }
    }
}
