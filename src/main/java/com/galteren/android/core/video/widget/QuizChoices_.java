/*
 * Concrete QuizChoices that inflates ec_quiz_buttons into itself on the first onFinishInflate and
 * then fills the quiz_choice, quiz_choices_container and quiz_check_image fields from it. The
 * build methods create an instance and call onFinishInflate themselves; views inflated from XML
 * get that call from the framework.
 */
package com.galteren.android.core.video.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galteren.cambridgemobile.R;

public final class QuizChoices_
    extends QuizChoices
{

    private Context context_;
    /**
     * Makes sure the buttons layout is inflated only once, even if onFinishInflate runs more than
     * once.
     */
    private boolean mAlreadyInflated_ = false;

    public QuizChoices_(Context context) {
        super(context);
        init_();
    }

    public QuizChoices_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    private void init_() {
        context_ = getContext();
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    public static QuizChoices build(Context context, AttributeSet attrs) {
        QuizChoices_ instance = new QuizChoices_(context, attrs);
        // Calling onFinishInflate here lets views made in code get their children and bound fields
        // at once.
        instance.onFinishInflate();
        return instance;
    }

    public static QuizChoices build(Context context) {
        QuizChoices_ instance = new QuizChoices_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            inflate(getContext(), R.layout.ec_quiz_buttons, this);
            afterSetContentView_();
        }
        super.onFinishInflate();
    }

    private void afterSetContentView_() {
        // A lookup gives null when the layout has no such id.
        this.quiz_choice = ((TextView) findViewById(R.id.quiz_choice));
        this.quiz_choices_container = ((RelativeLayout) findViewById(R.id.quiz_choices_container));
        this.quiz_check_image = ((ImageView) findViewById(R.id.quiz_check_image));
    }

}
