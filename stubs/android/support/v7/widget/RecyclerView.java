/*
 * Stand-in for the support library's RecyclerView, built on the framework ListView: an adapter's
 * view holders become the list's rows.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class RecyclerView extends ListView {
    public static final int NO_POSITION = -1;

    public RecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /** Only a hint for the real view; rows here are measured by the list. */
    public void setHasFixedSize(final boolean hasFixedSize) {
    }

    public void setLayoutManager(final LayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    @Override
    public Adapter getAdapter() {
        return (Adapter) super.getAdapter();
    }

    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        @Override
        public int getCount() {
            return getItemCount();
        }

        @Override
        public Object getItem(final int position) {
            return null;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            VH holder = convertView == null ? null : (VH) convertView.getTag();
            if (holder == null) {
                // The view type is always 0 here, whereas the support view passes
                // getItemViewType(position), so every row gets the same kind of holder.
                holder = onCreateViewHolder(parent, 0);
                holder.itemView.setTag(holder);
            }
            holder.position = position;
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(final View itemView) {
            this.itemView = itemView;
        }

        public int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
