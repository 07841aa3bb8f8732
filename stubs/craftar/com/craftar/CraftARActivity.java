// Stand-in for the CraftAR SDK (com.craftar), written for this project: the real SDK isn't available.
package com.craftar;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base activity of the recognition screens. onCreate hands over to the subclass's onPostCreate(),
 * where it sets its content view. There is no camera preview here, so the camera hooks are not
 * called.
 */
public abstract class CraftARActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onPostCreate();
    }

    /** Called at the end of onCreate. */
    public abstract void onPostCreate();

    public abstract void onPreviewStarted(int width, int height);

    public abstract void onCameraOpenFailed();
}
