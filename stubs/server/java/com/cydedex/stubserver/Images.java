/*
 * Replacement server (stand-in for the vendor's HTTP servers): draws the pictures the seed asks
 * for (alarm snapshots, device covers, faces) and the product icons of the resource host, each
 * showing its own text.
 */
package com.cydedex.stubserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class Images {
    private Images() {
    }

    static byte[] render(int width, int height, String text, String format) {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(Math.max(16, width), Math.max(16, height), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int hash = text == null ? 0 : text.hashCode();
        g.setColor(new Color(40 + (hash & 0x7f), 40 + ((hash >> 8) & 0x7f), 40 + ((hash >> 16) & 0x7f)));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        int size = Math.max(10, Math.min(image.getHeight() / 6, image.getWidth() / Math.max(4, text == null ? 4 : text.length())));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
        FontMetrics m = g.getFontMetrics();
        String t = text == null ? "" : text;
        g.drawString(t, Math.max(2, (image.getWidth() - m.stringWidth(t)) / 2), (image.getHeight() + m.getAscent()) / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, format.equals("png") ? "png" : "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
