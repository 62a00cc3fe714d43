/*
 * Stand-in for roughike's BottomBar (com.roughike.bottombar), which no registry serves: a plain
 * row of tabs, each a label with an optional badge count; one is selected at a time.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BottomBar extends LinearLayout {
    public interface OnTabSelectListener {
        /**
         * Gets the tab's position here; roughike's listener receives the tab's id resource.
         */
        void onTabSelected(int position);
    }

    private final List<TextView> tabs = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private OnTabSelectListener listener;
    /**
     * No tab is selected until selectTabAtPosition is called; roughike's bar starts on its first
     * tab.
     */
    private int currentPosition = -1;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addTab(String title) {
        final int position = tabs.size();
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTabAtPosition(position);
            }
        });
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        tabs.add(tab);
        titles.add(title);
        refresh();
    }

    /**
     * Does not fire for the current tab, unlike roughike's bar, which by default calls a newly set
     * listener at once.
     */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    public void selectTabAtPosition(int position) {
        if (position < 0 || position >= tabs.size()) return;
        currentPosition = position;
        refresh();
        if (listener != null) listener.onTabSelected(position);
    }

    public int getCurrentTabPosition() {
        return currentPosition;
    }

    public int getTabCount() {
        return tabs.size();
    }

    public void setTabBadgeCount(int position, int count) {
        if (position < 0 || position >= tabs.size()) return;
        tabs.get(position).setText(count > 0 ? titles.get(position) + " (" + count + ")" : titles.get(position));
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    private void refresh() {
        for (int i = 0; i < tabs.size(); i++) {
            boolean selected = i == currentPosition;
            tabs.get(i).setSelected(selected);
            tabs.get(i).setTextColor(selected ? Color.WHITE : Color.LTGRAY);
        }
    }
}
