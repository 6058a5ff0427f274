/*
 * Clamps value into min..max; when min exceeds max, max wins.
 */
package se.rx.render;

public class MathUtils {
    public static int clamp(int min, int max, int value) {
        return Math.min(max, Math.max(min, value));
    }
}
