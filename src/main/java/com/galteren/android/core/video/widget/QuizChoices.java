package com.galteren.android.core.video.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
}
