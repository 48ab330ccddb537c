package com.dalvefen.companion.adapters;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvefen.companion.R;
import com.dalvefen.companion.apps.AppInfo;
import com.dalvefen.companion.connection.AppListLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This adapter lists apps with a switch each and stores in shared
 * preferences which of them are enabled, or whether all are.
 * <p>
 * Aliases map a package to a related one, such as the 'InCallUi'
 * packages to their dialers.  A package counts as enabled when the
 * package it is aliased to is enabled.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
    /**
     * Aliases apply one way, from key to value. Enabling the in-call package does not enable its
     * dialer.
     */
    private static HashMap<String, String> packageAliases =
            new HashMap<String, String>();

    static {
        packageAliases.put("com.samsung.android.incallui",
                "com.samsung.android.dialer");
        packageAliases.put("com.android.incallui",
                "com.android.dialer");
    }

    private Activity activity;
    private List<AppInfo> apps = new ArrayList<>();
    private final LayoutInflater inflater;

    private AppListAdapter(Activity activity) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    /**
     * Sets up the adapter and layout manager, then starts loader 0. The progress bar is hidden
     * once the list arrives.
     */
    public static AppListAdapter create(final Activity activity, RecyclerView recyclerView, final ProgressBar pb) {
        final AppListAdapter adapter = new AppListAdapter(activity);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));

        LoaderManager.LoaderCallbacks<List<AppInfo>> callbacks = new LoaderManager.LoaderCallbacks<List<AppInfo>>() {

            @Override
            public Loader<List<AppInfo>> onCreateLoader(int id, Bundle args) {
                return new AppListLoader(activity);
            }

            @Override
            public void onLoadFinished(Loader<List<AppInfo>> loader, List<AppInfo> data) {
                adapter.setApps(data);
                pb.setVisibility(View.GONE);
            }

            @Override
            public void onLoaderReset(Loader<List<AppInfo>> loader) {
            }
        };

        // With a fixed id 0, an existing loader is reused rather than a new one being created.
        activity.getLoaderManager().initLoader(0, null, callbacks);
        return adapter;
    }

    public static boolean isEnableAll(Context context) {
        SharedPreferences sp = context.getSharedPreferences(
                "pref.app_list", Context.MODE_PRIVATE);
        return sp.getBoolean("pref.enable_all", false);
    }

    // when user disables an app with "enable all" checked,
    // check all of them except the one being disabled.
    private void enableAllExcept(String packageName) {
        // The set holds every loaded package except packageName. Packages not in the current list
        // are not included.
        HashSet<String> packages = new HashSet<String>();
        for (AppInfo app : apps) {
            if (!app.getPackageName().equals(packageName)) {
                packages.add(app.getPackageName());
            }
        }
        SharedPreferences prefs = activity.getSharedPreferences(
                "pref.app_list", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Both keys are dropped before the set is written, so the enable-all flag is left unset
        // and only the list counts.
        editor.remove("pref.enabled_apps");
        editor.remove("pref.enable_all");
        editor.putStringSet("pref.enabled_apps", packages);
        editor.apply();

        super.notifyDataSetChanged();
    }

    // check if this app is enabled, or whether the package it is
    // aliased to is enabled.
    public static boolean isAppEnabled(Context context, String packageName) {
        // The companion's own package always reports disabled, even with enable-all on.
        if ("com.dalvefen.companion".equals(packageName)) {
            return false;
        }
        SharedPreferences sp = context.getSharedPreferences(
                "pref.app_list", Context.MODE_PRIVATE);
        HashSet<String> packages = new HashSet<String>();
        // When nothing has been stored yet, the result is an empty set, so only enable-all or the
        // alias check can return true.
        Set<String> enabledApps = sp.getStringSet("pref.enabled_apps", packages);
        // With "com.android.dialer" in the set, "com.android.incallui" reports enabled even though
        // it is not listed itself.
        return (isEnableAll(context)) || enabledApps.contains(packageName) ||
                (packageAliases.containsKey(packageName) &&
                enabledApps.contains(packageAliases.get(packageName)));
    }

    // store the "enable all" setting and clear the list of enabled apps
    public void setEnableAll(boolean checked) {
        SharedPreferences prefs = activity.getSharedPreferences(
                "pref.app_list", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The list is cleared whether enable-all is turned on or off. Turning it off therefore
        // leaves no app enabled.
        editor.remove("pref.enabled_apps");
        editor.putBoolean("pref.enable_all", checked);
        editor.apply();

        super.notifyDataSetChanged();
    }

    class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final View view;
        private String packageName;

        AppViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            itemView.setClickable(true);
            itemView.setOnClickListener(this);
        }

        void bind(AppInfo app) {
            TextView nameTextView = view.findViewById(R.id.tv_app_name);
            ImageView iconImageView = view.findViewById(R.id.iv_app_icon);
            nameTextView.setText(app.getLabel());
            iconImageView.setImageDrawable(app.getIcon());
            packageName = app.getPackageName();
            // When enable-all is on, the switch shows checked for every item, including the
            // companion's own package.
            if (!isAppEnabled(activity, packageName) && !isEnableAll(activity)) {
                ((SwitchCompat) itemView.findViewById(R.id.sw_isEnabled)).setChecked(false);
            } else {
                ((SwitchCompat) itemView.findViewById(R.id.sw_isEnabled)).setChecked(true);
            }
        }

        // an item was clicked - toggle its 'enable' checkbox
        @Override
        public void onClick(View v) {
            // v is the item view, so the switch found belongs to this row.
            SwitchCompat checkBox = v.findViewById(R.id.sw_isEnabled);

            // toggle the check state
            checkBox.setChecked(!checkBox.isChecked());

            SharedPreferences prefs = activity.getSharedPreferences("pref.app_list", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // unchecking one while all are enabled switches to a list of
            // all other apps and unchecks the "enable all" switch
            if (isEnableAll(activity) && !checkBox.isChecked()) {
                // The enable-all switch is found in the activity by id, outside this adapter's
                // rows.
                enableAllExcept(packageName);
                ((SwitchCompat) activity.findViewById(R.id.sw_enable_all)).setChecked(false);
            } else {
                // Copied before it is changed, because the set returned by getStringSet must not
                // be modified in place.
                Set<String> enabledApps = new HashSet<>(prefs.getStringSet("pref.enabled_apps", new HashSet<>()));
                if (checkBox.isChecked()) {
                    enabledApps.add(packageName);
                } else {
                    // Only this package is removed. An in-call package still counts as enabled
                    // while its aliased dialer stays in the set.
                    enabledApps.remove(packageName);
                }

                // remove and then re-add the set
                editor.remove("pref.enabled_apps");
                editor.putStringSet("pref.enabled_apps", enabledApps);
                editor.apply();
            }
        }
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        holder.bind(apps.get(position));
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AppViewHolder(inflater.inflate(R.layout.app_list_item, parent, false));
    }

    public void setApps(List<AppInfo> apps) {
        // The loaded entries are copied into this adapter's own list, so the loader's list is not
        // kept.
        this.apps.clear();
        this.apps.addAll(apps);
        notifyDataSetChanged();
        notifyItemRangeChanged(0, apps.size());
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }
}
