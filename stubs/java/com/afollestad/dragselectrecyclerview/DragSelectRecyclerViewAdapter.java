// Stand-in for the drag-select library's selection adapter (the registry serves no version with
// this API): keeps the selected positions, tells a listener their count and saves them across
// recreation.
package com.afollestad.dragselectrecyclerview;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.TreeSet;

public abstract class DragSelectRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public interface SelectionListener {
        void onDragSelectionChanged(int count);
    }

    private final TreeSet<Integer> selected = new TreeSet<>();
    private SelectionListener selectionListener;

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    /**
     * This stub has no selectable-index check or maximum selection count, both of which the
     * library's adapter applies before selecting.
     */
    public void setSelected(int index, boolean select) {
        if (select ? selected.add(index) : selected.remove(index)) {
            notifyItemChanged(index);
            fireSelectionChanged();
        }
    }

    public void toggleSelected(int index) {
        setSelected(index, !selected.contains(index));
    }

    public boolean isIndexSelected(int index) {
        return selected.contains(index);
    }

    public int getSelectedCount() {
        return selected.size();
    }

    public Integer[] getSelectedIndices() {
        return selected.toArray(new Integer[0]);
    }

    public void clearSelected() {
        if (!selected.isEmpty()) {
            selected.clear();
            notifyDataSetChanged();
            fireSelectionChanged();
        }
    }

    public void saveInstanceState(Bundle out) {
        if (out != null) out.putIntegerArrayList("drag_select_selected", new ArrayList<>(selected));
    }

    public void restoreInstanceState(Bundle in) {
        if (in != null && in.containsKey("drag_select_selected")) {
            selected.clear();
            selected.addAll(in.getIntegerArrayList("drag_select_selected"));
            notifyDataSetChanged();
            fireSelectionChanged();
        }
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.itemView.setTag(holder);
    }

    private void fireSelectionChanged() {
        if (selectionListener != null) selectionListener.onDragSelectionChanged(selected.size());
    }
}
