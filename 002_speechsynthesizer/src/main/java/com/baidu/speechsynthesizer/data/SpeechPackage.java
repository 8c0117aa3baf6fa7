package com.baidu.speechsynthesizer.data;

public class SpeechPackage {
    /**
     * Negative for the final package. When errorNumber is not 0, index and audioData stay null.
     */
    public Integer index;
    public Integer errorNumber;
    public String serialNumber;
    public String errorMessage;
    public byte[] audioData;
    /** characters of the text covered up to this package, as the server reports them */
    public int progress;
}
