/*
 * Builds and shows an About screen, which is a list of section headers and tappable entries plus a
 * version line. The manual entries in the list depend on the detected device model. onCreate fills
 * the shared items list and creates the adapter. onCreateView inflates the layout and finds the
 * list and version views, and onActivityCreated then attaches the adapter and click handler, so
 * the lifecycle order of these three callbacks is what lets each one find the state it needs. A
 * tap maps the entry's action number to a PDF viewer, a web page or the licenses screen, and every
 * URL first passes through vendorUrl.
 */
package com.dalvefen.companion.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.BaseFragment;
import com.dalvefen.companion.connection.DeviceModel;
import com.dalvefen.companion.connection.FragmentUtils;

import java.util.ArrayList;
import java.util.List;

public class AboutFragment extends BaseFragment {

    /**
     * Backing list for the adapter, which holds this same list object, so the order of entries
     * here is the display order.
     */
    private final ArrayList<AboutItem> items = new ArrayList<>();

    private ListView listView;
    private AboutAdapter adapter;
    private TextView versionText;

    public AboutFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_about, container, false);
        // Later lookups, including findToolbar, run on the view returned here rather than on the
        // bare inflated layout.
        root = wrapWithToolbar(root, container);
        versionText = root.findViewById(R.id.tv_about_version);
        listView = root.findViewById(R.id.listview);

        findToolbar(root).setTitle(R.string.about);

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Headers carry action 0, which matches no case in onItemClicked, so tapping a header does
        // nothing.
        items.add(new AboutItem(AboutItem.ItemType.HEADER, getString(R.string.help_center), 0));

        // M300 gets two manuals (actions 4 and 5), M4000 gets 11 and M400 gets 3. Any other model,
        // including an unrecognised one, falls to the default pair 1 and 2.
        switch (DeviceModel.detect(requireContext())) {
            case M300:
                items.add(new AboutItem(AboutItem.ItemType.ITEM, getString(R.string.m300_manual), 4));
                items.add(new AboutItem(AboutItem.ItemType.ITEM, getString(R.string.m300xl_manual), 5));
                break;
            case M4000:
                items.add(new AboutItem(AboutItem.ItemType.ITEM, getString(R.string.m4000_manual), 11));
                break;
            case M400:
                items.add(new AboutItem(AboutItem.ItemType.ITEM, getString(R.string.m400_manual), 3));
                break;
            default:
                items.add(new AboutItem(AboutItem.ItemType.ITEM, getString(R.string.blade_manual), 1));
                items.add(new AboutItem(AboutItem.ItemType.ITEM, getString(R.string.blade_manual_safety), 2));
                break;
        }

        items.add(new AboutItem(AboutItem.ItemType.ITEM, getString(R.string.dalvefen_developer_center), 6));
        items.add(new AboutItem(AboutItem.ItemType.ITEM, getString(R.string.contact_support), 7));
        items.add(new AboutItem(AboutItem.ItemType.HEADER, getString(R.string.legal), 0));
        items.add(new AboutItem(AboutItem.ItemType.ITEM, getString(R.string.eula), 8));
        items.add(new AboutItem(AboutItem.ItemType.ITEM, getString(R.string.safety_and_warranty), 9));
        items.add(new AboutItem(AboutItem.ItemType.ITEM, getString(R.string.open_source_licenses), 10));

        // requireContext above has already succeeded, so this context is non-null, and the adapter
        // keeps it to inflate rows.
        adapter = new AboutAdapter(getContext(), items);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // listView was set in onCreateView and adapter in onCreate, and both run before this
        // callback.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this::onItemClicked);
        // Fills the version format string with a fixed version name and a build number.
        String ver = getString(R.string.version_format, "2.4.0", 104);
        versionText.setText(ver);
    }

    private void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
        // The action id picks the target, not the position, so reordering items in onCreate does
        // not change what each entry opens.
        AboutItem about = (AboutItem) parent.getItemAtPosition(position);
        if (about == null) {
            return;
        }

        // Any action id without a case, such as the headers' 0, falls through and nothing opens.
        switch (about.actionId) {
            case 1: openPdfManual("http://vendor.example/products/blade/manual", about.title); break;
            case 2: openPdfManual("http://vendor.example/products/blade/manual-safety", about.title); break;
            case 3: openPdfManual("http://vendor.example/products/m400/user-manual", about.title); break;
            case 4: openPdfManual("http://vendor.example/products/m300/user-manual", about.title); break;
            case 5: openPdfManual("http://vendor.example/products/m300xl/user-manual", about.title); break;
            case 6: openWebPage("https://www.vendor.example/developers", about.title); break;
            case 7: openWebPage("https://www.vendor.example/Contact/Customer", about.title); break;
            case 8: openWebPage("https://www.vendor.example/support/EULA", about.title); break;
            case 9: {
                // The model is detected again at tap time. The three M-series models share one
                // safety page, and every other model gets the other page.
                switch (DeviceModel.detect(requireContext())) {
                    case M4000:
                    case M400:
                    case M300:
                        openWebPage("https://www.vendor.example/support/safety-warranty-m-series", about.title);
                        break;
                    default:
                        openWebPage("https://www.vendor.example/support/safety-warranty-blade", about.title);
                        break;
                }
            } break;
            // Unlike the other actions, this opens a local licenses screen rather than a URL.
            case 10: FragmentUtils.addFragmentAnimated(R.id.container, "open-source", requireFragmentManager(), LicensesFragment::new); break;
            case 11: openPdfManual("http://vendor.example/products/m4000/user-manual", about.title); break;
        }
    }

    private void openPdfManual(String url, String title) {
        // The lambda defers building the viewer until FragmentUtils calls it, and the URL is
        // rewritten by vendorUrl before use.
        FragmentUtils.addFragmentAnimated(R.id.container, "pdf_view", getFragmentManager(), () -> PdfFragment.newInstance(vendorUrl(url), title));
    }

    private void openWebPage(String url, String title) {
        FragmentUtils.addFragmentAnimated(R.id.container, "web_view", getFragmentManager(), () -> WebViewFragment.newInstance(vendorUrl(url), title));
    }

    /**
     * The vendor's web, manual and update hosts, or in their place the server that the setting
     * (system property) companion.vendor_server names, e.g. http://127.0.0.1:8080.
     */
    public static String vendorUrl(String url) {
        String server = System.getProperty("companion.vendor_server");
        // The pattern matches only a leading http or https scheme plus host, so the path and query
        // are kept and put after the server value. For example, a path of /support/EULA ends up as
        // the server value followed by /support/EULA. Without the property, the URL is returned as
        // given.
        return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
    }

    /**
     * Feeds items to the ListView and builds either a header row or an entry row for each item,
     * depending on its type.
     */
    private static class AboutAdapter extends BaseAdapter {

        Context context;
        List<AboutItem> items;

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, and clicks read the item through getItemAtPosition
            // instead.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AboutItem item = (AboutItem) getItem(position);
            View layout;
            if (item == null) {
                return null;
            }
            // Each call inflates a fresh row chosen by item type. Both layouts expose a title view
            // that gets the item's text.
            switch (item.type) {
                case ITEM:
                    layout = LayoutInflater.from(context).inflate(R.layout.about_item, parent, false);
                    ((TextView)layout.findViewById(R.id.title)).setText(item.title);
                    break;
                case HEADER:
                    layout = LayoutInflater.from(context).inflate(R.layout.about_header_item, parent, false);
                    ((TextView)layout.findViewById(R.id.title)).setText(item.title);
                    break;
                default:
                    layout = null;
            }
            return layout;
        }

        private AboutAdapter(Context context, List<AboutItem> items) {
            super();
            this.context = context;
            this.items = items;
        }
    }

    /**
     * Holds one row: its kind, its text and the action number that onItemClicked switches on.
     */
    protected static class AboutItem {
        enum ItemType {
            HEADER,
            ITEM,
        }

        ItemType type;
        String title;
        // selects the page opened on click; 0 for headers
        int actionId;

        AboutItem(ItemType type, String title, int actionId) {
            this.type = type;
            this.title = title;
            this.actionId = actionId;
        }
    }
}
