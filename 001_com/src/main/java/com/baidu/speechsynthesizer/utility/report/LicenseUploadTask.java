/*
 * Writes one event line carrying the app id on its own thread; run() writes nothing unless the
 * shared recorder's file is open.
 */
package com.baidu.speechsynthesizer.utility.report;

import android.content.Context;

import com.baidu.speechsynthesizer.utility.statistics.EventRecorder;

/**
 * Records, on its own thread, the app id that a verified licence was issued to.
 */
public class LicenseUploadTask extends Thread {
    private Context context;
    private String appId;

    public LicenseUploadTask(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    @Override
    public void run() {
        EventRecorder recorder = EventRecorder.getInstance(context);
        // Same monitor as the recorder's synchronized methods, so stop() cannot close the file
        // between the check and the write.
        synchronized (recorder) {
            if (!recorder.isDisabled()) {
                recorder.record(System.currentTimeMillis(), 0, 0, 0, appId);
            }
        }
    }
}
