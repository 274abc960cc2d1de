package com.dorvevo.KangaROOS.service;

import com.dorvevo.KangaROOS.widget.DrawView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Encodes the lights' commands. Every command is one frame, returned as a list of two-digit
 * upper-case hex bytes (BleService queues such lists and writes them to the light):
 * <pre>
 * byte 0      0xAA             header, marks the start of a frame
 * byte 1      command          see the CMD_ constants
 * byte 2..3   length N         payload length, big-endian (a text may exceed 255 bytes)
 * byte 4..    payload          N bytes, per command
 * last byte   checksum         XOR of bytes 1 .. 3+N (command, length and payload)
 * </pre>
 * Example: switch on is AA 01 00 01 01 01.
 */
public class LightUtils {

    private static final int HEADER = 0xAA;
    /** Payload: 01 on, 00 off. */
    private static final int CMD_SWITCH = 0x01;
    /** Payload: the mode number, 1-based in the order of the mode list. */
    private static final int CMD_MODE = 0x02;
    /** Payload: the brightness slider's progress (0..100). */
    private static final int CMD_BRIGHT = 0x03;
    /** Payload: the speed slider's progress (0..100). */
    private static final int CMD_SPEED = 0x04;
    /** Payload: the preset icon number, 1..16. */
    private static final int CMD_ICON = 0x05;
    /** Payload: the text's UTF-8 bytes. */
    private static final int CMD_TEXT = 0x06;
    /** Payload: none. Announces that a drawing frame follows. */
    private static final int CMD_BEGIN_DRAW = 0x07;
    /** Payload: the drawing's cells as bits in list order, MSB first, the last byte 0-padded. */
    private static final int CMD_DRAW = 0x08;
    /** Payload: eight band levels, 0..16 each. */
    private static final int CMD_MUSIC = 0x09;

    public static List<String> getSwitchDataString(boolean on) {
        return frame(CMD_SWITCH, new byte[]{(byte) (on ? 1 : 0)});
    }

    public static List<String> getModeDataString(int mode) {
        return frame(CMD_MODE, new byte[]{(byte) mode});
    }

    public static List<String> getBrightDataString(int progress) {
        return frame(CMD_BRIGHT, new byte[]{(byte) progress});
    }

    public static List<String> getSpeedDataString(int progress) {
        return frame(CMD_SPEED, new byte[]{(byte) progress});
    }

    public static List<String> getIconDataString(int icon) {
        return frame(CMD_ICON, new byte[]{(byte) icon});
    }

    public static List<String> getTextDataString(String text) {
        return frame(CMD_TEXT, text.getBytes(StandardCharsets.UTF_8));
    }

    public static List<String> getBeginDataString() {
        return frame(CMD_BEGIN_DRAW, new byte[0]);
    }

    /**
     * Cell i ("true" = lit) is bit 7 - i % 8 of payload byte i / 8; 180 cells give 23 bytes.
     */
    public static List<String> getDrawListData(DrawView.DrawListData drawListData) {
        List<DrawView.DrawItem> items = drawListData.listData;
        byte[] payload = new byte[(items.size() + 7) / 8];
        for (int i = 0; i < items.size(); i++) {
            if ("true".equals(items.get(i).data)) {
                payload[i / 8] |= 0x80 >> (i % 8);
            }
        }
        return frame(CMD_DRAW, payload);
    }

    public static List<String> getMusicDataString(int[] levels) {
        byte[] payload = new byte[levels.length];
        for (int i = 0; i < levels.length; i++) {
            payload[i] = (byte) levels[i];
        }
        return frame(CMD_MUSIC, payload);
    }

    /**
     * Wraps a payload in header, command, length and checksum (see the class comment).
     */
    private static List<String> frame(int command, byte[] payload) {
        byte[] frame = new byte[payload.length + 5];
        frame[0] = (byte) HEADER;
        frame[1] = (byte) command;
        frame[2] = (byte) (payload.length >> 8);
        frame[3] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        byte checksum = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            checksum ^= frame[i];
        }
        frame[frame.length - 1] = checksum;
        return Arrays.asList(bytesToHexStrings(frame));
    }

    /**
     * Parses two-digit hex strings back into the bytes to write.
     */
    public static byte[] fromListStringToByteArray(List<String> strings) {
        byte[] bytes = new byte[strings.size()];
        for (int i = 0; i < strings.size(); i++) {
            bytes[i] = (byte) Integer.parseInt(strings.get(i), 16);
        }
        return bytes;
    }

    /**
     * The bytes as one run of upper-case hex digits, or "" for null.
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(getHexStringForInt(b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Each byte as its own two-digit upper-case hex string.
     */
    public static String[] bytesToHexStrings(byte[] bytes) {
        String[] strings = new String[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            strings[i] = getHexStringForInt(bytes[i] & 0xFF);
        }
        return strings;
    }

    /**
     * A value 0..255 as two upper-case hex digits, e.g. 10 gives "0A".
     */
    public static String getHexStringForInt(int value) {
        return String.format(Locale.US, "%02X", value);
    }
}
