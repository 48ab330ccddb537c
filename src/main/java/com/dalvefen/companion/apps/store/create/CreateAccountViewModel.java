/*
 * Holds the sign-up values shared by the step fragments and runs the registration call. Fragments
 * write fields through the setters and read them back as they resume. createAccount sets loading,
 * builds a request from the fields on a background thread, and posts an AccountResult back on the
 * main thread to the LiveData the activity observes. clearResult resets both LiveData values after
 * a failed attempt.
 */
package com.dalvefen.companion.apps.store.create;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dalvefen.companion.R;
import com.dalvefen.companion.apps.store.ApiClient;
import com.dalvefen.companion.apps.store.api.RegistrationRequest;

import java.io.IOException;

public class CreateAccountViewModel
    extends AndroidViewModel {

    /**
     * Outcome of one registration attempt: either success, or failure carrying the string resource
     * id of the message to show.
     */
    static class AccountResult {

        boolean success;
        int errorMessageRes;

        AccountResult() {
            // Success stores 0 as the message id. The activity reads errorMessageRes only when
            // success is false.
            this(true, 0);
        }

        AccountResult(@StringRes int errorMessageRes) {
            this(false, errorMessageRes);
        }

        AccountResult(boolean success, @StringRes int errorMessageRes) {
            this.success = success;
            this.errorMessageRes = errorMessageRes;
        }
    }

    private String firstName, lastName, email, company, phone, password;
    private MutableLiveData<Boolean> loading = new MutableLiveData<>();
    private MutableLiveData<AccountResult> result = new MutableLiveData<>();

    public CreateAccountViewModel(@NonNull Application application) {
        super(application);
    }

    String getCompany() {
        return company;
    }

    String getEmail() {
        return email;
    }

    String getFirstName() {
        return firstName;
    }

    /**
     * String concatenation prints unset names as "null", so two unset names give "null null".
     */
    String getFullName() {
        return getFirstName() + " " + getLastName();
    }

    String getLastName() {
        return lastName;
    }

    LiveData<Boolean> getLoading() {
        return loading;
    }

    String getPassword() {
        return password;
    }

    String getPhone() {
        return phone;
    }

    LiveData<AccountResult> getResult() {
        return result;
    }

    /**
     * Company is not checked. Fragments store trimmed text, so an empty string counts as present;
     * only fields that were never set are null.
     */
    boolean hasMissingFields() {
        return getFirstName() == null ||
                getLastName() == null ||
                getEmail() == null ||
                getPhone() == null ||
                getPassword() == null;
    }

    @SuppressLint("StaticFieldLeak")
    void createAccount() {
        // Only clearResult sets loading back to false, so after a success it stays true while the
        // activity finishes.
        loading.setValue(true);
        new AsyncTask<Void, Void, AccountResult>() {
            @Override
            protected AccountResult doInBackground(Void... voids) {
                RegistrationRequest request = new RegistrationRequest(
                        getFirstName(),
                        getLastName(),
                        getEmail(),
                        getCompany(),
                        getPhone(),
                        getPassword());

                try {
                    // A response whose operation result is not a success maps to the generic error
                    // message. An IOException from the call maps to the network error message.
                    if (ApiClient.getInstance(getApplication()).registerDevice(request).getOperationResult().isSuccess()) {
                        return new AccountResult();
                    }
                    return new AccountResult(R.string.account_error_message);

                } catch (IOException e) {
                    return new AccountResult(R.string.account_error_network_message);
                }
            }

            @Override
            protected void onPostExecute(AccountResult result) {
                // onPostExecute runs on the main thread, so setValue is allowed here. The
                // qualified this reaches the field because the parameter has the same name.
                CreateAccountViewModel.this.result.setValue(result);
            }
        }.execute();
    }

    void clearResult() {
        loading.setValue(false);
        result.setValue(null);
    }

    void setCompany(String company) {
        this.company = company;
    }

    void setEmail(String email) {
        this.email = email;
    }

    void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    void setLastName(String lastName) {
        this.lastName = lastName;
    }

    void setPassword(String password) {
        this.password = password;
    }

    void setPhone(String phone) {
        this.phone = phone;
    }
}
