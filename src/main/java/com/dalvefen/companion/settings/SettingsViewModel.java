/*
 * Holds one app package's settings tree for the UI and keeps it in step with the connection. The
 * tree is fetched by sending a GET_SETTINGS request through the current AppManagerSession, but
 * only while settingsData has an active observer; otherwise refresh just sets needsRefresh so that
 * onActive fetches later. A connection listener clears the tree on disconnect and refreshes on
 * connect. A broadcast receiver applies single-value updates in place or triggers a full reload.
 * Instances are keyed by package name in the activity's ViewModel store, and both registrations
 * are removed in onCleared.
 */
package com.dalvefen.companion.settings;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.device.connection.manager.AppManagerClient;
import app.device.connection.manager.AppManagerResultCallback;
import app.device.connection.manager.AppManagerSession;

import java.util.Objects;

public class SettingsViewModel extends AndroidViewModel {
    /**
     * Published tree. Null means it is not loaded, the connection is down, or a reload is pending.
     */
    private final SettingsLiveData settingsData = new SettingsLiveData();
    /**
     * True while a request is in flight; it holds no value until the first request.
     */
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>();
    /**
     * Raw bundle from the last response, kept alongside the parsed tree.
     */
    private Bundle settings;
    /**
     * Starts true so that the first active observer triggers the first fetch.
     */
    private boolean needsRefresh = true;

    private final String packageName;

    private class SettingsLiveData extends MutableLiveData<RootGroup> {
        @Override
        protected void onActive() {
            // LiveData calls onActive when the active observer count goes from zero to one, so a
            // refresh deferred while nobody was watching runs once a page observes again.
            if (needsRefresh) {
                requestSettings();
            }
        }
    }

    private final AppManagerClient.ConnectionListenerAdapter listener = new AppManagerClient.ConnectionListenerAdapter() {
        @Override
        public void onDisconnected(AppManagerSession session) {
            // Clearing the tree makes observing pages pop themselves in
            // SettingsPageFragment.showPage.
            settingsData.setValue(null);
        }

        @Override
        public void onConnected(AppManagerSession session) {
            refresh();
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedPackage = AppManagerClient.getPackageName(intent);
            // Every instance registers its own receiver, so each one drops broadcasts meant for
            // other packages.
            if (!packageName.equals(receivedPackage)) {
                return;
            }
            String action = intent.getAction();
            // PUT_SETTING changes one value in the existing tree instead of refetching. It needs a
            // loaded tree and an id, looks the item up and sets its value, using false or 0 when
            // the value extra is missing. Example: the id of a ListItem with value 2 sets its
            // selected index to 2.
            if (ACTION_PUT_SETTING.equals(action)) {
                RootGroup root = settingsData.getValue();
                if (root == null) {
                    return;
                }
                String itemId = intent.getStringExtra("id");
                if (itemId == null) {
                    return;
                }
                Item item = findItem(root, itemId);
                if (item == null) {
                    return;
                }
                if (item instanceof ToggleItem) {
                    ((ToggleItem) item).setOn(intent.getBooleanExtra("value", false));
                } else if (item instanceof ListItem) {
                    ((ListItem) item).setSelectedIndex(intent.getIntExtra("value", 0));
                } else if (item instanceof SliderItem) {
                    ((SliderItem) item).setValue(intent.getIntExtra("value", 0));
                }
                // Re-sets the same root object, which still notifies observers, so pages rebuild
                // their rows with the new value. This also runs when the item is of another kind
                // and nothing changed.
                settingsData.setValue(root);
            } else if (ACTION_UPDATE_SETTINGS.equals(action)) {
                refresh();
            }
        }
    };

    /**
     * Depth-first search in display order that tests a group's own id before its children, so with
     * duplicate ids the first one met wins. Objects.equals lets a null id match an item that has
     * no id.
     */
    private static Item findItem(ItemGroup group, String itemId) {
        for (Item item : group.getItems()) {
            if (Objects.equals(itemId, item.getItemId())) {
                return item;
            }
            if (item instanceof ItemGroup) {
                Item matched = findItem((ItemGroup)item, itemId);
                if (matched != null) {
                    return matched;
                }
            }
        }
        return null;
    }

    /**
     * Keyed by package name, so each package gets its own instance in the activity's store, and
     * fragments of the same package share it.
     */
    public static SettingsViewModel create(FragmentActivity activity, String packageName) {
        ViewModelProvider.Factory factory = new ViewModelFactory(activity.getApplication(), packageName);
        return new ViewModelProvider(activity, factory).get(packageName, SettingsViewModel.class);
    }

    private void requestSettings() {
        // Cleared before the connection check, so a failed attempt is not repeated by onActive; a
        // new try needs refresh().
        needsRefresh = false;
        AppManagerClient client = AppManagerClient.getInstance(getApplication());
        AppManagerSession session = client.getSession();
        // Without a live session, null is published at once so observers see no data instead of
        // waiting for a reply.
        if (session == null || !client.isConnected()) {
            loading.setValue(false);
            settingsData.setValue(null);
            return;
        }

        Intent settingsIntent = new Intent(ACTION_GET_SETTINGS);
        settingsIntent.setPackage(this.packageName);
        // Includes the target package among possible receivers even when it is in the stopped
        // state.
        settingsIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        loading.setValue(true);
        AppManagerClient.getInstance(getApplication()).sendRequest(session, settingsIntent, new AppManagerResultCallback() {
            @Override
            public void onResult(Context context, Intent intent) {
                loading.setValue(false);
                // The response's result extras become both the raw settings and the parsed
                // RootGroup; entries with unknown types are dropped during parsing.
                settings = getResultExtras(true);
                settingsData.setValue(new RootGroup(settings));
            }
        });
    }

    @Override
    protected void onCleared() {
        // Undoes both registrations made in the constructor.
        AppManagerClient.getInstance(getApplication()).removeListener(listener);
        getApplication().unregisterReceiver(receiver);
    }

    /**
     * Returns null when no tree is loaded or when no item has that id.
     */
    public Item getItem(String id) {
        RootGroup root = settingsData.getValue();
        if (root == null) {
            return null;
        }
        return findItem(root, id);
    }

    public MutableLiveData<Boolean> getLoading() {
        return loading;
    }

    /**
     * Null until the first response; neither refresh nor disconnect clears it.
     */
    public Bundle getSettings() {
        return settings;
    }

    public LiveData<RootGroup> getSettingsData() {
        return settingsData;
    }

    /**
     * Clears the tree first so observers see null, then fetches now if someone is watching, or
     * defers the fetch to onActive otherwise.
     */
    public void refresh() {
        settingsData.setValue(null);
        if (settingsData.hasActiveObservers()) {
            requestSettings();
        } else {
            needsRefresh = true;
        }
    }

    /**
     * Private, so instances come only from ViewModelFactory through create().
     */
    private SettingsViewModel(@NonNull Application application, String packageName) {
        super(application);
        this.packageName = packageName;
        AppManagerClient.getInstance(application).addListener(listener);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PUT_SETTING);
        filter.addAction(ACTION_UPDATE_SETTINGS);
        // Registered as not exported, so only broadcasts from this app or the system reach it.
        application.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Passes the package name into the private constructor and rejects any other ViewModel class.
     */
    private static class ViewModelFactory implements ViewModelProvider.Factory {
        private final Application application;
        private final String packageName;

        private ViewModelFactory(Application application, String packageName) {
            this.application = application;
            this.packageName = packageName;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            if (SettingsViewModel.class.equals(modelClass)) {
                return modelClass.cast(new SettingsViewModel(application, packageName));
            }
            throw new RuntimeException("Cannot create an instance of " + modelClass);
        }
    }

    private static final String ACTION_PUT_SETTING = "com.dalvefen.action.PUT_SETTING";
    public static final String ACTION_GET_SETTINGS = "com.dalvefen.action.GET_SETTINGS";
    public static final String ACTION_UPDATE_SETTINGS = "com.dalvefen.apps.action.UPDATE_SETTINGS";
}
