/*
 * Holds two int constants with fixed hexadecimal values for other code to read.
 */
package app.res.ids;

public final class ResIdsOne {
    public static final int first = 0x7f0c0088;
    public static final int second = 0x7f0c0089;
}
