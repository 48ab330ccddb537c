/*
 * A RecyclerView adapter base that keeps a selection state for each adapter position in
 * selectedStates. A long press with nothing selected starts selection. While any item is ACTIVE,
 * or selectionLocked is set, a plain click toggles the item instead of running the subclass's
 * click listener. Each change recounts the active entries, reports the count, updates
 * hasSelection, and rebinds every row with notifyDataSetChanged. The rebind lets onBindViewHolder
 * swap click listeners and applySelectedState redraw, and the listener is then told the new count
 * and the total.
 */
package com.dalvefen.companion.ui.selection;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * True while at least one position is ACTIVE. It is set only through updateSelectionFlag.
     */
    boolean hasSelection;

    /**
     * Set on attach. Until then vibrate and refreshView do nothing.
     */
    private RecyclerView recyclerView;

    private com.dalvefen.companion.ui.selection.SelectionCallback selectionCallback;

    /**
     * A LinkedHashMap keeps first-insertion order, so getSelectedPositions returns positions in
     * the order they were first added, which is ascending for the positions seeded on attach.
     * INACTIVE entries stay in the map, so its size serves as the item total.
     */
    private Map<Integer, SelectionState> selectedStates = new LinkedHashMap<>();

    private SelectionListener listener = null;

    /**
     * When true, clicks toggle items even with nothing selected, and vibration is suppressed.
     */
    boolean selectionLocked;

    private List<Integer> collectSelected() {
        List<Integer> selectedPositions = new ArrayList<>();
        for(Map.Entry<Integer, SelectionState> resultEntry : selectedStates.entrySet()) {
            if(resultEntry.getValue().equals(SelectionState.ACTIVE))
                selectedPositions.add(resultEntry.getKey());
        }
        return selectedPositions;
    }

    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
    }

    private void onItemClick(VH holder, View v) {
        // Uses the position at click time rather than at bind time. A NO_POSITION value (-1) is
        // not a key, so toggleSelection ignores it.
        selectOnClick(holder.getAdapterPosition());
    }

    private boolean onItemLongClick(VH holder, View v) {
        selectOnLongClick(holder.getAdapterPosition());
        // Returning true consumes the long press, so the click listener does not also fire.
        return true;
    }

    /**
     * vibrate runs before hasSelection is updated, so only the first selection buzzes. With 10
     * known positions and 2 active, selecting a third calls onSelected(position, 3, 10).
     */
    private void setItemSelected(SelectionAction action, int position, boolean invokeCallbacks, boolean vibrate) {

        if (vibrate)
            vibrate();

        if(action == SelectionAction.SELECT) {
            selectedStates.put(position, SelectionState.ACTIVE);
        } else {
            selectedStates.put(position, SelectionState.INACTIVE);
        }

        final int length = collectSelected().size();
        notifySelectionCount(length);

        updateSelectionFlag(length);
        refreshView();

        if(listener != null && invokeCallbacks) {
            if(action == SelectionAction.SELECT)
                listener.onSelected(position, length, selectedStates.size());
            else
                listener.onDeselected(position, length, selectedStates.size());

        }
    }

    /**
     * Every known position is changed, and isSelectable is not consulted. For SELECT the count is
     * the number of entries in the map; for DESELECT it is 0.
     */
    private void setAllSelected(SelectionAction action, boolean vibrate) {
        if (vibrate)
           vibrate();

        int size = 0;
        SelectionState newState = SelectionState.INACTIVE;
        if(action == SelectionAction.SELECT) {
            size = selectedStates.size();
            newState = SelectionState.ACTIVE;
        }

        for(Integer pos : selectedStates.keySet()) {
            selectedStates.put(pos, newState);
        }

        final int length = size;
        notifySelectionCount(length);
        updateSelectionFlag(length);
        refreshView();

        if(listener != null) {
            if(action == SelectionAction.SELECT)
                listener.onAllSelected(collectSelected().size(), selectedStates.size());
            else
                listener.onAllDeselected(collectSelected().size(), selectedStates.size());

        }
    }

    /**
     * A 10 ms buzz, given only when the VIBRATE permission is held and selection mode has not
     * started yet.
     */
    private void vibrate() {
        if (!hasSelection && !selectionLocked) {
            if(recyclerView != null
                    && androidx.core.content.ContextCompat.checkSelfPermission(recyclerView.getContext(),
                    Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                Vibrator v = (Vibrator) recyclerView.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(10);
            }
        }
    }

    /**
     * Positions missing from the map are ignored. A non-selectable position can still be
     * deselected but never selected.
     */
    private void toggleSelection(int position) {
        if(selectedStates.containsKey(position)) {
            if(java.util.Objects.equals(selectedStates.get(position), SelectionState.ACTIVE)) {
                setItemSelected(SelectionAction.DESELECT, position, true, true);
            } else {
                if(isSelectable(position)) {
                    setItemSelected(SelectionAction.SELECT, position, true, true);
                }
            }
        }
    }

    /**
     * A long press only starts selection mode; after that, clicks do the toggling.
     */
    private void selectOnLongClick(int position) {
        if(!hasSelection && !selectionLocked) {
            toggleSelection(position);
        }
    }

    private void refreshView() {
        if(recyclerView != null) {
            notifyDataSetChanged();
        }
    }

    private void selectOnClick(int position) {
        if(hasSelection || selectionLocked) {
            toggleSelection(position);
        }
    }

    /**
     * An unseen position is first stored as INACTIVE. The recursive call then takes the first
     * branch and draws it unselected.
     */
    private void updateItemView(View v, int position) {
        if(selectedStates.containsKey(position)) {

            if(java.util.Objects.equals(selectedStates.get(position), SelectionState.ACTIVE)) {
                applySelectedState(v, true);
            } else {
                applySelectedState(v, false);
            }
        } else {
            selectedStates.put(position, SelectionState.INACTIVE);
            updateItemView(v, position);
        }
    }

    protected boolean isSelectable(int position) {
        return true;
    }

    /**
     * Rebinds only when selection mode turns on or off, which is what swaps the row click
     * listeners.
     */
    private void updateSelectionFlag(int size) {
        boolean hasSelection = size > 0;
        if(this.hasSelection != hasSelection) {
            this.hasSelection = hasSelection;
            refreshView();
        }
    }

    private void notifySelectionCount(int size) {
        // Reports only in selection mode, when locked, or for a non-zero count. Deselecting the
        // last item still reports 0, because hasSelection is cleared after this call.
        if(hasSelection || selectionLocked || size > 0) {
            if (selectionCallback != null) {
                selectionCallback.onCountChanged(size);
                // onCountChanged never returns normally
                throw null;
            }
        }
    }

    public void selectAll() {
        setAllSelected(SelectionAction.SELECT, true);
    }

    public void deselectAll() {
        setAllSelected(SelectionAction.DESELECT, false);
    }

    public List<Integer> getSelectedPositions() {
        return collectSelected();
    }


    public abstract void applySelectedState(View v, boolean selected);


    /**
     * Drops every selection and every position at or above count. For example, count 3 leaves
     * positions 0 to 2 as INACTIVE.
     */
    protected void resetItems(int count) {
        selectedStates.clear();
        for (int i = 0; i < count; ++i) {
            selectedStates.put(i, SelectionState.INACTIVE);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Seeds every position below getItemCount() as INACTIVE, which overwrites any earlier selection at
        // those positions.
        for(int i = 0; i < getItemCount(); ++i) {
            selectedStates.put(i, SelectionState.INACTIVE);
        }

        super.onAttachedToRecyclerView(recyclerView);
    }


    @Override
    public void onBindViewHolder(VH holder, int position) {
        View itemView = holder.itemView;

        // In selection mode, selectable rows get the toggle handler. Otherwise the subclass's
        // listener is used, and with none the view keeps whatever listener it had.
        if ((hasSelection || selectionLocked) && isSelectable(position))
            itemView.setOnClickListener(v -> onItemClick(holder, v));
         else if (createClickListener(holder, position) != null)
            itemView.setOnClickListener(createClickListener(holder, position));

        itemView.setOnLongClickListener(v -> onItemLongClick(holder, v));
        updateItemView(itemView, holder.getAdapterPosition());
    }

    /**
     * Returning null leaves the row's click behaviour out of the adapter's control outside
     * selection mode.
     */
    protected View.OnClickListener createClickListener(VH holder, int position) {
        return null;
    }

    enum SelectionState {
        ACTIVE,
        INACTIVE
    }

    private enum SelectionAction {
        SELECT,
        DESELECT
    }

    /**
     * selSize is the number of ACTIVE positions, and size is the number of positions in the map.
     */
    public interface SelectionListener {
        void onSelected(int position, int selSize, int size);
        void onDeselected(int position, int selSize, int size);
        void onAllSelected(int selSize, int size);
        void onAllDeselected(int selSize, int size);
    }
}
