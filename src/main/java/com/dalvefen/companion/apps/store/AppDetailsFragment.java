/*
 * Shows one store app's details page from the AppInfo passed in the "app" argument. onCreate reads
 * that argument; onViewCreated binds the text fields, ties the install status view to the
 * activity-scoped AppsViewModel and starts background loads for the release notes and each
 * screenshot. Each worker thread posts its result to the main looper, where it is applied only
 * while the fragment still has a view. The icon loader talks to the fragment through the
 * IconTarget callbacks and is detached in onDestroyView when one was handed over.
 */
package com.dalvefen.companion.apps.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.dalvefen.companion.R;
import com.dalvefen.companion.appmanager.AppsViewModel;
import com.dalvefen.companion.apps.store.api.AppInfo;
import com.dalvefen.companion.apps.store.api.ReleaseNotesResponse;
import com.dalvefen.companion.connection.BaseFragment;

/**
 * One store app's page, for the app in the "app" argument: icon, name, company, install status,
 * screenshots, description and the release notes of the version it would install.
 */
public class AppDetailsFragment extends BaseFragment implements AppIconLoader.IconTarget {
    private AppInfo app;
    private ImageView iconView;
    private AppIconLoader loader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later step reads app, so the arguments must carry a parcelable AppInfo under
        // "app"; without it app is null at its first use in onViewCreated.
        app = requireArguments().getParcelable("app");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_details, container, false);
        return wrapWithToolbar(view, container);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        findToolbar(v).setTitle(app.getName());

        iconView = v.findViewById(R.id.app_icon);
        new AppIconLoader(requireContext(), app).attach(this);
        ((TextView) v.findViewById(R.id.app_name)).setText(app.getName());
        ((TextView) v.findViewById(R.id.company_name)).setText(app.getDeveloperCompanyName());
        ((TextView) v.findViewById(R.id.description)).setText(app.getDescription());

        AppInstallStatusView installStatusView = v.findViewById(R.id.app_install_status);
        AppsViewModel apps = new ViewModelProvider(requireActivity()).get(AppsViewModel.class);
        installStatusView.setInstalledAppsViewModel(apps);
        installStatusView.setApp(app);
        apps.getApps().observe(getViewLifecycleOwner(), appList -> installStatusView.refreshInstallStatus());
        apps.getInstallChanges().observe(getViewLifecycleOwner(), packageName -> {
            // A null package name counts as a change that may concern any app, so it refreshes
            // too; otherwise only a change to this app's package does.
            if (packageName == null || packageName.equals(app.getPackageName())) {
                installStatusView.refreshInstallStatus();
            }
        });

        loadReleaseNotes(v.findViewById(R.id.release_notes));
        LinearLayout screenshots = v.findViewById(R.id.screenshots);
        // Each URL gets its own download thread, so screenshots are appended in the order their
        // downloads finish, not in list order.
        for (String url : app.getScreenshots()) {
            loadScreenshot(screenshots, url);
        }
    }

    @Override
    public void onDestroyView() {
        // loader stays null until setLoader is called, so detaching happens only once a loader was
        // handed over.
        if (loader != null) {
            loader.detach();
        }
        super.onDestroyView();
    }

    /** The notes of the version an install would fetch: the latest one when the store names it. */
    private void loadReleaseNotes(TextView notesView) {
        // Taken on the main thread while the fragment is attached, since requireContext throws
        // once it is not; the worker thread keeps only the application context.
        final Context context = requireContext().getApplicationContext();
        // Example: with a latest version whose id is 42 the notes of version 42 are requested;
        // with no latest version the app's own version id is used.
        final long appVersionId = app.getLatestVersion() != null
                ? app.getLatestVersion().getAppVersionId() : app.getAppVersionId();
        new Thread(() -> {
            String notes = null;
            try {
                ReleaseNotesResponse response = ApiClient.getInstance(context).getReleaseNotes(appVersionId);
                // An unsuccessful operation result or any exception leaves notes null, so nothing
                // is shown.
                if (response.getOperationResult().isSuccess()) {
                    notes = response.getReleaseNotes();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            final String text = notes;
            new Handler(Looper.getMainLooper()).post(() -> {
                // getView() is null once the view is destroyed, so late results are dropped; empty
                // or missing notes leave the view's visibility unchanged.
                if (!TextUtils.isEmpty(text) && getView() != null) {
                    notesView.setText(text);
                    notesView.setVisibility(View.VISIBLE);
                }
            });
        }).start();
    }

    private void loadScreenshot(LinearLayout screenshots, String url) {
        final Context context = requireContext().getApplicationContext();
        new Thread(() -> {
            Bitmap bitmap = null;
            try {
                byte[] bytes = ApiClient.getInstance(context).downloadBytes(url);
                if (bytes != null) {
                    // decodeByteArray returns null for bytes it cannot decode, which, like a null
                    // download or an exception, adds no image.
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            final Bitmap image = bitmap;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (image != null && getView() != null) {
                    ImageView imageView = new ImageView(screenshots.getContext());
                    imageView.setAdjustViewBounds(true);
                    imageView.setImageBitmap(image);
                    screenshots.addView(imageView, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            });
        }).start();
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
