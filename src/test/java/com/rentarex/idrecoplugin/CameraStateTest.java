/*
 * Checks two static helpers of CameraState: the focusing rectangle for a point in the frame, and
 * the camera permission check, which turns true only once CAMERA is granted.
 */
package com.rentarex.idrecoplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraStateTest
{
    @Test
    public void focusRectangleAndPermission()
    {
        // The centre of a 640 by 480 frame gives a rectangle around 0, 0 that is 625 wide and 833
        // high.
        assertEquals(new Rect(-313, -417, 312, 416), CameraState.getNormalizedFocusingRect(320, 240, 640, 480));

        Application app = RuntimeEnvironment.getApplication();
        assertFalse(CameraState.checkCameraPermissions(app));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(CameraState.checkCameraPermissions(app));
    }
}
