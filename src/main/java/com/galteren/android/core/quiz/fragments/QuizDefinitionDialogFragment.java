/*
 * Builds the quiz's word-definition popup: onCreateDialog reads the QuizWord from ReflectionDB by
 * the id in its arguments, fills the layout and wires the Listen button, and onDismiss stops any
 * word audio that is playing.
 */
package com.galteren.android.core.quiz.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galteren.android.core.R;
import com.galteren.android.core.audio.player.WordDetailAudioPlayer;
import com.galteren.android.core.data.db.ReflectionDB;
import com.galteren.android.core.data.models.InternalModels;
import com.galteren.android.core.video.fragments.DefinitionDialogFragment;

/**
 * Shows the definition and example of the word whose id is in the "wordKey" argument, titled with
 * the word; Listen plays the word's audio. With "Continue" or back, it closes and the sound stops.
 */
public class QuizDefinitionDialogFragment extends DefinitionDialogFragment {

    public static final String WORD_KEY = "wordKey";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The id must be in the arguments; Bundle.getInt gives 0 when it is missing.
        final InternalModels.QuizWord word = (InternalModels.QuizWord) ReflectionDB.getInstance(getActivity())
                .retrieveById(InternalModels.QuizWord.class, getArguments().getInt(WORD_KEY));

        // Assigns the inherited inflater field before the inherited initTextView helper is used.
        inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.ec_quiz_definition, null);
        initTextView(view.findViewById(R.id.quiz_definition)).setText(word.getDefinition());
        TextView example = initTextView(view.findViewById(R.id.quiz_example));
        // The example is placed into the quiz_example string resource rather than shown raw.
        example.setText(getString(R.string.quiz_example, word.getExample()));
        view.findViewById(R.id.quiz_listen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is read from the word captured when the dialog was built.
                WordDetailAudioPlayer.play(getActivity(), word.getAudioURL());
            }
        });

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(word.getName());
        dialogBuilder.setView(view);
        setPositiveButton(dialogBuilder, R.string.continue_button);
        setCancelable(dialogBuilder, true);
        return dialogBuilder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the base dismissal, so the sound stops however the dialog closes.
        WordDetailAudioPlayer.stop();
    }
}
