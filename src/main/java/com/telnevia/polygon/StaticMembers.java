package com.telnevia.polygon;

/**
 * Values shared between the app's screens for the life of the process.
 */
public class StaticMembers {

    /**
     * True until the photo chooser logs app_open, so a process logs it once however often the
     * chooser is created again.
     */
    public static boolean shouldLogAppOpen = true;

    /**
     * The file the camera was asked to write, set when the camera tile is tapped and read when its
     * result (request code 1001) comes back.
     */
    public static String cameraImagePath;
}
