/**
 * Fixed point with 15 fraction bits: 32768 is 1.0 and v >> 15 gives whole pixels.
 */
public final class FixedMath {
    public static int toInt(int v) {
        return v >> 15;
    }

    public static int toFixed(int i) {
        return i << 15;
    }

    public static double toDouble(int v) {
        return v / 32768.0;
    }

    public static int fromFloat(float f) {
        return (int) (f * 32768);
    }

    public static int multiply(int a, int b) {
        // Widens to long so the product cannot overflow before the shift: 1.5 (49152) times 2.0
        // (65536) gives 98304, 3.0.
        return (int) (((long) a * b) >> 15);
    }

    public static int divide(int a, int b) {
        return (int) (((long) a << 15) / b);
    }

    public static int sqrt(int v) {
        // For 4.0 (131072) this gives 65536, 2.0.
        return (int) Math.sqrt((double) v * 32768.0);
    }
}
