package com.mivezo.multisimselector;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Swipe left or right deletes a rule, a long press and drag moves it. Both end with
 * notifyDataSetChanged on the adapter, because the rules screen stores the list only on that
 * change event; otherwise the next resume would reload the old list.
 */
public class RuleRecyclerItemTouchHelper extends ItemTouchHelper.SimpleCallback {
    private final RuleRecyclerItemTouchHelperListener listener;
    private final RuleRecyclerArrayAdapter adapter;
    /**
     * Set by onMove, so clearView stores the list once when the drag ends, and not after a swipe.
     */
    private boolean moved = false;

    public interface RuleRecyclerItemTouchHelperListener {
        void onSwiped(int position, RuleObject ro);

        void onClicked(int position, RuleObject ro);
    }

    /**
     * The meaning of the third argument is not visible in the code; its only caller passes false,
     * and swipe and drag are always on.
     */
    public RuleRecyclerItemTouchHelper(RuleRecyclerItemTouchHelperListener listener, RuleRecyclerArrayAdapter adapter, boolean ignored) {
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.listener = listener;
        this.adapter = adapter;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        adapter.move(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        moved = true;
        return true;
    }

    /**
     * Removes the rule before telling the listener, which may offer to restore it at position.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        RuleObject ro = adapter.getItem(position);
        adapter.removeAt(position);
        adapter.notifyDataSetChanged();
        listener.onSwiped(position, ro);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (moved) {
            moved = false;
            adapter.notifyDataSetChanged();
        }
    }
}
