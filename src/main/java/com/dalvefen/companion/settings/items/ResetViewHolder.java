package com.dalvefen.companion.settings.items;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.b_2;
import androidx.fragment.app.d_2;
import androidx.lifecycle.y;

import com.dalvefen.companion.R;
import com.dalvefen.companion.activities.MainActivity;
import com.dalvefen.companion.settings.Item;
import com.dalvefen.companion.settings.SettingsAdapter;

/**
 * Factory reset row. It asks twice: a warning dialog first, then a confirmation dialog.
 */
public class ResetViewHolder extends ValueItem
{
   public ResetViewHolder(ViewGroup parent, SettingsAdapter adapter)
   {
      super(parent);

      nameView.setText(R.string.reset);
      valueView.setVisibility(View.GONE);

      itemView.setOnClickListener(v -> showResetWarning(adapter.getFragment().n()));
   }

   private static void showResetConfirm(d_2 activity)
   {
      final b_2.a_2 builder = new b_2.a_2(activity);
      builder.q(activity.getString(R.string.confirm_reset_title));
      builder.h(activity.getString(R.string.confirm_reset_text));
      // The reset only runs from this button, after both dialogs were accepted.
      builder.m(activity.getString(R.string.reset_now), (dialog, button) -> y.b(activity).a(MainActivity.UnlinkViewModel.class).reset());
      builder.j("Cancel", null);
      builder.s();
   }

   private static void showResetWarning(d_2 activity)
   {
      final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DalvefenDialogTheme);
      builder.setMessage("This will reset your Blade to factory defaults and delete all data & settings from it.");
      // Accepting the warning only opens the confirmation dialog. It does not reset.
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
