/*
 * Stand-in for the support RenderScript blur intrinsic: a separable Gaussian blur in plain Java.
 * Each of the four 8-bit channels is blurred on its own, and pixels past an edge repeat the edge
 * pixel.
 */
package android.support.v8.renderscript;

import java.util.Arrays;

public class ScriptIntrinsicBlur {
    private Allocation mInput;
    private float mRadius = 5f;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    public void setInput(Allocation input) {
        mInput = input;
    }

    /**
     * The radius in pixels, above 0 and up to 25.
     */
    public void setRadius(float radius) {
        mRadius = radius;
    }

    /**
     * Blurs the input into output, which must have the input's size.
     */
    public void forEach(Allocation output) {
        int w = mInput.mType.mX;
        int h = mInput.mType.mY;
        int r = (int) Math.ceil(mRadius);
        // Sigma grows with the radius so the kernel falls to nearly 0 at its ends.
        float sigma = 0.4f * mRadius + 0.6f;
        float[] kernel = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            kernel[i + r] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += kernel[i + r];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        int[] rows = new int[w * h];
        pass(mInput.mPixels, rows, w, kernel, 1, w);
        pass(rows, output.mPixels, w, kernel, w, h);
    }

    /**
     * One blur direction: step is 1 along rows or w along columns, and length is the number of
     * pixels in that direction.
     */
    private static void pass(int[] in, int[] out, int w, float[] kernel, int step, int length) {
        int r = kernel.length / 2;
        float[] sums = new float[4];
        for (int p = 0; p < in.length; p++) {
            int pos = step == 1 ? p % w : p / w;
            int start = p - pos * step;
            Arrays.fill(sums, 0);
            for (int i = -r; i <= r; i++) {
                int color = in[start + Math.min(length - 1, Math.max(0, pos + i)) * step];
                for (int c = 0; c < 4; c++) {
                    sums[c] += kernel[i + r] * ((color >>> (8 * c)) & 0xff);
                }
            }
            int result = 0;
            for (int c = 0; c < 4; c++) {
                result |= Math.min(255, Math.round(sums[c])) << (8 * c);
            }
            out[p] = result;
        }
    }
}
