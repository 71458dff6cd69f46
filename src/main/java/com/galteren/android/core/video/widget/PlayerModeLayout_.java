/*
 * Concrete PlayerModeLayout that inflates ec_player_mode into itself on the first onFinishInflate
 * and fills the @ViewById fields from the new children. The build methods create an instance and
 * call onFinishInflate themselves, which views made in code need; the framework calls it for views
 * inflated from XML.
 */
package com.galteren.android.core.video.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galteren.cambridgemobile.R;

public final class PlayerModeLayout_
    extends PlayerModeLayout
{

    private Context context_;
    /**
     * Makes sure the layout is inflated only once, however many times onFinishInflate is called.
     */
    private boolean mAlreadyInflated_ = false;

    public PlayerModeLayout_(Context context) {
        super(context);
        init_();
    }

    public PlayerModeLayout_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    private void init_() {
        context_ = getContext();
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    public static PlayerModeLayout build(Context context, AttributeSet attrs) {
        PlayerModeLayout_ instance = new PlayerModeLayout_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static PlayerModeLayout build(Context context) {
        PlayerModeLayout_ instance = new PlayerModeLayout_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            // Passing this as the root adds the inflated views as children, so the lookups below
            // find them.
            inflate(getContext(), R.layout.ec_player_mode, this);
            afterSetContentView_();
        }
        // The superclass method runs on every call, repeated ones included.
        super.onFinishInflate();
    }

    private void afterSetContentView_() {
        this.wls_text = ((TextView) findViewById(R.id.wls_text));
        this.wls_icon = ((ImageView) findViewById(R.id.wls_icon));
        this.player_mode_container = ((RelativeLayout) findViewById(R.id.player_mode_container));
        this.speak_grade_text = ((TextView) findViewById(R.id.speak_grade_text));
        this.wls_status = ((TextView) findViewById(R.id.wls_status));
    }

}
