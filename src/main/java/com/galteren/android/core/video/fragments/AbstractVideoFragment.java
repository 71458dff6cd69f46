/*
 * Gives the player fragments a shared PlayerPM reference, set through init; it stays null until
 * init is called, so the host calls it before the fragment uses the model.
 */
package com.galteren.android.core.video.fragments;

import android.support.v4.app.Fragment;

import com.galteren.android.core.video.PlayerPM;

/**
 * Base of the fragments that show a part of the player, all driven by one PlayerPM.
 */
public abstract class AbstractVideoFragment extends Fragment {

    protected PlayerPM playerPM;

    public void init(PlayerPM pPM) {
        playerPM = pPM;
    }

    public PlayerPM getPlayerPM() {
        return playerPM;
    }
}
