/*
 * Connects ItemTouchHelper drag events to an adapter through ItemTouchHelperContract. It allows
 * vertical drags only, with no swiping and no long-press drag, so a drag must be started by
 * calling startDrag. Each move reports both adapter positions to onRowMoved. A ProjectViewHolder
 * that becomes active goes to onRowSelected, and the same holder goes to onRowClear when the
 * interaction ends.
 */
package gti.software.gtviewer;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ItemMoveCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperContract mAdapter;

    public ItemMoveCallback(ItemTouchHelperContract adapter) {
        mAdapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        final int swipeFlags = 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // ItemTouchHelper calls this each time the dragged item passes another one, so a long drag
        // reports several single-step moves. Returning true marks each move as done.
        mAdapter.onRowMoved(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // We only want the active item
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            // Other holder types are not reported to the adapter, but super still runs for them.
            if (viewHolder instanceof GetProjects.ProjectsAdapter.ProjectViewHolder) {
                GetProjects.ProjectsAdapter.ProjectViewHolder myViewHolder =
                        (GetProjects.ProjectsAdapter.ProjectViewHolder) viewHolder;
                mAdapter.onRowSelected(myViewHolder);
            }

        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // clearView runs when the drag and its settle animation end; super resets the view before
        // the adapter is told.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof GetProjects.ProjectsAdapter.ProjectViewHolder) {
            GetProjects.ProjectsAdapter.ProjectViewHolder myViewHolder =
                    (GetProjects.ProjectsAdapter.ProjectViewHolder) viewHolder;
            mAdapter.onRowClear(myViewHolder);
        }


    }

    /**
     * Implemented by the adapter. Positions are adapter positions at the moment of each move.
     */
    public interface ItemTouchHelperContract {

        void onRowMoved(int fromPosition, int toPosition);

        void onRowSelected(GetProjects.ProjectsAdapter.ProjectViewHolder myViewHolder);

        void onRowClear(GetProjects.ProjectsAdapter.ProjectViewHolder myViewHolder);

    }

}
