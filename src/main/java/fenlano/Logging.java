/*
 * Adds a plain-text file handler to the shared java.util.logging logger named "EnrollLog", opening
 * a new file under ./log for each Logging instance.
 */
package fenlano;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Logging {

    /**
     * getLogger by name returns the same logger each time, so handlers from every Logging instance
     * pile up on it.
     */
    private static final Logger logger = Logger.getLogger("EnrollLog");

    FileHandler fh;

    public Logging() {
        initialize();
    }

    public Logger getLogger() {
        if (logger == null) {
            initialize();
        }
        return logger;
    }

    private void initialize() {

        // The pattern gives unpadded month and day, then hours, minutes and seconds, so files
        // carry no year.
        SimpleDateFormat format = new SimpleDateFormat("M-d_HHmmss");
        try {

            fh = new FileHandler("./log/EnrollLog_" + format.format(Calendar.getInstance().getTime()) + ".log");

        } catch (IOException | SecurityException e) {

        }

        // The log file may not have been opened
        if (fh == null) {
            // If ./log is missing or the file can't be opened, the exception is swallowed and the
            // logger gets no file handler.
            return;
        }

        fh.setFormatter(new SimpleFormatter());

        logger.addHandler(fh);

    }
}
