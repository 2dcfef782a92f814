package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas base of GameCanvas. Key events become bit masks: 1 up, 2 down, 4 left, 8 right, 16 fire,
 * 64 and 256 to 65536 the digits 0 and 1 to 9 (key 5 also fires), 128 star, 131072 and 262144 the
 * left and right soft keys, 1048576 and 2097152 the up and down keys again, 4194304 clear and
 * 8388608 the hash key. It also holds the two soft-key labels (text ids, -1 for none).
 */
public abstract class GameEngine extends Canvas {
    public static GameEngine canvas;
    public static boolean engineFlag;
    public static boolean rtl = false;
    private static final Object lock = new Object();
    private static int down;
    private static int latched;
    private static int pressed;
    private static int held;
    private static int lastDigit;
    private static int frameDigit = -1;
    private static final int[] labels = {-1, -1};

    private static int maskOf(int keyCode) {
        if (keyCode == KEY_NUM0) {
            return 64;
        }
        if (keyCode > KEY_NUM0 && keyCode <= KEY_NUM9) {
            // Digits 1 to 9 take bits 8 to 16, so key 1 gives 256 and key 9 gives 65536. Key 5
            // also sets the fire bit 16.
            return (1 << (keyCode - KEY_NUM1 + 8)) | (keyCode == KEY_NUM5 ? 16 : 0);
        }
        switch (keyCode) {
            case KEY_STAR:
                return 128;
            case KEY_POUND:
                return 8388608;
            // Negative codes are device key codes. Up and down set two bits each, so either mask
            // finds them.
            case -1:
                return 1 | 1048576;
            case -2:
                return 2 | 2097152;
            case -3:
                return 4;
            case -4:
                return 8;
            case -5:
                return 16;
            case -6:
                return 131072;
            case -7:
                return 262144;
            case -8:
                return 4194304;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        synchronized (lock) {
            int mask = maskOf(keyCode);
            down |= mask;
            // latched keeps a press until the next pollInput, so a key pressed and released
            // between frames still counts once.
            latched |= mask;
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                lastDigit = keyCode - KEY_NUM0;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (lock) {
            down &= ~maskOf(keyCode);
        }
    }

    /** Takes the keys pressed since the last frame; a key pressed and released in between counts as held for this frame. */
    public static void pollInput() {
        synchronized (lock) {
            pressed = latched;
            latched = 0;
            held = down | pressed;
            // 130880 is 64 plus the bits 256 to 65536, the masks of all ten digits.
            frameDigit = (pressed & 130880) != 0 ? lastDigit : -1;
        }
    }

    /** The keys of mask that were pressed this frame. */
    public static int pressedKeys(int mask) {
        return pressed & mask;
    }

    /** The keys of mask that are held down this frame. */
    public static int keyHeld(int mask) {
        return held & mask;
    }

    /** Forgets every key, held or pressed, so nothing reaches the rest of the frame. */
    public static void clearKeys() {
        synchronized (lock) {
            down = 0;
            latched = 0;
            pressed = 0;
            held = 0;
            frameDigit = -1;
        }
    }

    /** The digit last pressed. */
    public static int keyValue() {
        return lastDigit;
    }

    /** The digit pressed this frame, which is its row in the multi-tap tables, or -1. */
    public static int readChar() {
        return frameDigit;
    }

    /** Sets the soft-key label of side 0 (left) or 1 (right) to a text id, -1 for none. */
    public static void setSlot(int textId, int side) {
        // A repaint is only asked for when the label changes, so setting the same label each frame
        // costs nothing.
        if (labels[side] != textId) {
            labels[side] = textId;
            GameCanvas.needRepaint = true;
        }
    }

    public static int getSlot(int side) {
        return labels[side];
    }

    /** Clears both soft-key labels. */
    public static void clearSoftKeys() {
        setSlot(-1, 0);
        setSlot(-1, 1);
    }

    /** Draws the soft-key labels at the bottom corners of the screen, swapped when rtl. */
    public static void drawHud(Graphics graphics) {
        Font font = GameCanvas.mainFont;
        if (font == null) {
            return;
        }
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int y = GameCanvas.screenHeight - font.lineHeight - 1;
        for (int side = 0; side < 2; side++) {
            if (labels[side] < 0) {
                continue;
            }
            int width = font.textWidth(labels[side]);
            // Side 0 goes on the left unless rtl is set; rtl swaps the two sides.
            int x = (side == 0) != rtl ? 2 : GameCanvas.screenWidth - 2 - width;
            graphics.setColor(0);
            graphics.fillRect(x - 1, y, width + 2, font.lineHeight);
            int align = font.alignMode;
            // Mode 4 has neither bit 1 nor bit 8, so the label is drawn from x. The caller's mode
            // is put back afterwards.
            font.alignMode = 4;
            font.drawText(graphics, x, y, labels[side]);
            font.alignMode = align;
        }
    }

    /**
     * Asks the phone to open url: 2 when the MIDlet must quit before the phone can do it, 1 when
     * it is done, 0 when it failed.
     */
    public static int openUrl(String url) {
        try {
            // platformRequest returning true means the phone waits for the MIDlet to exit.
            return GameCanvas.midlet.platformRequest(url) ? 2 : 1;
        } catch (Exception e) {
            return 0;
        }
    }
}
