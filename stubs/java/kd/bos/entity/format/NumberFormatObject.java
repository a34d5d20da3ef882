/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.entity.format;

public class NumberFormatObject {
    private final char decimalPoint;
    private final char numSeparator;

    public NumberFormatObject(char decimalPoint, char numSeparator) {
        this.decimalPoint = decimalPoint;
        this.numSeparator = numSeparator;
    }

    public char getDecimalPoint() {
        return decimalPoint;
    }

    public char getNumSeparator() {
        return numSeparator;
    }
}
