/*
 * Builds an informational dialog whose title and HTML body are picked by the action-bar menu ID
 * passed in the arguments under ACTIONBAR_MENU_ID. onCreateDialog inflates the settings layout,
 * fills the text view from getContentFormatted, and falls back to getContentLessFormatted when
 * HTML parsing throws ArrayIndexOutOfBoundsException. The dialog title comes from getTitle. The
 * caller must put the menu ID into the arguments before the dialog is created.
 */
package com.galteren.cambridgemobile.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galteren.android.core.video.fragments.DefinitionDialogFragment;
import com.galteren.cambridgemobile.R;

public class AlertDialogFragment extends DefinitionDialogFragment {

    public static final String ACTIONBAR_MENU_ID = "actionbar_menu_id";

    private TextView textContent;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // getInt returns 0 when the key is absent, which matches no case below, so such a dialog
        // shows the help content and the help title.
        int id = getArguments().getInt(ACTIONBAR_MENU_ID);

        View view = inflater.inflate(R.layout.cambridge_settings_dialog, null);

        textContent = initTextView(view.findViewById(R.id.text_content));

        try {
            // Html.fromHtml parses the resource string; if it throws, the catch swaps in a simpler
            // variant for the about and help texts.
            textContent.setText(Html.fromHtml(getContentFormatted(id)));
        } catch (ArrayIndexOutOfBoundsException e) {
            // Fall back to the text with less formatting.
            textContent.setText(Html.fromHtml(getContentLessFormatted(id)));
            e.printStackTrace();
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(getTitle(id));
        dialogBuilder.setView(view);

        // The single OK button only dismisses the dialog.
        dialogBuilder.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        return dialogBuilder.create();
    }

    /**
     * Maps the menu ID to the fully formatted body string; help and any unlisted ID share the
     * default branch.
     */
    private String getContentFormatted(int id) {
        String formattedText;
        switch (id) {
            case R.id.actionbar_about:
                formattedText = getString(R.string.about_infocus_text);
                break;
            case R.id.actionbar_about_authors:
                formattedText = getString(R.string.about_authors_text);
                break;
            case R.id.actionbar_tc:
                formattedText = getString(R.string.terms_infocus);
                break;
            default:
                formattedText = getString(R.string.help_infocus);
        }
        return formattedText;
    }

    /**
     * Mirrors getContentFormatted, but with reduced-formatting strings for about and help. Authors
     * and terms return the same strings as the formatted version, so for those IDs the fallback
     * parses the same input again.
     */
    private String getContentLessFormatted(int id) {
        String formattedText;
        switch (id) {
            case R.id.actionbar_about:
                formattedText = getString(R.string.about_infocus_text_with_less_formatting);
                break;
            case R.id.actionbar_about_authors:
                formattedText = getString(R.string.about_authors_text);
                break;
            case R.id.actionbar_tc:
                formattedText = getString(R.string.terms_infocus);
                break;
            default:
                formattedText = getString(R.string.help_infocus_with_less_formatting);
        }
        return formattedText;
    }

    /**
     * Unlike the content methods, this one lists actionbar_help explicitly, though it returns the
     * same string as the default branch.
     */
    private String getTitle(int id) {
        String title;
        switch (id) {
            case R.id.actionbar_about:
                title = getString(R.string.about_in_focus);
                break;
            case R.id.actionbar_about_authors:
                title = getString(R.string.about_authors);
                break;
            case R.id.actionbar_help:
                title = getString(R.string.help);
                break;
            case R.id.actionbar_tc:
                title = getString(R.string.term_and_condition);
                break;
            default:
                title = getString(R.string.help);
        }
        return title;
    }
}
