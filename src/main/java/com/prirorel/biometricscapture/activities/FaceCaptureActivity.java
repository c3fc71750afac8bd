/*
 * Shows a pre-capture screen where the user can start a face capture, skip it, or go back. Tapping
 * capture launches FaceCapture in reference mode through an activity-result launcher. When that
 * returns RESULT_OK, its "path" extra is passed back to this activity's caller with RESULT_OK.
 * Skip and back both finish with RESULT_CANCELED, so the caller cannot tell them apart.
 */
package com.prirorel.biometricscapture.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.prirorel.biometricscapture.R;

public class FaceCaptureActivity extends AppCompatActivity implements View.OnClickListener {

    Button skipCaptureButton;
    Button faceCaptureButton;
    /**
     * Sent as the "mode" extra on every FaceCapture launch from this screen.
     */
    public static String REFERENCE_CAPTURE_MODE = "referenceCapture";
    TextView verificationTextView;

    /**
     * Reuses the intent that started this activity as the result, so any extras the caller sent
     * come back alongside "path". Finishing right after returns control to the caller.
     */
    private void sendResultBackToCalledIntent(String path) {
        Intent returnIntent = getIntent();
        returnIntent.putExtra("path", path);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Registered as a field initializer so it exists before the activity starts; the result API
     * requires registration before the STARTED state.
     */
    ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> handleCaptureResult(result)
    );

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_pre_capture);
        skipCaptureButton = findViewById(R.id.skip);
        skipCaptureButton.setOnClickListener(this);
        faceCaptureButton = findViewById(R.id.capture_biometeric);
        faceCaptureButton.setOnClickListener(this);
        ImageButton backButton = findViewById(R.id.backBtn);
        backButton.setOnClickListener(this);
        verificationTextView = findViewById(R.id.verificationText);
    }

    @Override
    public void onClick(View v) {
        int id =v.getId();
        if (id == R.id.capture_biometeric) {
            Intent referenceCaptureIntent = new Intent(this, FaceCapture.class);
            referenceCaptureIntent.putExtra("mode", REFERENCE_CAPTURE_MODE);
            launcher.launch(referenceCaptureIntent);
        } else if(id == R.id.skip){
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.backBtn) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }


    private void handleCaptureResult(ActivityResult result) {
        int resultCode = result.getResultCode();
        Intent data = result.getData();

        // Any non-OK result, such as the user backing out of FaceCapture, is ignored. This screen
        // stays open so the user can retry or skip.
        if (resultCode == RESULT_OK) {
            String path = data.getStringExtra("path");
            sendResultBackToCalledIntent(path);
        }
    }
}
