package com.rentarex.idrecoplugin.example;

import com.rentarex.idrecoplugin.NativeCoreLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * The start: runs HostActivity under Robolectric, then prints what reached the native core's
 * stand-in and the resource files that the plug-in copied. Run it with
 * mvn -q test -Dtest=StartHost
 */
@RunWith(RobolectricTestRunner.class)
public class StartHost
{
    @Test
    public void start() throws IOException
    {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();

        System.out.println("Calls that reached the native core:");
        for (String call : NativeCoreLog.calls())
        {
            System.out.println("  " + call);
        }

        Path resources = new File(activity.getFilesDir(), "asset/iDRecoPlugin").toPath();
        System.out.println("Files under " + resources + ":");
        try (Stream<Path> files = Files.walk(resources))
        {
            files.filter(Files::isRegularFile).sorted().forEach(file -> System.out.println("  " + resources.relativize(file)));
        }
    }
}
