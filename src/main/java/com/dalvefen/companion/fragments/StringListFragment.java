/*
 * Shows one string-list setting of another app's package as an editable list, and sends the whole
 * list back to that package by intent after every add, edit, delete or reorder. The fragment and
 * its inner adapter share the mode, the selected positions and the list values, which they mutate
 * in place. A tap on a row enters EDIT and opens a prefilled dialog. A long press enters DELETE,
 * where rows can be checked, deleted or dragged. The toolbar menu, the add button and the drag
 * helper are swapped by setMode to match the current mode.
 */
package com.dalvefen.companion.fragments;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.device.connection.manager.AppManagerClient;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dalvefen.companion.R;
import com.dalvefen.companion.settings.Item;
import com.dalvefen.companion.settings.SettingsViewModel;
import com.dalvefen.companion.settings.StringListItem;
import com.dalvefen.companion.connection.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StringListFragment extends BaseFragment implements View.OnClickListener,
        DialogInterface.OnClickListener, DialogInterface.OnDismissListener, Toolbar.OnMenuItemClickListener {

    /**
     * Created in onCreateView and used by the dialog and menu callbacks, so those callbacks assume
     * the view was built for a StringListItem.
     */
    private StringAdapter adapter;
    /**
     * The setting being edited; its values list is the adapter's data and is changed in place
     * before each send.
     */
    private StringListItem presetList;
    private String packageName;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Kept so a new "max reached" toast can cancel the previous one instead of queueing behind it.
     */
    private Toast toast;
    /**
     * DEFAULT shows the list with the add button, EDIT lasts while the edit dialog is open, and
     * DELETE shows checkboxes and drag handles.
     */
    private ListMode mode = ListMode.DEFAULT;
    /**
     * Adapter positions of the checked rows in DELETE mode, in click order; deleteSelected sorts
     * them and moveItem renumbers them.
     */
    private final ArrayList<Integer> selectedPositions = new ArrayList<>();

    public enum ListMode {
        DEFAULT,
        EDIT,
        DELETE
    }

    /**
     * Builds and shows the add or edit dialog. Save starts disabled and is re-enabled only while
     * the text is non-empty and not already in the list, so an edit dialog prefilled with "abc"
     * stays disabled until the text is changed. The watcher is added after setText, so the prefill
     * does not trigger it. The duplicate message is shown in the layout's error slot.
     */
    private AlertDialog showEditDialog(@StringRes int title, final int icon, String text, boolean deferredUpdate) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getContext(), android.R.style.Theme_Material_Dialog));
        @SuppressLint("InflateParams") TextInputLayout inputContainer = (TextInputLayout) getLayoutInflater()
                .inflate(R.layout.dialog_edittext, null);
        TextInputEditText editText = inputContainer.findViewById(R.id.edit_text);
        editText.setText(text);
        editText.setId(R.id.edit_text);
        editText.setTextColor(getActivity().getColor(android.R.color.white));
        builder.setTitle(getString(title))
                .setView(inputContainer)
                .setPositiveButton("Save", this)
                .setNegativeButton("Cancel", this)
                .setIcon(icon);

        // The add dialog toggles the soft keyboard on dismiss; the edit dialog resets the edited row.
        if (deferredUpdate) {
            builder.setOnDismissListener(this);
        } else {
            builder.setOnDismissListener(dismissDialog -> onEditDialogDismissed(dismissDialog));
        }

        AlertDialog dialog = builder.create();
        dialog.show();
        // The button exists only after show(), so it is disabled here rather than on the builder.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // disable the positive button if empty string or a duplicate, enable otherwise.
                String text = s.toString();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setEnabled(!presetList.getValues().contains(text) && text.length() > 0);

                if (presetList.getValues().contains(text)) {
                    inputContainer.setError(getContext().getString(R.string.list_duplicate_found));
                } else {
                    inputContainer.setError(null);
                }
            }
        });

        return dialog;
    }

    /**
     * Runs on every dismissal of the edit dialog, after Save as well as Cancel, and also when the
     * dialog is closed with back or a tap outside it, so EDIT is left here too.
     */
    private void onEditDialogDismissed(DialogInterface dialog) {
        adapter.cancelEdit();
        if (mode == ListMode.EDIT) {
            mode = ListMode.DEFAULT;
        }
    }

    /**
     * Sends the setting id and the full current values, as a String array, to the given package
     * through AppManagerClient. It is called after each change rather than with a diff, so the
     * receiver always gets the whole list.
     */
    private static void sendPutSettingIntent(Context context, String packageName, StringListItem list) {
        Intent intent = new Intent("com.dalvefen.action.PUT_SETTING");
        intent.setPackage(packageName);
        intent.putExtra("id", list.getItemId());
        String[] stringArray = new String[list.getValues().size()];
        intent.putExtra("values", list.getValues().toArray(stringArray));
        AppManagerClient.getInstance(context).sendIntent(intent);
    }

    /**
     * In DELETE mode the title becomes the selection count, for example "0" with the delete action
     * dimmed to half alpha and disabled, and "2" with it enabled. In any other mode, or when a
     * negative count is passed, the setting name and page title are restored.
     */
    private void updateToolbarTitle(int itemsSelected) {
        Toolbar toolbar = getView().findViewById(R.id.toolbar_default);

        if (itemsSelected >= 0 && mode == ListMode.DELETE) {
            toolbar.setTitle(String.valueOf(itemsSelected));
            toolbar.setSubtitle(null);

            // Update the colors for the delete button when enabling and disabling it between
            // enabled and disabled states.
            toolbar.findViewById(R.id.delete).setAlpha(itemsSelected == 0 ? 0.5f : 1f);
            toolbar.findViewById(R.id.delete).setEnabled(itemsSelected != 0);
        } else {
            toolbar.setTitle(presetList.getDisplayName());
            toolbar.setSubtitle(getArguments().getString("pageTitle"));
        }
    }

    /**
     * Short green confirmation shown after an add or edit; the action label is shown with no click
     * handler attached.
     */
    private void showSnackbar(String text, String action) {
        final Snackbar ack = Snackbar.make(getView(), text, Snackbar.LENGTH_SHORT);
        ack.setAction(action, null);
        ack.setTextColor(getContext().getColor(android.R.color.black));
        ack.getView().setBackgroundColor(getContext().getColor(R.color.dalvefen_dark_green));
        ack.show();
    }
    /**
     * Cancels any earlier toast first, so repeated taps on a full list show one message. The text
     * is centred only when the toast exposes a default view containing a message TextView.
     */
    private void showMaxReachedToast(Context context, int duration) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, context.getString(R.string.list_max_reached), duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        // getView() can be null for a plain text toast, so the message view is looked up only when
        // a view exists.
        TextView toastMsg = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
        if (toastMsg != null) {
            toastMsg.setGravity(Gravity.CENTER);
        }
        toast.show();
    }

    /**
     * Sets the mode and rebuilds the toolbar to match. DEFAULT and EDIT share the back arrow, the
     * edit menu and a visible add button, and they detach the drag helper so rows cannot be
     * dragged. DELETE shows a close icon and the delete menu, hides the add button and attaches
     * the helper to the list. The title is refreshed last from the current selection count.
     */
    private void setMode(ListMode mode) {
        this.mode = mode;

        Toolbar toolbar = getView().findViewById(R.id.toolbar_default);
        FloatingActionButton fab = getView().findViewById(R.id.fab_add);

        switch (this.mode) {
            case EDIT:
            case DEFAULT:
                toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
                if (toolbar.getMenu() != null) {
                    toolbar.getMenu().clear();
                }
                toolbar.inflateMenu(R.menu.menu_stringlist_edit);
                fab.show();
                // Passing null detaches the helper, which turns off dragging outside DELETE mode.
                itemTouchHelper.attachToRecyclerView(null);
                break;

            case DELETE:
                toolbar.setNavigationIcon(R.drawable.ic_close);
                if (toolbar.getMenu() != null) {
                    toolbar.getMenu().clear();
                }
                toolbar.inflateMenu(R.menu.menu_stringlist_delete);
                fab.hide();
                itemTouchHelper.attachToRecyclerView(getView().findViewById(R.id.rv_stringlist));
                break;
        }

        updateToolbarTitle(selectedPositions.size());
    }

    /**
     * Handles both the toolbar navigation click and the add button. Pressing navigation in EDIT
     * mode does nothing.
     */
    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch (v.getId()) {
            case View.NO_ID:
                // In default mode, toolbar action is to navigate back.
                // Otherwise, we're in delete mode and the toolbar action
                // is to exit delete/select mode.
                if (mode == ListMode.DEFAULT) {
                    requireActivity().onBackPressed();
                } else if (mode == ListMode.DELETE) {
                    adapter.cancelSelection();
                }
                break;

            case R.id.fab_add:
                // Checks the limit before opening the dialog; for example, with a max of 10 and 10
                // values, only the toast is shown.
                if (presetList.getValues().size() >= presetList.getMax()) {
                    showMaxReachedToast(v.getContext(), Toast.LENGTH_LONG);
                } else {
                    // Passing true sets this fragment as the dismiss listener, and onDismiss hides
                    // the keyboard that is forced open below.
                    AlertDialog dialog = showEditDialog(R.string.add, R.drawable.ic_add, "", true);

                    ((InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                            .toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    // Set focus after updating the input mode
                    dialog.findViewById(R.id.edit_text).requestFocus();
                }
                break;
        }
    }

    /**
     * Dismiss listener for the add dialog only; it hides the keyboard that the add button forced
     * open.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
    }

    /**
     * Menu actions from both menus. The edit item enters DELETE and rebinds every row so the
     * checkboxes and handles appear. Returning false leaves the click unconsumed.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit:
                setMode(ListMode.DELETE);
                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                break;

            case R.id.delete:
                adapter.deleteSelected();
                break;

            case R.id.select_all:
                adapter.toggleSelectAll();
                break;
        }

        return false;
    }

    /**
     * Save and Cancel handler for both dialogs, told apart by the mode. EDIT writes the new text
     * into the highlighted row. DEFAULT adds the text at the top after rechecking for duplicates
     * and for the limit. Any button leaves EDIT afterwards, and the dismiss listener then clears
     * the row highlight.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            EditText editText = Dialog.class.cast(dialogInterface).findViewById(R.id.edit_text);
            if (mode == ListMode.EDIT) {
                adapter.applyEdit(editText.getText().toString());
                showSnackbar(getString(R.string.updated_presets), "update_preset");
            } else if (mode == ListMode.DEFAULT) {
                String text = editText.getText().toString();
                if (presetList.getValues().contains(text)) {
                    editText.setError(getContext().getString(R.string.list_duplicate_found));
                    return;
                }
                // Rechecks the limit when saving, because the check on the add button ran before
                // the dialog opened.
                if (presetList.getValues().size() + 1 > presetList.getMax()) {
                    // toast - maximum limit for presets reached
                    showMaxReachedToast(getContext(), Toast.LENGTH_SHORT);
                } else {
                    RecyclerView rvStringlist = getView().findViewById(R.id.rv_stringlist);
                    // The new value is inserted at index 0, so the list is scrolled to the top to
                    // show it.
                    rvStringlist.scrollToPosition(0);
                    adapter.addPreset(editText.getText().toString(), getContext());
                    showSnackbar(getString(R.string.updated_presets), "add_preset");
                }

                dialogInterface.dismiss();
            }
        }

        if (mode == ListMode.EDIT) {
            mode = ListMode.DEFAULT;
        }
    }

    /**
     * Requires "package", "id" and optionally "pageTitle" arguments, and throws if there are none
     * at all. When the id does not resolve to a StringListItem, it schedules a pop of the back
     * stack after 100 ms and returns no view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View plainContent = inflater.inflate(R.layout.fragment_stringlist, container, false);

        final Bundle args = getArguments();
        if (args == null) {
            throw new IllegalStateException("no arguments provided");
        }

        packageName = args.getString("package");

        final SettingsViewModel model = SettingsViewModel.create(requireActivity(), packageName);
        final Item item = model.getItem(args.getString("id"));
        if (item instanceof StringListItem) {
            presetList = (StringListItem) item;

            View view = wrapWithToolbar(plainContent, container);
            final Toolbar toolbar = findToolbar(view);
            toolbar.setSubtitle(args.getString("pageTitle"));
            toolbar.setTitle(presetList.getDisplayName());
            toolbar.setNavigationOnClickListener(this);

            toolbar.setOnMenuItemClickListener(this);
            // Read-only lists get no menu. Below, their add button is hidden, and the row
            // constructor adds no click handlers.
            if (!presetList.isReadonly()) {
                toolbar.inflateMenu(R.menu.menu_stringlist_edit);
            }
            // Animate layout changes of the toolbar, e.g. when its menu is swapped.
            toolbar.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

            setHasOptionsMenu(true);
            // Created before the list is bound; its callbacks read presetList, which was set
            // above.
            adapter = new StringAdapter(this);
            adapter.reload();

            RecyclerView recyclerView = view.findViewById(R.id.rv_stringlist);
            RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
            // Turns off the cross-fade on changed rows, so the frequent full rebinds for mode
            // changes do not flash.
            if (animator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            }
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getContext(), R.anim.slide_bottom_layout));
            // Create the drag/drop helper; it is only attached to the recyclerView in delete mode.
            DragCallback callback = new DragCallback(adapter);
            itemTouchHelper = new ItemTouchHelper(callback);
            itemTouchHelper.attachToRecyclerView(null);

            FloatingActionButton fabBtn = view.findViewById(R.id.fab_add);
            fabBtn.setOnClickListener(this);
            if (presetList.isReadonly()) {
                fabBtn.hide();
            }

            // Placeholder so showMaxReachedToast always has a toast to cancel.
            toast = new Toast(getContext());

            return view;
        } else {
            // Popping is posted rather than done during view creation; returning null leaves the
            // fragment with no view until then.
            new Handler(Looper.getMainLooper()).postDelayed(this::popBackStack, 100);
            return null;
        }
    }

    /**
     * Adapter whose data is presetList's values. Each change to the values is followed by the
     * matching notify call, and edits, deletes and moves also send the full list.
     */
    public class StringAdapter extends RecyclerView.Adapter<StringAdapter.StringViewHolder> {

        private final LayoutInflater inflater;
        private int editPosition = -1;

        StringAdapter(StringListFragment fragment) {
            inflater = LayoutInflater.from(fragment.getContext());
        }

        /**
         * New presets go to index 0, the top row, before the whole list is sent.
         */
        void addPreset(String preset, Context context) {
            presetList.getValues().add(0, preset);
            notifyItemInserted(0);
            sendPutSettingIntent(context, packageName, presetList);
        }

        void cancelSelection() {
            selectedPositions.clear();
            setMode(ListMode.DEFAULT);
            notifyItemRangeChanged(0, getItemCount());
        }

        /**
         * Sorting and then removing from the highest index keeps the lower indices valid. For
         * example, selections [3, 1] become [1, 3], and index 3 is removed before index 1.
         * Afterwards the selection is cleared, the fragment returns to DEFAULT and the list is
         * sent once.
         */
        void deleteSelected() {
            Collections.sort(selectedPositions);
            for (int i = selectedPositions.size() - 1; i >= 0; i--) {
                presetList.getValues().remove(selectedPositions.get(i).intValue());
                notifyItemRemoved(selectedPositions.get(i));
            }

            selectedPositions.clear();
            setMode(ListMode.DEFAULT);
            notifyItemRangeChanged(0, getItemCount());

            sendPutSettingIntent(StringListFragment.this.getContext(), packageName, presetList);
        }

        /**
         * editPosition is still set only if the edit dialog closed without Save, so only that row
         * is rebound to drop its highlight; otherwise every row is rebound.
         */
        void cancelEdit() {
            if (editPosition != -1) {
                notifyItemChanged(editPosition);
                editPosition = -1;
            } else {
                notifyItemRangeChanged(0, getItemCount());
            }
        }

        /**
         * Does nothing unless a row is being edited. The new text goes as a change payload, so the
         * partial bind below uses it directly.
         */
        void applyEdit(String text) {
            if (editPosition != -1) {
                presetList.getValues().set(editPosition, text);

                sendPutSettingIntent(StringListFragment.this.getContext(), packageName, presetList);
                notifyItemChanged(editPosition, text);
                editPosition = -1;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull StringViewHolder holder, int position) {
            holder.bindText(presetList.getValues().get(position));
        }

        /**
         * A single payload is the new text from applyEdit. Any other payload count, including the
         * empty list from plain range changes, falls back to the full bind.
         */
        @Override
        public void onBindViewHolder(@NonNull StringViewHolder holder, int position, @NonNull List<Object> payloads) {
            if (payloads.size() == 1) {
                holder.bindText((String) payloads.get(0));
            } else {
                onBindViewHolder(holder, position);
            }
        }

        @NonNull
        @Override
        public StringViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new StringViewHolder(inflater.inflate(R.layout.settings_stringlist_item, parent, false));
        }

        @Override
        public int getItemCount() {
            return presetList.getValues().size();
        }

        /**
         * Moves one value by adjacent swaps so the rows in between keep their order. For example,
         * moving from 1 to 3 swaps (1,2) then (2,3): the value from 1 ends at 3, and the values
         * from 2 and 3 move to 1 and 2. Each drag step sends the list.
         */
        public void moveItem(int fromPosition, int toPosition) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(presetList.getValues(), i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(presetList.getValues(), i, i - 1);
                }
            }

            // The selection follows the rows: the moved row goes to toPosition and every row in
            // between shifts one place toward fromPosition, as the swaps above did.
            for (int i = 0; i < selectedPositions.size(); i++) {
                int p = selectedPositions.get(i);
                if (p == fromPosition) {
                    selectedPositions.set(i, toPosition);
                } else if (p > fromPosition && p <= toPosition) {
                    selectedPositions.set(i, p - 1);
                } else if (p < fromPosition && p >= toPosition) {
                    selectedPositions.set(i, p + 1);
                }
            }

            sendPutSettingIntent(inflater.getContext(), packageName, presetList);
            notifyItemMoved(fromPosition, toPosition);
        }

        /**
         * Row view holder; it keeps the bound text so a tap can prefill the edit dialog.
         */
        class StringViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener,
                View.OnClickListener, View.OnTouchListener {

            private String text;

            public StringViewHolder(@NonNull View itemView) {
                super(itemView);
                if (!presetList.isReadonly()) {
                    itemView.setOnClickListener(this);
                    itemView.setOnLongClickListener(this);
                }
                // The handle is visible only in DELETE mode, where the drag helper is attached.
                itemView.findViewById(R.id.iv_drag_icon).setOnTouchListener(this);

                // Animate layout changes inside the row when its children are shown or hidden.
                ViewGroup layout = itemView.findViewById(R.id.rl_inner_layout);
                layout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            }

            private void refreshPosition() {
                StringAdapter.this.notifyItemRangeChanged(0, StringAdapter.this.getItemCount());
            }

            @Override @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View view, MotionEvent event) {
                // Start dragging as soon as the drag handle is touched.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    itemTouchHelper.startDrag(this);
                }
                return false;
            }

            /**
             * Outside DELETE mode it only refreshes the title and returns false, so the caller
             * opens the edit dialog instead. In DELETE mode it flips this row's selection,
             * background and checkbox and returns true.
             */
            private boolean toggleSelection() {
                if (mode != ListMode.DELETE) {
                    updateToolbarTitle(selectedPositions.size());
                    return false;
                }

                boolean isSelected = selectedPositions.contains(getAdapterPosition());
                if (isSelected) {
                    selectedPositions.remove(Integer.valueOf(getAdapterPosition()));
                    itemView.setBackgroundResource(android.R.color.transparent);
                } else {
                    selectedPositions.add(getAdapterPosition());
                    itemView.setBackgroundResource(R.color.dalvefen_dark_green);
                }

                CheckBox checkBox = itemView.findViewById(R.id.cb_delete);
                checkBox.setChecked(!isSelected);
                updateToolbarTitle(selectedPositions.size());

                return true;
            }

            /**
             * Besides setting the text, it applies the mode. In DELETE mode it shows the checkbox
             * and handle, and the checkbox and green background follow whether this position is
             * selected. In other modes both are hidden and the background is cleared.
             */
            protected void bindText(String text) {
                this.text = text;

                TextView textView = itemView.findViewById(R.id.tv_title);
                textView.setText(this.text);

                CheckBox checkBox = itemView.findViewById(R.id.cb_delete);
                ImageView dragIcon = itemView.findViewById(R.id.iv_drag_icon);
                if (mode == ListMode.DELETE) {
                    dragIcon.setVisibility(View.VISIBLE);
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setChecked(selectedPositions.contains(getAdapterPosition()));
                    if (checkBox.isChecked()) {
                        itemView.setBackgroundResource(R.color.dalvefen_dark_green);
                    } else {
                        itemView.setBackgroundResource(android.R.color.transparent);
                    }
                } else {
                    checkBox.setVisibility(View.GONE);
                    dragIcon.setVisibility(View.GONE);
                    itemView.setBackgroundResource(android.R.color.transparent);
                }
            }

            /**
             * A tap outside DELETE mode records the row as being edited, highlights it and opens
             * the prefilled edit dialog. In DELETE mode it toggles the selection, and unchecking
             * the last checked row returns to DEFAULT.
             */
            @Override
            public void onClick(View view) {
                if (mode != ListMode.DELETE || !toggleSelection()) {
                    // Enter edit mode and show visual feedback
                    editPosition = getAdapterPosition();
                    itemView.setBackgroundResource(R.color.dalvefen_dark_green);
                    setMode(ListMode.EDIT);
                    showEditDialog(R.string.edit, R.drawable.ic_edit, text, false);
                } else {
                    // Leave delete mode once nothing is selected.
                    if (selectedPositions.isEmpty()) {
                        setMode(ListMode.DEFAULT);
                        StringAdapter.this.notifyItemRangeChanged(0, StringAdapter.this.getItemCount());
                    }
                }
            }

            /**
             * A long press outside DELETE mode preselects the pressed row and enters DELETE, then
             * rebinds every row so all of them show checkboxes. In DELETE mode it returns false
             * and leaves the press unconsumed.
             */
            @Override
            public boolean onLongClick(View view) {
                // Enter delete mode on a long press and
                // make sure the viewRoot is updated.
                if (mode != ListMode.DELETE) {
                    selectedPositions.add(getAdapterPosition());
                    setMode(ListMode.DELETE);
                    StringListFragment.this.getActivity().runOnUiThread(this::refreshPosition);
                    return true;
                }

                return false;
            }
        }

        /**
         * Selects every position unless the count already equals the row count, in which case it
         * clears the selection; for example, 2 of 5 selected becomes all 5.
         */
        void toggleSelectAll() {
            // If all visable items are selected, the toggle action
            // will deselect/remove all items from the selectedPositions list.
            if (selectedPositions.size() == getItemCount()) {
                selectedPositions.clear();
            } else {
                // Some or none of the items are selected.
                // Deselecting them all and selecting all of
                // the remaining is the easiest thing to do
                // as far as managing state.
                selectedPositions.clear();
                for (int i = 0; i < getItemCount(); i++) {
                    selectedPositions.add(i);
                }
            }

            updateToolbarTitle(selectedPositions.size());
            notifyItemRangeChanged(0, getItemCount());
        }

        /**
         * Rebinds every row from the current values.
         */
        void reload() {
            notifyDataSetChanged();
            notifyItemRangeChanged(0, getItemCount());
        }
    }

    /**
     * Drag handling for DELETE mode: rows move vertically only, each step is passed to moveItem,
     * and swiping is disabled.
     */
    public class DragCallback extends ItemTouchHelper.Callback {

        private final StringAdapter adapter;

        DragCallback(StringAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
            // Swiping isn't used.
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
            adapter.moveItem(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        /**
         * Highlights a row while it is dragged. Checked rows are skipped because they are already
         * green.
         */
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG
                    && !((CheckBox) viewHolder.itemView.findViewById(R.id.cb_delete)).isChecked()) {
                viewHolder.itemView.setBackgroundResource(R.color.dalvefen_dark_green);
            }
        }

        /**
         * When the drag ends, the highlight is cleared only for unchecked rows, so checked rows
         * stay green.
         */
        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (!((CheckBox) viewHolder.itemView.findViewById(R.id.cb_delete)).isChecked()) {
                viewHolder.itemView.setBackgroundResource(android.R.color.transparent);
            }
        }
    }
}
