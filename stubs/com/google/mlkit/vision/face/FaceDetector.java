// Stand-in for ML Kit's face detector (com.google.mlkit:face-detection is not served; a camera and a
// model are not to be had here): it finds the faces that a test or the example placed before the
// camera, none by default, whatever the image and the options.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {
    public static List<Face> facesBeforeCamera = new ArrayList<>();

    public Task<List<Face>> process(InputImage image) {
        return Tasks.forResult(new ArrayList<>(facesBeforeCamera));
    }
}
