/*
 * Two capture targets a camera screen can be set to: a face or a document.
 */
package com.prirorel.biometricscapture.activities;

public enum CameraMode {
    FACE_CAPTURE,
    DOCUMENT_CAPTURE
}
