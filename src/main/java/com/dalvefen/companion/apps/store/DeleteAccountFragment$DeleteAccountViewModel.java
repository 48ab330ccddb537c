/*
 * Deletes the account on a new thread that the constructor starts, so the request begins as soon
 * as the view model is created. On success it clears the session and posts true, and posts false
 * when the request reports failure or throws IOException. postValue makes the result safe to
 * publish from that background thread.
 */
package com.dalvefen.companion.apps.store;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.io.IOException;

public class DeleteAccountFragment$DeleteAccountViewModel extends ViewModel {
    private final MutableLiveData<Boolean> deleteResult = new MutableLiveData<>();

    public DeleteAccountFragment$DeleteAccountViewModel(AppRepository appRepo, AccountSession session) {
        Thread thread = new Thread(() -> deleteAccount(appRepo, session));
        thread.start();
    }

    /** True once the account is deleted, false when the request failed. */
    public LiveData<Boolean> getDeleteResult() {
        return deleteResult;
    }

    private void deleteAccount(AppRepository appRepo, AccountSession session) {
        try {
            if (appRepo.deleteAccountRequest().isSuccess()) {
                // The session is cleared before true is posted, so observers reacting to the
                // result already see a signed-out session.
                session.clearSession();

                deleteResult.postValue(true);
            } else {
                deleteResult.postValue(false);
            }
        } catch (IOException e) {
            deleteResult.postValue(false);
        }
    }
}
