/*
 * Runs text-to-speech through an embedded native engine, using one background thread for each
 * speak() call and turning the engine's audio and position callbacks into stored AudioChunks and
 * listener events. The engine handle, the init flags, the data and license paths and the license
 * state are static, so all instances share them. The synthesis thread calls initEngine, sets
 * engine parameters, checks the license again, synthesizes, then ends through finishWithError.
 * Readers use nextChunk and isFinished to drain the chunks, and getByteOffset to map an audio byte
 * position back to a character position. stop() sets cancelled and polls working; release() stops
 * and then uninitializes the shared engine.
 */
package com.baidu.speechsynthesizer.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.baidu.speechsynthesizer.params.SynthesizerParams;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Map;

public class EmbeddedTtsSynthesizer extends BaseDataBuffer implements EmbeddedSynthesizerEngine.AudioCallback, EmbeddedSynthesizerEngine.PositionCallback {
    // 已收到音频数据
    private boolean hasReceivedAudio = false;
    
    /**
     * Shared by all instances. release() sets it to null and initEngineCore recreates it; the
     * synthesis thread and checkLicense treat null as "released".
     */
    private static volatile EmbeddedSynthesizerEngine engine=new EmbeddedSynthesizerEngine();
    
    // 已发出cancel, 不一定处于工作状态
    private volatile boolean cancelled=false;
    /**
     * Set true when the synthesis thread starts and false only in finishWithError; stop() polls
     * it.
     */
    private volatile boolean working = false;
    // 后台线程已获取到新license
    private static boolean licenseFetched = false;

    // 正在初始化
    private static volatile boolean initializing = false;
    /**
     * Guards only the test-and-set of initializing; the loading work in initEngine runs outside
     * this lock.
     */
    private static final Object initLock = new Object();
    // 引擎已初始化
    private static boolean initialized = false;
    // 是否把pcm保存到文件
    private static boolean savePcm=false;
    /**
     * Opened by speak() when savePcm is set, written in onAudioData and closed once bdTTSSynthesis
     * has returned successfully.
     */
    private static FileOutputStream pcmStream;
    
    /**
     * Requested data paths set through the static setters; they only take effect at the next
     * initEngine call.
     */
    private static String textDataPath;
    private static String speechDataPath;
    
    /**
     * Paths the engine was last loaded with; initEngine compares them with the requested paths to
     * decide which files to reload.
     */
    private static String initTextDataPath=null;
    private static String initSpeechDataPath=null;

    /**
     * License file in use. checkLicense replaces it with defaultLicensePath when it is null, when
     * the default file exists, or when it is not writable before a fetch.
     */
    private static String licensePath=null;

    /**
     * Computed once by checkLicense, from the app data directory or, if the package lookup fails,
     * from external storage.
     */
    private static String defaultLicensePath=null;

    private String text;
    
    /**
     * Key for the next stored chunk. reset() sets it to 1, so chunk keys run 1, 2, 3, ... and
     * segmentIndex-1 is the newest chunk.
     */
    private int segmentIndex;
    private boolean sentenceStart=true;
    /**
     * Whether licenseMessage was prepended for this run; onProgress and getByteOffset subtract its
     * length only when this is set.
     */
    private boolean prefixEnabled=false;
    private static boolean licenseValid=true;
    private static String licenseMessage="";
    /**
     * Counts runs that completed without cancel or error; speak() enables the prefix at sentence
     * start when it is 0, 20, 40, and so on.
     */
    private static int synthCount=0;

    /**
     * Latest raw text position from the engine, counting any prefix; reset() clears it.
     */
    private int lastProgress;
    
    /**
     * One-element array that bdTTSEngineInit fills with the engine handle; later native calls pass
     * engineHandle[0].
     */
    private static int[] engineHandle = new int[1];
    
    private Thread synthThread;
    
    /**
     * Passes this instance to the engine's static callback setters, so the engine's audio and
     * position callbacks are delivered to the instance constructed last.
     */
    public EmbeddedTtsSynthesizer(Context context, DataListener listener, SynthesizerParams params) {
        super(context, params);
        setListener(listener);
        EmbeddedSynthesizerEngine.setAudioCallback(this);
        EmbeddedSynthesizerEngine.setPositionCallback(this);
    }
    
    @Override
    public int getType() {
        return 1;
    }

    // 从类变量设置所有参数，每次合成前都调用
    public int initEngine(boolean forceNew) { 
        // Returns 0 or an error code. On the first call it runs a full init; with forceNew it
        // releases and runs a full init; otherwise it reloads only data files whose path changed.
        // A concurrent call gets 1007 at once instead of waiting, and every exit clears
        // initializing.
        synchronized (initLock) {
            if(initializing) {
                SpeechLogger.logE("some one other is initializing engine!");
                return 1007;
            }
            initializing=true;
        }
        int ret;

        initializing=true;
        if(!initialized) {
            ret = initEngineCore();
            if(ret!=0){
                initializing=false;
                return ret;
            }
            initialized=true;
        }
        else {
            if(forceNew) {
                // release() uninitializes the engine and sets engine to null, so initEngineCore
                // creates a new one.
                release();
                ret = initEngineCore();
                if(ret!=0){
                    initializing=false;
                    return ret;
                }
                initialized=true;
            }
            else {
                // Without forceNew, only a data file whose path changed is reloaded. A failed
                // reload is returned and leaves the recorded path unchanged, so the next call
                // tries again.
                if (!initTextDataPath.equals(textDataPath) || !initSpeechDataPath.equals(speechDataPath)) {
                    if(!initTextDataPath.equals(textDataPath)) {
                        SpeechLogger.logD("ReInit Embedded TTS Engine from "+initTextDataPath+" to "+textDataPath);
                        ret=reinitData(textDataPath);
                        if(ret!=0) {
                            initializing=false;
                            return ret;
                        }
                        initTextDataPath=textDataPath;
                    }
                    if(!initSpeechDataPath.equals(speechDataPath)) {
                        SpeechLogger.logD("ReInit Embedded TTS Engine from "+initSpeechDataPath+" to "+speechDataPath);
                        ret=reinitData(speechDataPath);
                        if(ret!=0) {
                            initializing=false;
                            return ret;
                        }
                        initSpeechDataPath=speechDataPath;
                    }
                }
            }
        }

        initializing=false;
        return 0;
    }

    /**
     * Creates the engine if needed, checks the license, then loads both data files through the
     * native init. Returns 0, a mapped license or engine error, or 2014 when the native library
     * cannot be linked.
     */
    private int initEngineCore() {
        if(engine==null) {
            engine=new EmbeddedSynthesizerEngine();
        }
        try {
            int ret=checkLicense(context);
            if (ret != 0) {
                SpeechLogger.logE("bdTTSGetAuthorize failed!");
                ret=mapAuthorizeError(ret);
                return ret;
            }

            SpeechLogger.logD("mTTSTextDataFilePath: "+textDataPath);
            // textDataPath and speechDataPath must be set before this call, because
            // toNullTerminatedBytes calls getBytes on them.
            byte[] bytesTextDataFilePath = toNullTerminatedBytes(textDataPath);
            SpeechLogger.logD("mTTSSpeechDataFilePath: "+speechDataPath);
            byte[] bytesSpeechDataFilePath = toNullTerminatedBytes(speechDataPath);

            long startTime = System.currentTimeMillis();
            ret = EmbeddedSynthesizerEngine.bdTTSEngineInit(bytesTextDataFilePath, bytesSpeechDataFilePath, engineHandle);
            long initTime = System.currentTimeMillis() - startTime;
            SpeechLogger.logD("Init time is: "+initTime+"ms");
            // The paths are recorded before the result is checked, but initialized stays false on
            // failure, so the next initEngine again runs a full init.
            initTextDataPath=textDataPath;
            initSpeechDataPath=speechDataPath;
            if (ret != 0) {
                SpeechLogger.logE("bdTTSEngineInit failed!");
                ret=EmbeddedSynthesizerEngine.toErrorCode(ret);
                return ret;
            }
        } catch (UnsatisfiedLinkError e){
            e.printStackTrace();
            return 2014;
        }
        return 0;
    }

    // 重新设置数据
    public int reinitData(String path) {
        if(!initialized){
            return 2002;
        }
        int ret=checkLicense(context);
        if(ret!=0){
            SpeechLogger.logE("bdTTSGetAuthorize failed!");
            ret=mapAuthorizeError(ret);
            return ret;
        }
        SpeechLogger.logD("dataFilePath: "+path);
        byte[] bytesDataFilePath = toNullTerminatedBytes(path);
        
        try {
            int r=EmbeddedSynthesizerEngine.bdTTSReInitData(bytesDataFilePath, engineHandle[0]);
            if (r != 0) {
                SpeechLogger.logE("bdTTSReInitData failed!");
                ret=EmbeddedSynthesizerEngine.toErrorCode(r);
                return ret;
            }
        } catch (UnsatisfiedLinkError e){
            e.printStackTrace();
            return 2014;
        }
        SpeechLogger.logD("bdTTSReInitData success");
        return 0;
    }

    /**
     * Encodes with the platform default charset and appends a 0 byte for the native side; for
     * example "ab" becomes the three bytes 'a', 'b', 0.
     */
    private byte[] toNullTerminatedBytes(String s) {
        byte[] t=s.getBytes();
        byte[] term=new byte[1];
        term[0]=0;
        byte[] r=new byte[t.length+1];
        System.arraycopy(t, 0, r, 0, t.length);
        System.arraycopy(term, 0, r, t.length, term.length);
        return r;
    }
    
    /**
     * Translates checkLicense's nonzero results into SDK error codes. Any other value, 0 included,
     * becomes -1, so callers use it only after a nonzero check. Of the mapped inputs, checkLicense
     * here returns 1, 2 and 4.
     */
    private int mapAuthorizeError(int ret) {
        switch(ret) {
            case 1:
                ret= 1002;
                break;
            case 2:
                ret= 1001;
                break;
            case 3:
                ret= 1003;
                break;
            case 4:
                ret= 1008;
                break;
            default:
                ret = -1;
                break;
        }
        return ret;
    }
    
    @Override
    protected void reset() {
        hasReceivedAudio = false;
        cancelled = false;
        segmentIndex = 1;
        lastProgress = 0;
        super.reset();
    }

    @Override
    public void stop() {
        SpeechLogger.logD("cancel engine...");
        cancelled = true;

        while(true){
            try {
                Thread.sleep(100);
                SpeechLogger.logD("wait engine...");
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
            SpeechLogger.logD("isWorking: "+(working?"true":"false"));
            if(working){
                continue;
            }
            else{
                break;
            }
        }
        SpeechLogger.logD("engine canceled!");
    }

    public static void setTextDataPath(String path) {
        textDataPath=path;
    }
    public static void setSpeechDataPath(String path) {
        speechDataPath=path;
    }
    public static void setLicensePath(String path) {
        licensePath=path;
    }

    @Override
    public void speak(final String text, boolean sentenceStart) {
        this.text=text;
        this.sentenceStart=sentenceStart;

        if(this.sentenceStart) {
            // 每20次合成在句首加一次试用提示
            prefixEnabled = synthCount%20 == 0;
        }
        else {
            prefixEnabled=false;
        }
        
        if(savePcm) {
            try {
                // The old file is deleted before it is opened in append mode, so each run's PCM
                // starts in an empty file.
                String path = Environment.getExternalStorageDirectory()+"/tts/tts.pcm";
                File f = new File(path);
                f.delete();
                pcmStream = new FileOutputStream(path, true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Runs before the thread starts, so callbacks from the new run never see the previous
        // run's indexes or progress.
        reset();

        synthThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int ret;
                int thrdRet;
                SpeechLogger.logD("synthesizeThread priority is: " + Thread.currentThread().getPriority());
                // working stays true until finishWithError runs. Every exit from this thread goes
                // through finishWithError, otherwise stop() would poll forever.
                working = true;
                // 初始化引擎
                ret = initEngine(false);
                if(ret!=0) {
                    finishWithError(ret);
                    return;
                }

                // release() uninitializes under the same instance monitor and then sets engine to
                // null, so this check and the native calls below cannot overlap release() on this
                // instance.
                synchronized (EmbeddedTtsSynthesizer.this) {
                    if(engine==null) {
                        SpeechLogger.logE("mSOSynthesizer released!");
                        finishWithError(5);
                        return;
                    }
                    try {
                        // 设置回调, 合成前必须调用
                        thrdRet = EmbeddedSynthesizerEngine.bdTTSSetParam(engineHandle[0], 0, 0);
                        if (thrdRet != 0) {
                            SpeechLogger.logE("bdTTSSetParam(callback_output) failed!");
                            ret = EmbeddedSynthesizerEngine.toErrorCode(thrdRet);
                            finishWithError(ret);
                            return ;
                        }
                        // Second required output setting; the log names it as the position
                        // callback, which feeds onProgress.
                        thrdRet = EmbeddedSynthesizerEngine.bdTTSSetParam(engineHandle[0], 18, 0);
                        if (thrdRet != 0) {
                            SpeechLogger.logE("bdTTSSetParam(callback_tts_position_output) failed!");
                            ret = EmbeddedSynthesizerEngine.toErrorCode(thrdRet);
                            finishWithError(ret);
                            return ;
                        }
    
                        // Only vol, spd, pit, tts_vocoder_optimization and sample_rate are
                        // forwarded. Non-integer values are logged and skipped, other keys are
                        // ignored, and a failed set is logged without stopping the run.
                        if (params != null) {
                            // 可改变参数集
                            for (Map.Entry<String, String> e : params.getExtraParams().entrySet()) {
                                int val;
                                try {
                                    val = Integer.parseInt(e.getValue());
                                } catch (NumberFormatException e1) {
                                    SpeechLogger.logE("param "+e.getKey()+" invalid!");
                                    continue;
                                }
                                if (e.getKey().equals("vol")) {
                                    thrdRet = EmbeddedSynthesizerEngine.bdTTSSetParam(engineHandle[0], 5, val);
                                } else if (e.getKey().equals("spd")) {
                                    thrdRet = EmbeddedSynthesizerEngine.bdTTSSetParam(engineHandle[0], 6, val);
                                } else if (e.getKey().equals("pit")) {
                                    thrdRet = EmbeddedSynthesizerEngine.bdTTSSetParam(engineHandle[0], 7, val);
                                } else if(e.getKey().equals("tts_vocoder_optimization")) {
                                    thrdRet = EmbeddedSynthesizerEngine.bdTTSSetParam(engineHandle[0], 17, val);
                                } else if(e.getKey().equals("sample_rate")) {
                                    thrdRet = EmbeddedSynthesizerEngine.bdTTSSetParam(engineHandle[0], 19, val);
                                } else {
                                    continue;
                                }
    
                                if (thrdRet != 0) {
                                    SpeechLogger.logE("bdTTSSetParam: "+e.getKey()+" failed! ret = "+thrdRet);
                                } else {
                                    SpeechLogger.logD("bdTTSSetParam: "+e.getKey()+" = "+val);
                                }
                            }
                        }
                    } catch (UnsatisfiedLinkError e) {
                        SpeechLogger.logE("UnsatisfiedLinkError occured! cannot recover.");
                    }
                }

                try {
                    // 再次检查license
                    ret = checkLicense(context);
                    // A license failure is mapped and reported before any text goes to the engine.
                    if (ret != 0) {
                        SpeechLogger.logE("bdTTSGetAuthorize failed!");
                        ret = mapAuthorizeError(ret);
                        finishWithError(ret);
                        return;
                    }

                    // Cancellation before synthesis ends the run with 5, so the listener gets no
                    // finish callback.
                    if(cancelled) {
                        finishWithError(5);
                        return;
                    }

                    String t = text;
                    // When the prefix is added, the engine's positions include its length;
                    // onProgress and getByteOffset subtract it again.
                    if(prefixEnabled && licenseValid && licenseMessage.length()>=0){
                        t = licenseMessage+t;
                    }
                    SpeechLogger.logD("engine start synthesis text: "+t);
                    synchronized (EmbeddedTtsSynthesizer.this) {
                        if(engine==null) {
                            SpeechLogger.logE("mSOSynthesizer released!");
                            finishWithError(5);
                            return;
                        }
                        // The text is sent as GBK bytes with their byte count. The code after this
                        // call treats synthesis as finished.
                        thrdRet = EmbeddedSynthesizerEngine.bdTTSSynthesis(engineHandle[0], t.getBytes("gbk"), t.getBytes("gbk").length);
                    }

                    if (thrdRet != 0) {
                        SpeechLogger.logE("bdTTSSessionSynthesis failed!");
                        ret = EmbeddedSynthesizerEngine.toErrorCode(thrdRet);
                        finishWithError(ret);
                        return;
                    }

                    if(savePcm) {
                        try {
                            pcmStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Makes sure the final progress equals the text length; for example, a
                    // 12-character text whose last report was 10 gets onBufferProgress(…, 12).
                    if(!cancelled) {
                        // 触发事件
                        if(lastProgress!=EmbeddedTtsSynthesizer.this.text.length()) {
                            listener.onBufferProgress(EmbeddedTtsSynthesizer.this, EmbeddedTtsSynthesizer.this.text.length());
                        }

                        // Counted only for runs that finish without cancellation, so the
                        // every-20th prefix cycle advances only on success.
                        synthCount++;

                        finishWithError(0);
                        return;
                    }
                    else {
                        finishWithError(5);
                        return;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    finishWithError(2013);
                    return;
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                    finishWithError(2014);
                    return;
                }
            }
        });
        
        // 设置合成线程优先级
        int priority=5;
        if (params != null) {
            try {
                priority = Integer.parseInt(params.getExtraParams().get("tts_thread_priority"));
            } catch (NumberFormatException e1) {
                SpeechLogger.logE("param tts_thread_priority invalid!");
            }
        }
        try {
            synthThread.setPriority(priority);
        } catch (IllegalArgumentException e) {
            SpeechLogger.logE("setPriority should in [1, 10]");
        }

        synthThread.start();
    }
    
    /**
     * Clears working first so a waiting stop() can return, then marks the buffer complete so
     * isFinished can become true, and reports the result.
     */
    private void finishWithError(int error) {
        working = false;
        SpeechLogger.logD("isWorking: "+(working?"true":"false"));
        setComplete(true);
        SpeechLogger.logD("engine exit with error: "+error);
        // Error 5 marks a cancelled or released run. It ends synthesis without calling
        // onSynthesizeFinish, while 0 (success) and real errors are reported.
        if(error!=5){
            listener.onSynthesizeFinish(this, error);
        }
    }

    public static boolean isLicenseValid() {
        return licenseValid;
    }
    public static String getLicenseMessage(){
        return licenseMessage;
    }

    // 处理并发问题
    synchronized public static int checkLicense(final Context context) {
        if(engine==null) {
            return 4;
        }

        if(defaultLicensePath==null) {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            try {
                String dir=packageManager.getPackageInfo(packageName, 0).applicationInfo.dataDir;
                defaultLicensePath=dir+"/"+"baidu_tts_licence.dat";
            } catch (PackageManager.NameNotFoundException e) {
                defaultLicensePath=Environment.getExternalStorageDirectory()+"/baidu/tts/"+"baidu_tts_licence.dat";
                SpeechLogger.logW("Error package name not found " + e);
            }
        }
        // The default path wins whenever its file exists, even over a path set through
        // setLicensePath.
        if(licensePath==null || new File(defaultLicensePath).exists()) {
            licensePath=defaultLicensePath;
            SpeechLogger.logD("using default license path: "+defaultLicensePath);
        }
        SpeechLogger.logD("mTTSLicenseFilePath: "+licensePath);
            
        int ret;
        final String cuid = com.baidu.speechsynthesizer.utility.Device.getDeviceID(context);
        // A missing license file is fetched synchronously first; a negative fetch result clears
        // the message and returns 2.
        if(!new File(licensePath).exists()){
            String clientCode=com.baidu.speechsynthesizer.utility.report.StatProvider.getStat(context, null);
            ret = EmbeddedSynthesizerEngine.bdTTSGetLicense(context, SynthesizerParams.getSessionId(), cuid, clientCode, com.baidu.speechsynthesizer.utility.TtsConfig.extraParams, licensePath);
            SpeechLogger.logD("bdTTSGetLicense ret " + ret);
            SpeechLogger.logV("cuid: "+cuid+", stat: "+clientCode);
            if (ret < 0) {
                licenseMessage="";
                return 2;
            }
        }

        String appIdStr;
        // Output buffer for the native verify call; it is decoded with the default charset below.
        byte[] appIdBytes = new byte[32];
        SpeechLogger.logD("bdTTSVerifyLicense: "+context+", cuid: "+cuid+", license: " + licensePath +", appID len: "+appIdBytes.length);
        ret = EmbeddedSynthesizerEngine.bdTTSVerifyLicense(context, SynthesizerParams.getSessionId(), cuid, licensePath, appIdBytes);
        appIdStr = new String(appIdBytes);

        // 截取appId, 交给后台线程处理
        {
            // The native call fills a 32-byte buffer. The app id is the text before the first
            // "end" marker. Without a marker no LicenseUploadTask is started.
            if (appIdStr != null) {
                int idx = appIdStr.indexOf("end");
                if (idx != -1) {
                    String appId = appIdStr.substring(0, idx);
                    com.baidu.speechsynthesizer.utility.report.LicenseUploadTask appIdThread = new com.baidu.speechsynthesizer.utility.report.LicenseUploadTask(context, appId);
                    appIdThread.start();
                }
            }
        }

        SpeechLogger.logD("bdTTSVerifyLicense authRet "+ret);
        SpeechLogger.logV("appIdStr: "+appIdStr);
        // Values from 1000 up mean valid, with days = ret - 1000; for example, 1030 puts 30 into
        // the message. Values 0 to 999 mark the license invalid with no message, but the method
        // still returns 0.
        if(ret>=0) {
            if(ret<1000) {
                licenseValid=false;
                licenseMessage="";
            }
            else {
                licenseValid=true;
                licenseMessage=String.format(Locale.US, "百度语音试用服务%d天后到期，", ret-1000);
            }
        }
        else if(ret==-6) {
            if (!licenseFetched) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String clientCode=com.baidu.speechsynthesizer.utility.report.StatProvider.getStat(context, null).toString();
                        // The license path is switched to the default when the current file is not
                        // writable before the fetch writes to it.
                        if(!new File(licensePath).canWrite()) {
                            licensePath=defaultLicensePath;
                            SpeechLogger.logD("using default license path: "+defaultLicensePath);
                        }
                        int ret = EmbeddedSynthesizerEngine.bdTTSGetLicense(context, SynthesizerParams.getSessionId(), cuid, clientCode, com.baidu.speechsynthesizer.utility.TtsConfig.extraParams, licensePath);
                        SpeechLogger.logD("bdTTSGetLicense ret = "+ret);
                        SpeechLogger.logV("cuid: "+cuid+", stat: "+clientCode);
                        if(ret>0) {
                            licenseFetched=true;
                        }
                    }
                }).start();
            }
            return 0;
        }
        else if(ret==-5 || ret==-10) {
            SpeechLogger.logD("license expired, try get new one...");
            String clientCode=com.baidu.speechsynthesizer.utility.report.StatProvider.getStat(context, null).toString();
            if(!new File(licensePath).canWrite()) {
                licensePath=defaultLicensePath;
                SpeechLogger.logD("using default license path: "+defaultLicensePath);
            }
            ret = EmbeddedSynthesizerEngine.bdTTSGetLicense(context, SynthesizerParams.getSessionId(), cuid, clientCode, com.baidu.speechsynthesizer.utility.TtsConfig.extraParams, licensePath);
            SpeechLogger.logD("bdTTSGetLicense ret = "+ret);
            SpeechLogger.logV("cuid: "+cuid+", stat: "+clientCode);
            if(ret>0) {
                ret = EmbeddedSynthesizerEngine.bdTTSVerifyLicense(context, SynthesizerParams.getSessionId(), cuid, licensePath, appIdBytes);
                SpeechLogger.logD("bdTTSVerifyLicense ret = "+ret);
                if(ret>=0) {
                    if(ret<1000) {
                        licenseValid=false;
                        licenseMessage="";
                    }
                    else {
                        licenseValid=true;
                        licenseMessage=String.format(Locale.US, "百度语音试用服务%d天后到期，", ret-1000);
                    }
                    return 0;
                }
                else {
                    licenseMessage="百度语音试用服务已经到期，请及时更新授权，";
                    return 1;
                }
            }
            else{
                licenseMessage="百度语音试用服务已经到期，请及时更新授权，";
                return 2;
            }
        }
        else
        {
            licenseMessage="百度语音试用服务已经到期，请及时更新授权，";
            return 1;
        }
        // Reached only from the verify result of 0 or more above.
        return 0;
    }
    
    // 回调
    @Override
    public int onAudioData(byte[] bytes) {
        SpeechLogger.logV("new_audio_data_callback: "+bytes.length);
        if(!hasReceivedAudio) {
            hasReceivedAudio = true;
        }

        listener.onDataArrive(this, bytes, false);

        if(retainData) {
            if(savePcm) {
                try {
                    pcmStream.write(bytes);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            AudioChunk m = new AudioChunk();
            m.data = bytes;
            m.index = segmentIndex;
            // Starts at the last known position; onProgress overwrites it when a newer position
            // arrives for this chunk.
            m.progress=lastProgress; // 句尾text_position
            if(segmentIndex==1) {
                m.endOffset=bytes.length;
            }
            else {
                // endOffset is cumulative, so chunks of 1000 and 1500 bytes get totals 1000 and
                // 2500. It relies on the previous chunk being stored, which holds because every
                // chunk is stored while retainData is set.
                m.endOffset=chunks.get(segmentIndex-1).endOffset+bytes.length;
            }
            storeSegment(m);
            segmentIndex++;
        }

        // This value goes back to the native engine: -1 once stop() has been requested, 0
        // otherwise.
        return cancelled?-1:0;
    }

    @Override
    public int onProgress(int progress) {
        SpeechLogger.logV("new_progress_callback: "+progress);
        lastProgress=progress;
        if(retainData) {
            // A progress report belongs to the latest stored chunk, so its progress is
            // overwritten with the newest value.
            if (chunks.get(segmentIndex-1)!=null) {
                chunks.get(segmentIndex-1).progress=progress;
            }
        }
        
        if(prefixEnabled && licenseValid && licenseMessage.length()>0){
            if(progress<=licenseMessage.length()){
                progress=0;
            }
            else{
                progress-=licenseMessage.length();
            }
        }
        
        listener.onBufferProgress(this, progress);

        return 0;
    }

    /**
     * Locks on chunks, the same lock nextChunk uses, so reads and writes of the map do not
     * interleave.
     */
    public void storeSegment(AudioChunk m) {
        synchronized(chunks) {
            chunks.put(Math.abs(m.index), m);
            SpeechLogger.logV("received data length: "+m.data.length);
        }
    }
    
    /**
     * Maps an audio byte position to a raw text position. It walks back from chunk idx to the
     * chunk that ends at or before the position, then interpolates linearly with integer division.
     * It needs stored chunks, so retainData must have been set.
     */
    public int interpolateProgress(int idx, int audioPosition) {
        if(audioPosition<=0){
            return 0;
        }
        else if(audioPosition>=chunks.get(segmentIndex-1).endOffset){
            return lastProgress;
        }
        
        AudioChunk m;
        int i;
        int left=0;
        
        i=idx;
        while(i>=1) {
            if(chunks.get(i).endOffset==audioPosition) {
                return chunks.get(i).progress;
            }
            else if(chunks.get(i).endOffset<audioPosition) {
                left = i;
                break;
            }
            i--;
        }

        // 在相邻两块之间线性插值
        if(left==0) {
            m = chunks.get(left+1);
            return audioPosition * m.progress / m.endOffset;
        }
        // Chunk 1 (end 1000, progress 4) and chunk 2 (end 2500, progress 10) give position 1750
        // the value 4 + 750*6/1500 = 7.
        m = chunks.get(left);
        AudioChunk next = chunks.get(left+1);
        return m.progress + (audioPosition-m.endOffset) * (next.progress-m.progress) / (next.endOffset-m.endOffset);
    }
    
    // 根据byte下标获取字符下标
    // idx：下标所在的块idx
    @Override
    public int getByteOffset(int idx, int audioPosition) {
        int position;
        position=interpolateProgress(idx, audioPosition);

        if(prefixEnabled && licenseValid && licenseMessage.length()>0){
            if(position<=licenseMessage.length()){
                position=0;
            }
            else{
                position-=licenseMessage.length();
            }
        }

        return position;
    }

    @Override
    public boolean isFinished() {
        if(complete && readIndex >= chunks.size()) {
            return true;
        } else {
            return false;
        }
    }

    // 顺序返回
    @Override
    public AudioChunk nextChunk() {
        synchronized(chunks) {
            if(hasNext()) {
                // Chunks are keyed from 1, so the next chunk to read is readIndex+1.
                AudioChunk seg=chunks.get(readIndex+1);
                readIndex++;
                return seg;
            }else{
                return null;
            }
        }
    }

    /**
     * Waits for any synthesis through stop() first, then uninitializes under the instance lock,
     * where uninit errors are only logged. Afterwards a full init is needed, and checkLicense
     * returns 4 until initEngineCore recreates the engine.
     */
    public void release() {
        this.stop();
        
        if(initialized) {
            synchronized (this) {
                long startTime = System.currentTimeMillis();
                try {
                    int ret = EmbeddedSynthesizerEngine.bdTTSEngineUninit(engineHandle[0]);
                    if (ret != 0) {
                        SpeechLogger.logW("bdTTSEngineUninit ret = " + ret);
                    }
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                }
                long unInitTime = System.currentTimeMillis() - startTime;
                SpeechLogger.logD("UnInit time is: " + unInitTime + "ms");

                initialized = false;
                engine = null;
            }
        }
    }
}
