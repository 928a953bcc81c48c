/*
 * Holds three int constants with fixed hexadecimal values for other code to read.
 */
package app.res.ids;

public final class ResIdsThree {
    public static final int first = 0x7f1000ce;
    public static final int second = 0x7f1000cf;
    public static final int third = 0x7f1001e7;
}
