/*
 * Shows the store account screen: the signed-in email, a button that opens a change-password web
 * page, and a logout button. onCreateView inflates the layout inside the base class's toolbar
 * wrapper, then onViewCreated sets the title, fills in the email from ApiClient and wires both
 * buttons. Logout clears the ApiClient session, asks the activity-scoped AppCatalogViewModel to
 * load its apps again, and then pops this screen off the parent back stack.
 */
package com.dalvefen.companion.apps.store;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.BaseFragment;
import com.dalvefen.companion.connection.FragmentUtils;

public class AccountFragment extends BaseFragment {
    private void onChangePasswordClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://account.example/manage/ChangePassword"));
        // When no installed activity handles an https ACTION_VIEW intent, startActivity throws
        // ActivityNotFoundException; the catch turns that into a long toast instead of a crash.
        try {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.unable_to_open_browser, Toast.LENGTH_LONG).show();
        }
    }

    private void onLogoutClick(View v) {
        ApiClient.getInstance(requireContext()).logout();
        // The view model comes from the activity, so this is the same instance other screens in
        // that activity observe, and its reload runs only after logout() has returned.
        new ViewModelProvider(requireActivity()).get(AppCatalogViewModel.class)
            .loadApps();
        FragmentUtils.popBackStack(getParentFragmentManager());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        findToolbar(view).setTitle(R.string.app_store_account);

        TextView emailView = view.findViewById(R.id.email);
        // The email shown comes straight from the ApiClient singleton at view creation; it is not
        // refreshed while the screen stays open.
        emailView.setText(ApiClient.getInstance(requireContext()).getEmail());

        view.findViewById(R.id.btn_change_password)
            .setOnClickListener((View v) -> onChangePasswordClick(v));

        view.findViewById(R.id.logout_button)
            .setOnClickListener((View v) -> onLogoutClick(v));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return wrapWithToolbar(
            inflater.inflate(
                R.layout.fragment_app_store_settings,
                container,
                false
            ),
            container
        );
    }
}
