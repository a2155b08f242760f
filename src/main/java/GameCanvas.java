/*
 * Keeps the screen size, key bits, game state, strings and high scores in static fields that the
 * whole game shares, with helpers for keys, random numbers, text patterns, resource files and
 * saved settings. Key events pass through keySlot into keyStates, and slot 10 marks any key.
 * loadText reads resource lines, loadTable turns them into key and value rows, and getCell, getInt
 * and getIntArray search those rows. Settings are one int array kept in a single record store
 * record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public abstract class GameCanvas extends Canvas {

    public static int width;
    public static int height;
    public static int centerX;
    public static int splashX;
    public static int splashY;

    // bit 0: pressed since the last frame, bit 1: held, above 3: pressed this frame
    public static byte[] keyStates = new byte[11];

    // -4 setting up, -3 splash, -2 title, -1 game
    public static int state = -4;
    public static int introStep = 0;
    public static int frameCount = 0;
    /**
     * 1000 / 12 rounds down to 83 ms, about 12 frames a second.
     */
    public static int frameDelay = 1000 / 12;
    public static boolean running = true;
    public static Graphics screen;

    public static FrameAtlas[] atlases;
    public static String[] strings;
    public static int scrollPos = 0;
    public static int textLines = 0;
    /**
     * Rows of {initial, score}; the tests read rows 12 to 14 as one three-place table.
     */
    public static int[][] highScores = new int[15][2];
    public static boolean overlayOpen = false;
    public static boolean infoMode = false;
    public static boolean closeRequested = false;
    public static boolean gameFinished = false;
    public static boolean messageShown = false;
    public static boolean pendingEnd = false;

    private static Random rnd = new Random();

    public GameCanvas() {
        width = getWidth();
        height = getHeight();
        centerX = width / 2;
        splashX = width / 2;
        splashY = height / 2;
        // One slot for each ImageAtlas.imageTable entry, all null here.
        atlases = new FrameAtlas[ImageAtlas.imageTable.length];
    }

    protected void keyPressed(int a_key) {
        int slot = keySlot(a_key);

        if (slot >= 0) {
            // Bits 0 and 1 are set together; release clears only bit 1, so a press and release
            // within one frame is still seen through bit 0.
            keyStates[slot] |= 3;
        }
        // Slot 10 records every key, mapped or not.
        keyStates[10] |= 3;
    }

    protected void keyReleased(int a_key) {
        int slot = keySlot(a_key);

        if (slot >= 0) {
            keyStates[slot] &= ~2;
        }
        keyStates[10] &= ~2;
    }

    /**
     * Soft keys are matched by raw code before game actions, -6 to slot 5 and -7 to slot 6; the
     * five game actions give slots 0 to 4 and any other key gives -1.
     */
    private int keySlot(int a_key) {
        if (a_key == -6) {
            return 5;
        }
        if (a_key == -7) {
            return 6;
        }
        switch (getGameAction(a_key)) {
            case UP:
                return 0;
            case DOWN:
                return 1;
            case LEFT:
                return 2;
            case RIGHT:
                return 3;
            case FIRE:
                return 4;
        }
        return -1;
    }

    public static void log(String a_text) {
        System.out.println(a_text);
    }

    // 0 to a_n - 1
    public static int random(int a_n) {
        return rnd.nextInt(a_n);
    }

    // Each '%' and its letter takes the next argument.
    public static String format(String a_pattern, String[] a_args) {
        StringBuffer result = new StringBuffer();
        int arg = 0;

        for (int i = 0; i < a_pattern.length(); i++) {
            char c = a_pattern.charAt(i);

            if (c == '%') {
                result.append(a_args[arg++]);
                i++;
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    // One string a line, UTF-8.
    public static String[] loadText(String a_path) {
        byte[] bytes = gemblast.loadResource(a_path);

        // A missing resource gives an empty array, not null.
        if (bytes == null) {
            log("ERROR: failed to open " + a_path);
            return new String[0];
        }
        String text;

        try {
            text = new String(bytes, "UTF-8");
        } catch (Exception e) {
            text = new String(bytes);
        }
        String[] lines = split(text, '\n');

        // Dropping a trailing '\r' lets CRLF files read like LF ones.
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].endsWith("\r")) {
                lines[i] = lines[i].substring(0, lines[i].length() - 1);
            }
        }
        return lines;
    }

    // Fills key<TAB>value rows; returns how many, 0 or less when the file can't be read.
    public static int loadTable(String[][] a_table, String a_path) {
        // A line becomes a row only when a tab follows a non-empty key. The value is everything
        // after the first tab, and lines past the table's size are dropped.
        String[] lines = loadText(a_path);
        int rows = 0;

        for (int i = 0; i < lines.length && rows < a_table.length; i++) {
            int tab = lines[i].indexOf('\t');

            if (tab > 0) {
                a_table[rows][0] = lines[i].substring(0, tab);
                a_table[rows][1] = lines[i].substring(tab + 1);
                rows++;
            }
        }
        return rows;
    }

    public static String getCell(String[][] a_table, int a_rows, String a_key) {
        // Only the first a_rows rows count. With a duplicate key the earlier row wins, and a
        // missing key gives null.
        for (int i = 0; i < a_rows; i++) {
            if (a_table[i][0].equals(a_key)) {
                return a_table[i][1];
            }
        }
        return null;
    }

    public static int getInt(String[][] a_table, int a_rows, String a_key, int a_radix) {
        return Integer.parseInt(getCell(a_table, a_rows, a_key), a_radix);
    }

    // Comma-separated values.
    public static int[] getIntArray(String[][] a_table, int a_rows, String a_key) {
        // Cells are trimmed, so "1, 2 ,3" gives {1, 2, 3}; an empty cell, as in "1,,3", fails to
        // parse.
        String[] cells = split(getCell(a_table, a_rows, a_key), ',');
        int[] values = new int[cells.length];

        for (int i = 0; i < cells.length; i++) {
            values[i] = Integer.parseInt(cells[i].trim());
        }
        return values;
    }

    // The pieces of a_text between the a_separator characters.
    private static String[] split(String a_text, char a_separator) {
        // Counting separators first sizes the array. "a,b," has two separators and gives "a", "b"
        // and "", and an empty text gives one empty part.
        int count = 1;

        for (int i = 0; i < a_text.length(); i++) {
            if (a_text.charAt(i) == a_separator) {
                count++;
            }
        }
        String[] parts = new String[count];

        for (int i = 0, begin = 0; i < count; i++) {
            int end = a_text.indexOf(a_separator, begin);

            if (end < 0) {
                end = a_text.length();
            }
            parts[i] = a_text.substring(begin, end);
            begin = end + 1;
        }
        return parts;
    }

    // Settings live in the first record of the "gemblast" record store; missing ones stay 0.
    public static void readSettings(int[] a_settings) {
        try {
            // Creating the store when it is absent lets a first run read nothing. Ints are read
            // while four bytes remain, so a short record fills only the front of a_settings, and
            // any failure is only logged.
            RecordStore store = RecordStore.openRecordStore("gemblast", true);

            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

                for (int i = 0; i < a_settings.length && in.available() >= 4; i++) {
                    a_settings[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            log("ERROR: failed to read settings: " + e);
        }
    }

    /**
     * Writes each int as four big-endian bytes, the layout readSettings reads back. It replaces
     * record 1, or adds it to an empty store, and the store is closed even when the write fails.
     */
    public static void writeSettings(int[] a_settings) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            for (int i = 0; i < a_settings.length; i++) {
                out.writeInt(a_settings[i]);
            }
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("gemblast", true);

            try {
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, record, 0, record.length);
                } else {
                    store.addRecord(record, 0, record.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            log("ERROR: failed to write settings: " + e);
        }
    }
}
