// Stand-in for StickyListHeaders' list: a ListView that shows each group's header view as a row before the group (headers do not stick).
package se.emilsjolander.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class StickyListHeadersListView extends ListView {

    public StickyListHeadersListView(Context context) {
        super(context);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(final StickyListHeadersAdapter adapter) {
        final BaseAdapter wrapper = new BaseAdapter() {
            /**
             * Adapter position of each list row; a header row is stored as -1 - (its group's first position).
             */
            private int row(int listPosition) {
                int rows = 0;
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (i == 0 || adapter.getHeaderId(i) != adapter.getHeaderId(i - 1)) {
                        if (rows++ == listPosition) {
                            return -1 - i;
                        }
                    }
                    if (rows++ == listPosition) {
                        return i;
                    }
                }
                return -1;
            }

            public int getCount() {
                int count = adapter.getCount();
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (i == 0 || adapter.getHeaderId(i) != adapter.getHeaderId(i - 1)) {
                        count++;
                    }
                }
                return count;
            }

            public Object getItem(int position) {
                int row = row(position);
                return row < 0 ? null : adapter.getItem(row);
            }

            public long getItemId(int position) {
                return position;
            }

            public int getViewTypeCount() {
                return adapter.getViewTypeCount() + 1;
            }

            public int getItemViewType(int position) {
                int row = row(position);
                return row < 0 ? adapter.getViewTypeCount() : adapter.getItemViewType(row);
            }

            public boolean isEnabled(int position) {
                return row(position) >= 0;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                int row = row(position);
                return row < 0 ? adapter.getHeaderView(-1 - row, convertView, parent) : adapter.getView(row, convertView, parent);
            }
        };
        adapter.registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                wrapper.notifyDataSetChanged();
            }
        });
        super.setAdapter(wrapper);
    }
}
