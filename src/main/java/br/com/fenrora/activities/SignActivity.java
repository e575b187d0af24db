/*
 * Collects a signature for a checklist answer. onCreate reads the signature, checklist and task
 * ids from the launching intent and shows the signature layout. Saving first asks for confirmation
 * in a dialog, then lets the SignatureView store the signature under the checklist and signature
 * ids. Only a successful save opens MainActivity on the checklist, and back returns there as well.
 */
package br.com.fenrora.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.fenrora.components.SignatureView;
import br.com.fenrora.services.R;

/**
 *
 * Activity for sign an answer
 */
public class SignActivity extends AppCompatActivity {

    private static final String TAG = SignActivity.class.getName();

    public static final String SIGNATURE_ID = "signature_id";
    public static final String TASK_ID = "task_id";
    public static final String CHECKLIST_EXTERNAL_ID = "checklist_external_id";

    private Context context;

    private long signatureId;
    private String checklistExternalId;
    private long taskId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();

        // Without extras the ids stay 0 and the checklist id stays null; a missing key also yields
        // 0 from getLong.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            signatureId = extras.getLong(SIGNATURE_ID);
            checklistExternalId = extras.getString(CHECKLIST_EXTERNAL_ID);
            taskId = extras.getLong(TASK_ID);
        }

        Log.d(TAG, "Signature ID: " + signatureId);
        Log.d(TAG, "Checklist External ID: " + checklistExternalId);
        Log.d(TAG, "Task ID: " + taskId);

        setContentView(R.layout.activity_sign);
    }

    public void save(View view) {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_save);

        TextView questionTitle = (TextView) dialog.findViewById(R.id.question_title);
        questionTitle.setText("Tem certeza que deseja salvar a assinatura?");

        TextView saveButton = (TextView) dialog.findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view is looked up on the activity, not the dialog, because the signature
                // lives in the activity layout.
                SignatureView signatureView = (SignatureView) findViewById(R.id.signature);

                Log.d(TAG, "Calling save signature");
                // If saveSignature returns false, the user stays on this screen. The dialog is
                // dismissed in both cases, so the user can try again.
                if (signatureView.saveSignature(checklistExternalId, signatureId)) {
                    Intent intent = new Intent(dialog.getContext(), MainActivity.class);
                    intent.putExtra("action", "action_navigate_checklist");
                    intent.putExtra("checklist_id", checklistExternalId);
                    intent.putExtra("task_id", taskId);
                    dialog.getContext().startActivity(intent);
                }
                dialog.dismiss();
            }
        });

        TextView cancelButton = (TextView) dialog.findViewById(R.id.cancel_button_save);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Clears the drawn strokes without asking for confirmation; the View parameter is unused.
     */
    public void clear(View view) {
        SignatureView signatureView = (SignatureView) findViewById(R.id.signature);
        Log.d(TAG, "Calling save signature");
        signatureView.clear();
    }

    @Override
    public void onBackPressed() {

        // The activity finishes through super first, then MainActivity is started with the same
        // extras as a successful save.
        super.onBackPressed();

        // call navigate to checklist
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("action", "action_navigate_checklist");
        intent.putExtra("checklist_id", checklistExternalId);
        intent.putExtra("task_id", taskId);
        startActivity(intent);
    }
}
