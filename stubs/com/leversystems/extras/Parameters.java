/*
 * Stand-in for com.leversystems.extras.Parameters, outside code that cannot be had here:
 * only the member that PridaLor reads. The app sets it.
 */
package com.leversystems.extras;

public class Parameters {

    public static class Constants {
        /** The orientation of the app's creatives: "B" (both) or "P" shows the frame as it is, "L" turns it. */
        public static String creativeOrientation = "B";
    }
}
