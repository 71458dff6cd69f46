/*
 * Shows one quiz answer choice. Once the card is answered, the right choice gets the check mark
 * and a wrong pick turns red. The annotated views are bound after inflation, so show is called
 * only once they are set.
 */
package com.galteren.android.core.video.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galteren.android.core.R;
import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.ViewById;

/**
 * One answer choice of the quiz: its text and the check mark shown once answered. The views are
 * bound by QuizChoices_ after inflation.
 */
@EViewGroup(resName = "ec_quiz_buttons")
public class QuizChoices extends RelativeLayout {

    @ViewById
    TextView quiz_choice;

    @ViewById
    RelativeLayout quiz_choices_container;

    @ViewById
    ImageView quiz_check_image;

    public QuizChoices(Context context) {
        super(context);
    }

    public QuizChoices(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the choice; once the card is answered the right choice gets the check mark and a wrong
     * pick turns red.
     */
    public void show(String choice, boolean right, boolean picked, boolean answered) {
        quiz_choice.setText(choice);
        // Red only for a wrong choice the user picked after answering: answered, picked and not
        // right gives red; an unpicked wrong choice stays black.
        quiz_choice.setTextColor(getResources().getColor(answered && picked && !right ? R.color.red_bar : R.color.black));
        quiz_check_image.setVisibility(answered && right ? View.VISIBLE : View.GONE);
    }
}
