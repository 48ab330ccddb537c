/*
 * Backs the store's app RecyclerView, narrowing a full app list to the apps matching a
 * space-separated search query and ordering them by a relevance score. setApps and setQuery each
 * store their input and rerun applyFilter, which rebuilds filteredApps and redraws the whole list;
 * item counts, binding, selection and clicks all read filteredApps. Clicking a row opens
 * AppDetailsFragment with that row's AppInfo as the "app" argument. Recycled rows are reset, which
 * detaches their icon loaders.
 */
package com.dalvefen.companion.apps.store;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvefen.companion.R;
import com.dalvefen.companion.apps.store.api.AppInfo;
import com.dalvefen.companion.appmanager.AppsViewModel;
import com.dalvefen.companion.connection.FragmentUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppListAdapter extends RecyclerView.Adapter<AppViewHolder> {
    private FragmentManager fragmentManager;
    private String query;
    private AppsViewModel installedApps;
    private List<AppInfo> allApps;
    private List<AppInfo> filteredApps;

    AppListAdapter(FragmentManager fragmentManager, AppsViewModel installedApps) {
        this.fragmentManager = fragmentManager;
        this.installedApps = installedApps;
    }

    private void applyFilter() {
        // With no apps set, filteredApps becomes null and getItemCount reports 0.
        if (allApps == null)
            filteredApps = null;
        else if (query == null || query.isEmpty())
            filteredApps = allApps;
        else {
            List<String> tags = new ArrayList<>();
            // Words shorter than two characters are dropped, which also drops the empty strings
            // produced by repeated spaces. For example, "a  map" keeps only "map", and "a b" keeps
            // nothing, so the full list is shown.
            for (String tag : query.split(" ")) {
                if (tag.length() >= 2)
                    tags.add(tag);
            }
            if (tags.isEmpty())
                filteredApps = allApps;
            else {
                // A new list is built here, so the sort below never reorders allApps. In the
                // unfiltered branches filteredApps is the same list object as allApps.
                filteredApps = new ArrayList<>();
                for (AppInfo app : allApps) {
                    for (String tag : tags) {
                        if (containsIgnoreCase(app.getName(), tag)
                                || tagsContain(app.getKeywords(), tag)
                                || containsIgnoreCase(app.getDescription(), tag)) {
                            filteredApps.add(app);
                            // One matching word is enough to keep an app, and the break stops the
                            // same app from being added once for each matching word.
                            break;
                        }
                    }
                }
                // Scores are computed once per app before sorting rather than inside the
                // comparator. Apps that share a package name share the score of the last one put.
                Map<String, Integer> scores = new HashMap<>();
                for (AppInfo app : filteredApps)
                    scores.put(app.getPackageName(), scoreApp(app, tags));
                // Highest score first
                Collections.sort(
                    filteredApps,
                    (a1, a2) -> {
                        Integer s1 = scores.get(a1.getPackageName());
                        Integer s2 = scores.get(a2.getPackageName());
                        if (s1 == null)
                            s1 = 0;
                        if (s2 == null)
                            s2 = 0;
                        // Reversed subtraction gives a descending order. Collections.sort is
                        // stable, so apps with equal scores keep their order from allApps.
                        return s2 - s1;
                    }
                );
            }
        }

        notifyDataSetChanged();
    }

    private static boolean containsIgnoreCase(String haystack, String needle) {
        if (haystack == null || needle == null)
            return false;

        return haystack.toLowerCase().contains(needle.toLowerCase());
    }

    private static boolean tagsContain(String[] tags, String tag) {
        if (tags != null && tag != null) {
            for (String itag : tags) {
                if (itag.toLowerCase().contains(tag.toLowerCase()))
                    return true;
            }
        }

        return false;
    }

    // Counts occurrences of suffix in string, searching from the end, up to max.
    private static int countSuffixes(String string, String suffix, int max) {
        if (string == null || suffix == null)
            return 0;

        int count = 0;
        // Each found occurrence cuts the string at that point. For example, "banana" with "an" and
        // max 2 finds index 3 (leaving "ban"), then index 1, and stops at 2.
        while (count < max) {
            int index = string.lastIndexOf(suffix);
            if (index == -1)
                break;

            ++count;
            string = string.substring(0, index);
        }

        return count;
    }

    /**
     * Puts the delimiter only between elements, so the result has no leading or trailing
     * delimiter.
     */
    private static String join(String delimiter, List<String> tags) {
        StringBuilder sb = new StringBuilder();
        for (String tag : tags) {
            if (sb.length() != 0)
                sb.append(delimiter);

            sb.append(tag);
        }

        return sb.toString();
    }

    private Fragment createDetailFragment(int position) {
        Fragment df = new AppDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable("app", filteredApps.get(position));
        df.setArguments(args);
        return df;
    }

    private void onAppClicked(AppViewHolder holder, View v) {
        // The position is NO_POSITION when the adapter cannot currently place this holder, for
        // example just after notifyDataSetChanged; the click is then ignored.
        int i = holder.getAdapterPosition();
        if (i == RecyclerView.NO_POSITION)
            return;

        FragmentUtils.addFragmentAnimated(
            R.id.container,
            "app_details",
            fragmentManager,
            () -> createDetailFragment(i)
        );
    }

    // Exact name match weighs most, then name, keyword and description matches per search term.
    private static int scoreApp(AppInfo app, List<String> tags) {
        // The whole-name bonus compares against the kept words rejoined with single spaces, so
        // dropped short words do not prevent it. For example, with the word "map", an app named
        // "Map" scores 30 + 9 = 39, while an app named "Tools" with keywords "maps" and "mapping"
        // and the description "map of map map" scores 11 + 11 + 2 = 24.
        int score = app.getName().toLowerCase().equals(join(" ", tags).toLowerCase()) ? 30 : 0;
        for (String tag : tags) {
            tag = tag.toLowerCase();
            // A name match adds 9 and skips the keyword and description checks for that word.
            if (app.getName().toLowerCase().contains(tag))
                score += 9;
            else {
                for (String keyword : app.getKeywords()) {
                    // Each matching keyword adds 11, so a word that matches two keywords outweighs
                    // a name match.
                    if (containsIgnoreCase(keyword, tag))
                        score += 11;
                }
                // Description hits add 1 each, counting at most 2 per word.
                score += countSuffixes(app.getDescription().toLowerCase(), tag, 2);
            }
        }
        return score;
    }

    /**
     * A null id calls notifyDataSetChanged() and returns. Otherwise only the first row whose
     * package name matches is passed to notifyItemChanged().
     */
    void selectApp(String appId) {
        if (appId == null) {
            notifyDataSetChanged();
            return;
        }

        // Bounded by getItemCount, so a null filteredApps gives no iterations.
        for (int i = 0; i < getItemCount(); ++i) {
            if (appId.equals(filteredApps.get(i).getPackageName())) {
                notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        holder.bind(filteredApps.get(position));
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AppViewHolder holder = new AppViewHolder(parent, installedApps);
        holder.itemView.setOnClickListener((View v) -> onAppClicked(holder, v));
        return holder;
    }

    @Override
    public void onViewRecycled(AppViewHolder holder) {
        // Detaching the holder's loader here means a download that finishes late cannot paint its
        // icon into the reused row.
        holder.reset();
    }

    @Override
    public int getItemCount() {
        return filteredApps != null ? filteredApps.size() : 0;
    }

    public void setApps(List<AppInfo> apps) {
        this.allApps = apps;
        applyFilter();
    }

    void setQuery(String query) {
        this.query = query;
        applyFilter();
    }
}
