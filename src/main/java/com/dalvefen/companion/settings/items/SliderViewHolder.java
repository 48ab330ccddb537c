/*
 * Slider row for a SliderItem. The SeekBar counts whole steps from 0, and toProgress and
 * fromProgress map between those steps and the item's min-to-max range. Dragging only updates the
 * shown number; on release the value is stored in the item and sent as a PUT_SETTING intent with
 * the item's id to the adapter's package. Before bind the item is null, and the mappings return
 * their input unchanged.
 */
package com.dalvefen.companion.settings.items;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.device.connection.manager.AppManagerClient;

import com.dalvefen.companion.R;
import com.dalvefen.companion.settings.Item;
import com.dalvefen.companion.settings.SettingsAdapter;
import com.dalvefen.companion.settings.SliderItem;

public class SliderViewHolder extends SettingsAdapter.ViewHolder
{
   private TextView nameView;
   private TextView valueView;
   private SeekBar seekBar;
   private SliderItem item;

   public SliderViewHolder(ViewGroup parent, SettingsAdapter adapter)
   {
      super(LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_item_slider, parent, false));
      nameView = itemView.findViewById(R.id.settings_item_slider_name);
      valueView = itemView.findViewById(R.id.settings_item_slider_value);
      seekBar = itemView.findViewById(R.id.settings_item_slider_seekbar);

      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
         {
            valueView.setText(String.valueOf(fromProgress(progress)));
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar)
         {
            // Nothing
         }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar)
         {
            // Sending only when tracking stops gives one intent per drag instead of one per
            // progress step.
            item.setValue(fromProgress(seekBar.getProgress()));

            final Intent intent = new Intent("com.dalvefen.action.PUT_SETTING");
            intent.setPackage(adapter.getPackageName());
            intent.putExtra("id", item.getItemId());
            intent.putExtra("value", item.getValue());
            AppManagerClient.getInstance(seekBar.getContext()).sendIntent(intent);
         }
      });
   }

   private int maxProgress()
   {
      if(item == null)
         return 10;

      // For example, min 0, max 100 and step 10 give 10 steps; integer division drops a final
      // partial step, so max 95 gives 9.
      final int diff = item.getMax() - item.getMin();
      final int step = item.getStep();

      return diff / step;
   }

   private int toProgress(int value)
   {
      if(item == null)
         return value;

      return (value - item.getMin()) / item.getStep();
   }

   private int fromProgress(int progress)
   {
      if(item == null)
         return progress;

      // For example, with min 5 and step 5, progress 3 gives 3*5+5 = 20, and toProgress(20) gives
      // (20-5)/5 = 3.
      return progress * item.getStep() + item.getMin();
   }

   @Override
   public void bind(Item item)
   {
      this.item = (SliderItem)item;
      nameView.setText(this.item.getDisplayName());
      valueView.setText(String.valueOf(this.item.getValue()));
      // Max is set before progress so the new progress is not clamped to the previous item's
      // range.
      seekBar.setMax(maxProgress());
      seekBar.setProgress(toProgress(this.item.getValue()));
   }
}
