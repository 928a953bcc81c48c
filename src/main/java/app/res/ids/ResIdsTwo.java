/*
 * Holds one int constant with a fixed hexadecimal value for other code to read.
 */
package app.res.ids;

public final class ResIdsTwo {
    public static final int first = 0x7f0d0000;
}
