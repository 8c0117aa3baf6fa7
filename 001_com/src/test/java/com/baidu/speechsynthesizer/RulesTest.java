/*
 * Checks the rules under the server synthesizer without a server. It covers the codes
 * RequestThread reports for answers a real server would not send, AudioDataBuffer's indices,
 * offsets and end of data, and the keys and values SynthesizerParams accepts. A Robolectric shadow
 * replaces AbstractHttpClient.doExecute, so every request returns whatever ShadowHttpClient.answer
 * holds at that moment. RequestThread.run is called on the test thread, and the test relies on
 * each callback having fired before the next answer is set.
 */
package com.baidu.speechsynthesizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.speechsynthesizer.data.AudioChunk;
import com.baidu.speechsynthesizer.data.AudioDataBuffer;
import com.baidu.speechsynthesizer.data.BaseDataBuffer;
import com.baidu.speechsynthesizer.data.DataListener;
import com.baidu.speechsynthesizer.params.SynthesizerParams;
import com.baidu.speechsynthesizer.request.RequestThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.HttpContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The rules the server synthesizer rests on, where no end-to-end test takes their path. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RulesTest.ShadowHttpClient.class)
public class RulesTest {

    /** Answers every HTTP request with the answer given, so RequestThread sees answers no server sends. */
    @Implements(AbstractHttpClient.class)
    public static class ShadowHttpClient {
        /**
         * Static and shared by every request; the test overwrites it before each run.
         */
        static CloseableHttpResponse answer;

        @Implementation
        protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) {
            // Ignores the target and the request and returns the answer set beforehand, which may
            // be one with no status line.
            return answer;
        }
    }

    /**
     * A 200 OK response that can also be closed; with hasStatus false it reports no status line at
     * all.
     */
    static class Answer extends BasicHttpResponse implements CloseableHttpResponse {
        private final boolean hasStatus;

        Answer(boolean hasStatus, HttpEntity entity) {
            super(HttpVersion.HTTP_1_1, 200, "OK");
            this.hasStatus = hasStatus;
            setEntity(entity);
        }

        @Override
        public StatusLine getStatusLine() {
            return hasStatus ? super.getStatusLine() : null;
        }

        @Override
        public void close() {
        }
    }

    /**
     * A UTF-8 body with the content type given, so JSON and multipart answers can be built from
     * plain strings.
     */
    private static HttpEntity entity(String body, String type) throws Exception {
        StringEntity entity = new StringEntity(body, "utf-8");
        entity.setContentType(type);
        return entity;
    }

    @Test
    public void requestThreadAnswers() throws Exception {
        List<Integer> codes = new ArrayList<Integer>();
        HttpEntity[] answers = {null, null, new ByteArrayEntity(new byte[] {1}),
                entity("{\"err_no\":0,\"sn\":\"s\",\"idx\":1}", "application/json"),
                entity("not json", "application/json"),
                entity("no separators", "multipart/form-data")};
        for (int i = 0; i < answers.length; i++) {
            // Only the first answer lacks a status line; each other answer is a 200 OK carrying
            // the entity above.
            ShadowHttpClient.answer = new Answer(i != 0, answers[i]);
            RequestThread thread = new RequestThread(RuntimeEnvironment.getApplication(), 1,
                    new StringEntity("sn=s&idx=1"), null, null);
            thread.setCallback(code -> codes.add(code));
            // run rather than start, so the answer is handled on this thread before the next one
            // replaces it.
            thread.run();
        }
        // no status line, no entity, no content type, then three answers that carry no audio
        assertEquals(List.of(3997, 3998, 3999, 3500, 3500, 3500), codes);
    }

    @Test
    public void audioDataBufferIndicesAndOffsets() {
        SynthesizerParams params = new SynthesizerParams();
        // Sets aue to 3, the value the MP3 setting sends in OnlineSynthesizerTest.
        params.setParam(0, "aue", "3");
        AudioDataBuffer buffer = new AudioDataBuffer(RuntimeEnvironment.getApplication(), params);
        buffer.setRetainData(true);
        buffer.setListener(new DataListener() {
            public void onDataArrive(BaseDataBuffer b, byte[] data, boolean isLast) { }
            public void onBufferProgress(BaseDataBuffer b, int progress) { }
            public void onSynthesizeFinish(BaseDataBuffer b, int errorCode) { }
        });
        // Indices start at 1, so an empty buffer offers 1.
        assertEquals(1, buffer.findFreeIndex(null));
        buffer.onAudioData(chunk(1, 4));
        buffer.onAudioData(chunk(2, 10));
        // the first index neither stored nor pending
        assertEquals(3, buffer.findFreeIndex(null));
        // With 1 and 2 stored and 3 and 5 pending, 4 is the first index that is neither.
        assertEquals(4, buffer.findFreeIndex(Set.of(3, 5)));
        // a percent of a chunk maps onto the characters that chunk covers
        assertEquals(0, buffer.getByteOffset(0, 50));
        assertEquals(2, buffer.getByteOffset(1, 50));
        assertEquals(7, buffer.getByteOffset(2, 50));
        assertEquals(10, buffer.getByteOffset(3, 0)); // past the last chunk: its progress

        // A negative index marks the last chunk, yet the buffer is finished only once nextChunk
        // has returned every chunk, in index order.
        buffer.onAudioData(chunk(-3, 12)); // the last one
        assertFalse(buffer.isFinished());
        for (int i = 1; i <= 3; i++) {
            assertEquals(i, Math.abs(buffer.nextChunk().index));
        }
        assertTrue(buffer.isFinished());
    }

    @Test
    public void audioDataBufferWaitsForEveryDecode() throws Exception {
        // firstStored opens when the non-last chunk is delivered; release holds the last chunk's
        // delivery until the test lets it go.
        CountDownLatch firstStored = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AudioDataBuffer buffer = new AudioDataBuffer(RuntimeEnvironment.getApplication(), new SynthesizerParams());
        buffer.setRetainData(true);
        buffer.setListener(new DataListener() {
            public void onDataArrive(BaseDataBuffer b, byte[] data, boolean isLast) {
                try {
                    if (isLast) {
                        release.await(); // the last chunk's decode is still running
                    } else {
                        firstStored.countDown();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            public void onBufferProgress(BaseDataBuffer b, int progress) { }
            public void onSynthesizeFinish(BaseDataBuffer b, int errorCode) { }
        });
        buffer.onAudioData(chunk(1, 4));
        buffer.onAudioData(chunk(-2, 10));
        firstStored.await();
        Thread.sleep(200); // the first decode has ended
        // The first chunk can be taken while the last one's delivery is blocked, and the buffer
        // must not count as finished meanwhile.
        assertEquals(1, buffer.nextChunk().index);
        assertFalse(buffer.isFinished());
        release.countDown();
        while (!buffer.hasNext()) {
            Thread.sleep(5);
        }
        // The last chunk keeps its negative index, and taking it finishes the buffer.
        assertEquals(-2, buffer.nextChunk().index);
        while (!buffer.isFinished()) {
            Thread.sleep(5);
        }
    }

    /**
     * Builds a chunk with the given index and cumulative progress and four bytes of data.
     */
    private static AudioChunk chunk(int index, int progress) {
        AudioChunk chunk = new AudioChunk();
        chunk.index = index;
        chunk.progress = progress;
        chunk.data = new byte[4];
        return chunk;
    }

    @Test
    public void synthesizerParamsKeysAndValues() {
        SynthesizerParams params = new SynthesizerParams();
        // type 0 takes synthesis keys, 1 extra keys, 2 either; anything else none
        assertEquals(2011, params.setParam(0, "sample_rate", "1"));
        assertEquals(2011, params.setParam(1, "per", "1"));
        assertEquals(0, params.setParam(1, "sample_rate", "1"));
        assertEquals(0, params.setParam(2, "per", "1"));
        assertEquals(2011, params.setParam(3, "per", "1"));
        // the key is checked first
        assertEquals(2011, params.setParam(0, "unknown", ""));
        // values: one or two characters, but spd, pit and vol also take a float in 0..100
        assertEquals(2012, params.setParam(0, "lan", "ZHX"));
        assertEquals(2012, params.setParam(0, "lan", ""));
        assertEquals(2012, params.setParam(0, "spd", "100"));
        assertEquals(0, params.setParam(0, "spd", "7.5"));
        assertEquals(2012, params.setParam(0, "vol", "100.5"));
        assertEquals(2012, params.setParam(0, "pit", "fast"));

        // Only accepted values appear, beside defaults such as lan ZH, aue 1 and
        // tts_thread_priority 5. lan stays ZH after both rejected tries, and vol and pit are
        // absent.
        Map<String, String> synth = params.getSynthParams();
        Map<String, String> extra = params.getExtraParams();
        // spd, set with type 0, shows up in both maps, while per, set with type 2, is in the
        // synthesis map only.
        assertEquals(Map.of("lan", "ZH", "aue", "1", "cod", "2", "per", "1", "spd", "7.5"), synth);
        assertEquals(Map.of("tts_thread_priority", "5", "sample_rate", "1", "spd", "7.5"), extra);
    }
}
