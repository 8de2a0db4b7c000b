/*
 * Appends lines to a text file, optionally stamped with local date and time, reopening the file
 * for each line.
 */
package com.jack.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFile {
    private String fileName;

    public LogFile(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Synchronized on this instance, so lines written through one LogFile don't interleave.
     */
    public synchronized void write(String line) {
        try (PrintWriter pw = new PrintWriter(new FileWriter(fileName, true))) {
            pw.println(line);
        } catch (IOException e) {
            // a log that can't be written must not stop the client
        }
    }

    public void writeDate(String line) {
        write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + line);
    }
}
