package com.velmetec.videotrans.launch;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the app under Robolectric, its host here (see README): runs LaunchRun once and exits,
 * since Robolectric leaves threads behind.
 */
public class LaunchApp {
    public static void main(String[] args) {
        String arch = System.getProperty("os.arch").replace("amd64", "x86_64");
        String os = System.getProperty("os.name").toLowerCase().contains("mac") ? "mac" : "linux";
        String lib = "native/" + os + "/" + arch + "/librobolectric-nativeruntime." + (os.equals("mac") ? "dylib" : "so");
        boolean nativeGraphics = LaunchApp.class.getClassLoader().getResource(lib) != null;
        Result result = new JUnitCore().run(Request.method(nativeGraphics ? LaunchRun.Native.class : LaunchRun.class, "launch"));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
