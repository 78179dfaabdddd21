/*
 * Stand-in for the support RenderScript Allocation: a Java copy of a bitmap's pixels. Pixels are
 * kept in the bitmap's own memory layout (one int per pixel, four 8-bit channels), as
 * copyPixelsToBuffer gives them, so copyTo writes them back unchanged.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

import java.nio.IntBuffer;

public class Allocation {
    final Type mType;
    final int[] mPixels;

    private Allocation(Type type) {
        mType = type;
        mPixels = new int[type.mX * type.mY];
    }

    /**
     * The bitmap must use four bytes per pixel (ARGB_8888).
     */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        Allocation allocation = new Allocation(new Type(bitmap.getWidth(), bitmap.getHeight()));
        bitmap.copyPixelsToBuffer(IntBuffer.wrap(allocation.mPixels));
        return allocation;
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return new Allocation(type);
    }

    public Type getType() {
        return mType;
    }

    /**
     * Like the native copy, this also writes into an immutable bitmap of the same size.
     */
    public void copyTo(Bitmap bitmap) {
        bitmap.copyPixelsFromBuffer(IntBuffer.wrap(mPixels));
    }
}
