/*
 * Reset row that asks twice before resetting. A click shows a warning dialog, and its Reset Blade
 * button shows a second confirmation dialog. Only that second dialog's reset button calls
 * unlinkViaSettings on the activity's MainActivity.UnlinkViewModel. Both dialogs' Cancel buttons
 * only close the dialog.
 */
package com.dalvefen.companion.settings.items;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.dalvefen.companion.R;
import com.dalvefen.companion.activities.MainActivity;
import com.dalvefen.companion.settings.Item;
import com.dalvefen.companion.settings.SettingsAdapter;

public class ResetViewHolder extends ValueItem
{
   public ResetViewHolder(ViewGroup parent, SettingsAdapter adapter)
   {
      super(parent);

      nameView.setText(R.string.reset);
      valueView.setVisibility(View.GONE);

      itemView.setOnClickListener(v -> showResetWarning(adapter.getFragment().getActivity()));
   }

   private static void showResetConfirm(FragmentActivity activity)
   {
      final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
      builder.setTitle(activity.getString(R.string.confirm_reset_title));
      builder.setMessage(activity.getString(R.string.confirm_reset_text));
      // ViewModelProvider scoped to the activity returns the activity-level view model, so the
      // reset goes to the same instance any other owner of this activity gets, not to one tied to
      // this row.
      builder.setPositiveButton(activity.getString(R.string.reset_now), (dialog, button) -> new ViewModelProvider(activity).get(MainActivity.UnlinkViewModel.class).unlinkViaSettings());
      builder.setNegativeButton("Cancel", null);
      builder.show();
   }

   private static void showResetWarning(FragmentActivity activity)
   {
      final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DalvefenDialogTheme);
      builder.setMessage("This will reset your Blade to factory defaults and delete all data & settings from it.");
      builder.setPositiveButton("Reset Blade", (dialog, button) -> showResetConfirm(activity));
      builder.setNegativeButton("Cancel", (dialog, button) -> { });
      builder.show();
   }

   @Override
   public void bind(Item item)
   {
      // Do nothing
   }
}
