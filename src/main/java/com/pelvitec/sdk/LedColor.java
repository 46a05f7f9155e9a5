/*
 * Maps thirteen named LED colours to the integer indexes that setLed sends in the color field of
 * its command.
 */
package com.pelvitec.sdk;

public enum LedColor {
    OFF(0),
    WHITE(1),
    ORANGE(2),
    YELLOW(3),
    LIGHT_GREEN(4),
    GREEN(5),
    TEAL(6),
    CYAN(7),
    LIGHT_BLUE(8),
    BLUE(9),
    PURPLE(10),
    MAGENTA(11),
    RED(12);

    private final int index;

    LedColor(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
