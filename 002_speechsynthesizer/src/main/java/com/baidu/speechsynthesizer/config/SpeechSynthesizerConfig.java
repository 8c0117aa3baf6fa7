/*
 * Keeps the synthesis parameters as a string map that setParam fills only for whitelisted keys
 * with values of 1 to 64 characters, starting from defaults for lan, aue and cod. getConfig
 * returns the map itself, not a copy, and both the request builder and the data organizer read it.
 */
package com.baidu.speechsynthesizer.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 语音合成配置管理类
 */
public class SpeechSynthesizerConfig {

    private HashMap<String, String> config;
    /**
     * Whitelist that setParam checks; a key outside it is never stored.
     */
    Set<String> validKeys;

    /**
     * 构造函数，设置合法的key，并为config设置默认值
     */
    public SpeechSynthesizerConfig() {
        validKeys = new HashSet<String>();
        config = new HashMap<String, String>();

        validKeys.add("pdt");
        validKeys.add("lan");
        validKeys.add("cod");

        validKeys.add("spd");
        validKeys.add("pit");
        validKeys.add("vol");

        validKeys.add("aue");
        validKeys.add("rate");

        validKeys.add("per");
        validKeys.add("num");
        validKeys.add("en");
        validKeys.add("sty");

        validKeys.add("bcg");
        validKeys.add("ter");
        validKeys.add("puc");

        // With aue "3", SpeechDataOrganizer stores packages without decoding them, and cod "2"
        // makes RequestDispatcher encode the text as utf-8.
        config.put("lan", "ZH");
        config.put("aue", "3");
        config.put("cod", "2");
    }

    /**
     * 设置参数
     * 
     * @param key
     *            key值
     * @param value
     *            value值
     * @return 0表示设置成功，其他表示错误码
     */
    public int setParam(String key, String value) {
        // The key is checked before the value, so a call that fails both checks returns 1.
        if (!isKeyValid(key)) {
            return 1;
        }
        if (!isValueValid(value)) {
            return 2;
        }
        config.put(key, value);
        return 0;
    }

    public Map<String, String> getConfig() {
        return config;
    }

    private boolean isKeyValid(String key) {

        return validKeys.contains(key);
    }

    private boolean isValueValid(String value) {
        // For example, a 65-character value or an empty one makes setParam return 2.
        if (value.length() <= 0 || value.length() > 64) {
            return false;
        }
        return true;
    }

}
