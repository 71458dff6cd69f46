package com.galteren.android.core.video;

import com.galteren.android.core.data.models.InternalModels;

import java.util.List;

/**
 * The player's presentation model: the dialog's lines, the current one, and the mode.
 */
public class PlayerPM {

    public InternalModels.Line getCurrentLine() {
        throw new UnsupportedOperationException("player: issue 6");
    }

    public boolean isWatchMode() {
        throw new UnsupportedOperationException("player: issue 6");
    }

    public int getPosition() {
        throw new UnsupportedOperationException("player: issue 6");
    }

    public List<InternalModels.Line> getLines() {
        throw new UnsupportedOperationException("player: issue 6");
    }
}
