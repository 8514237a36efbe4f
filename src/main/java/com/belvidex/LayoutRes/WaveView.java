package com.belvidex.LayoutRes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws moving sine waves along the bottom of the view, one filled shape per WaveData, in the
 * order they were added (the last added on top).
 */
public class WaveView extends View {

    private final List<WaveData> waves = new ArrayList<WaveData>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    /**
     * Animation time already run, in ms, and the uptime at which the current run began.
     */
    private long elapsed = 0;
    private long runningSince = 0;
    private boolean running = false;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addWaveData(WaveData waveData) {
        waves.add(waveData);
        invalidate();
    }

    /**
     * Starts the waves from their initial offsets.
     */
    public void startAnimation() {
        elapsed = 0;
        runningSince = SystemClock.uptimeMillis();
        running = true;
        postInvalidateOnAnimation();
    }

    /**
     * Goes on from where pauseAnimation stopped; does nothing while running.
     */
    public void resumeAnimation() {
        if (running)
            return;
        runningSince = SystemClock.uptimeMillis();
        running = true;
        postInvalidateOnAnimation();
    }

    public void pauseAnimation() {
        if (!running)
            return;
        // Run time is added up, so resumeAnimation carries on at the same phase.
        elapsed += SystemClock.uptimeMillis() - runningSince;
        running = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0)
            return;

        // For example 1500 ms run before a pause and 200 ms since resuming give 1700.
        long time = elapsed + (running ? SystemClock.uptimeMillis() - runningSince : 0);
        // Points every 2 dp and never closer than 1 px: density 3 gives 6 px.
        float step = Math.max(1f, getResources().getDisplayMetrics().density * 2);

        for (WaveData wave : waves) {
            // In one duration the wave moves one wave length, left or right.
            float shift = (time % wave.duration) / (float) wave.duration * wave.waveLength;
            // Subtracting the shift moves the crests toward larger x, to the right.
            float phaseShift = wave.offset + (wave.right ? -shift : shift);
            float level = height - wave.fixedHeight;

            path.reset();
            // The shape starts at the bottom left and ends at the bottom right, so the fill lies
            // under the curve.
            path.moveTo(0, height);
            for (float x = 0; x <= width + step; x += step) {
                double angle = 2 * Math.PI * (x + phaseShift) / wave.waveLength;
                // Screen y grows downward, so a positive sine lifts the point above the level.
                path.lineTo(x, level - wave.waveHeight * (float) Math.sin(angle));
            }
            path.lineTo(width, height);
            path.close();

            paint.setShader(wave.getShader(width, height));
            // Paint alpha also fades the shader's colours; alpha 0.5 gives 128.
            paint.setAlpha(Math.round(wave.alpha * 255));
            canvas.drawPath(path, paint);
        }

        // Drawing asks for the next frame only while running; pausing ends the loop after this
        // one.
        if (running)
            postInvalidateOnAnimation();
    }

    /**
     * One wave. waveLength is the length of one period in px; waveHeight is how far the crests
     * and troughs stand from the wave's level; fixedHeight is that level, measured up from the
     * bottom of the view; offset shifts the wave sideways at the start. The fill runs from
     * startColor to endColor, with the given alpha (0 to 1). In duration ms the wave moves one
     * wave length, to the right when right is true, else to the left.
     */
    public static class WaveData {
        /**
         * Gradient orientations: left to right, or top to bottom.
         */
        static final int GRADIENT_HORIZONTAL = 0;
        static final int GRADIENT_VERTICAL = 1;

        final float waveLength;
        final float waveHeight;
        final float fixedHeight;
        final float offset;
        final int startColor;
        final int endColor;
        final float alpha;
        final long duration;
        final boolean right;
        int gradientOrientation = GRADIENT_HORIZONTAL;

        private Shader shader;
        private int shaderWidth, shaderHeight;

        public WaveData(float waveLength, float waveHeight, float fixedHeight, float offset, int startColor, int endColor, float alpha, long duration, boolean right) {
            this.waveLength = waveLength;
            this.waveHeight = waveHeight;
            this.fixedHeight = fixedHeight;
            this.offset = offset;
            this.startColor = startColor;
            this.endColor = endColor;
            this.alpha = alpha;
            this.duration = duration;
            this.right = right;
        }

        public void setGradientOrientation(int gradientOrientation) {
            this.gradientOrientation = gradientOrientation;
            shader = null;
        }

        /**
         * The vertical gradient spans the wave itself, from its highest crest to the bottom.
         */
        Shader getShader(int width, int height) {
            // The gradient ends are in pixels, so a new size builds a new shader.
            if (shader == null || shaderWidth != width || shaderHeight != height) {
                if (gradientOrientation == GRADIENT_VERTICAL)
                    shader = new LinearGradient(0, height - fixedHeight - waveHeight, 0, height, startColor, endColor, Shader.TileMode.CLAMP);
                else
                    shader = new LinearGradient(0, 0, width, 0, startColor, endColor, Shader.TileMode.CLAMP);
                shaderWidth = width;
                shaderHeight = height;
            }
            return shader;
        }
    }
}
