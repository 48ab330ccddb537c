/*
 * Shows nearby wifi networks in a RecyclerView, using AppEntry to carry each one. The name is the
 * network name, getPackageName holds a security string ("eap", "psk", "wep" or "none"), getEnabled
 * marks a saved network and getRank selects the signal icon. Binding fills in the name and icons
 * and attaches a click handler. A click is passed to the WifiSettingsFragment controller, which
 * shows either the saved network or a join screen.
 */
package com.dalvefen.companion.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvefen.companion.R;
import com.dalvefen.companion.apps.AppEntry;
import com.dalvefen.companion.fragments.WifiSettingsFragment;

import java.util.ArrayList;

/**
 * This class displays a list of wifi networks with an icon for
 * secured networks, an icon for saved ones and a signal icon.
 */
public class WifiListAdapter extends RecyclerView.Adapter<WifiListAdapter.WifiViewHolder> {

    /**
     * This is the caller's list itself, not a copy, so the caller's later changes appear once the
     * adapter is notified.
     */
    private ArrayList<AppEntry> networks;
    private WifiSettingsFragment controller;

    public WifiListAdapter(ArrayList<AppEntry> networks, WifiSettingsFragment controller) {
        this.networks = networks;
        this.controller = controller;
    }

    class WifiViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView securityIcon;
        ImageView favoriteIcon;
        ImageView signalIcon;

        WifiViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_wifi_item_name);
            securityIcon = itemView.findViewById(R.id.iv_security);
            favoriteIcon = itemView.findViewById(R.id.iv_favorite);
            signalIcon = itemView.findViewById(R.id.iv_signal);
        }
    }

    @Override
    public WifiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wifi_item, parent, false);
        return new WifiViewHolder(view);
    }

    // one of our list items was clicked: show the saved network, or
    // offer to join it with its security type.
    private void onItemClicked(int pos, View view) {
        AppEntry entry = networks.get(pos);
        String name = entry.getName();
        // Saved networks go straight to showSavedNetwork whatever their security; only unsaved
        // ones reach the switch.
        if (entry.getEnabled()) { // saved network
            controller.showSavedNetwork(name);
        } else {
            // The security string picks the join type, with "psk" mapped to SEC_TYPE_WPA; a string
            // matching none of the four cases makes the click do nothing.
            switch (entry.getPackageName()) { // unsaved network
                case "eap":
                    controller.showJoinNetwork(name, false, WifiSettingsFragment.SecurityType.SEC_TYPE_EAP);
                    break;
                case "psk":
                    controller.showJoinNetwork(name, false, WifiSettingsFragment.SecurityType.SEC_TYPE_WPA);
                    break;
                case "wep":
                    controller.showJoinNetwork(name, false, WifiSettingsFragment.SecurityType.SEC_TYPE_WEP);
                    break;
                case "none":
                    controller.showJoinNetwork(name, false, WifiSettingsFragment.SecurityType.SEC_TYPE_NONE);
                    break;
            }
        }
    }

    @Override
    public void onBindViewHolder(WifiViewHolder holder, int position) {
        AppEntry entry = networks.get(position);
        holder.nameView.setText(entry.getName());

        // Only the exact string "none" hides the lock icon, so any other value shows it, including
        // one the click switch does not handle.
        if (entry.getPackageName().equals("none")) {
            holder.securityIcon.setVisibility(View.GONE);
        } else {
            holder.securityIcon.setVisibility(View.VISIBLE);
        }

        if (entry.getEnabled()) {
            holder.favoriteIcon.setVisibility(View.VISIBLE);
        } else {
            holder.favoriteIcon.setVisibility(View.GONE);
        }

        // The fragment's getSignalIcon turns the rank into a drawable resource.
        holder.signalIcon.setImageResource(WifiSettingsFragment.getSignalIcon(entry.getRank()));
        // A new listener is set on each bind because holders are recycled; it captures the
        // position passed to this bind.
        holder.itemView.setOnClickListener(view -> {
            onItemClicked(position, view);
        });
    }

    @Override
    public int getItemCount() {
        return networks.size();
    }
}
