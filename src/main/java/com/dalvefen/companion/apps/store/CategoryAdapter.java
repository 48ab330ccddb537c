/*
 * Lists store categories as rows of an emoji and a name, led by a null entry that stands for all
 * apps. setCategories copies the given list, inserts null at index 0 and redraws the list. Binding
 * maps each entry to its emoji through categoryEmoji, and to either its name or the localized
 * "all" string. Clicking a row opens CategoryAppListFragment with that entry, which may be null,
 * as the "category" argument.
 */
package com.dalvefen.companion.apps.store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.FragmentUtils;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryHolder> {
    private FragmentManager fragmentManager;
    private List<String> categories;

    class CategoryHolder extends RecyclerView.ViewHolder {
        /**
         * The icon is a TextView because the category icon is emoji text, not an image.
         */
        private TextView iconView, nameView;

        private CategoryHolder(ViewGroup parent) {
            super(
                LayoutInflater.from(parent.getContext()).inflate(R.layout.category, parent, false)
            );

            iconView = itemView.findViewById(R.id.category_icon);
            nameView = itemView.findViewById(R.id.category_name);
        }
    }

    CategoryAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Matching is exact and case-sensitive, so "video" falls through to the default. The null
     * check must come first because a switch on a null String throws NullPointerException.
     */
    private static String categoryEmoji(String category) {
        // null stands for the "all apps" entry
        if (category == null)
            return "\uD83C\uDF0E";

        switch (category) {
            case "Video":
                return "\uD83C\uDFA5";
            case "Health":
                return "\uD83C\uDFE5";
            case "Music":
                return "\uD83C\uDFB5";
            case "News":
                return "\uD83D\uDDDE";
            case "Weather":
                return "\uD83C\uDF24";
            case "Sports":
                return "\u26BE";
            case "Travel":
                return "\uD83C\uDFD6";
            case "Lifestyle":
                return "\uD83D\uDECB";
            case "Personalization":
                return "\uD83D\uDC64";
            case "Education":
                return "\uD83D\uDC69\u200D\uD83C\uDFEB";
            case "Tools":
                return "\uD83D\uDD28";
            case "Books":
                return "\uD83D\uDCD6";
            case "Games":
                return "\uD83C\uDFAE";
            case "Entertainment":
                return "\uD83C\uDF7F";
            case "Shopping":
                return "\uD83D\uDECD";
            case "Reference":
                return "\uD83D\uDD0D";
            case "Media":
                return "\uD83D\uDCE1";
            case "Photography":
                return "\uD83D\uDCF7";
            case "Communication":
                return "\uD83D\uDCF1";
            case "Social":
                return "\uD83D\uDC65";
            case "Transportation":
                return "\uD83D\uDE8C";
            case "Demo":
                return "⏺";
            case "Productivity":
                return "\uD83D\uDCC8";
            case "Developer":
                 return "\uD83D\uDC68\u200D\uD83D\uDCBB";
            case "Developer Links":
                return "\uD83D\uDC68\u200D\uD83D\uDD27";
            case "Business":
                return "\uD83D\uDCBC";
            case "Finance":
                return "\uD83C\uDFE6";
            case "Enterprise Tools":
                return "\uD83D\uDEE0";
            // Any category not listed above gets this same fallback emoji.
            default:
                return "\uD83C\uDF04";
        }
    }

    private Fragment createCategoryFragment(int position) {
        Fragment df = new CategoryAppListFragment();
        Bundle args = new Bundle();
        // For the leading entry this stores null, which CategoryAppListFragment reads as all apps.
        args.putString("category", categories.get(position));
        df.setArguments(args);
        return df;
    }

    private void onCategoryClicked(CategoryHolder holder, View v) {
        // Clicks are ignored while the holder has no adapter position.
        int i = holder.getAdapterPosition();
        if (i == RecyclerView.NO_POSITION)
            return;

        FragmentUtils.addFragmentAnimated(
            R.id.container,
            "category_app_list",
            fragmentManager,
            () -> createCategoryFragment(i)
        );
    }

    @Override
    public void onBindViewHolder(CategoryHolder holder, int position) {
        String category = categories.get(position);
        holder.iconView.setText(categoryEmoji(category));
        // The null entry has no name of its own, so it is labeled with the localized "all" string.
        if (category == null)
            holder.nameView.setText(holder.itemView.getResources().getString(R.string.all));
        else
            holder.nameView.setText(category);
    }

    @Override
    public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CategoryHolder holder = new CategoryHolder(parent);
        holder.itemView.setOnClickListener(
            (View v) -> onCategoryClicked(holder, v)
        );
        return holder;
    }

    @Override
    public int getItemCount() {
        // This is 0 until setCategories runs, and at least 1 afterwards because of the inserted
        // null entry.
        return categories != null ? categories.size() : 0;
    }

    void setCategories(List<String> categories) {
        // Copying keeps the caller's list unchanged by the insertion. A null input still yields a
        // one-item list holding only the all-apps entry.
        List<String> copy = categories == null ? new ArrayList<>() : new ArrayList<>(categories);
        copy.add(0, null);
        this.categories = copy;
        notifyDataSetChanged();
    }
}
