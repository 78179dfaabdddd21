/*
 * Stand-in for the support RenderScript Element. Only the four 8-bit channel element of
 * ARGB_8888 bitmaps is used.
 */
package android.support.v8.renderscript;

public class Element {
    private static final Element U8_4 = new Element();

    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        return U8_4;
    }
}
