/*
 * Shared state for synthesis buffers: chunks keyed by index from 1, readIndex as the last index
 * consumed, and the complete and retainData flags. Subclasses fill the chunks and hand them out in
 * order.
 */
package com.baidu.speechsynthesizer.data;

import android.content.Context;
import android.util.SparseArray;

import com.baidu.speechsynthesizer.params.SynthesizerParams;

public abstract class BaseDataBuffer {
    protected Context context;
    protected boolean complete;
    protected int readIndex;
    protected SparseArray<AudioChunk> chunks;
    protected SynthesizerParams params;
    protected boolean retainData = false;
    protected DataListener listener;

    public BaseDataBuffer(Context context, SynthesizerParams params) {
        // Runs before subclass field initializers, so an overriding reset can see its own fields
        // still null.
        reset();
        this.context = context;
        this.params = params;
    }
    public abstract int getType();
    
    protected void reset() {
        readIndex = 0;
        complete = false;
        if (chunks == null) {
            chunks = new SparseArray<AudioChunk>();
        } else {
            synchronized (chunks) {
                chunks.clear();
            }
        }
    }
    
    public void setListener(DataListener listener) {
        this.listener = listener;
    }
    
    public abstract void speak(String text, boolean bReset);
        
    public void setRetainData(boolean bRetain) {
        retainData = bRetain;
    }
    
    public void setComplete(boolean complete) {
        this.complete = complete;
    }
    
    public abstract int getByteOffset(int index, int byteOffset);
    public abstract boolean isFinished();
    public abstract AudioChunk nextChunk();
    /**
     * True only when the next index holds a non-null chunk, so an index kept without data blocks
     * reading.
     */
    public boolean hasNext() {
        boolean exist = false;
        synchronized (chunks) {
            if (chunks.get(readIndex + 1) != null) {
                exist = true;
            }
        }
        return exist;
    }
    
    public abstract void stop();

}
