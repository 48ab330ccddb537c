/*
 * Creates a new BladeVideoDataSource on each call, all sharing one activity, so each source gets
 * its own 10 MiB buffer and fetch thread.
 */
package com.dalvefen.companion.photos;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.upstream.DataSource;

public class BladeVideoDataSourceFactory implements DataSource.Factory {
    private final FragmentActivity activity;

    BladeVideoDataSourceFactory(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public DataSource createDataSource() {
        return new BladeVideoDataSource(activity);
    }
}
