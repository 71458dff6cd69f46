/*
 * Supplies the transcript pager with one page per line. A page keeps only its position and reads
 * its line and status from the hosting activity's PlayerPM when its view is built. To rebuild a
 * single page, its line id is marked with invalidateLine, and the next notifyDataSetChanged asks
 * getItemPosition, which reports that page as gone exactly once, so the pager makes it again.
 */
package com.galteren.android.core.video.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galteren.android.core.R;
import com.galteren.android.core.data.models.InternalModels;
import com.galteren.android.core.video.PlayerPM;
import com.galteren.android.core.video.VideoPlayerActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One transcript page per line of the dialog: the line and its status in the player's mode.
 */
public class LineFragmentAdapter extends FragmentStatePagerAdapter {

    private static final String POSITION = "position";

    private final List<InternalModels.Line> lines;
    /**
     * Line ids, not positions, waiting for their page to be rebuilt.
     */
    private final Set<Integer> invalidated = new HashSet<Integer>();

    public LineFragmentAdapter(FragmentManager fm, Activity activity, PlayerPM playerPM, List<InternalModels.Line> lines) {
        super(fm);
        this.lines = lines;
    }

    @Override
    public Fragment getItem(int position) {
        LinePage page = new LinePage();
        Bundle args = new Bundle();
        // Only the position is stored, so a page the state adapter re-creates from saved state
        // still finds its line.
        args.putInt(POSITION, position);
        page.setArguments(args);
        return page;
    }

    @Override
    public int getCount() {
        return lines.size();
    }

    /**
     * The page of that line is made again on the next notifyDataSetChanged.
     */
    public void invalidateLine(int lineId) {
        invalidated.add(lineId);
    }

    @Override
    public int getItemPosition(Object object) {
        int lineId = lines.get(((LinePage) object).getArguments().getInt(POSITION)).getId();
        // Removing the id while answering rebuilds a page once: after invalidateLine(42) for the
        // line at position 3, the next notifyDataSetChanged gets POSITION_NONE for page 3, and
        // later calls get POSITION_UNCHANGED.
        return invalidated.remove(lineId) ? POSITION_NONE : POSITION_UNCHANGED;
    }

    /**
     * A line's page; it reads the line from the player it belongs to.
     */
    public static class LinePage extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.ec_line_page, container, false);
            // Works only inside VideoPlayerActivity; the page is built from the model current at
            // creation and does not change until it is rebuilt.
            PlayerPM pm = ((VideoPlayerActivity) getActivity()).getPlayerPM();
            InternalModels.Line line = pm.getLines().get(getArguments().getInt(POSITION));
            ((TextView) view.findViewById(R.id.line_text)).setText(line.getTranscript());
            ((TextView) view.findViewById(R.id.line_status)).setText(pm.getLineStatus(line));
            return view;
        }
    }
}
