package com.quadatix.bookplayer.utils.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The application log: each line, with its time and level, goes to standard error and is
 * appended to the log file once {@link #setLogFile} has named it.
 */
public final class LoggerStaticHelper {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static Path logFile;

    private LoggerStaticHelper() {
    }

    public static synchronized void setLogFile(Path file) {
        logFile = file;
    }

    public static void myLogI(String message) {
        write("INFO", message);
    }

    public static void myLogW(String message) {
        write("WARN", message);
    }

    public static void myLogE(String message) {
        write("ERROR", message);
    }

    /** An error with its stack trace. */
    public static void myLogEE(Throwable error, String message) {
        StringWriter trace = new StringWriter();
        if (error != null) error.printStackTrace(new PrintWriter(trace));
        write("ERROR", message + System.lineSeparator() + trace.toString().stripTrailing());
    }

    private static synchronized void write(String level, String message) {
        String line = LocalDateTime.now().format(TIME) + " " + level + " " + message;
        System.err.println(line);
        if (logFile == null) return;
        try {
            Files.writeString(logFile, line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("cannot write the log file " + logFile + ": " + e);
        }
    }
}
