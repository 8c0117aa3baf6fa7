package com.baidu.speechsynthesizer.audio;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.SparseArray;

import com.baidu.speechsynthesizer.config.SpeechSynthesizerConfig;
import com.baidu.speechsynthesizer.data.SpeechPackage;
import com.baidu.speechsynthesizer.publicutility.SpeechLogger;
import com.baidu.speechsynthesizer.utility.CommonUtility;
import com.baidu.speechsynthesizer.utility.SpeechDecoder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * 此类为音频缓存类，其职责如下：
 * 1、收到服务器返回的音频数据后，若aue为3则直接存储并发送给播放handler；否则需要先解码，解码完成后再存储和发送
 * 2、只要缓存没播放完，则不断请求剩余的数据
 * 3、缓存可设置是否保留音频数据，若不保留，则音频数据只发送给播放handler，不在缓存中保存
 */

public class AudioBuffer {

	// 音频片段信息。SparseArray是一种优化版的key为int类型的HashMap。SparseArray<byte[]>中，key为音频片段序号，value为音频数据。
	private SparseArray<byte[]> chunks;

	// 会话ID
	private String sessionId;

	// 请求参数
	private SpeechSynthesizerConfig params;

	// 音频片段最大序号
	private int maxIndex;

	// 收到最后一个音频片段的标识
	private boolean lastReceived;

	// 解码线程。Several pieces may decode at once, each in its own thread.
	private final Set<DecodeThread> decodeThreads = new HashSet<DecodeThread>();

	// 是否正在解码: true while any decode thread is in decodeThreads
	private boolean decoding;

	// 缓存是否保留音频数据
	private boolean keepData;

	// 音频请求的发起handler，最好是请求线程的Looper
	private Handler requestHandler;

	// 音频数据的播放handler，最好是播放线程的Looper
	private Handler outputHandler;

	// 输出的音频片段的序号
	private int currentIndex;

	/**
	 * reset() runs first because it creates the chunks array. decoding is still false here, so no
	 * decode thread is touched.
	 */
	public AudioBuffer(SpeechSynthesizerConfig params, Handler outputHandle) {
		// 初始化
		this.reset();
		this.params = params;
		this.outputHandler = outputHandle;
		// 这里初始化了currentIndex等的值。
	}

	public void setKeepData(boolean keepData) {
		this.keepData = keepData;
	}

	public void reset() {
		synchronized (decodeThreads) {
			if (decoding) {
				for (DecodeThread decodeThread : decodeThreads) {
					decodeThread.interrupt();
				}
				decodeThreads.clear();
				decoding = false;
			}
		}
		currentIndex = 0;
		maxIndex = 1;
		lastReceived = false;
		sessionId = "0";
		if (chunks == null) {
			chunks = new SparseArray<byte[]>();
		} else {
			synchronized (chunks) {
				chunks.clear();
			}
		}
	}

	public void setRequestHandler(Handler requestHandle) {
		this.requestHandler = requestHandle;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return this.sessionId;
	}

	/**
	 * 添加音频片段。如果需要解码，开启线程进行解码，解码后进行存储；否则直接存储，并将音频数据放到线程播放队列中。
	 * 
	 * @param response
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void addChunk(SpeechPackage response) {
		SpeechLogger.logI("get audio data length: " + response.audioData.length);

		if (!params.getConfig().get("aue")
				.equals("3")) {
			// aue不为3时音频片段需要解码
			DecodeThread decodeThread = new DecodeThread(response);
			synchronized (decodeThreads) {
				decodeThreads.add(decodeThread);
				decoding = true;
			}
			updateMaxIndex(response);

			// 开启解码线程
			decodeThread.start();


		} else { // aue为3时无需解码，直接存储并播放
			updateMaxIndex(response);// 更新最大序号
			storeChunk(response.audioData, response.index);//存储、播放数据。
		}
		response = null;
	}

	/**
	 * 判断音频片段是否是最后一个片段，并将最大音频片段序号改为该音频片段的序号。
	 * 
	 * @param response
	 */
	private void updateMaxIndex(SpeechPackage response) {
		// A negative index marks the final chunk, and its magnitude is the real sequence number.
		// For example, index -5 sets maxIndex to 5 and lastReceived to true.
		if (response.index < 0) {
			maxIndex = -response.index;
			lastReceived = true;
		} else if (response.index > maxIndex) {
			maxIndex = response.index;
		}
	}

	/**
	 * 存储音频片段，并将音频片段数据送到播放线程进行播放。
	 * @param data
	 * @param i
	 */
	private void storeChunk(byte[] data, int i) {
		// 将音频片段添加到播放队列，发送数据给outputHandler.handleMessage
		outputHandler.sendMessage(outputHandler.obtainMessage(
				1, i, 0, data));

		// 存放音频片段
		synchronized (chunks) {
			// The key is the absolute index, so final chunk -5 is stored under 5. Without keepData
			// the key is still kept with a null value, so firstMissingIndex counts it as received
			// while hasNextChunk sees nothing.
			chunks.put(Math.abs(i), keepData ? data : null);
		}

		// 准备请求下一片段
		if (!keepData && !lastReceived) {
			// When data is not kept, nothing is consumed through nextChunk, so each stored chunk
			// asks the dispatcher for the next one here.
			requestHandler
					.sendEmptyMessage(1);
		}

	}

	/**
	 * 是否请求播放完毕：lastReceived已标记并且线程已经不在解码并且currentIndex为firstMissingIndex-1
	 * 
	 * @return 是否请求播放完毕
	 */
	public boolean isFinished() {
		// Finished means every contiguous chunk has been consumed. With keys 1 to 5 present,
		// firstMissingIndex returns 6 and currentIndex must be 5.
		if (lastReceived && !decoding && currentIndex == firstMissingIndex(null) - 1) {
			return true;
		}
		return false;
	}

	/**
	 * 设置lastReceived
	 * 
	 * @param lastReceived
	 */
	public void setLastReceived(boolean lastReceived) {
		this.lastReceived = lastReceived;
	}

	/**
	 * 是否有下一个音频片段：chunks中此片段不为空
	 * 
	 * @return 是否有下一个音频片段
	 */
	public boolean hasNextChunk() {
		synchronized (chunks) {
			return chunks.get(currentIndex + 1) != null;
		}
	}

	/**
	 * 获取下一个音频片段
	 * 
	 * @return chunks
	 */
	public byte[] nextChunk() {
		synchronized (chunks) {
			if (!hasNextChunk()) {
				return null;
			}
			byte[] data = chunks.get(currentIndex + 1);
			currentIndex += 1;
			// Setting null instead of removing frees the data but keeps the key, so a consumed
			// index is not requested again.
			chunks.put(currentIndex, null);
			// 如果没有下一个chunk了，并且没有全部收到，则继续请求数据
			if (!hasNextChunk() && !lastReceived) {
				requestHandler.sendEmptyMessage(1);
			}
			return data;
		}
	}

	/**
	 * 找到第一个缺失的音频片段序号
	 *
	 * @param pendingIndices 没有返回的音频片段序号
	 */
	public int firstMissingIndex(Set<Integer> pendingIndices) {
		// Returns the smallest index, counting from 1, that is neither a received key nor in
		// pendingIndices. Received {1,2,4} with pending {3} gives 5; received {1,2,4} alone gives
		// 3.
		int n = 1;
		TreeSet<Integer> indexes = new TreeSet<Integer>();

		if (pendingIndices != null) {
			// 将失败的音频片段序号添加到indexes
			indexes.addAll(pendingIndices);
		}
		synchronized (chunks) {
			// indexes添加音频片段序号
			for (int i = 0; i < chunks.size(); i++) {
				indexes.add(chunks.keyAt(i));//indexes中存的是chunks（已经收到的）的key
			}
		}

		// 升序返回第一个缺失的音频片段序号
		for (int i : indexes) {
			if (n != i) {
				break;
			}
			n++;
		}
		return n;
	}

	/**
	 * 音频解码线程
	 */
	private class DecodeThread extends Thread {
		private SpeechPackage response;
		public DecodeThread(SpeechPackage response) {
			this.response = response;
		}

		@Override
		public void run() {

			// 解码保存数据
			byte[] decodedData = new byte[0];
			short[] decodingData = new short[response.audioData.length
					* 50 / 2];
			//decodingData是个short数组，50倍解压缩时，100byte->5000byte->2500short
			int[] pacLength = new int[1];

			// 解码
			SpeechDecoder decoder = new SpeechDecoder();
			int ret = decoder.decode(response.audioData, response.audioData.length,
					decodingData, pacLength, response.audioData.length
					* 50, 0);
			// On decode failure an empty array is still stored, so the index counts as received
			// and playback moves past it.
			if (ret != 0) {
				SpeechLogger.logE("decode error! ret = " + ret);
			} else {
				int length = pacLength[0] / 2;//解码后的字节数换算为short个数
				decodingData = Arrays.copyOf(decodingData, length);//拿到解码后的有效数据
				decodedData = CommonUtility.shortArrayToByteArray(decodingData);//通过CommonUtility转码为byte，保存
				SpeechLogger.logI("decoded data length: " + decodedData.length);
			}

			// 判断解码是否被打断, 如果不是,存放解码后数据
			if (!isInterrupted()) {
				storeChunk(decodedData, response.index);
				response = null;
			}
			// decoding stays true while another piece is still decoding.
			synchronized (decodeThreads) {
				decodeThreads.remove(this);
				decoding = !decodeThreads.isEmpty();
			}
		}
	}


}
