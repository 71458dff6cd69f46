/*
 * Extends AbstractDialogFragment with only an inflater field for subclasses; nothing here sets it.
 */
package com.galteren.android.core.video.fragments;

import android.view.LayoutInflater;

import com.galteren.android.core.fragments.AbstractDialogFragment;

/**
 * Base of the text dialogs that explain something: a word, a status, a menu entry.
 */
public class DefinitionDialogFragment extends AbstractDialogFragment {

    protected LayoutInflater inflater;
}
