/*
 * Lets the user reorder the eight library tabs in a drag-sort list and tick which ones are shown,
 * keeping both facts in one eight-character "tab_order" preference. onCreate wires the adapter and
 * list, then loadTabOrder decodes the stored string into the adapter's order and the list's check
 * states. Each drop, item click or default restore ends in saveTabOrder, which reads the adapter
 * order and list checks back and rewrites the whole string. Each character holds one tab id: a
 * checked tab is stored as id + 128 and an unchecked one as 127 - id, so the two ranges never
 * overlap.
 */
package com.gt.android.BTServiceS8;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.mobeta.android.dslv.DragSortListView;

public class TabOrderActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
        DragSortListView.DropListener {

    private TabOrderAdapter adapter;
    private DragSortListView listView;

    /**
     * Falls back to restoreDefaultOrder, which also saves, when the string is missing, not eight
     * characters long, or decodes any position to an id of 8 or more. For example, 130 decodes to
     * checked tab 2, 125 to unchecked tab 2, and 200 to 72, which is rejected.
     */
    public void loadTabOrder() {
        final SharedPreferences prefs = PlaybackService.getSettings(this);
        final String item = prefs.getString("tab_order", PrefDefaults.TAB_ORDER);

        int[] order = null;
        if (item != null && item.length() == 8) {
            final char[] prefChars = item.toCharArray();
            order = new int[8];
            for (int i = 0; i != 8; i++) {
                int id = prefChars[i];
                // Checked tabs are stored as id + 128, unchecked ones as 127 - id
                id = id < 128 ? -(id - 127) : (id - 128);
                if (id >= 8) {
                    order = null;
                    break;
                }
                order[i] = id;
            }

            if (order != null) {
                adapter.setOrder(order);

                final DragSortListView list = listView;
                for (int i = 0; i != 8; i++) {
                    // The checked flag comes straight from the raw character: values from 128 up
                    // were written for ticked tabs.
                    list.setItemChecked(i, prefChars[i] >= 128);
                }
            } else {
                restoreDefaultOrder();
            }
        } else {
            restoreDefaultOrder();
        }
    }

    /**
     * Shifts the tabs between the two positions by one and puts the dragged id at the target. For
     * example, with [0,1,2,3], a drop from 3 to 1 copies positions 1..2 up one to give [0,1,1,2],
     * then writes 3 at position 1 to give [0,3,1,2].
     */
    @Override
    public void drop(int from, int to) {
        if (from == to) {
            return;
        }

        final int[] order = adapter.getOrder();
        final int id = order[from];
        if (from > to) {
            System.arraycopy(order, to, order, to + 1, from - to);
        } else {
            System.arraycopy(order, from + 1, order, from, to - from);
        }

        order[to] = id;
        // The check state moves with the tab.
        listView.moveCheckState(from, to);
        // Must follow moveCheckState, because saveTabOrder reads the check states back from the
        // list.
        saveTabOrder();
        adapter.notifyDataSetChanged();
    }

    public void restoreDefaultOrder() {
        // The clone gives the adapter its own array, so later in-place edits to the order leave
        // the shared default untouched.
        adapter.setOrder(LibraryPagerAdapter.DEFAULT_ORDER.clone());

        final DragSortListView list = listView;
        for (int i = 0; i != 8; i++) {
            list.setItemChecked(i, true);
        }
        saveTabOrder();
    }

    /**
     * Rebuilds the string from the current order and check states. For example, tab 3 becomes 131
     * when checked and 124 when unchecked. apply writes it asynchronously.
     */
    public void saveTabOrder() {
        final int[] order = adapter.getOrder();
        final boolean[] check = new boolean[8];
        final DragSortListView list = listView;
        for (int i = 0; i != 8; i++) {
            check[i] = list.isItemChecked(i);
        }

        final char[] prefChars = new char[8];
        for (int i = 0; i != 8; i++) {
            prefChars[i] = (char) (check[i] ? (order[i] + 128) : (127 - order[i]));
        }

        final SharedPreferences.Editor prefs = PlaybackService.getSettings(this).edit();
        prefs.putString("tab_order", new String(prefChars));
        prefs.apply();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.done: {
                finish();
                break;
            }
            case R.id.restore_default: {
                restoreDefaultOrder();
                break;
            }
        }
    }

    @Override
    protected void onCreate(final Bundle icicle) {
        ThemeUtils.applyTheme(this, R.style.BackActionBar);
        super.onCreate(icicle);
        setTitle(R.string.tabs);
        setContentView(R.layout.tab_order);

        adapter = new TabOrderAdapter(this);
        final DragSortListView list = (DragSortListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setDropListener(this);
        listView = list;

        // Runs only after adapter and listView are assigned, since loading writes into both.
        loadTabOrder();
        findViewById(R.id.done).setOnClickListener(this);
        findViewById(R.id.restore_default).setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list's own check state has already changed when this runs, so the new state is what
        // gets written.
        saveTabOrder();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
