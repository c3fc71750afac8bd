/*
 * Tests FacePreCaptureActivity and FaceCaptureActivity as a host app would use them. In reference
 * mode, Capture must start FaceCapture for a result. An OK answer must finish the screen with the
 * returned path plus the host's own extras, and any other answer must leave it open. Skip and back
 * must cancel, and FaceCapture itself never runs, since its answers are injected.
 */
package com.prirorel.biometricscapture.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.prirorel.biometricscapture.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EntryScreensTest {

    /**
     * hostExtra is added only by the launching intent, so finding it in the result shows the
     * screens carry the incoming extras into their result.
     */
    private static Activity launch(Class<? extends Activity> screen, String mode) {
        Intent host = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("mode", mode).putExtra("hostExtra", "kept");
        // setup drives the activity through create, start and resume so that clicks work.
        return Robolectric.buildActivity(screen, host).setup().get();
    }

    /** Presses Capture, checks that FaceCapture starts in reference mode, and answers it. */
    private static Activity captureAndAnswer(Class<? extends Activity> screen, int resultCode) {
        Activity activity = launch(screen, "referenceCapture");
        activity.findViewById(R.id.capture_biometeric).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FaceCapture.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("referenceCapture", started.intent.getStringExtra("mode"));
        // Plays FaceCapture's answer with a fixed path that the later asserts expect back
        // unchanged.
        shadowOf(activity).receiveResult(started.intent, resultCode, new Intent().putExtra("path", "/files/temp/face.jpg"));
        return activity;
    }

    private static void assertPathReturnedWithHostExtras(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("/files/temp/face.jpg", shadowOf(activity).getResultIntent().getStringExtra("path"));
        assertEquals("kept", shadowOf(activity).getResultIntent().getStringExtra("hostExtra"));
    }

    @Test
    public void preCaptureReturnsTheCapturedPathWithTheHostsExtras() {
        assertPathReturnedWithHostExtras(captureAndAnswer(FacePreCaptureActivity.class, Activity.RESULT_OK));
    }

    @Test
    public void faceCaptureActivityReturnsTheCapturedPathWithTheHostsExtras() {
        assertPathReturnedWithHostExtras(captureAndAnswer(FaceCaptureActivity.class, Activity.RESULT_OK));
    }

    @Test
    public void aResultOtherThanOkKeepsTheScreenOpen() {
        for (Class<? extends Activity> screen : Arrays.asList(FacePreCaptureActivity.class, FaceCaptureActivity.class)) {
            // A canceled capture must leave the entry screen open so the user can try again.
            assertFalse(captureAndAnswer(screen, Activity.RESULT_CANCELED).isFinishing());
        }
    }

    @Test
    public void skipAndBackCancel() {
        for (Class<? extends Activity> screen : Arrays.asList(FacePreCaptureActivity.class, FaceCaptureActivity.class)) {
            for (int button : new int[] {R.id.skip, R.id.backBtn}) {
                // A fresh screen for each button, since each click finishes the one it hits.
                Activity activity = launch(screen, "referenceCapture");
                activity.findViewById(button).performClick();
                assertTrue(activity.isFinishing());
                assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            }
        }
    }

    @Test
    public void preCaptureInAnotherModeLaunchesNothing() {
        Activity activity = launch(FacePreCaptureActivity.class, "verificationMode");
        activity.findViewById(R.id.capture_biometeric).performClick();
        // Outside reference mode, Capture starts nothing and the screen stays open.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(activity.isFinishing());
    }
}
