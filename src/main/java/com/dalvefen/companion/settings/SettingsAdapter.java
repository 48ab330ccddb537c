/*
 * Feeds one settings page into a RecyclerView. loadItems flattens a group into a row list, and
 * getItemViewType maps each row's item class (or, for custom items, its id) to one of the Type
 * constants. onCreateViewHolder then builds the matching holder, and onBindViewHolder hands that
 * row's item to the holder's bind. Subclasses supply the index path, package name and fragment,
 * which holders can read because most of them are given the adapter itself. The row list is
 * replaced only by loadItems.
 */
package com.dalvefen.companion.settings;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvefen.companion.settings.items.AmazonLoginItem;
import com.dalvefen.companion.settings.items.LogoutItem;
import com.dalvefen.companion.settings.items.AssistantLoginItem;
import com.dalvefen.companion.settings.items.ButtonItem;
import com.dalvefen.companion.settings.items.OtaCheckItem;
import com.dalvefen.companion.settings.items.ChoiceItem;
import com.dalvefen.companion.settings.items.DeviceNameViewHolder;
import com.dalvefen.companion.settings.items.NotificationsViewHolder;
import com.dalvefen.companion.settings.items.BladeItemViewHolder;
import com.dalvefen.companion.settings.items.InfoItemViewHolder;
import com.dalvefen.companion.settings.items.ResetViewHolder;
import com.dalvefen.companion.settings.items.SectionViewHolder;
import com.dalvefen.companion.settings.items.SliderViewHolder;
import com.dalvefen.companion.settings.items.StorageViewHolder;
import com.dalvefen.companion.settings.items.StorageLinkViewHolder;
import com.dalvefen.companion.settings.items.ToggleViewHolder;
import com.dalvefen.companion.settings.items.UnknownViewHolder;
import com.dalvefen.companion.settings.items.WifiViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.ViewHolder> {
    /**
     * Flattened rows in display order; every position RecyclerView passes indexes into this list.
     */
    private List<Item> items = new ArrayList<>();

    /**
     * Context for the holders. SettingsPageFragment returns its own index path, its package name
     * and itself.
     */
    public abstract ArrayList<Integer> getIndexPath();
    public abstract String getPackageName();
    public abstract Fragment getFragment();

    /**
     * Throws IndexOutOfBoundsException for a position outside 0..getItemCount()-1.
     */
    private Item getItem(int position) {
        return items.get(position);
    }

    /**
     * Read-only view over the live row list, so it reflects later loadItems calls.
     */
    public List<Item> getItems() {
        return Collections.unmodifiableList(items);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every Type constant has a case here, so the default only fires for a view type that
        // getItemViewType never returns.
        switch(viewType) {
            case Type.BLADE_PAGE:
                return new BladeItemViewHolder(parent, this);
            case Type.READONLY:
                return new InfoItemViewHolder(parent);
            case Type.TOGGLE:
                return new ToggleViewHolder(parent, this);
            case Type.SECTION:
                return new SectionViewHolder(parent);
            case Type.LIST:
                return new ChoiceItem(parent, this);
            case Type.SLIDER:
                return new SliderViewHolder(parent, this);
            case Type.RESET:
                return new ResetViewHolder(parent, this);
            case Type.NOTIFICATIONS:
                return new NotificationsViewHolder(parent, this);
            case Type.CHECK_OTA:
                return new OtaCheckItem(parent, this);
            case Type.NAME:
                return new DeviceNameViewHolder(parent, this);
            case Type.WIFI:
                return new WifiViewHolder(parent, this);
            case Type.STORAGE_LINK:
                return new StorageLinkViewHolder(parent, this);
            case Type.STORAGE:
                return new StorageViewHolder(parent, this);
            case Type.BUTTON:
                return new ButtonItem(parent, this);
            case Type.AMNZ_LOGIN:
                return new AmazonLoginItem(parent, this);
            case Type.AMNZ_LOGOUT:
                return new LogoutItem(parent, this);
            case Type.UNKNOWN:
                return new UnknownViewHolder(parent);
            case Type.ASSISTANT_LOGIN:
                return new AssistantLoginItem(parent, this);
            default:
                throw new RuntimeException("unknown viewType: " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // getItemViewType picked the holder for this same row, so bind receives an item of the
        // kind that holder was built for.
        Item item = getItem(position);
        holder.bind(item);
    }

    /**
     * Rebuilds the rows from a group's direct children, placing each SectionItem's own children
     * right after it. Only one level is expanded: a section inside a section becomes a row, but
     * its children are not added. Example: [Info, Section{Toggle, Page}, Slider] gives five rows:
     * Info, Section, Toggle, Page, Slider. A null group leaves the list empty.
     */
    public void loadItems(ItemGroup items) {
        this.items.clear();
        if (items != null) {
            for (Item item : items.getItems()) {
                this.items.add(item);
                if (item instanceof SectionItem) {
                    this.items.addAll(((SectionItem) item).getItems());
                }
            }
        }
        // Full refresh, since the old and new lists are not compared.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * View-type ids. Each value must be distinct because RecyclerView pools holders by it; they
     * run from 0 to 17 with no repeats, though they are not declared in order.
     */
    static class Type {
        static final int UNKNOWN = 0;
        static final int BLADE_PAGE = 1;
        static final int SECTION = 2;
        static final int READONLY = 3;
        static final int TOGGLE = 4;
        static final int LIST = 5;
        static final int SLIDER = 6;
        static final int STORAGE_LINK = 7;
        static final int AMNZ_LOGIN = 15;
        static final int AMNZ_LOGOUT = 16;

        static final int NAME = 9;
        static final int WIFI = 10;
        static final int NOTIFICATIONS = 11;
        static final int STORAGE = 12;
        static final int RESET = 13;
        static final int CHECK_OTA = 14;

        static final int BUTTON = 8;
        static final int ASSISTANT_LOGIN = 17;
    }

    @Override
    public int getItemViewType(int position) {
        // The tests are on sibling classes under Item, so their order does not change the result.
        // A RootGroup or any other unlisted class falls through to UNKNOWN.
        Item item = getItem(position);
        if (item instanceof PageItem) {
            return Type.BLADE_PAGE;
        } else if (item instanceof SectionItem) {
            return Type.SECTION;
        } else if (item instanceof ReadOnlyItem) {
            return Type.READONLY;

        } else if (item instanceof ToggleItem) {
            return Type.TOGGLE;
        } else if (item instanceof ListItem) {
            return Type.LIST;
        } else if (item instanceof SliderItem) {
            return Type.SLIDER;
        } else if (item instanceof StringListItem) {
            // Two pairs here do not share names: StringListItem goes to STORAGE_LINK and, below,
            // ConfirmItem goes to BUTTON.
            return Type.STORAGE_LINK;
        } else if (item instanceof ConfirmItem) {
            return Type.BUTTON;

        } else if (item instanceof CustomItem) {
            // Custom items are told apart by id alone. Example: a CustomItem with id "WIFI" yields
            // 10 and so gets a WifiViewHolder, while an id not listed, such as "FOO", ends at
            // UNKNOWN and gets an UnknownViewHolder.
            String key = item.getItemId();
            switch (key) {
                case "NAME":
                    return Type.NAME;
                case "WIFI":
                    return Type.WIFI;
                case "NOTIFICATIONS":
                    return Type.NOTIFICATIONS;
                case "RESET":
                    return Type.RESET;
                case "STORAGE":
                    return Type.STORAGE;
                case "CHECK_OTA":
                    return Type.CHECK_OTA;
                case "AMNZ_LOGIN":
                    return Type.AMNZ_LOGIN;
                case "AMNZ_LOGOUT":
                    return Type.AMNZ_LOGOUT;
                case "ASSISTANT_LOGIN":
                    return Type.ASSISTANT_LOGIN;

            }
        }

        return Type.UNKNOWN;
    }

    /**
     * Base for all row holders. Each subclass fills its views from the item passed to bind, which
     * runs again whenever the holder is reused for another row.
     */
    public static abstract class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        abstract public void bind(Item item);
    }
}
