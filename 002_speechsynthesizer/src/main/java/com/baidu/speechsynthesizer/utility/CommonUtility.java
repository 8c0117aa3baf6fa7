/*
 * Adds the byte-level steps the synthesizers use to turn server PCM into playable data. The class
 * turns 16-bit samples into little-endian bytes and can put a CAF or WAV header in front of raw
 * PCM. It also finds a byte pattern inside a buffer and copies out a range of it. Every method is
 * static and keeps no state, so calls can come in any order. Both headers are built from the same
 * three constants, so changing one constant changes both formats.
 */
package com.baidu.speechsynthesizer.utility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

/**
 * Byte and serial-number helpers shared by the synthesizers. Audio is the server's: 16 kHz, mono,
 * 16-bit little-endian linear PCM.
 */
public class CommonUtility {

    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;

    /**
     * @return a new serial number, unique for each synthesis request
     */
    public static String generateSerialNumber() {
        return UUID.randomUUID().toString();
    }

    /**
     * @return the samples as little-endian bytes, two per sample
     */
    public static byte[] shortArrayToByteArray(short[] data) {
        // The byte order is set before asShortBuffer because the view takes the order the buffer
        // has when the view is made. For example, the sample 0x0102 becomes the bytes 02 01.
        ByteBuffer buffer = ByteBuffer.allocate(data.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asShortBuffer().put(data);
        return buffer.array();
    }

    /**
     * Puts a Core Audio Format header (a 'desc' chunk for the server's PCM and the head of the
     * 'data' chunk) before the PCM data.
     */
    public static byte[] addCAFHeaderForPCMData(byte[] pcm) {
        // The header is 68 bytes: 8 for the file header, 12 for the 'desc' chunk head, 32 for its
        // body, and 16 for the 'data' chunk head plus its edit count. The header fields are
        // big-endian as CAF requires, while the flag below marks the samples themselves as
        // little-endian.
        ByteBuffer caf = ByteBuffer.allocate(68 + pcm.length).order(ByteOrder.BIG_ENDIAN);
        caf.put("caff".getBytes()).putShort((short) 1).putShort((short) 0);
        caf.put("desc".getBytes()).putLong(32);
        caf.putDouble(SAMPLE_RATE).put("lpcm".getBytes());
        caf.putInt(2); // kCAFLinearPCMFormatFlagIsLittleEndian
        // With one 16-bit channel this gives 2 bytes per packet and 1 frame per packet.
        caf.putInt(CHANNELS * BITS_PER_SAMPLE / 8).putInt(1).putInt(CHANNELS).putInt(BITS_PER_SAMPLE);
        // The chunk size counts the 4-byte edit count written just before the samples, so 100 PCM
        // bytes give a size of 104.
        caf.put("data".getBytes()).putLong(pcm.length + 4).putInt(0);
        caf.put(pcm);
        return caf.array();
    }

    /**
     * Puts a RIFF/WAVE header for the server's PCM before the data.
     */
    public static byte[] addWavHeader(byte[] pcm) {
        int blockAlign = CHANNELS * BITS_PER_SAMPLE / 8;
        // The header is 44 bytes: 12 for the RIFF head and 24 for the fmt chunk, then 8 for the
        // data chunk head. The RIFF size is the file length minus its first 8 bytes, which is 36
        // plus the PCM length.
        ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVE".getBytes());
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) CHANNELS);
        // The byte rate is 16000 × 2 = 32000.
        wav.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * blockAlign).putShort((short) blockAlign);
        wav.putShort((short) BITS_PER_SAMPLE);
        wav.put("data".getBytes()).putInt(pcm.length);
        wav.put(pcm);
        return wav.array();
    }

    /**
     * @return the first position at or after fromIndex where target stands in data, or -1
     */
    public static int indexOf(byte[] data, byte[] target, int fromIndex) {
        // A negative fromIndex starts the search at 0. If target is longer than data, the loop
        // never runs and the result is -1. An empty target matches at once, at max(fromIndex, 0),
        // if that is no more than data.length. For example, searching for {2,3} in {1,2,3} from 0
        // gives 1.
        for (int i = Math.max(fromIndex, 0); i <= data.length - target.length; i++) {
            int j = 0;
            while (j < target.length && data[i + j] == target[j]) {
                j++;
            }
            if (j == target.length) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the bytes of data from "from" (inclusive) to "to" (exclusive)
     */
    public static byte[] copyBytesOfRange(byte[] data, int from, int to) {
        // Arrays.copyOfRange throws when from is below 0 or past data.length, or when from is
        // greater than to. A "to" past the end pads the copy with zeros.
        return Arrays.copyOfRange(data, from, to);
    }
}
