/*
 * Writes messages one per line to a file that is emptied on construction, flushing after each
 * line; close releases the writer.
 */
package galriren.updater.gui;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class SimpleLogger implements AutoCloseable {
    private final String logFile;
    private PrintWriter writer;

    /**
     * Because the file is deleted first, append mode starts from an empty file. If opening fails,
     * writer stays null and every later message is dropped.
     */
    public SimpleLogger(String logFile) {

        File file = new File(logFile);
        file.delete();

        this.logFile = logFile;
        try {
            FileWriter fw = new FileWriter(this.logFile, true); // Append mode
            this.writer = new PrintWriter(fw);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the message text is written; the level argument does not appear in the output.
     */
    private void log(String level, String message) {
        if (writer != null) {
            writer.println(message);
            writer.flush();
        }
    }

    public void info(String message) {
        log("INFO", message);
    }

    public void error(String message) {
        log("ERROR", message);
    }

    @Override
    public void close() {
        if (writer != null) {
            writer.close();
        }
    }
}
