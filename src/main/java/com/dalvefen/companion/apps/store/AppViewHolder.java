/*
 * Shows one row of the store app list: name, developer company, install status and an icon
 * supplied by an AppIconLoader. bind fills in the text and starts a new loader, which attaches
 * this holder as its IconTarget; the loader then records itself through setLoader and hands over
 * the drawable through setIcon. reset restores the placeholder icon, clears the text and install
 * status, and detaches the current loader. It runs in the constructor and from the adapter's
 * onViewRecycled.
 */
package com.dalvefen.companion.apps.store;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalvefen.companion.R;
import com.dalvefen.companion.apps.store.api.AppInfo;
import com.dalvefen.companion.appmanager.AppsViewModel;

public class AppViewHolder extends RecyclerView.ViewHolder
    implements AppIconLoader.IconTarget {

    private TextView companyView;
    private ImageView iconView;
    private AppIconLoader loader;
    private TextView nameView;
    private AppInstallStatusView installStatusView;

    AppViewHolder(ViewGroup parent, AppsViewModel installedApps) {
        super(
            LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.app_store_item, parent, false)
        );

        // itemView is the view inflated in the constructor.
        iconView = itemView.findViewById(R.id.app_icon);
        nameView = itemView.findViewById(R.id.app_name);
        companyView = itemView.findViewById(R.id.company_name);
        installStatusView = itemView.findViewById(R.id.app_install_status);

        // The installed-apps view model is set once per holder, because it does not change from
        // row to row.
        installStatusView.setInstalledAppsViewModel(installedApps);

        reset();
    }

    void bind(AppInfo app) {
        nameView.setText(app.getName());
        companyView.setText(app.getDeveloperCompanyName());
        installStatusView.setApp(app);

        // Each bind creates a fresh loader, which starts its cache lookup or download immediately;
        // attach then registers this holder as its target.
        AppIconLoader loader = new AppIconLoader(iconView.getContext(), app);
        loader.attach(this);
    }

    void reset() {
        iconView.setImageResource(R.drawable.ic_apps_green);
        nameView.setText(null);
        companyView.setText(null);

        // The loader is null until the first bind, and again after a loader detaches.
        if (loader != null)
            loader.detach();

        installStatusView.setApp(null);
    }

    @Override
    public void setLoader(AppIconLoader loader) {
        this.loader = loader;
    }

    @Override
    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }
}
