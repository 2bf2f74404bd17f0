/*
 * Checks the plugin's start-up as the example host activity drives it: which native setup calls it
 * makes, as listed by Host.calls, and which resource files it copies into the files folder. The
 * second test follows the resource folder copy. The copy fails when a plain file blocks the
 * folder, runs once per folder name, and runs again only when the saved install time differs. The
 * resource path is still handed on each time a new activity starts.
 */
package com.rentarex.idrecoplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rentarex.idrecoplugin.example.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void hostStartsThePlugin() throws Exception
    {
        HostActivity activity = Host.start();
        String files = activity.getFilesDir().getAbsolutePath();

        // The temporary path is the files folder itself, and the resource path is the default
        // folder iDRecoPlugin under asset.
        assertEquals(Collections.singletonList("nativeOSSetTempPath(" + files + ")"), Host.calls("nativeOSSetTempPath"));
        assertEquals(Collections.singletonList("nativeSetAppBundleID(com.rentarex.idrecoplugin)"), Host.calls("nativeSetAppBundleID"));
        assertEquals(Collections.singletonList("nativeOSSetResourcePath(" + files + "/asset/iDRecoPlugin)"), Host.calls("nativeOSSetResourcePath"));
        assertEquals(1, Host.calls("nativeViewHolderInitObj").size());
        // The copied settings file keeps its exact content, trailing newline included.
        assertEquals("language=en\n", Files.readString(new File(files, "asset/iDRecoPlugin/settings.txt").toPath()));
        assertTrue(new File(files, "asset/iDRecoPlugin/readme.txt").isFile());
        // the holder was registered with the view helper
        assertTrue(RecoPluginHelper.getRecoPluginHelper().getViewHelper().createOpenGLView());
    }

    @Test
    public void resourceFolderIsCopiedOncePerFolderAndApk() throws Exception
    {
        HostActivity activity = Host.start();
        String files = activity.getFilesDir().getAbsolutePath();
        File second = new File(files, "asset/iDRecoPluginSecond/second.txt");
        RecoPluginHelper helper = RecoPluginHelper.getRecoPluginHelper();

        // a file where the folder belongs: the copy fails, and nothing is saved or handed on
        File blocking = new File(files, "asset/iDRecoPluginSecond");
        // createNewFile returning true shows the path was free before, so the failure below comes
        // from this file.
        assertTrue(blocking.createNewFile());
        OsHelper os = ReflectionHelpers.getField(helper, "m_osHelper");
        // The failed copy returns false, makes no further resource path call, and leaves
        // InstalledPath at the default folder.
        assertFalse(os.updatePluginResources("iDRecoPluginSecond"));
        assertEquals(1, Host.calls("nativeOSSetResourcePath").size());
        assertEquals("iDRecoPlugin", os.getAppString("InstalledPath"));
        assertTrue(blocking.delete());

        helper.setResourceFolder("iDRecoPluginSecond");
        assertEquals("second resource folder\n", Files.readString(second.toPath()));
        // The second resource path call names the new folder under asset.
        assertEquals("nativeOSSetResourcePath(" + files + "/asset/iDRecoPluginSecond)", Host.calls("nativeOSSetResourcePath").get(1));

        // the same name again: nothing is copied or handed on
        assertTrue(second.delete());
        helper.setResourceFolder("iDRecoPluginSecond");
        assertFalse(second.exists());
        assertEquals(2, Host.calls("nativeOSSetResourcePath").size());

        // a new context with the same APK time and folder: the path is handed on, no copy
        Robolectric.buildActivity(HostActivity.class).setup();
        assertFalse(second.exists());
        assertEquals(3, Host.calls("nativeOSSetResourcePath").size());

        // a changed APK (another saved time) copies again
        activity.getSharedPreferences("iDRecoPlugin_Settings", Context.MODE_PRIVATE).edit().putString("InstalledTime", "1").commit();
        Robolectric.buildActivity(HostActivity.class).setup();
        // The deleted file is back, so the folder was copied afresh.
        assertTrue(second.exists());
    }
}
