/*
 * Each gradient() call first overwrites the static lastStops with the stops it receives, so a test
 * can inspect them. It then builds a diagonal gradient from (0,0) to (width,width), clamped at the
 * ends.
 */
package com.instagram.ui.widget.gradientspinner;

import android.graphics.LinearGradient;
import android.graphics.Shader;

/** Stands in for the host's story ring, which builds its gradient from the stops it is given. */
public class GradientSpinner {

    public static int[] lastStops;

    static LinearGradient gradient(float width, int[] stops) {
        lastStops = stops;
        return new LinearGradient(0, 0, width, width, stops, null, Shader.TileMode.CLAMP);
    }
}
