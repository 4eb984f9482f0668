/*
 * Checks on Linux whether libavcodec and libavformat are installed with a shared major version
 * from the accepted set, and builds either a short version summary or a message for the user.
 * librariesFound and problem both return null off Linux. Otherwise they fill two sorted sets of
 * major versions from ldconfig -p and from a fixed list of library directories, with collect
 * parsing every line or file name. problem also reads os-release and passes both sets and that map
 * to evaluate, which chooses between an update message and a distribution-specific install
 * command. Each call rescans the system; nothing is kept between calls.
 */
package com.quadatix.bookplayer.player;

import com.quadatix.bookplayer.utils.log.LoggerStaticHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detects whether the FFmpeg libraries BookPlayer needs for MP3/M4B decoding are
 * installed on Linux, and builds the message to show when they are missing or
 * newer than the supported versions.
 */
public final class LinuxCodecCheck {

    /** Accepted major versions; libavcodec and libavformat must share one of them. */
    static final Set<Integer> SUPPORTED_MAJORS = Set.of(54, 56, 57, 58, 59, 60, 61);
    static final String SUPPORTED_FFMPEG = "FFmpeg 4 to 7";

    /**
     * Group 1 selects the target set and group 2 is the major; the word boundary ends the digits
     * at the dot, so "libavcodec.so.61.3.100" yields 61.
     */
    private static final Pattern LIB = Pattern.compile("lib(avcodec|avformat)\\.so\\.(\\d+)\\b");
    private static final List<String> LIB_DIRS = List.of(
            "/lib", "/lib64", "/usr/lib", "/usr/lib64", "/usr/local/lib",
            "/lib/x86_64-linux-gnu", "/usr/lib/x86_64-linux-gnu",
            "/lib/aarch64-linux-gnu", "/usr/lib/aarch64-linux-gnu");

    private LinuxCodecCheck() {
    }

    /**
     * Summary of the FFmpeg library versions found, or null on the other systems.
     */
    public static String librariesFound() {
        // A missing os.name becomes the empty string, which counts as not Linux.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux")) {
            return null;
        }
        // TreeSet keeps versions unique and sorted, so the summary reads like "libavcodec [58,
        // 61]".
        Set<Integer> avcodec = new TreeSet<>();
        Set<Integer> avformat = new TreeSet<>();
        findLibraries(avcodec, avformat);
        return "libavcodec " + (avcodec.isEmpty() ? "none" : avcodec)
                + ", libavformat " + (avformat.isEmpty() ? "none" : avformat)
                + " (BookPlayer uses " + SUPPORTED_FFMPEG + ")";
    }

    /**
     * The problem to show the user, or null when the audio libraries are usable.
     * Always null outside Linux.
     */
    public static String problem() {
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux")) {
            return null;
        }
        Set<Integer> avcodec = new TreeSet<>();
        Set<Integer> avformat = new TreeSet<>();
        findLibraries(avcodec, avformat);

        String problem = evaluate(avcodec, avformat, readOsRelease());
        if (problem != null) {
            LoggerStaticHelper.myLogW("Audio libraries: avcodec " + avcodec
                    + ", avformat " + avformat + " -> " + problem);
        } else {
            LoggerStaticHelper.myLogI("Audio libraries: avcodec " + avcodec
                    + ", avformat " + avformat);
        }
        return problem;
    }

    /**
     * Pure decision, testable without the system: null when a supported pair of
     * libraries exists, otherwise the message for the user.
     */
    static String evaluate(Set<Integer> avcodec, Set<Integer> avformat, Map<String, String> osRelease) {
        // Both sets must hold the same major: avcodec {60} with avformat {61} fails even though
        // each version is accepted on its own.
        for (int major : SUPPORTED_MAJORS) {
            if (avcodec.contains(major) && avformat.contains(major)) {
                return null;
            }
        }
        // An empty set contributes 0, so with no library at all newest is 0 and the install
        // message is chosen.
        int newest = Math.max(
                avcodec.stream().mapToInt(Integer::intValue).max().orElse(0),
                avformat.stream().mapToInt(Integer::intValue).max().orElse(0));
        // 61 is the largest accepted major; only a version above it gives the update message,
        // while older unsupported versions also lead to the install message.
        if (newest > 61) {
            return "BookPlayer needs the FFmpeg libraries to play MP3 and M4B files, "
                    + "and the ones on this system (libavformat " + newest
                    + ") are newer than this version of BookPlayer can use "
                    + "(" + SUPPORTED_FFMPEG + ").\n\n"
                    + "Please update BookPlayer.";
        }
        return "BookPlayer needs the FFmpeg libraries to play MP3 and M4B files, "
                + "and they are not installed on this system.\n\n"
                + "Install them with:\n\n"
                + "    " + installCommand(osRelease) + "\n\n"
                + "then start BookPlayer again.";
    }

    /** The install command for the running distribution, chosen from os-release ID and ID_LIKE. */
    static String installCommand(Map<String, String> osRelease) {
        // ID=linuxmint with ID_LIKE="ubuntu debian" gives "linuxmint ubuntu debian", which matches
        // the apt rule; missing keys contribute empty text and the first matching rule wins.
        String ids = (osRelease.getOrDefault("ID", "") + " "
                + osRelease.getOrDefault("ID_LIKE", "")).toLowerCase(Locale.ROOT);
        if (ids.matches(".*\\b(debian|ubuntu)\\b.*")) {
            return "sudo apt install ffmpeg";
        }
        if (ids.matches(".*\\bfedora\\b.*")) {
            return "sudo dnf install ffmpeg-free";
        }
        if (ids.matches(".*\\b(arch|manjaro)\\b.*")) {
            return "sudo pacman -S ffmpeg";
        }
        if (ids.matches(".*\\b(opensuse|suse)\\b.*")) {
            return "sudo zypper install ffmpeg";
        }
        return "your package manager: the package is usually called \"ffmpeg\" "
                + "(" + SUPPORTED_FFMPEG + ")";
    }

    /** Collects library versions from `ldconfig -p` and the common library directories. */
    private static void findLibraries(Set<Integer> avcodec, Set<Integer> avformat) {
        // Absolute sbin paths come first, then a PATH lookup; the loop stops at the first
        // candidate that exits with 0 within five seconds.
        for (String ldconfig : List.of("/sbin/ldconfig", "/usr/sbin/ldconfig", "ldconfig")) {
            try {
                Process p = new ProcessBuilder(ldconfig, "-p").redirectErrorStream(true).start();
                // The output is read to the end before waitFor, so the child cannot block on a
                // full pipe; merged stderr lines simply fail the regex.
                try (BufferedReader r = new BufferedReader(new InputStreamReader(
                        p.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        collect(line, avcodec, avformat);
                    }
                }
                // A timeout or a non-zero exit moves on to the next candidate, and any versions
                // already collected stay in the sets.
                if (p.waitFor(5, TimeUnit.SECONDS) && p.exitValue() == 0) {
                    break;
                }
            } catch (IOException ignore) {
                // ldconfig not found or not runnable: try the next one.
            } catch (InterruptedException ignore) {
                // Restores the interrupt flag and abandons ldconfig; the directory scan below
                // still runs.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // The scan adds to the same sets whatever ldconfig found; repeated versions collapse in
        // the sets.
        for (String dir : LIB_DIRS) {
            Path d = Path.of(dir);
            if (!Files.isDirectory(d)) {
                continue;
            }
            // The glob matches both "libavcodec.so.61" and "libavcodec.so.61.3.100".
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(d, "libav{codec,format}.so.*")) {
                for (Path p : ds) {
                    collect(p.getFileName().toString(), avcodec, avformat);
                }
            } catch (IOException e) {
                LoggerStaticHelper.myLogW("Cannot list " + dir + ": " + e.getMessage());
            }
        }
    }

    /** Extracts the library version from a line like "libavcodec.so.61" or an ldconfig -p row. */
    static void collect(String text, Set<Integer> avcodec, Set<Integer> avformat) {
        Matcher m = LIB.matcher(text);
        // An ldconfig row names the library twice, before and after "=>", so the same major is
        // added twice with no effect.
        while (m.find()) {
            int major = Integer.parseInt(m.group(2));
            (m.group(1).equals("avcodec") ? avcodec : avformat).add(major);
        }
    }

    private static Map<String, String> readOsRelease() {
        Map<String, String> map = new HashMap<>();
        // The first readable file that parses without error is used; if none does, the empty map
        // makes installCommand fall back to the generic text.
        for (String file : List.of("/etc/os-release", "/usr/lib/os-release")) {
            Path p = Path.of(file);
            if (!Files.isReadable(p)) {
                continue;
            }
            try {
                for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
                    int eq = line.indexOf('=');
                    // eq > 0 skips lines without '=' and lines starting with it.
                    if (eq > 0 && !line.startsWith("#")) {
                        // Strips one leading and one trailing double quote, so NAME="Fedora Linux"
                        // is stored as Fedora Linux.
                        map.put(line.substring(0, eq).trim(),
                                line.substring(eq + 1).trim().replaceAll("^\"|\"$", ""));
                    }
                }
            } catch (IOException e) {
                LoggerStaticHelper.myLogW("Cannot read " + file + ": " + e.getMessage());
                continue;
            }
            return map;
        }
        return map;
    }
}
