// Replacement for OpenCV's Android loader: loads the native library that org.openpnp:opencv ships
// for this machine.
package org.opencv.android;

public class OpenCVLoader {

    public static boolean initLocal() {
        nu.pattern.OpenCV.loadLocally();
        return true;
    }
}
