/**
 * Sine and cosine of a 65536-step angle, in fixed point with 15 fraction bits. The angle is taken
 * modulo 65536, so it may overflow while spinning.
 */
public final class AngleTable {
    // One full turn in 1024 entries.
    private static int[] sines;

    /**
     * Built on first use, with each entry covering 64 angle steps (65536 / 1024).
     */
    public static int sine(int angle) {
        if (sines == null) {
            sines = new int[1024];
            for (int n = 0; n < 1024; n++) {
                sines[n] = (int) (Math.sin(n * Math.PI / 512) * 32768);
            }
        }
        // Masking first makes negative angles wrap; for example, -16384 reads entry 768, sine
        // -32768.
        return sines[(angle & 0xFFFF) >> 6];
    }

    public static int cosine(int angle) {
        // A quarter turn ahead; the sum may pass 16 bits because sine masks it.
        return sine(angle + 16384);
    }
}
