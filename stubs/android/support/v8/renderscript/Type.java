/*
 * Stand-in for the support RenderScript Type: the width and height of a 2D allocation.
 */
package android.support.v8.renderscript;

public class Type {
    final int mX;
    final int mY;

    Type(int x, int y) {
        mX = x;
        mY = y;
    }
}
