/*
 * Shows one nested settings page of a package. onCreate reads the package name and an index path
 * from the arguments, and onViewCreated sets up the adapter and observes the package's shared
 * SettingsViewModel. On every new tree, showPage walks the index path down to a PageItem, titles
 * the toolbar with it and loads its rows. If the tree is null or the path no longer leads to a
 * page, the fragment pops the back stack instead.
 */
package com.dalvefen.companion.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class SettingsPageFragment extends BaseFragment {
    /**
     * Page indexes from the root, also exposed through the adapter's getIndexPath; findPage's
     * counting rules apply to each entry.
     */
    private ArrayList<Integer> indexPath;
    private String packageName;
    private SettingsAdapter adapter;

    /**
     * Consumes index from the front. Each number counts only PageItems among the rows the adapter
     * shows (children, with a Section's children after it), so other items are skipped. Children
     * [Info, PageA, Section{PageC}, PageB] with index [2] give PageB. An empty index throws on
     * remove(0).
     */
    private PageItem findPage(ItemGroup group, ArrayList<Integer> index) {
        int pageIndex = index.remove(0);
        List<Item> rows = new ArrayList<>();
        for (Item child : group.getItems()) {
            rows.add(child);
            if (child instanceof SectionItem) rows.addAll(((SectionItem) child).getItems());
        }
        for(Item listItem : rows) {
            if (listItem instanceof PageItem) {
                if (pageIndex == 0) {
                    PageItem candidate = (PageItem)listItem;
                    if (index.isEmpty()) {
                        return candidate;
                    } else {
                        return findPage(candidate, index);
                    }
                }
                pageIndex--;
            }
        }
        return null;
    }

    private PageItem findPageFor(RootGroup root) {
        // findPage removes entries as it descends, so it works on a copy. Passing indexPath itself
        // would empty it after the first tree and break later updates.
        ArrayList<Integer> pageIndex = new ArrayList<>(indexPath);
        return findPage(root, pageIndex);
    }

    /**
     * Runs for every value the view model publishes, including a root that is re-sent after a
     * single setting changes.
     */
    private void showPage(View view, RootGroup root) {
        if (root == null) {
            // A null root arrives on disconnect, on refresh and when no session exists, and the
            // page then leaves instead of showing old rows.
            getFragmentManager().popBackStack();
            return;
        }

        PageItem page = findPageFor(root);
        // The path can point past the last page when the new tree has fewer pages.
        if (page == null) {
            getFragmentManager().popBackStack();
            return;
        }
        Toolbar toolbar = findToolbar(view);
        toolbar.setTitle(page.getDisplayName());
        // Replaces all rows each time, so any change in the tree appears after the next emission.
        adapter.loadItems(page);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView recycler = view.findViewById(R.id.settings_page_recycler);
        // The adapter reads these fields on demand, and onCreate has already set them by the time
        // onViewCreated runs.
        adapter = new SettingsAdapter() {
            @Override
            public Fragment getFragment() {
                return SettingsPageFragment.this;
            }

            @Override
            public String getPackageName() {
                return packageName;
            }

            @Override
            public ArrayList<Integer> getIndexPath() {
                return indexPath;
            }
        };
        recycler.setAdapter(adapter);

        // Scoped to the activity and keyed by package, so this page shares its tree with other
        // pages of the same package.
        SettingsViewModel viewModel = SettingsViewModel.create(getActivity(), packageName);
        // Tied to the view lifecycle, so updates stop when the view is destroyed. Starting to
        // observe makes the LiveData active, which can run a deferred fetch.
        viewModel.getSettingsData().observe(getViewLifecycleOwner(), root -> showPage(view, root));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Arguments are required; a fragment created without them fails here.
        if (args == null) {
            throw new IllegalStateException("no arguments provided");
        }
        packageName = args.getString("package");
        indexPath = args.getIntegerArrayList("index");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_page, container, false);
        // wrapWithToolbar from BaseFragment adds the toolbar that showPage later finds and titles.
        return wrapWithToolbar(view, container);
    }
}
