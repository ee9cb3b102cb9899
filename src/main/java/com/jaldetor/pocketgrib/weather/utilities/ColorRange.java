/*
 * Maps a number to an ARGB color by blending linearly between color stops, and stores one color
 * per step so a lookup is a single array index. The constructors store the stops and call
 * buildColorCache. colorAtValue then reads only the cache and the min and max taken from the first
 * and last stop. setAlphaAdjustment rebuilds the cache so that each stored color carries the new
 * alpha scale.
 */
package com.jaldetor.pocketgrib.weather.utilities;

public class ColorRange {

    private int colors[];
    private float values[];
    /**
     * One precomputed color per step from minValue up to maxValue, with the last entry holding the
     * color at maxValue.
     */
    private int colorCache[];
    private float minValue;
    private float maxValue;
    private float step;

    private float alphaAdjustment = 1;

    ColorRange(float[] values, int[] colors, float step, float alphaAdjustment) {
        this.values = values;
        this.colors = colors;
        this.step = step;
        this.alphaAdjustment = alphaAdjustment;
        buildColorCache();
    }

    ColorRange(float[] values, int[] colors, float step) {
        this(values, colors, step, 1f);
    }

    /**
     * values must be ascending with at least two entries, and colors must be the same length,
     * since segment i blends colors[i] and colors[i+1]. For values {0, 10} and step 2.5 the cache
     * has (10-0)/2.5+1 = 5 entries, sampled at 0, 2.5, 5, 7.5 and 10.
     */
    void buildColorCache() {
        minValue = values[0];
        maxValue = values[values.length - 1];
        int cacheSize = (int)((maxValue - minValue)/step) + 1;
        int [] newColorCache = new int[cacheSize];

            int cachePosition = 0;
            int i = 0;
            // v is recomputed from cachePosition rather than added up step by step, and it is
            // clamped to maxValue so the final sample never falls past the last stop.
            for (float v = minValue; cachePosition < cacheSize; v = Math.min(minValue + cachePosition * step, maxValue)) {
                // Moves to the segment whose upper stop is at least v; i never goes backwards
                // because v only grows.
                while (v > values[i + 1])
                    i++;
                int color = interpolateColors(colors[i], colors[i + 1],
                        (v - values[i]) / (values[i + 1] - values[i]));
                if (alphaAdjustment != 1)
                    color = colorWithAlphaAdjustment(color, alphaAdjustment);
                newColorCache[cachePosition++] = color;
            }

        colorCache = newColorCache;
    }

    public int colorAtValue(float value) {
        if (Float.isNaN(value))
            return colorCache[0];

        if (value < minValue)
            return colorCache[0];
        if (value >= maxValue)
            return colorCache[colorCache.length - 1];

        // With the cache above, value 6 gives floor(6/2.5) = 2, which is the color sampled at 5,
        // so values snap down to the previous step.
        int index = (int)Math.floor((value - minValue) / step);
        index = Math.max(index, 0);
        index = Math.min(index, colorCache.length - 1);

        return colorCache[index];
    }

    /**
     * The rebuild is skipped when the factor is unchanged, so the whole cache is not recomputed
     * for nothing.
     */
    public void setAlphaAdjustment(float newAdjustment) {
        if (newAdjustment != alphaAdjustment) {
            alphaAdjustment = newAdjustment;
            buildColorCache();
        }
    }

    /**
     * Scales a color's alpha by the given factor, capped at 255.
     */
    public static int colorWithAlphaAdjustment(int color, float adjustment) {
        // For example, alpha 200 scaled by 0.5 gives 100, and scaled by 2 gives 400, which is
        // capped to 255.
        int alpha = (color >> 24) & 0xff;
        alpha = Math.min((int)(alpha * adjustment), 0xff) << 24;

        return (color & 0xffffff) | alpha;
    }

    /////////////////////////////////////////////////////////////

    public static int interpolateColors(int colorFrom, int colorTo, float progress) {
        // Extract the ARGB bytes from the integers.
        final int fromB = colorFrom & 0xff, fromG = (colorFrom >> 8) & 0xff,
                fromR = (colorFrom >> 16) & 0xff, fromA = (colorFrom >> 24) & 0xff;
        final int toB = colorTo & 0xff, toG = (colorTo >> 8) & 0xff,
                toR = (colorTo >> 16) & 0xff, toA = (colorTo >> 24) & 0xff;

        // Each channel blends linearly and the int cast truncates, so halfway between 0 and 255
        // gives 127.
        float interpB = fromB + (toB - fromB) * progress;
        float interpG = fromG + (toG - fromG) * progress;
        float interpR = fromR + (toR - fromR) * progress;
        float interpA = fromA + (toA - fromA) * progress;

        return ((int)interpA) << 24 | ((int)interpR) << 16 | ((int)interpG) << 8 | ((int)interpB);
    }

    /**
     * Returns the stop array itself, not a copy.
     */
    public int[] getColors() {
        return colors;
    }

    public float getStep() {
        return step;
    }

    public float[] getValues() {
        return values;
    }
}
