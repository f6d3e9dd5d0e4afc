/**
 * Arc tangent, which CLDC's Math lacks.
 */
public final class Trig {
    private static final double PI_2 = Math.PI / 2;
    private static final double PI_6 = Math.PI / 6;
    private static final double SQRT3 = Math.sqrt(3.0);

    // Returns radians in -pi/2..pi/2; infinities give +-pi/2 and NaN stays NaN.
    public static double atan(double x) {
        // NaN is the only value not equal to itself.
        if (x != x) {
            return x;
        }
        boolean negative = x < 0;
        if (negative) {
            x = -x;
        }
        // atan(x) = pi/2 - atan(1/x) brings x into 0..1, and atan(x) = pi/6 + atan((x*sqrt3 - 1) /
        // (sqrt3 + x)) brings it below tan(pi/12), where five series terms are plenty.
        boolean inverted = x > 1;
        if (inverted) {
            x = 1 / x;
        }
        // This is tan(pi/12), that is 2 - sqrt3.
        boolean shifted = x > 0.2679491924311227;
        if (shifted) {
            x = (x * SQRT3 - 1) / (SQRT3 + x);
        }
        double square = x * x;
        // Horner form of x - x^3/3 + x^5/5 - x^7/7 + x^9/9.
        double result = x * (1 - square * (1.0 / 3 - square * (1.0 / 5 - square * (1.0 / 7 - square * (1.0 / 9)))));
        if (shifted) {
            result += PI_6;
        }
        if (inverted) {
            result = PI_2 - result;
        }
        // atan is odd, so the sign goes back on.
        return negative ? -result : result;
    }
}
