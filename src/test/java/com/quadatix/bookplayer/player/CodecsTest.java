/*
 * Checks the two platform checks of the player package: the Linux codec decision with its
 * distribution-specific install advice, and the format probe run on the JavaFX thread. The codec
 * tests call pure static methods on fixed inputs. The probe test alone starts JavaFX, collects one
 * outcome per format through a callback, and polls until every format has answered or 40 s have
 * passed.
 */
package com.quadatix.bookplayer.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quadatix.bookplayer.TestSupport;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

/** The codec check at start and the format probe of the Stats window. */
class CodecsTest {

    @Test
    void codecCheckDecision() {
        // Null means no problem: the two sets share major 59, so the extra 60 in the first set
        // does no harm.
        assertNull(LinuxCodecCheck.evaluate(Set.of(59, 60), Set.of(59), Map.of()));
        // Both libraries must share one major.
        String mismatch = LinuxCodecCheck.evaluate(Set.of(60), Set.of(61), Map.of("ID", "debian"));
        assertTrue(mismatch.contains("they are not installed") && mismatch.contains("sudo apt install ffmpeg"), mismatch);
        // Sharing a major is not enough: both sets at 62 still give a message, one that calls that
        // major newer.
        String newer = LinuxCodecCheck.evaluate(Set.of(62), Set.of(62), Map.of());
        assertTrue(newer.contains("(libavformat 62) are newer"), newer);
    }

    @Test
    void installCommandFollowsTheDistribution() {
        assertEquals("sudo apt install ffmpeg", LinuxCodecCheck.installCommand(Map.of("ID", "linuxmint", "ID_LIKE", "ubuntu debian")));
        assertEquals("sudo dnf install ffmpeg-free", LinuxCodecCheck.installCommand(Map.of("ID", "fedora")));
        assertEquals("sudo pacman -S ffmpeg", LinuxCodecCheck.installCommand(Map.of("ID", "endeavouros", "ID_LIKE", "arch")));
        assertEquals("sudo zypper install ffmpeg", LinuxCodecCheck.installCommand(Map.of("ID", "opensuse-leap")));
        // An empty os-release map names no known distribution, so only the generic advice is left.
        assertTrue(LinuxCodecCheck.installCommand(Map.of()).startsWith("your package manager"));
        // This machine has the libraries the tests need.
        assertNull(LinuxCodecCheck.problem());
    }

    @Test
    void formatProbeReportsEachFormat() throws Exception {
        TestSupport.startFx();
        // The map is concurrent because the probe's callback fills it while the test thread reads
        // its size.
        Map<FormatProbe.Format, FormatProbe.Outcome> seen = new ConcurrentHashMap<>();

        TestSupport.onFx(() -> FormatProbe.run(seen::put));
        // Polls every 100 ms until each Format has reported, up to 40 s, so one missing outcome
        // fails the key set check below rather than hanging.
        long end = System.currentTimeMillis() + 40000;
        while (seen.size() < FormatProbe.Format.values().length && System.currentTimeMillis() < end) Thread.sleep(100);

        assertEquals(Set.of(FormatProbe.Format.values()), seen.keySet());
        for (FormatProbe.Outcome o : seen.values()) assertTrue(o.ok(), o.format() + ": " + o.detail());
    }
}
