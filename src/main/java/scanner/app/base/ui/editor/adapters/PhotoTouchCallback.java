package scanner.app.base.ui.editor.adapters;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.model.ScanPage;

import java.util.Collections;

/**
 * Long press on a page of the filmstrip: a drag moves the page (its new order is saved for pages
 * in the database), a release without a drag is the adapter's long click.
 */
public class PhotoTouchCallback extends ItemTouchHelper.Callback {
    public PhotoAdapter adapter;
    public boolean moved; // Whether the held page has been dragged
    public int heldPosition; // Where the held page is

    public PhotoTouchCallback(PhotoAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder.getItemViewType() != PhotoAdapter.TYPE_PAGE) return 0;
        return makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT | ItemTouchHelper.UP
                | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current,
                               RecyclerView.ViewHolder target) {
        return target.getItemViewType() == PhotoAdapter.TYPE_PAGE;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();
        // The page moves to the target's place; those in between shift by one
        int step = from < to ? 1 : -1;
        for (int i = from; i != to; i += step) {
            Collections.swap(adapter.pages, i, i + step);
        }
        // The selection follows its page
        if (adapter.currentPosition == from) {
            adapter.currentPosition = to;
        } else if ((adapter.currentPosition - from) * (adapter.currentPosition - to) <= 0) {
            adapter.currentPosition -= step;
        }
        for (int i = Math.min(from, to); i <= Math.max(from, to); i++) {
            ScanPage page = adapter.pages.get(i);
            page.orderNum = i;
            if (page.id != ScanPage.UNSAVED_ID) page.save();
        }
        moved = true;
        heldPosition = to;
        adapter.notifyItemMoved(from, to);
        adapter.listener.onPhotoMoved(from, to);
        return true;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            moved = false;
            heldPosition = viewHolder.getAdapterPosition();
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (moved) {
            // The page numbers follow the new order, once the list is no longer laid out
            recyclerView.post(() -> adapter.notifyItemRangeChanged(0, adapter.pages.size()));
        } else {
            // The position kept, as a click on release may already have rebound the item
            adapter.listener.onPageLongClick(viewHolder.itemView, heldPosition);
        }
        moved = false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
