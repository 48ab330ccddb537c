/*
 * Shows the device's global settings screen: a settings list for the device's settings package,
 * the link status with an unlink dialog, app store account and about entries, and, on BLADE
 * devices only, a list of installed apps. onViewCreated wires every view and observes LiveData
 * from CompanionApp, SettingsViewModel and AppsViewModel, all bound to the view lifecycle. Taps
 * open further screens in R.id.container through the parent fragment manager. The app store login
 * runs as an activity started with request code 0, and its result arrives in onActivityResult. The
 * vertical scroll position is saved in onStop and restored once in onStart.
 */
package com.dalvefen.companion.settings.global;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvefen.companion.CompanionApp;
import com.dalvefen.companion.R;
import com.dalvefen.companion.activities.MainActivity;
import com.dalvefen.companion.apps.store.AccountFragment;
import com.dalvefen.companion.apps.store.ApiClient;
import com.dalvefen.companion.apps.store.AppStoreHomeFragment;
import com.dalvefen.companion.apps.store.login.LoginActivity;
import com.dalvefen.companion.appmanager.AppIconLoader;
import com.dalvefen.companion.appmanager.AppSettingsFragment;
import com.dalvefen.companion.appmanager.AppsViewModel;
import com.dalvefen.companion.connection.DeviceModel;
import com.dalvefen.companion.connection.FragmentUtils;
import com.dalvefen.companion.fragments.AboutFragment;
import com.dalvefen.companion.settings.RootGroup;
import com.dalvefen.companion.settings.SettingsAdapter;
import com.dalvefen.companion.settings.SettingsViewModel;

import java.util.ArrayList;
import java.util.List;

public class GlobalSettingsFragment extends Fragment {
	/**
	 * Root-level settings adapter. It is assigned in onViewCreated before the settings observer is
	 * registered, which onSettingsChanged relies on.
	 */
	private SettingsAdapter adapter;
	/**
	 * Found in onViewCreated; onStop reads its scroll offset and onStart restores it.
	 */
	private NestedScrollView scroller;
	/**
	 * -1 means nothing is saved; a value of 0 or more is applied once in onStart and then reset to -1.
	 */
	private int savedScrollPosition = -1;

	/**
	 * Lists installed apps as an icon and a label. Tapping a row opens that app's settings screen.
	 */
	private class InstalledAppsAdapter extends RecyclerView.Adapter<InstalledAppViewHolder> {
		/**
		 * Replaced as a whole by setItems; null until the first call.
		 */
		private List<AppsViewModel.AppInfo> items;

		@Override
		public InstalledAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			InstalledAppViewHolder holder = new InstalledAppViewHolder(parent);
			// The listener is set once per holder and reads the holder's position at click time,
			// so a recycled holder still opens the app it currently shows.
			holder.itemView.setOnClickListener(view -> InstalledAppsAdapter.this.onItemClick(holder, view));
			return holder;
		}

		@Override
		public void onBindViewHolder(InstalledAppViewHolder holder, int pos) {
			AppsViewModel.AppInfo item = items.get(pos);
			// The holder is passed as the AppIconLoader.Callback. The loader it reports through
			// onLoaderChanged is kept so onViewRecycled can detach it.
			AppIconLoader.forApp(GlobalSettingsFragment.this.requireContext(), item).attach(holder);
			holder.title.setText(item.label);
		}

		/**
		 * Puts back the placeholder icon and removes the tint that onIconLoaded may have set, then
		 * detaches any loader. Without this, an icon or tint from the previous app could stay on
		 * the holder.
		 */
		@Override
		public void onViewRecycled(InstalledAppViewHolder holder) {
			holder.icon.setImageResource(R.drawable.ic_apps_green);
			holder.icon.clearColorFilter();
			if (holder.controller != null) {
				holder.controller.detach();
			}
		}

		@Override
		public int getItemCount() {
			// Before the first setItems, or after setItems(null), the count is 0 and no rows are
			// drawn.
			return items != null ? items.size() : 0;
		}

		private void setItems(List<AppsViewModel.AppInfo> items) {
			this.items = items;
			// The whole list is swapped, so every row is rebound rather than diffed.
			notifyDataSetChanged();
		}

		private void onItemClick(InstalledAppViewHolder holder, View view) {
			int pos = holder.getAdapterPosition();
			// The position is NO_POSITION while the row is being removed or a layout is pending;
			// the tap is then ignored.
			if (pos == RecyclerView.NO_POSITION) return;

			final AppsViewModel.AppInfo item = items.get(pos);
			// The settings view model for the tapped app's package is created and refreshed here,
			// before its settings fragment is pushed.
			SettingsViewModel vm = SettingsViewModel.create(GlobalSettingsFragment.this.requireActivity(), item.packageName);
			vm.refresh();

			FragmentUtils.addFragmentAnimated(R.id.container, "app_settings", GlobalSettingsFragment.this.getParentFragmentManager(), () -> {
				Fragment fragment = new AppSettingsFragment();
				Bundle args = new Bundle();
				// The AppSettingsFragment receives the tapped AppInfo as the "app" parcelable
				// argument.
				args.putParcelable("app", item);
				fragment.setArguments(args);
				return fragment;
			});
		}
	}

	class InstalledAppViewHolder extends RecyclerView.ViewHolder implements AppIconLoader.Callback {
		private ImageView icon;
		private TextView title;
		/**
		 * The loader last reported through onLoaderChanged. It stays null until one is reported,
		 * which is why onViewRecycled checks it.
		 */
		private AppIconLoader controller;

		private InstalledAppViewHolder(ViewGroup parent) {
			// attachToRoot is false because RecyclerView adds the item view itself.
			super(GlobalSettingsFragment.this.getLayoutInflater().inflate(R.layout.installed_app_item, parent, false));
			icon = itemView.findViewById(R.id.installed_app_icon);
			title = itemView.findViewById(R.id.installed_app_title);
		}

		@Override
		public void onIconLoaded(Drawable iconImage, boolean isDefault) {
			icon.setImageDrawable(iconImage);
			// Only the default icon is tinted, so real app icons keep their colours. The tint is
			// cleared in onViewRecycled because this code never removes it.
			if (isDefault) {
				icon.setColorFilter(ContextCompat.getColor(icon.getContext(), R.color.dalvefen_green));
			}
		}

		@Override
		public void onLoaderChanged(AppIconLoader controller) {
			this.controller = controller;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_global_settings, container, false);
	}

	@Override
	public void onActivityResult(int request, int result, Intent data) {
		// Result of the app store login started in onAccountClick()
		if (request == 0) {
			// The result code is not checked. Whether the account screen opens depends only on
			// whether a token now exists, so a cancelled login opens nothing.
			if (ApiClient.getInstance(requireContext()).hasToken()) {
				FragmentUtils.addFragmentAnimated(R.id.container, "app_store_account", getParentFragmentManager(), AccountFragment::new);
			}
			// Installed apps are synced after every login attempt, whether or not it produced a
			// token.
			AppStoreHomeFragment.syncInstalledApps(requireActivity());
		} else {
			// Request codes other than 0 go to the default handling.
			super.onActivityResult(request, result, data);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		scroller = view.findViewById(R.id.global_settings_scroller);

		View itemView = view.findViewById(R.id.global_settings_app_store_account);
		itemView.setOnClickListener(this::onAccountClick);
		// The app store account row is hidden on M400, M4000 and M300 models and shown on every
		// other model.
		switch (DeviceModel.detect(requireContext())) {
		case M400:
		case M4000:
		case M300:
			itemView.setVisibility(View.GONE);
			break;
		default:
			break;
		}

		view.findViewById(R.id.global_settings_about).setOnClickListener(this::onAboutClick);
		view.findViewById(R.id.global_settings_status).setOnClickListener(this::onStatusClick);

		String deviceName = DeviceModel.getDisplayName(requireContext());
		TextView header = view.findViewById(R.id.device_setting_header);
		// Both the header and the disconnected label are formatted with the device's display name.
		header.setText(getString(R.string.device_settings, deviceName));

		TextView disconnectedLabel = view.findViewById(R.id.global_settings_disconnected);
		disconnectedLabel.setText(getString(R.string.settings_device_not_connected, deviceName));

		// getActivity() is not null here because the fragment has a view.
		CompanionApp app = (CompanionApp) getActivity().getApplication();
		// Observing with the view lifecycle owner stops updates when the view is destroyed.
		// NOT_LINKED clears the status text and shows the disconnected label. LINKED shows
		// "linked" and keeps the label. CONNECTED shows "connected" and hides the label.
		app.getLinkState().observe(getViewLifecycleOwner(), state -> {
			TextView status = view.findViewById(R.id.global_settings_status_current);
			switch (state) {
			case NOT_LINKED:
				status.setText(null);
				disconnectedLabel.setVisibility(View.VISIBLE);
				break;
			case LINKED:
				status.setText(R.string.linked);
				disconnectedLabel.setVisibility(View.VISIBLE);
				break;
			case CONNECTED:
				status.setText(R.string.connected);
				disconnectedLabel.setVisibility(View.GONE);
				break;
			}
		});

		RecyclerView settings = view.findViewById(R.id.global_settings_recycler);
		// Adapter for the top level of the device's settings tree. Its package is the device's
		// settings package, and its index path is empty.
		settings.setAdapter(adapter = new SettingsAdapter() {
			@Override
			public Fragment getFragment() {
				return GlobalSettingsFragment.this;
			}

			@Override
			public String getPackageName() {
				return DeviceModel.getSettingsPackage(GlobalSettingsFragment.this.requireContext());
			}

			@Override
			public ArrayList<Integer> getIndexPath() {
				// A new empty list on each call; an empty path stands for the root group.
				return new ArrayList<>();
			}
		});
		// Keyed by the same settings package that the adapter's getPackageName returns, so the
		// loaded tree and the intents the rows send refer to one package.
		SettingsViewModel vm = SettingsViewModel.create(getActivity(), DeviceModel.getSettingsPackage(requireContext()));
		vm.getSettingsData().observe(getViewLifecycleOwner(), this::onSettingsChanged);
		vm.getLoading().observe(getViewLifecycleOwner(),
				loading -> view.findViewById(R.id.global_settings_progress).setVisibility(loading ? View.VISIBLE : View.INVISIBLE));

		View installedAppsHeader = view.findViewById(R.id.installed_apps_header);
		RecyclerView installedAppsRecycler = view.findViewById(R.id.installed_apps_recycler);
		InstalledAppsAdapter installedAppsAdapter = new InstalledAppsAdapter();
		installedAppsRecycler.setAdapter(installedAppsAdapter);
		View installProgressSpinner = view.findViewById(R.id.install_apps_progress);

		// The installed-apps section is filled only on BLADE. On other models the header and
		// spinner are hidden, and the adapter stays empty.
		switch (DeviceModel.detect(requireContext())) {
		case BLADE:
			// Activity-scoped, so this AppsViewModel instance is shared with other fragments of
			// the same activity.
			AppsViewModel appsViewModel = new ViewModelProvider(requireActivity()).get(AppsViewModel.class);
			appsViewModel.getApps().observe(getViewLifecycleOwner(), apps -> {
				installedAppsAdapter.setItems(apps);
				// The header follows the list size. For example, an empty app list gives a count
				// of 0, and the header becomes GONE.
				installedAppsHeader.setVisibility(installedAppsAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
			});
			appsViewModel.getLoading().observe(getViewLifecycleOwner(), loading -> {
				// While loading, the header is forced visible so the spinner appears under it.
				// When loading ends, the header is left alone, and the apps observer sets it by
				// item count.
				if (loading) installedAppsHeader.setVisibility(View.VISIBLE);
				installProgressSpinner.setVisibility(loading ? View.VISIBLE : View.GONE);
			});
			break;
		default:
			installedAppsHeader.setVisibility(View.GONE);
			installProgressSpinner.setVisibility(View.GONE);
			break;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stored here and applied once in onStart.
		savedScrollPosition = scroller.getScrollY();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Example: scrolled to 480 px at onStop, the next onStart scrolls to (0, 480) and resets
		// the value to -1. The first onStart after creation finds -1 and does not scroll.
		if (savedScrollPosition >= 0) {
			scroller.scrollTo(0, savedScrollPosition);
			savedScrollPosition = -1;
		}
	}

	private void onSettingsChanged(RootGroup root) {
		// Each new root group replaces the adapter's items.
		adapter.loadItems(root);
	}

	private void onAccountClick(View ignored) {
		// With an app store token the account screen opens directly. Without one, LoginActivity
		// starts with request code 0, and onActivityResult picks it up.
		if (ApiClient.getInstance(requireContext()).hasToken()) {
			FragmentUtils.addFragmentAnimated(R.id.container, "app_store_account", getParentFragmentManager(), AccountFragment::new);
		} else {
			Intent loginIntent = new Intent(requireContext(), LoginActivity.class);
			startActivityForResult(loginIntent, 0);
		}
	}

	private void onAboutClick(View ignored) {
		FragmentUtils.addFragmentAnimated(R.id.container, "about", getParentFragmentManager(), AboutFragment::new);
	}

	private void onStatusClick(View ignored) {
		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.DalvefenDialogTheme);
		builder.setTitle(R.string.unlink);
		int textId;
		// M400, M4000 and M300 get the "no photos" wording; every other model gets the standard
		// text. Both are formatted with the device's display name.
		switch (DeviceModel.detect(requireContext())) {
		case M400:
		case M4000:
		case M300:
			textId = R.string.unlink_confirm_no_photos;
			break;
		default:
			textId = R.string.unlink_confirm;
			break;
		}
		builder.setMessage(getString(textId, DeviceModel.getDisplayName(requireContext())));
		builder.setPositiveButton(R.string.unlink, this::onUnlinkConfirmed);
		// Cancel only dismisses the dialog.
		builder.setNegativeButton(R.string.cancel, (d, w) -> d.dismiss());
		builder.create().show();
	}

	private void onUnlinkConfirmed(DialogInterface dialog, int which) {
		// Unlinking is left to MainActivity.UnlinkViewModel; this screen changes no state itself.
		MainActivity.UnlinkViewModel vm = new ViewModelProvider(requireActivity()).get(MainActivity.UnlinkViewModel.class);
		vm.unlink();
	}
}
