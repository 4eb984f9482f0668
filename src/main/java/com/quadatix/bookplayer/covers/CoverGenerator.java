/*
 * Renders a square cover for a book title and returns it as PNG bytes. generate cleans the title
 * with clean and picks two gradient colours from the title's hash and the variant. It then draws
 * the background, frame and strip, and tries font sizes from large to small until the title block
 * fits: wrap breaks each " - "-separated part into lines and fitsWidth checks them. The variant's
 * low bit puts the strip at the top or bottom and moves the text away from it.
 */
package com.quadatix.bookplayer.covers;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Generates a simple cover so every book has an image shown in the player: a colour gradient derived from
 * the title, the title in large white type, a thin frame and an accent strip. Deterministic — the same
 * title and variant always give the same cover.
 */
public final class CoverGenerator {

    private static final int SIZE = 600;
    /**
     * Lines may be at most 600 - 2*54 = 492 pixels wide.
     */
    private static final int MARGIN = 54;

    private CoverGenerator() {}

    /** Returns the PNG bytes of the cover for this book title. */
    public static byte[] generate(String title, int variant) {
        // A null or blank title becomes "Book" directly; otherwise clean can still return "Book"
        // if nothing is left.
        String cleanTitle = (title == null || title.isBlank()) ? "Book" : clean(title);
        // Deterministic palette from the title
        int hash = cleanTitle.hashCode() * 31 + variant * 0x9E3779B9;
        // The unsigned shift and the mask keep 16 bits of any hash, negative ones included, giving
        // a hue in [0, 1).
        float hue = ((hash >>> 8) & 0xFFFF) / 65536f;
        Color top = Color.getHSBColor(hue, 0.55f, 0.62f);
        // The bottom hue is shifted by 0.08 and wrapped with % 1f, and this colour is more
        // saturated and about half as bright, so the gradient darkens toward the lower right.
        Color bottom = Color.getHSBColor((hue + 0.08f) % 1f, 0.7f, 0.30f);

        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setPaint(new GradientPaint(0, 0, top, SIZE, SIZE, bottom));
            g.fillRect(0, 0, SIZE, SIZE);

            // Frame
            g.setColor(new Color(255, 255, 255, 70));
            g.setStroke(new BasicStroke(3f));
            g.drawRect(24, 24, SIZE - 48, SIZE - 48);
            // Accent strip
            boolean topStrip = (variant & 1) == 1;
            g.setColor(new Color(0, 0, 0, 60));
            // The 70-pixel strip sits inside the frame (24 to 576): at y 24 for odd variants,
            // otherwise at 506, so it ends with the frame.
            g.fillRect(24, topStrip ? 24 : SIZE - 94, SIZE - 48, 70);

            // Auto-fit the title
            List<String> lines = List.of();
            Font font = null;
            // The sizes are 92, 88 and so on down to 28; if none passes, the loop ends with the
            // 28-point font and its lines, so font is never null afterwards.
            for (int size = 92; size >= 26; size -= 4) {
                font = new Font(Font.SANS_SERIF, Font.BOLD, size);
                lines = new ArrayList<>();
                // Each " - " separator starts a new line, so "Saga - Part One" takes at least two
                // lines.
                for (String part : cleanTitle.split("\\s+-\\s+")) {
                    lines.addAll(wrap(part, g.getFontMetrics(font), SIZE - 2 * MARGIN));
                }
                int totalTextHeight = lines.size() * g.getFontMetrics(font).getHeight();
                // A size is accepted with at most five lines, a block at most 600 - 2*(54+40) =
                // 412 pixels high, and no line wider than 492; the width check is needed because
                // wrap keeps an over-wide word whole.
                if (lines.size() <= 5 && totalTextHeight <= SIZE - 2 * (MARGIN + 40) && fitsWidth(lines, g.getFontMetrics(font))) {
                    break;
                }
            }
            g.setFont(font);
            FontMetrics fm = g.getFontMetrics();
            int lineHeight = fm.getHeight();
            // The block is centred vertically, the ascent gives the first baseline, and the text
            // is shifted 30 pixels away from the strip; e.g. 3 lines of height 60 with a top strip
            // start at 210 + ascent + 30.
            int y = (SIZE - lines.size() * lineHeight) / 2 + fm.getAscent() + (topStrip ? 30 : -30);
            for (String line : lines) {
                int x = (SIZE - fm.stringWidth(line)) / 2;
                // A translucent black copy offset by 3 pixels is drawn first, so the white text
                // sits on a drop shadow.
                g.setColor(new Color(0, 0, 0, 90));
                g.drawString(line, x + 3, y + 3);
                g.setColor(Color.WHITE);
                g.drawString(line, x, y);
                y += lineHeight;
            }
        } finally {
            g.dispose();
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            // Writing to a memory stream leaves IOException no real source, so it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** Underscores and dots between letters ("word.word") become spaces; whitespace is collapsed. */
    static String clean(String name) {
        String s = name.replace('_', ' ');
        // A dot is replaced only with a letter on both sides, so "v1.5" keeps it; e.g.
        // "my_book.title" becomes "my book title".
        s = s.replaceAll("(?<=\\p{L})\\.(?=\\p{L})", " ");
        s = s.replaceAll("\\s+", " ").strip();
        return s.isEmpty() ? "Book" : s;
    }

    private static boolean fitsWidth(List<String> lines, FontMetrics fm) {
        for (String l : lines) {
            if (fm.stringWidth(l) > SIZE - 2 * MARGIN) {
                return false;
            }
        }
        return true;
    }

    /**
     * Wraps greedily on single spaces: words join the current line until the next one would exceed
     * maxWidth.
     */
    static List<String> wrap(String text, FontMetrics fm, int maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            // The non-empty check keeps a word wider than maxWidth whole on its own line;
            // fitsWidth later rejects that font size.
            if (fm.stringWidth(candidate) > maxWidth && !line.isEmpty()) {
                lines.add(line.toString());
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        // Empty text yields an empty list.
        if (!line.isEmpty()) {
            lines.add(line.toString());
        }
        return lines;
    }
}
