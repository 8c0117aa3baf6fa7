/*
 * Buffers audio packages under their positive index and hands them to the player strictly in order
 * 1, 2, 3 and so on. Packages come in through addSpeechPackage from the dispatcher's handler; when
 * aue is not "3" they are decoded first by a DecodeTask on AsyncTask's serial executor.
 * getAvailableBytes moves playedIndex forward and, through the handler given by setRequestHandler,
 * asks for another package when the next one is missing and playback is not finished. getNextIndex
 * tells the dispatcher which index to fetch. receivedData is also the lock shared with the decode
 * threads; reset clears it and counts up resetCount so that stale tasks drop their results.
 */
package com.baidu.speechsynthesizer.data;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.SparseArray;

import com.baidu.speechsynthesizer.config.SpeechSynthesizerConfig;
import com.baidu.speechsynthesizer.network.RequestDispatcher;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.baidu.speechsynthesizer.utility.CommonUtility;
import com.baidu.speechsynthesizer.utility.SpeechDecoder;

import java.util.Set;
import java.util.TreeSet;

/**
 * 保管语音合成所需的数据，确保数据按正确顺序返回
 * 
 */
public class SpeechDataOrganizer {
    /**
     * Sent as "sn" with every request; reset puts it back to "0".
     */
    private String serialNumber;
    /**
     * Highest index seen so far, or the final package's index once a negative index has arrived.
     */
    private int lastIndex;
    /**
     * Index of the last package handed to the player; the package expected next is playedIndex +
     * 1.
     */
    private int playedIndex;
    private boolean isLastPackageReceived;

    private SpeechSynthesizerConfig config;
    /**
     * Created once and only cleared afterwards, so the lock object every synchronized block uses
     * stays the same across resets.
     */
    private SparseArray<byte[]> receivedData;
    private Handler requestHandler;
    /**
     * True while the newest decode task is pending, which keeps isAllDataFetchedByPlayer false.
     */
    private boolean isDecodeProcessing;
    private DecodeTask decodeTask;
    private int resetCount;

    private class DecodeTask extends AsyncTask<SpeechPackage, Integer, Integer> {
        // reset() counts up resetCount, so a task still queued from before it sees that it is stale.
        private final int queuedAtResetCount = resetCount;

        @Override
        protected Integer doInBackground(SpeechPackage... params) {
            byte[] receivedBytes = params[0].audioData;
            byte[] decodedBytes = new byte[0];
            int decodeXRate = 50;
            // The buffer holds 50 times the input length in bytes, e.g. a 100-byte package gets
            // 2500 shorts, which is the 5000-byte capacity passed to decode. On a decode error
            // decodedBytes stays an empty array, so the index still gets an entry and playback
            // does not stall on it.
            short[] decodeDataBuffer = new short[receivedBytes.length * decodeXRate / 2];
            int[] outputDataSizeInByte = new int[1];
            SpeechDecoder speechDecoder = new SpeechDecoder();
            int result = speechDecoder.decode(receivedBytes, receivedBytes.length, decodeDataBuffer, outputDataSizeInByte,
                    receivedBytes.length * decodeXRate, 0);
            if (result != 0) {
                SpeechLogger.logE("decode error! ret = " + result);
            } else {
                // The decoder reports a size in bytes, so it is halved for the short array, e.g.
                // 3200 bytes gives 1600 shorts.
                int outputDataSizeInShort = outputDataSizeInByte[0] / 2;
                short[] decodeData = new short[outputDataSizeInShort];
                System.arraycopy(decodeDataBuffer, 0, decodeData, 0, outputDataSizeInShort);
                decodedBytes = CommonUtility.shortArrayToByteArray(decodeData);
                SpeechLogger.logI("decoded data length: " + decodedBytes.length);
                decodedBytes = CommonUtility.addCAFHeaderForPCMData(decodedBytes);
                SpeechLogger.logI("decoded data length(with header): " + decodedBytes.length);
            }
            // A task cancelled by reset, or queued before it, must not write into the cleared map.
            synchronized (receivedData) {
                if (!this.isCancelled() && queuedAtResetCount == resetCount) {
                    // The final package carries a negative index, so the absolute value is the
                    // key.
                    addAudioData(decodedBytes, Math.abs(params[0].index));
                    params[0] = null;
                }
                // Only the newest task clears the flag; an older one ends while later ones wait.
                if (decodeTask == this) {
                    isDecodeProcessing = false;
                }
            }
            return 0;
        }

    }

    public SpeechDataOrganizer(SpeechSynthesizerConfig config) {
        // reset runs first because it creates receivedData, which every other method locks on.
        reset();
        this.config = config;
    }

    public void reset() {
        // Only the newest task can be cancelled here; older tasks still queued are dropped later
        // by the resetCount check.
        if (isDecodeProcessing) {
            decodeTask.cancel(true);
            isDecodeProcessing = false;
        }
        playedIndex = 0;
        lastIndex = 0;
        isLastPackageReceived = false;
        serialNumber = "0";
        if (receivedData == null) {
            receivedData = new SparseArray<byte[]>();
        } else {
            synchronized (receivedData) {
                receivedData.clear();
                resetCount++;
            }
        }
    }

    public void setRequestHandler(Handler handler) {
        requestHandler = handler;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @SuppressLint("NewApi")
    public void addSpeechPackage(SpeechPackage speechPackage) {
        SpeechLogger.logI("get audio data length: " + speechPackage.audioData.length);
        // Any aue other than "3" is decoded. The flag and decodeTask are set under the lock, so an
        // older task finishing at the same moment sees it is no longer the newest and leaves the
        // flag set.
        if (!config.getConfig().get("aue").equals("3")) {
            synchronized (receivedData) {
                decodeTask = new DecodeTask();
                isDecodeProcessing = true;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The serial executor decodes packages one at a time, in the order they arrived.
                decodeTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, speechPackage);
            } else {
                decodeTask.execute(speechPackage);
            }
        } else {
            addAudioData(speechPackage.audioData, Math.abs(speechPackage.index));
        }

        // lastIndex is updated at once, even while decoding continues. For example, packages 1, 2
        // and -3 give lastIndex 3 with isLastPackageReceived true.
        if (speechPackage.index < 0) {
            lastIndex = -speechPackage.index; // the last one will be -index
            isLastPackageReceived = true;
        } else if (speechPackage.index > lastIndex) {
            lastIndex = speechPackage.index;
        }

        speechPackage = null;
    }

    private void addAudioData(byte[] data, int key) {
        synchronized (receivedData) {
            receivedData.put(key, data);
        }
    }

    public boolean isAllDataFetchedByPlayer() {
        // lastIndex is the final package's index, or the highest one seen when an error ends the
        // request. Playback is done once playedIndex reaches it, so a gap below it is waited for.
        if (isLastPackageReceived && !isDecodeProcessing && playedIndex == lastIndex) {
            return true;
        }
        return false;
    }

    public void setLastPackageReceived(boolean flag) {
        isLastPackageReceived = flag;
    }

    public boolean hasNewBytes() {
        boolean checkNewBytes = false;
        synchronized (receivedData) {
            // Only the next consecutive index counts: with playedIndex 2 and only index 4 stored,
            // this is false.
            if (receivedData.get(playedIndex + 1) != null) {
                checkNewBytes = true;
            }
        }
        return checkNewBytes;

    }

    public byte[] getAvailableBytes() {
        byte[] availableBytes = null;
        synchronized (receivedData) {
            if (!hasNewBytes()) {
                return null;
            }
            availableBytes = receivedData.get(playedIndex + 1);
            playedIndex++;
            // The key is kept with a null value rather than removed, so getNextIndex still counts
            // the played index as handled and does not request it again.
            receivedData.put(playedIndex, null);
            // For example, after handing out package 3 with 4 not yet stored and the final package
            // not reached, the dispatcher is asked for another package. The handler must already
            // have been set by then.
            if (!hasNewBytes() && !isAllDataFetchedByPlayer()) {
                // start the RequestDispatcher again
                requestHandler.sendEmptyMessage(RequestDispatcher.REQUEST_NEXT_PACKAGE);
            }
            return availableBytes;
        }
    }

    /**
     * 获取下一个需要请求的语音包的索引，即不在已收到或正在请求的索引中的最小正整数。
     * e.g. current indices: 1 3 4 6.
     * 则下一个需要请求的是2；当收到2后，则应请求5.
     * 
     * @param requesting
     *            正在请求的索引，可为null
     * @return 下一个需要请求的索引
     */
    public int getNextIndex(Set<Integer> requesting) {
        // Walks the sorted indices up from 1 and stops at the first gap. Stored keys include
        // played ones whose value is null. For example, requesting {2} with stored keys {1, 3}
        // gives 4.
        int nextIndex = 1;
        TreeSet<Integer> handledIndices = new TreeSet<Integer>();
        if (requesting != null) {
            handledIndices.addAll(requesting);
        }
        synchronized (receivedData) {
            for (int i = 0; i < receivedData.size(); i++) {
                handledIndices.add(receivedData.keyAt(i));
            }
        }

        for (Integer i : handledIndices) {
            if (nextIndex == i) {
                nextIndex++;
            } else {
                break;
            }
        }
        return nextIndex;
    }
}
