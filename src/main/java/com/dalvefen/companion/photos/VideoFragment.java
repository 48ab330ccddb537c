package com.dalvefen.companion.photos;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.BasePlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.dalvefen.companion.CompanionApp;
import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.IpConnection;
import com.dalvefen.companion.connection.P2PStateMachine;

public class VideoFragment extends Fragment {
    private SimpleExoPlayer player;
    private Uri videoUri;

    private String path;
    private ViewGroup videoLayout;
    private ViewGroup thumbnailLayout;
    private View progressView;
    private View loadingTextView;
    private TextView noWifiWarningTop;
    private TextView noWifiWarningBottom;

    private PhotosViewModel viewModel;
    private DataSource.Factory dataSourceFactory;
    /**
     * Becomes true only when a stream is actually prepared while online and visible, and drops
     * back to false on going offline; it guards against preparing the same stream twice.
     */
    private boolean connected = false;
    /**
     * Mirrors the last visibility hint, so that connection changes do not start loading on a page
     * the user cannot see.
     */
    private boolean userVisible = false;

    private void onIpStatusChanged(IpConnection.Request ipStatus) {
        Log.d("VideoFragment", "ipStatusChange: " + ipStatus);
        // A missing IP request counts as offline.
        if (ipStatus == null) {
            setConnectionStatus(false);
        } else {
            setConnectionStatus(ipStatus.isConnected());
        }
    }

    private void onConnectionStateChanged(CompanionApp.LinkState linkState) {
        // This handler can only force the offline state; coming back online is signalled only
        // through the IP status.
        if (linkState != CompanionApp.LinkState.CONNECTED) {
            setConnectionStatus(false);
        }
    }

    /**
     * Going online while connected is already true changes nothing. Going offline always resets
     * the warnings, the spinner, the thumbnail and playback.
     */
    private void setConnectionStatus(boolean nowOnline) {
        Log.d("VideoFragment", "toggleIPConnectionStatus: prev: " + connected + " connected: " + nowOnline);
        if (nowOnline) {
            if (!connected) {
                noWifiWarningTop.setVisibility(View.GONE);
                noWifiWarningBottom.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
                loadingTextView.setVisibility(View.VISIBLE);

                // If the fragment is online but not visible, connected stays false, so a later
                // call with true, for example from setUserVisibleHint, still prepares the stream.
                if (player != null && userVisible) {
                    ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri);
                    player.prepare(videoSource);
                    connected = true;
                }
            }
        } else {
            noWifiWarningTop.setVisibility(View.VISIBLE);
            noWifiWarningBottom.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            loadingTextView.setVisibility(View.GONE);
            // Falls back to the thumbnail, because the player listener only ever turns the video
            // on.
            videoLayout.setVisibility(View.GONE);
            thumbnailLayout.setVisibility(View.VISIBLE);
            // Copied to a local variable before the null check so that both use the same
            // reference.
            SimpleExoPlayer p = player;
            if (p != null) {
                p.setPlayWhenReady(false);
            }
            connected = false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;

        Context ctx = getContext();

        SimpleExoPlayer p = player;
        // Does nothing before onCreateView has built the player or after onDetach has cleared it.
        if (p != null && ctx != null) {
            if (!userVisible) {
                p.setPlayWhenReady(false);
            } else {
                // A downloaded file is prepared again at once, with no connection check, because
                // it needs no network.
                if (viewModel.isDownloaded(path)) {
                    noWifiWarningTop.setVisibility(View.GONE);
                    noWifiWarningBottom.setVisibility(View.GONE);
                    progressView.setVisibility(View.VISIBLE);
                    loadingTextView.setVisibility(View.VISIBLE);
                    if (player != null) {
                        ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri);
                        player.prepare(videoSource);
                    }
                } else {
                    // Read the current IP connection state
                    IpConnection.Request req = P2PStateMachine.getInstance().getConnectionLiveData().getValue();
                    if (req != null) {
                        setConnectionStatus(req.isConnected());
                    } else {
                        setConnectionStatus(false);
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the player without releasing it; setUserVisibleHint or a connection change
        // prepares it again later.
        BasePlayer p = player;
        if (p != null) {
            p.stop();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        Context ctx = getContext();
        // Each missing prerequisite makes this return no view at all, and nothing is set up.
        if (ctx == null) {
            Log.e("VideoFragment", "no context!");
            return null;
        }
        Activity activity = getActivity();
        if (activity == null) {
            Log.e("VideoFragment", "no activity!");
            return null;
        }

        Bundle args = getArguments();
        if (args == null) {
            Log.e("VideoFragment", "invalid arguments");
            return null;
        }
        path = args.getString("path");
        if (path == null) {
            Log.e("VideoFragment", "invalid arguments");
            return null;
        }

        // Scoped to the activity, so this fragment shares a PhotosViewModel with everything else
        // in that activity.
        viewModel = ViewModelProviders.of(getActivity()).get(PhotosViewModel.class);

        View view = inflater.inflate(R.layout.photo_viewer_video_item, container, false);
        videoLayout = view.findViewById(R.id.videoLayout);
        // Each item starts with the thumbnail shown and the video hidden, until the player reports
        // it is ready.
        videoLayout.setVisibility(View.GONE);
        thumbnailLayout = view.findViewById(R.id.thumbnailLayout);
        thumbnailLayout.setVisibility(View.VISIBLE);
        ImageView thumbnail = view.findViewById(R.id.thumbnail);
        thumbnail.setImageBitmap(viewModel.getThumbnail(path));

        noWifiWarningTop = view.findViewById(R.id.no_wifi_warning_top);
        noWifiWarningBottom = view.findViewById(R.id.no_wifi_warning_bottom);
        progressView = view.findViewById(R.id.progress);
        loadingTextView = view.findViewById(R.id.loading_text);

        player = new SimpleExoPlayer.Builder(ctx).build();
        PlayerView playerView = view.findViewById(R.id.video_view);
        playerView.setPlayer(player);
        // The built-in controller is turned off; a separate PlayerControlView drives the same
        // player, and a timeout of zero keeps it shown.
        playerView.setUseController(false);
        PlayerControlView controller = view.findViewById(R.id.video_control_view);
        controller.setPlayer(player);
        controller.setShowTimeoutMs(0);
        playerView.setControllerShowTimeoutMs(-1);
        playerView.setControllerHideOnTouch(false);

        String localFile = viewModel.getLocalPath(path);
        if (viewModel.isDownloaded(path)) {
            // Already downloaded
            dataSourceFactory = new DefaultDataSourceFactory(ctx,
                    Util.getUserAgent(ctx, "com.dalvefen.companion"));
            videoUri = Uri.parse("file://" + localFile);

            noWifiWarningTop.setVisibility(View.GONE);
            noWifiWarningBottom.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            loadingTextView.setVisibility(View.VISIBLE);
            if (player != null) {
                ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri);
                player.prepare(videoSource);
            }
        } else {
            // Not downloaded: stream through the blade:// data source
            dataSourceFactory = new BladeVideoDataSourceFactory(getActivity());
            videoUri = Uri.parse("blade://" + path);

            // Applies the current link and IP state at once, so that the warnings or the spinner
            // are correct before the view is returned.
            CompanionApp.LinkState linkState = ((CompanionApp) activity.getApplication()).getLinkState().getValue();
            onConnectionStateChanged(linkState);
            IpConnection.Request ipState = P2PStateMachine.getInstance().getConnectionLiveData().getValue();
            onIpStatusChanged(ipState);

            ((CompanionApp) activity.getApplication()).getLinkState().observe(getViewLifecycleOwner(), this::onConnectionStateChanged);
            P2PStateMachine.getInstance().getConnectionLiveData().observe(getViewLifecycleOwner(), this::onIpStatusChanged);
        }

        player.addListener(new Player.EventListener() {

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Swap the thumbnail for the video once playback is ready
                if (playbackState == SimpleExoPlayer.STATE_READY) {
                    videoLayout.setVisibility(View.VISIBLE);
                    thumbnailLayout.setVisibility(View.GONE);
                }
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        SimpleExoPlayer p = player;
        if (p != null) {
            p.release();
            // Cleared after release, so that later visibility or stop callbacks skip the released
            // player.
            player = null;
        }
    }

}
