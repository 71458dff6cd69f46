/*
 * Gives fragments a single method to read the shown dialog's id from their hosting activity.
 */
package com.galteren.android.core.activity;

/**
 * An activity that shows one dialog, whose fragments read the dialog's id from it.
 */
public interface IDialogContainer {
    int getDialogId();
}
