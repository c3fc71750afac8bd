/*
 * Sits in front of face capture and either launches the capture screen or returns a result to its
 * caller. In reference-capture mode, the capture button starts FaceCapture through the launcher. A
 * successful return hands the captured file path back to this activity's own caller and closes
 * this screen. The back button always closes the screen as cancelled. The skip button does the
 * same, unless both verification and capture are flagged done, in which case it returns the
 * verification verdict.
 */
package com.prirorel.biometricscapture.activities;

import android.app.Activity;
import android.content.Context;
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

import java.util.logging.Logger;

public class FacePreCaptureActivity extends AppCompatActivity implements View.OnClickListener {
    private Context mCtx;
    private static final Logger LOG = Logger.getLogger( "global" );
    public static final int FACE_CAPTURE=9000;
    String faceCaptureMode;
    boolean faceCaptured = false;
    TextView header;
    Button skipCaptureButton;
    /**
     * Declared volatile so that a write from another thread is seen by the click handler.
     */
    volatile boolean samePerson = false;

    Button faceCaptureButton;
    /**
     * The mode extra is compared against these values, both in this activity and in the result it
     * returns.
     */
    public static String REFERENCE_CAPTURE_MODE = "referenceCapture";
    public static String VERIFICATION_MODE = "verificationMode";
    boolean faceVerificationDone = false;
    TextView verificationTextView;
    private ImageButton backButton;
    private boolean isApprove;


    /**
     * Registered in a field initializer because AndroidX requires registration before the activity
     * starts. Results other than OK are ignored, which leaves this screen open.
     */
    ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            activityResult -> {
                int resultCode = activityResult.getResultCode();
                Intent data = activityResult.getData();
                if (resultCode == RESULT_OK) {
                    String path = data.getStringExtra("path");
                    sendResultBackToCalledIntent(path);

                }

            }
    );

    /**
     * Reuses the intent that started this activity as the result, so the caller gets back its own
     * extras plus the path.
     */
    private void sendResultBackToCalledIntent(String path){
        Intent returnIntent = getIntent();
        returnIntent.putExtra("path",path);
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCtx = getApplicationContext();
        setContentView(R.layout.activity_face_pre_capture);

        skipCaptureButton = findViewById(R.id.skip);
        skipCaptureButton.setOnClickListener(this);

        faceCaptureButton = findViewById(R.id.capture_biometeric);
        faceCaptureButton.setOnClickListener(this);

        backButton = findViewById(R.id.backBtn);
        backButton.setOnClickListener(this);

        verificationTextView = findViewById(R.id.verificationText);

        Intent i = getIntent();
        // isApprove is true only when the reason extra equals Approval, ignoring case.
        if (i != null && i.getStringExtra("reason")!=null && i.getStringExtra("reason").equalsIgnoreCase("Approval")) {
            isApprove = true;
        }else{
            isApprove = false;
        }
        // The mode extra must be present, because onClick calls equals on it.
        faceCaptureMode  = (String) i.getExtras().get("mode");

        onActivityResult(RESULT_OK, RESULT_OK, getIntent());

    }


    @Override
    public void onClick(View v) {
        int id = v.getId();

        // In any mode other than reference capture, the capture button does nothing.
        if( id == R.id.capture_biometeric ){
            if( faceCaptureMode.equals(REFERENCE_CAPTURE_MODE) ){

                // Once a face is captured, pressing the button again returns OK with the mode
                // instead of relaunching capture.
                if( !faceCaptured) {
                    Intent intent = new Intent(this, FaceCapture.class);
                    intent.putExtra("mode",REFERENCE_CAPTURE_MODE);
                    launcher.launch(intent);
                }
                else {
                    Intent intent = new Intent();
                    intent.putExtra("mode",REFERENCE_CAPTURE_MODE);
                    setResult(Activity.RESULT_OK,intent);
                    finish();


                }
            }
        }
        else if( id == R.id.skip ){
            if( faceVerificationDone && faceCaptured ) {
                Intent intent = new Intent();
                intent.putExtra("mode", VERIFICATION_MODE);
                intent.putExtra("samePerson", samePerson);

                setResult(Activity.RESULT_OK, intent);

                finish();
            }
            else {
                    setResult(Activity.RESULT_CANCELED);
                    finish();

            }
        } else if (id == R.id.backBtn) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }
}
