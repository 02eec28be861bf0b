/*
 * Holds a value from 0 to 255 as a Number, turning Java's signed bytes into their unsigned values;
 * equals, hashCode and compareTo compare that value, and each valueOf call makes a new object.
 */
package org.joou.payme;

// an unsigned byte, 0 to 255
public final class UByte extends Number implements Comparable<UByte> {
    private final short value;

    /**
     * Anything outside 0..255 throws NumberFormatException, so valueOf(256) and valueOf(-1) both
     * fail.
     */
    private UByte(int value) {
        if (value < 0 || value > 255)
            throw new NumberFormatException("Value is out of range : " + value);
        this.value = (short) value;
    }

    public static UByte valueOf(int value) {
        return new UByte(value);
    }

    public static UByte valueOf(byte value) {
        // The mask maps a signed byte into range: (byte) -1 becomes 255, so this overload never
        // throws.
        return new UByte(value & 0xFF);
    }

    /**
     * A null array throws NullPointerException when values.length is read.
     */
    public static UByte[] valueOf(byte[] values) {
        UByte[] result = new UByte[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = valueOf(values[i]);
        return result;
    }

    @Override public int intValue() { return value; }
    @Override public long longValue() { return value; }
    @Override public float floatValue() { return value; }
    @Override public double doubleValue() { return value; }
    @Override public int hashCode() { return value; }
    @Override public boolean equals(Object obj) { return obj instanceof UByte && ((UByte) obj).value == value; }
    @Override public String toString() { return Short.toString(value); }
    @Override public int compareTo(UByte o) { return Integer.compare(value, o.value); }
}
