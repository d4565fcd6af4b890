/*
 * Builds a cancelable dialog that collects free-text feedback and stores it in the database. The
 * positive button pushes a new Feedback entry under the Feedback node and confirms with a toast,
 * but only when the text is non-empty. The negative button cancels the dialog.
 */
package com.melnovex.hey.feedback;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.database.FirebaseDatabase;
import com.melnovex.hey.R;

public class FeedbackDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setTitle(getResources().getString(R.string.action_feedback));
        builder.setMessage(getResources().getString(R.string.main_feedback_dialog_message));
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The activity's content view is passed only so the inflated layout's parameters resolve;
        // attachToRoot is false because the builder attaches the view itself.
        View view = inflater.inflate(R.layout.dialog_feedback, getActivity().findViewById(android.R.id.content), false);

        final EditText editTextFeedback = view.findViewById(R.id.dialog_feedback_text);
        builder.setView(view);

        builder.setPositiveButton(R.string.main_feedback_dialog_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String enteredFeedback = editTextFeedback.getText().toString();
                // Empty input is dropped silently, with nothing written and no toast, while
                // whitespace-only text still counts as input.
                if (!enteredFeedback.equals("")) {
                    // push generates a fresh unique child key, so each submission is a separate
                    // entry and never replaces an earlier one.
                    FirebaseDatabase.getInstance().getReference().child("Feedback").push().setValue(new Feedback(enteredFeedback));
                    Toast.makeText(getActivity(),getActivity().getResources().getString(
                            R.string.main_feedback_dialog_feedback_sent), Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(R.string.main_feedback_dialog_negative_button,  new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getDialog().cancel();
            }
        });
        return builder.create();
    }
}
