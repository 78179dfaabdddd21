/*
 * Stand-in for the support RenderScript context. The stand-in scripts run in plain Java on the
 * calling thread, so the context holds nothing.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
