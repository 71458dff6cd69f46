package com.galteren.android.core.quiz.fragments;

import android.app.Dialog;
import android.os.Bundle;

import com.galteren.android.core.video.fragments.DefinitionDialogFragment;

/**
 * Shows the definition and example of the word whose id is in the "wordKey" argument.
 */
public class QuizDefinitionDialogFragment extends DefinitionDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        throw new UnsupportedOperationException("word definition: issue 5");
    }
}
