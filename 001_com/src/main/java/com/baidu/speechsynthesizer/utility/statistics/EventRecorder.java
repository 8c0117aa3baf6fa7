/*
 * Appends comma-separated event lines to one file in the app's files directory, through a lazily
 * built recorder shared by the whole process. A user count shared by all callers decides when the
 * file is open: the first start() opens it, the last matching stop() closes it, and record() drops
 * events while it is closed.
 */
package com.baidu.speechsynthesizer.utility.statistics;

import android.content.Context;

import com.baidu.speechsynthesizer.publicutility.SpeechLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Records synthesis events, one line each, in a file in the app's files directory. One recorder
 * serves the process; each synthesizer that uses it calls start() and later stop().
 */
public class EventRecorder {
    private static final String FILE_NAME = "tts_events.log";

    private static EventRecorder instance;

    private File file;
    private Writer writer;
    private int users = 0;

    private EventRecorder(Context context) {
        file = new File(context.getFilesDir(), FILE_NAME);
    }

    /**
     * A context passed after the first call is ignored; the file stays under the first context's
     * files directory.
     */
    public static synchronized EventRecorder getInstance(Context context) {
        if (instance == null) {
            instance = new EventRecorder(context);
        }
        return instance;
    }

    /**
     * Only forgets the singleton, without touching its writer or count; the next getInstance()
     * builds a recorder with no users.
     */
    public static synchronized void releaseInstance() {
        instance = null;
    }

    /**
     * Takes the recorder for one more synthesizer; the first opens the record file.
     */
    public synchronized void start() {
        users++;
        if (writer == null) {
            try {
                // Append mode keeps earlier lines. If opening fails the user is still counted, and
                // the next start() retries because the writer is still null.
                writer = new FileWriter(file, true);
            } catch (IOException e) {
                SpeechLogger.logE("cannot open event record: " + e);
            }
        }
    }

    /**
     * Gives the recorder back for one synthesizer; the last closes the record file.
     */
    public synchronized void stop() {
        // An unmatched stop() leaves the count at zero instead of going negative.
        if (users > 0) {
            users--;
        }
        if (users == 0 && writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                SpeechLogger.logE("cannot close event record: " + e);
            }
            writer = null;
        }
    }

    /**
     * @return true while a synthesizer other than the caller still holds the recorder
     */
    public synchronized boolean isInUse() {
        // Counts the caller as one user: users 1 gives false, users 2 gives true.
        return users > 1;
    }

    /**
     * @return true while no record file is open
     */
    public synchronized boolean isDisabled() {
        return writer == null;
    }

    public synchronized void record(long time, int code, int arg1, int arg2, String text) {
        if (writer == null) {
            return;
        }
        try {
            // Fields in order time,code,arg1,arg2,text, for example "5000,1001,0,0,abc"; flushing
            // each line makes it readable in the file while the writer stays open.
            writer.write(time + "," + code + "," + arg1 + "," + arg2 + "," + text + "\n");
            writer.flush();
        } catch (IOException e) {
            SpeechLogger.logE("cannot write event record: " + e);
        }
    }
}
