/*
 * Appends timestamped, tagged lines to the one file named at construction. write and info always
 * log with an "[I] " tag, while debug logs with "[D] " only once the trace level is LEVEL_DEBUG or
 * higher. Each entry opens the file in append mode, writes, and closes it. I/O failures are
 * printed to standard output instead of thrown.
 */
package net.pelnono.peripheral.genericscale.jpos.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;

/**
 * Provides tracing (log) capabilities.
 * 
 * 
 */
public class Tracer
{
    public final static int LEVEL_INFO  = 0;
    public final static int LEVEL_DEBUG = 1;

    private String fileName  = null;
    private int    traceLevel = LEVEL_INFO;

    public Tracer(String fileName)
    {
        if ((fileName == null) || fileName.equals("")) {
            throw new IllegalArgumentException("invalid file name");
        }
        this.fileName = fileName;
    }

    public void setTraceLevel(int traceLevel)
    {
        this.traceLevel = traceLevel;
    }

    /**
     * The fileName argument here is only a label placed in the line, not the target file, which is
     * always the one given to the constructor.
     */
    public synchronized void write(String fileName, String dataToLog)
    {
        info(fileName, dataToLog);
    }

    public synchronized void info(String fileName, String dataToLog)
    {
        log("[I] " + fileName, dataToLog);
    }

    private synchronized void log(String fileName, String dataToLog)
    {
        // check input
        if (!(fileName != null || dataToLog != null))
            return;

        File logFile = new File(this.fileName);

        FileWriter fw = null;
        // Short date with long time, formatted in the default locale.
        String time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(Calendar.getInstance().getTime());
        String datetime = "[" + time + "]";
        try {
            // Creates the file if it is absent, so canWrite below can succeed on first use.
            logFile.createNewFile();
            if (logFile.canWrite()) {
                fw = new FileWriter(this.fileName, true);
                // For example, info("Scale", "ready") yields "[<time>][I] Scale ready".
                fw.write(datetime + fileName + ' ' + dataToLog + '\n');
                fw.flush();
                fw.close();
            }
        } catch (IOException ioEx) {
            System.out.println("Log file error IOException: " + ioEx.getMessage());
        } catch (Exception Ex) {
            System.out.println("Log file error Exception: " + Ex.getMessage());
        } finally {
            // The file is closed also when writing to it failed.
            try {
                if (fw != null)
                    fw.close();
            } catch (IOException closeEx) {
            }
        }
    }

    /**
     * Returns early only when both arguments are null; a single null argument is written as the
     * text "null".
     */
    public synchronized void debug(String fileName, String dataToLog)
    {
        // check input
        if (!(fileName != null || dataToLog != null))
            return;

        // check trace level
        if (this.traceLevel < LEVEL_DEBUG)
            return;

        log("[D] " + fileName, dataToLog);
    }
}
