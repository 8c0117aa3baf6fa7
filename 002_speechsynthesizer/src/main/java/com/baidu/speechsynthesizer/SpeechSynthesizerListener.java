package com.baidu.speechsynthesizer;

import com.baidu.speechsynthesizer.publicutility.SpeechError;

/**
 * Define callbacks for Baidu speech synthesizer's synthesis, playing and error processing.
 */

public interface SpeechSynthesizerListener {

    /**
     * Callback for synthesize process start.
     *
     * @param synthesizer
     */
    void onStartWorking(SpeechSynthesizer synthesizer);

    /**
     * Callback for player start
     *
     * @param synthesizer
     */
    void onSpeechStart(SpeechSynthesizer synthesizer);

    /**
     * Callback for new data coming from Internet
     *
     * @param synthesizer
     * @param data
     * @param length
     */
    void onNewDataArrive(SpeechSynthesizer synthesizer, byte[] data, int length);

    /**
     * Callback for buffering progress
     *
     * @param synthesizer
     * @param finishedAmount
     */
    void onBufferProgressChanged(SpeechSynthesizer synthesizer, int finishedAmount);

    /**
     * Callback for player's progress change
     *
     * @param synthesizer
     * @param finishedAmount
     */
    void onSpeechProgressChanged(SpeechSynthesizer synthesizer, int finishedAmount);

    /**
     * Callback for player to pause
     *
     * @param synthesizer
     */
    void onSpeechPause(SpeechSynthesizer synthesizer);

    /**
     * Callback for player to resume playing
     *
     * @param synthesizer
     */
    void onSpeechResume(SpeechSynthesizer synthesizer);

    /**
     * Callback for synthesize work being canceled
     *
     * @param synthesizer
     */
    void onCancel(SpeechSynthesizer synthesizer);

    /**
     * Callback for player's playback is finished
     *
     * @param synthesizer
     */
    void onSpeechFinish(SpeechSynthesizer synthesizer);

    /**
     * Callback for errors
     *
     * @param synthesizer
     * @param synthesizerError
     */
    void onError(SpeechSynthesizer synthesizer, SpeechError synthesizerError);

}
