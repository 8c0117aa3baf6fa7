/*
 * Collects the audio chunks of one speak call, keyed by chunk index, and passes each one to an
 * AudioListener. speak resets the state, makes a new session id and starts a RequestDispatcher.
 * The dispatcher calls onResponse for each chunk. onResponse delivers the chunk at once, or first
 * decodes it on a DecodeThread. Delivered chunks go into a SparseArray under their absolute index.
 * next and hasNext read that array in order. An empty message with what 1 sent to the dispatcher's
 * handler asks it to request the next missing index. A negative index marks the last chunk.
 * isFinished needs that flag, no decode in flight, and the read position at the end of the
 * unbroken run of indexes.
 */
package com.baidu.speechsynthesizer.playback;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;

import com.baidu.speechsynthesizer.config.SpeechSynthesizerConfig;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.baidu.speechsynthesizer.request.RequestDispatcher;
import com.baidu.speechsynthesizer.data.SpeechPackage;
import com.baidu.speechsynthesizer.utility.CommonUtility;
import com.baidu.speechsynthesizer.utility.SpeechDecoder;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 音频缓存区域
 *
 */
public class AudioBuffer {

	protected Context context;
	
	//用index作为key，存储已下载或已解码的音频块
	private SparseArray<SpeechPackage> chunks;
	
	/**
	 * Set from the dispatcher's thread before its first request. A message with what 1 asks for
	 * the smallest index not yet received or pending.
	 */
	private Handler handler;
	/**
	 * Holds only the most recently started decoder, so reset can interrupt only that one.
	 */
	private DecodeThread decodeThread;
	protected AudioListener listener;
	private RequestDispatcher requester;
	
	private SpeechSynthesizerConfig config;
	
	private volatile String sessionId;	//每次调用speak时重新生成，本次的所有请求共用
	
	//是否已收到最后一段音频块
	private boolean finished;
	//当前收到的音频块中，index的最大值
	private int maxIndex;
	//当前已读取的音频块的index
	private int index;
	//正在解码的线程数
	private final AtomicInteger decoding = new AtomicInteger();
	
	
	//false表示不需要处理ServerResponse中的音频信息，仅为计算进度
	//true表示需要处理ServerResponse中的音频信息，这些信息放入chunks
	private boolean keepData = false;

	
	/**
	 * reset runs before context and config are set, which works because it touches neither. The
	 * requester is created later, on the first speak.
	 */
	public AudioBuffer(Context context, SpeechSynthesizerConfig config){
		reset();
		this.context = context;
		this.config = config;
	}
	
	
	public void setKeepData(boolean isKeepData){
		this.keepData = isKeepData;
	}
	
	/**
	 * 重置，恢复到初始状态
	 */
	private void reset() {
		// A DecodeThread that is interrupted or of an earlier session skips deliverChunk, so every
		// chunk still decoding from the previous text is dropped.
		if (decoding.get() > 0) {
			decodeThread.interrupt();
		}
		index = 0;
		// Indexes start at 1, so 1 is the smallest index a chunk can have.
		maxIndex = 1;
		finished = false;
		// Changing the id makes every DecodeThread built for earlier text drop its result, even
		// the ones reset did not interrupt.
		sessionId = CommonUtility.generateSerialNumber();
		
		if (chunks == null) {
			chunks = new SparseArray<SpeechPackage>();
		} else {
			// Cleared under the same lock the readers take, so hasNext and findMissingIndex never
			// see a half-cleared map.
			synchronized (chunks) {
				chunks.clear();
			}
		}
	}
	
	
	/**
	 * 设置Listener
	 */
	public void setListener(AudioListener listener) {
		this.listener = listener;
	}
	
	
	/**
	 * 发声说话，去请求
	 */
	public void speak(String text) {
		// reset must come first, so the new session id exists before the dispatcher asks for it in
		// its first request.
		reset();
		prepareRequester();
		requester.setText(text);
		requester.start();
	}
	
	
	/**
	 * 设置handler
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	
	/**
	 * 获取sessionId
	 */
	public String getSessionId() {
		return sessionId;
	}
	
	/**
	 * 创建或重置请求分发器
	 */
	private void prepareRequester() {
		if (requester == null) {
			// The listener is passed only here, so the dispatcher keeps the listener that was set
			// before the first speak.
			requester = new RequestDispatcher(context, config, this, listener);
		} else {
			requester.reset();
		}
	}
	
	
	/**
	 * 取消所有在队列中的请求发送
	 */
	public void cancelRequest() {
		if (requester != null) {
			requester.cancelAll();
		}
	}
	
	
	/**
	 * 请求回调
	 */
	@SuppressLint("NewApi")
	public void onResponse(SpeechPackage response) {
		// Called on the dispatcher's handler thread. Progress is reported before the audio of the
		// same chunk is delivered.
		SpeechLogger.logI("get audio data length: " + response.audioData.length);
		
		int progress = response.progress;
		SpeechLogger.logV("new_progress_callback: " + progress);
		listener.onProgress(this ,progress);
		
		String aue = config.getConfig().get("aue");
		if (!aue.equals("3")) { //aue不为3时，需解码
			decoding.incrementAndGet();		//记录为解码中
			// maxIndex and finished are updated before decoding starts; isFinished also waits
			// until every decode has ended.
			updateMaxIndex(response);
			
			decodeThread = new DecodeThread(response);
			decodeThread.start();	//拿当前response的音频数据去做解码
		} else {
			updateMaxIndex(response);	//更新maxIndex
			deliverChunk(response);
		}
	}
	
	
	/**
	 * 更新最大的index值
	 */
	private void updateMaxIndex(SpeechPackage response) {
		// Example: index -5 sets maxIndex to 5 and finished to true. Index 3 with maxIndex 1
		// raises maxIndex to 3. A lower positive index leaves it as is.
		if (response.index < 0) {	//如果index小于0，表示这是最后一段数据块
			maxIndex = -response.index;	//拿绝对值获取index
			finished = true;
		} else if (response.index > maxIndex) {	//否则为还有数据块到来
			maxIndex = response.index;
		}
	}

	
	/**
	 * 推送到播放队列，同时推送到缓存队列
	 */
	private void deliverChunk(SpeechPackage response) {
		//如果是最后一段数据块，则告诉listerner是最后一段
		listener.onChunk(this, response.audioData, response.index < 0);
		
		// With keepData false only a null placeholder is stored. findMissingIndex then counts the
		// index as received, but hasNext and next never return it, so the audio reaches the caller
		// only through onChunk.
		if (keepData) {
			synchronized (chunks) {
				chunks.put(Math.abs(response.index), response);
			}
		} else {
			synchronized (chunks) {
				chunks.put(Math.abs(response.index), null);
			}
		}
		//若需要继续获得音频数据，则发送一个消息
		if (!keepData && !finished) {
			// Without kept data nothing calls next, so the next request is asked for here as soon
			// as a chunk is delivered.
			handler.sendEmptyMessage(1);
		}
		if (response.index < 0) {	//最后一段已推送，以0通知合成结束
			listener.onError(this, 0);
		}
	}
	
	
	/**
	 * 若percentDone=100，这个index对应的音频块播放完成，则计算进度百分比的时候，返回它对应的进度
	 */
	public int getProgressAt(int index, int percentDone) {
		// Reads the progress of stored packages, so the chunks up to index, and the one at
		// maxIndex, must have been kept. Example: progress 20 at chunk 1 and 50 at chunk 2, index
		// 2, percentDone 40 gives 20 + 40 * 30 / 100 = 32.
		if (index <= 0) {
			return 0;
		} else if (index > maxIndex) { //进度进行到最大片段以上的话，就直接输出最大片段的进度就行
			// Past the last known chunk, the progress of the chunk at maxIndex is reported.
			return chunks.get(maxIndex).progress;
		}
		
		int progressStart = 0;
		int progressDuration = chunks.get(index).progress;
		
		if(index > 1) {
			progressStart = chunks.get(index - 1).progress;
			progressDuration = chunks.get(index).progress - chunks.get(index - 1).progress;
		}
		return progressStart + percentDone * progressDuration / 100;
	}

	
	/**
	 * 返回最后一段。即接收到最后标志，且前面没有遗漏
	 */
	public boolean isFinished() {
		// findMissingIndex(null) - 1 is the last index of the unbroken run. Example: chunks 1 to 4
		// give 5 - 1 = 4, so the buffer is finished once index reaches 4.
		if (finished && decoding.get() == 0 && index == findMissingIndex(null) - 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * 设置是否已收到最后一段
	 */
	public void setFinished(boolean finished) {
		this.finished = finished;
	}
	
	/**
	 * 是否存在后续音频块
	 */
	public boolean hasNext() {
		boolean result = false;
		synchronized (chunks) {
			// A null placeholder counts as no next chunk.
			result = chunks.get(index + 1) != null;
		}
		return result;
	}
	
	/**
	 * 读取后续音频块
	 */
	public SpeechPackage next() {
		SpeechPackage chunk = null;
		synchronized (chunks) {
			// hasNext locks chunks again, which Java allows for a thread that already holds the
			// lock.
			if (!hasNext()) {
				return chunk;
			}
			chunk = chunks.get(index + 1);
			index += 1;
			//若需要继续获得音频数据，则发送一个消息
			if (!hasNext() && !finished) {
				handler.sendEmptyMessage(1);
			}
			
		}
		return chunk;
	}
	
	/**
	 * 返回从1开始，在pendingIndexes和已收到的音频块中都不存在的最小index
	 */
	public int findMissingIndex(Set<Integer> pendingIndexes) {
		// Example: pendingIndexes {3} with chunks {1,2} gives 4; chunks {2} alone gives 1.
		int index = 1;		
		// The TreeSet merges pending and received indexes in ascending order, without duplicates.
		TreeSet<Integer> set = new TreeSet<Integer>();
		if (pendingIndexes != null) {
			set.addAll(pendingIndexes);
		}
		synchronized (chunks) {
			for (int i = 0; i < chunks.size(); i++) {
				set.add(chunks.keyAt(i));
			}
		}
		
		//TreeSet有序，从1开始找到第一个不连续的值
		for (Integer i: set) { 
			if (index == i) {
				index ++;
			} else {
				break;
			}
		}
		return index;
	}
	
	/**
	 * 解码线程，把音频块的数据解码为pcm后推送
	 */
	private class DecodeThread extends Thread {
		private SpeechPackage response;
		private String session;
		
		public DecodeThread(SpeechPackage rsp) {
			this.response = rsp;
			// The session is taken on the thread that calls onResponse, so it matches the id that
			// was current when the chunk arrived.
			this.session = sessionId;
		}
		@Override
		public void run() {
			//待解码的音频数据
			byte[] encodedData = response.audioData;	
			byte[] pcmData = new byte[0];
			
			//解码输出缓冲按输入长度的50倍分配
			int ratio = 50;
			// Two bytes per short, so the array holds encodedData.length * ratio bytes, the limit
			// passed to decode. Example: 100 input bytes give 2500 shorts, which is 5000 bytes.
			short[] samples = new short[encodedData.length * ratio / 2];
			int[] out = new int[1];
			SpeechDecoder decoder = new SpeechDecoder();
			//解码
			int ret = decoder.decode(encodedData, encodedData.length,
					samples, out, encodedData.length * ratio, 0);
			// On a decode error pcmData stays empty, and the chunk is still delivered with
			// zero-length audio so the index and progress keep advancing.
			if (ret != 0) {
				SpeechLogger.logE("decode error! ret = "+ret);
			} else {
				//out[0]为解码输出的字节数，换算为采样数
				int sampleCount = out[0] / 2;
				short[] validSamples = new short[sampleCount];
				System.arraycopy(samples, 0, validSamples, 0, sampleCount);
				
				pcmData = CommonUtility.shortArrayToByteArray(validSamples);
				SpeechLogger.logI("decoded data length: " + pcmData.length);
			}
			if (!isInterrupted() && session.equals(sessionId)) {
				response.audioData = pcmData;
				deliverChunk(response);
				// Drops the reference to the package so the thread does not keep it.
				response = null;
			}
			// Counted down even when dropped, so isFinished does not wait on a dropped decode.
			decoding.decrementAndGet();
		}
	}
	
}
