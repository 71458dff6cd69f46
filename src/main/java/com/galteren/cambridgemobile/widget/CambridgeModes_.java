/*
 * Concrete subclass that inflates cambridge_modes into itself the first time onFinishInflate runs,
 * then binds the three view fields by id. The build factories construct an instance and call
 * onFinishInflate directly, so views made in code get the same inflation as views inflated from
 * XML. A flag makes inflation happen only once per instance.
 */
package com.galteren.cambridgemobile.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.galteren.cambridgemobile.R;

public final class CambridgeModes_ extends CambridgeModes
 {
    /**
     * Guards against double inflation when both build and the framework call onFinishInflate.
     */
    private boolean mAlreadyInflated_ = false;

    private Context context_;

    public CambridgeModes_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    private void init_() {
        context_ = getContext();
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    /**
     * Must run after inflate, since findViewById returns null for views not yet attached.
     */
    private void afterSetContentView_() {
        free_icon = ((ImageView) findViewById(R.id.free_icon));
        mode_text = ((TextView) findViewById(R.id.mode_text));
        mode_icon = ((ImageView) findViewById(R.id.mode_icon));
    }

    @Override
    public void onFinishInflate() {
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            // Passing this as root attaches the layout's views as children of this view.
            inflate(getContext(), R.layout.cambridge_modes, this);
            afterSetContentView_();
        }
        super.onFinishInflate();
    }

    public static CambridgeModes build(Context context, AttributeSet attrs) {
        CambridgeModes_ instance = new CambridgeModes_(context, attrs);
        // Calls onFinishInflate by hand because no layout inflater will call it for code-created
        // instances.
        instance.onFinishInflate();
        return instance;
    }

    public static CambridgeModes build(Context context) {
        CambridgeModes_ instance = new CambridgeModes_(context);
        instance.onFinishInflate();
        return instance;
    }

    public CambridgeModes_(Context context) {
        super(context);
        init_();
    }

}
