package viewmodel;

import adb.ErrorMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the mirror screen shows: whether it is still connecting, and the messages not yet shown.
 */
public class VuzixViewState {

    private final boolean loading;
    private final List<ErrorMessage> errors;

    VuzixViewState(boolean loading, List<ErrorMessage> errors) {
        this.loading = loading;
        this.errors = Collections.unmodifiableList(new ArrayList<>(errors));
    }

    public boolean isLoading() {
        return loading;
    }

    public List<ErrorMessage> getErrors() {
        return errors;
    }
}
