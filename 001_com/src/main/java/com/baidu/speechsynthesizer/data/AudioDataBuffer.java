/*
 * Collects synthesized audio chunks and files them in the inherited chunks map under positive
 * indices, so that nextChunk can hand them out in order. speak resets all state and starts the
 * dispatcher, and chunks then arrive through onAudioData. Each chunk is either stored as it came
 * or decoded to 16-bit PCM on its own DecodeThread, which stores the chunk when it finishes. A
 * negative index marks the final chunk and sets complete. The buffer only counts as finished once
 * every decode thread has left decodeThreads. Message 1 is sent to handler whenever new data is
 * stored or the reader has caught up.
 */
package com.baidu.speechsynthesizer.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import com.baidu.speechsynthesizer.SpeechSynthesizer;
import com.baidu.speechsynthesizer.params.SynthesizerParams;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.baidu.speechsynthesizer.request.RequestDispatcher;
import com.baidu.speechsynthesizer.utility.SpeechDecoder;
import com.baidu.speechsynthesizer.utility.CommonUtility;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class AudioDataBuffer extends BaseDataBuffer {
    private RequestDispatcher dispatcher;
    private Handler handler;
    private String sessionId;
    // every decode thread still running, so that the last to finish ends decoding
    private final Set<DecodeThread> decodeThreads = Collections.synchronizedSet(new HashSet<DecodeThread>());
    /**
     * Highest chunk index seen so far; for the final chunk this is the absolute value of its
     * negative index, which getByteOffset uses as its upper bound.
     */
    private int lastIndex;
    
    public AudioDataBuffer(Context context, SynthesizerParams params) {
        super(context, params);
    }

    @Override
    public int getType() {
        return 0;
    }
    
    @Override
    protected void reset() {
        if (decodeThreads != null) { // null while the base constructor resets
            // Iterating a synchronizedSet needs the lock held by hand, and the lock also keeps a
            // finishing thread from removing itself mid-loop. An interrupted thread still
            // completes its decode but skips storing its chunk.
            synchronized (decodeThreads) {
                for (DecodeThread decodeThread : decodeThreads) {
                    decodeThread.interrupt();
                }
                decodeThreads.clear();
            }
        }
        // Each reset starts a new session with a new serial number, which getSessionId returns.
        sessionId = CommonUtility.generateSerialNumber();
        lastIndex = 0;
        // Runs after the threads are interrupted, so chunks is cleared only once no old thread can
        // still store into it.
        super.reset();
    }

    @Override
    public void speak(String text, boolean bReset) {
        // bReset is not consulted, so every call discards all previous chunks before the new text
        // starts.
        reset();
        prepareDispatcher();
        dispatcher.setText(text);
        dispatcher.start();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public String getSessionId() {
        return sessionId;
    }
    
    private void prepareDispatcher() {
        if (dispatcher == null) {
            // The dispatcher is built once with this buffer and the listener, and later calls only
            // reset it.
            dispatcher = new RequestDispatcher(context, params, this, listener);
        } else {
            dispatcher.reset();
        }
    }

    @Override
    public void stop() {
        if (dispatcher != null) {
            dispatcher.cancelAll();
        }
    }
    
    @SuppressLint("NewApi")
    public void onAudioData(AudioChunk chunk) {
        SpeechLogger.logI("get audio data length: " + chunk.data.length); 
        int progress = chunk.progress;
        SpeechLogger.logV("new_progress_callback: " + progress);
        listener.onBufferProgress(this, progress);
        if (!params.getSynthParams().get("aue").equals("3")) { // need decode
            DecodeThread decodeThread = new DecodeThread(chunk);
            // The thread joins the set before it starts, so isFinished cannot see an empty set
            // between the start and the store.
            decodeThreads.add(decodeThread);
            // The header is handled on the arriving thread, so complete and lastIndex follow
            // arrival order even when decode threads finish out of order.
            handleChunkHeader(chunk);
            decodeThread.start();
        } else { // no decode, just save
            handleChunkHeader(chunk);
            storeChunk(chunk);
        }
    }
    
    private void handleChunkHeader(AudioChunk chunk) {
        if (chunk.index < 0) {
            lastIndex = -chunk.index; // a negative index marks the last chunk
            complete = true;
            // The finish callback fires as soon as the final chunk arrives, possibly before its
            // decode ends.
            listener.onSynthesizeFinish(this, 0);
        } else if (chunk.index > lastIndex) {
            lastIndex = chunk.index;
        }
    }
    
    private void storeChunk(AudioChunk chunk) {
        // The third argument is true only for the final chunk.
        listener.onDataArrive(this, chunk.data, chunk.index < 0);
        //store data
        synchronized (chunks) {
            // The key is always recorded, so findFreeIndex treats the index as taken even when the
            // data itself is not retained.
            chunks.put(Math.abs(chunk.index), retainData ? chunk : null);
        }
        //notify the handler while data is not retained and not complete
        if (!retainData && !complete) {
            handler.sendEmptyMessage(1);
        }
    }
    
    @Override
    public int getByteOffset(int index, int oggOffset) {
        // Maps a percentage offset within chunk index to a position on the cumulative progress
        // scale. For example, if chunk 1 has progress 100, chunk 2 has 300 and oggOffset is 50,
        // the result is 100 + 50*200/100 = 200.
        if (index <= 0) {
            return 0;
        }
        if (index > lastIndex) {
            return chunks.get(lastIndex).progress;
        }
        int startProgress = 0;
        int indexBytes = chunks.get(index).progress;
        if (index > 1) {
            startProgress = chunks.get(index - 1).progress;
            indexBytes = chunks.get(index).progress - chunks.get(index - 1).progress;
        }
        return startProgress + oggOffset * indexBytes / 100;
    }
    
    @Override
    public boolean isFinished() {
        // readIndex must equal the highest index before the first gap, so a chunk still missing in
        // the middle keeps this false.
        return (complete && decodeThreads.isEmpty() && readIndex == findFreeIndex(null) - 1);
    }
    
    @Override
    public AudioChunk nextChunk() {
        AudioChunk chunk = null;
        synchronized (chunks) {
            if (!hasNext()) {
                return null;
            }
            // The read and the increment share the lock with storeChunk, so a chunk cannot land
            // between the check and the advance.
            chunk = chunks.get(readIndex + 1);
            readIndex++;
            if (!hasNext() && !complete) {
                //buffering
                handler.sendEmptyMessage(1);
            }
        }
        return chunk;
    }
    
    /**
     * Returns the smallest index from 1 up that is neither stored nor in requestIndices. Keys
     * {1,2,4} give 3, and an empty set gives 1.
     */
    public int findFreeIndex(Set<Integer> requestIndices) {
        int index = 1;
        TreeSet<Integer> sorted = new TreeSet<Integer>();
        if (requestIndices != null) {
            sorted.addAll(requestIndices);
        }
        synchronized (chunks) {
            for (int i = 0; i < chunks.size(); i++) {
                sorted.add((chunks.keyAt(i)));
            }
        }
        for (int i : sorted) {
            if (index != i) {
                break;
            }
            index++;
        }
        return index;
    }
    
    private class DecodeThread extends Thread {
        private AudioChunk chunk;
        public DecodeThread(AudioChunk audioChunk){
            this.chunk = audioChunk;
        }
        @Override
        public void run(){
            // Sizes the output for up to 50 PCM bytes per encoded byte, so a 100-byte chunk gets
            // 2500 shorts, matching the 5000-byte limit passed to decode.
            final int decInPcmFactor = 50;
            byte[] encodedData = chunk.data;
            short[] samples = new short[encodedData.length * decInPcmFactor / 2];
            int[] outInfo = new int[1];
            // Stays empty on a decode error or a missing native library, so an empty chunk is
            // still stored and the index sequence has no gap.
            byte[] pcmData = new byte[0];
            try {
                int ret = new SpeechDecoder().decode(encodedData, encodedData.length, samples, outInfo,
                        encodedData.length * decInPcmFactor, 0);
                if (ret != 0) {
                    SpeechLogger.logE("decode error! ret = " + ret);
                } else {
                    // success
                    short[] outdata = new short[outInfo[0] / 2];
                    System.arraycopy(samples, 0, outdata, 0, outdata.length);
                    pcmData = CommonUtility.shortArrayToByteArray(outdata);
                    SpeechLogger.logI("decoded data length: " + pcmData.length); 
                }
            } catch (UnsatisfiedLinkError e) {
                listener.onSynthesizeFinish(AudioDataBuffer.this, SpeechSynthesizer.SYNTHESIZER_SO_UNSATISFIED_LINK_ERROR);
            }
            // Skipped after reset interrupts the thread, so data from an old session never enters
            // the cleared map.
            if (!isInterrupted()) {
                chunk.data = pcmData;
                storeChunk(chunk);
                chunk = null;
            }
            // Removal happens on every path, including errors, so isFinished can still become
            // true.
            decodeThreads.remove(this);
        }
    }
}
