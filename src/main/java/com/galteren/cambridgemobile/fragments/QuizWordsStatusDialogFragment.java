/*
 * Shows a dialog describing one quiz word's state, read from the arguments: the word, whether it
 * is mastered, a day count and whether events are pending. onCreateDialog inflates the word-status
 * layout, leaves visibility and text choices to setText, and picks the icon with
 * getWordStatusImage. The word becomes the dialog title, with a cancelable Continue button.
 * Mastered takes precedence over pending events, which take precedence over the sleeping state.
 */
package com.galteren.cambridgemobile.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galteren.android.core.video.fragments.DefinitionDialogFragment;
import com.galteren.cambridgemobile.R;

public class QuizWordsStatusDialogFragment extends DefinitionDialogFragment {

    public static final String WORD_MASTER = "word_master";
    public static final String WORD = "word";
    public static final String WORD_DAYS_COUNT = "word_days_count";
    public static final String WORD_EVENTS_PENDING = "word_events_pending";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing flags default to false, so a bundle without them shows the sleeping state with
        // its day count.
        final boolean isMaster = getArguments().getBoolean(WORD_MASTER, false);
        final String word = getArguments().getString(WORD);
        final int daysCount = getArguments().getInt(WORD_DAYS_COUNT);
        final boolean eventsPending = getArguments().getBoolean(WORD_EVENTS_PENDING);

        // Setup layout
        inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.cambridge_word_status, null);
        ImageView wordStatusImg = (ImageView) view.findViewById(R.id.quiz_status_image);
        TextView wordStatusText = initTextView(view.findViewById(R.id.quiz_status_text));
        TextView wordStatusMasterText = initTextView(view.findViewById(R.id.quiz_status_master_text));
        TextView wordDay = initTextView(view.findViewById(R.id.quiz_status_days));
        TextView wordSleepDesc = initTextView(view.findViewById(R.id.quiz_sleep_desc));


        setText(wordStatusText, wordStatusMasterText, wordDay, daysCount,
                eventsPending, wordSleepDesc, isMaster, word);

        wordStatusImg.setImageResource(getWordStatusImage(isMaster));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(word);
        dialogBuilder.setView(view);

        /**
         * The user shall be able to press "Continue" at the
         bottom in order to dismiss the alert.
         */
        setPositiveButton(dialogBuilder, R.string.continue_button);
        setCancelable(dialogBuilder, true);

        return dialogBuilder.create();
    }

    /**
     * Each branch makes visible only the views its state needs; the others keep the visibility the
     * layout gives them. The one exception is wordStatusText, which is hidden when events are
     * pending.
     */
    private void setText(final TextView wordStatusText, final TextView wordStatusMasterText,
                         final TextView wordDay, final int day, final boolean eventsPending,
                         final TextView wordSleepDesc, boolean isMastered, String word) {

        if (isMastered) {
            wordStatusMasterText.setVisibility(View.VISIBLE);
            wordStatusMasterText.setText(getString(R.string.word_mastered));
        } else {
            if (eventsPending) {
                wordDay.setVisibility(View.VISIBLE);
                wordStatusText.setVisibility(View.GONE);
                wordDay.setText(getString(R.string.word_events_pending));
            } else {
                wordStatusText.setText(getString(R.string.word_sleeping));
                wordSleepDesc.setVisibility((View.VISIBLE));
                // The word is substituted into the description as a format argument before HTML
                // parsing, so markup in the resource string is rendered around it.
                wordSleepDesc.setText(Html.fromHtml(getString(R.string.word_sleep_desc, word)));
                wordDay.setVisibility(View.VISIBLE);
                // Any count of 1 or less uses word_sleep_day formatted with 1, so day=0 also shows
                // one day; day=3 uses word_sleep_days with 3.
                if (day > 1) {
                    wordDay.setText(getString(R.string.word_sleep_days, day));
                } else {
                    wordDay.setText(getString(R.string.word_sleep_day, 1));
                }
            }
        }
    }


    private int getWordStatusImage(boolean isMastered) {
        return isMastered ? R.drawable.icons_word_mastered : R.drawable.icons_word_sleep;
    }
}
