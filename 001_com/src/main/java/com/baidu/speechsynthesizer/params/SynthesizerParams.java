/*
 * Holds one client's synthesis settings as string key/value pairs and checks every write: setParam
 * stores a value only if its key belongs to the key set for the given type and the value passes
 * the format check. The key sets and the session id are static, so every instance shares them.
 * Each constructor call adds the same keys again, and the sets ignore those duplicates. Readers
 * get a filtered copy holding either the synthesis keys or the extra keys; spd, pit and vol are in
 * both sets, so they appear in both views.
 */
package com.baidu.speechsynthesizer.params;

import android.os.Bundle;

import com.baidu.speechsynthesizer.SpeechSynthesizer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 客户端合成参数管理
 */
public class SynthesizerParams {
    /**
     * Holds both kinds of parameters in one map. The constructor seeds lan, aue, cod and
     * tts_thread_priority, so these keys are present before any setParam call.
     */
    private HashMap<String, String> paramMap = new HashMap<String, String>();
    private static Set<String> synthParamKeys = new HashSet<String>();
    private static Set<String> numericParamKeys = new HashSet<String>();
    private static Set<String> extraParamKeys = new HashSet<String>();
    private static String sessionId = "";

    /**
     * Not read here; the dispatcher passes it to each request thread, which looks up timeout
     * overrides in it.
     */
    public Bundle extras;

    public SynthesizerParams() {
        numericParamKeys.add("spd");
        numericParamKeys.add("pit");
        numericParamKeys.add("vol");

        synthParamKeys.add("pdt");
        synthParamKeys.add("cod");
        synthParamKeys.add("aue");
        synthParamKeys.add("rate");
        synthParamKeys.add("lan");
        synthParamKeys.add("per");
        synthParamKeys.add("num");
        synthParamKeys.add("en");
        synthParamKeys.add("sty");
        synthParamKeys.add("bcg");
        synthParamKeys.add("ter");
        synthParamKeys.add("puc");
        synthParamKeys.addAll(numericParamKeys);

        extraParamKeys.add("tts_thread_priority");
        extraParamKeys.add("tts_vocoder_optimization");
        extraParamKeys.add("sample_rate");
        extraParamKeys.add("custom_synth");
        extraParamKeys.add("open_xml");
        extraParamKeys.addAll(numericParamKeys);

        paramMap.put("lan", "ZH");
        paramMap.put("aue", "1");
        paramMap.put("cod", "2");
        paramMap.put("tts_thread_priority", "5");
    }

    /**
     * type: 0 合成参数, 1 拓展参数, 2 两者皆可
     */
    public int setParam(int type, String key, String value) {
        // The key is checked before the value, so an unknown key returns PARAM_KEY_INVALID even
        // when its value is also bad; nothing is stored on either failure.
        if (!isKeyAllowed(type, key)) {
            return SpeechSynthesizer.PARAM_KEY_INVALID;
        }
        if (!isValueValid(type, key, value)) {
            return SpeechSynthesizer.PARAM_VALUE_INVALID;
        }

        paramMap.put(key, value);
        return 0;
    }

    /**
     * 返回拓展参数的参数列表
     */
    public Map<String, String> getExtraParams() {
        // Working on a clone keeps retainAll from deleting entries in paramMap itself; with only
        // the defaults set this returns tts_thread_priority=5.
        Map<String, String> expectedParams = (Map<String, String>) paramMap.clone();
        expectedParams.keySet().retainAll(extraParamKeys);
        return expectedParams;
    }

    /**
     * 返回合成参数的参数列表
     */
    public Map<String, String> getSynthParams() {
        // With only the defaults set this returns lan=ZH, aue=1 and cod=2; the dispatcher reads
        // cod from this copy to choose the text encoding.
        Map<String, String> expectedParams = (Map<String, String>) paramMap.clone();
        expectedParams.keySet().retainAll(synthParamKeys);
        return expectedParams;
    }

    private boolean isKeyAllowed(int type, String key) {
        switch (type) {
            case 0:
                return synthParamKeys.contains(key);
            case 1:
                return extraParamKeys.contains(key);
            // Type 2 accepts a key from either set; any type other than 0, 1 or 2 falls through to
            // false.
            case 2:
                if (synthParamKeys.contains(key) || extraParamKeys.contains(key)) {
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * For spd, pit and vol, a value Integer.parseInt accepts must be 1 or 2 characters long: "15"
     * passes and "100" fails. Any other value is read as a float and must lie in 0..100, e.g.
     * "7.5"; a value that is no number fails. Every other key needs a 1 or 2 character value, e.g. "ZH".
     */
    private boolean isValueValid(int type, String key, String value) {
        // The type argument plays no part; only the key chooses the rule. Because the integer
        // check counts characters, a signed value such as "-5" also passes.
        if (key.equals("vol") || key.equals("spd")
                || key.equals("pit")) {
            try {
                int number = Integer.parseInt(value);

                if (value.length() <= 0 || value.length() > 2) {
                    return false;
                }

            } catch (Exception e) {
                try {
                    float number = Float.parseFloat(value);
                    if (number < 0 || number > 100) {
                        return false;
                    }
                } catch (NumberFormatException e1) {
                    return false;
                }
            }
        } else {
            if (value.length() <= 0 || value.length() > 2) {
                return false;
            }
        }

        return true;
    }

    /**
     * 获取当前绑定的sessionId
     */
    public static String getSessionId() {
        return sessionId;
    }

    /**
     * 设置当前绑定的sessionId
     */
    public static void setSessionId(String id) {
        sessionId = id;
    }
}
