package com.dalvefen.companion.photos;

import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.dalvefen.companion.connection.IpConnection;
import com.dalvefen.companion.connection.P2PStateMachine;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * ExoPlayer DataSource that streams a video over IpConnection into a 10 MiB window. The window
 * covers file offsets bufferStart to bufferStart + bufferLength. A background thread fills it
 * while read() drains it from position.
 */
public final class BladeVideoDataSource implements DataSource {

    private static String TAG = "BladeVideoDataSource";
    private final FragmentActivity activity;
    private final int bufferCapacity;
    private final int minBuffer;
    private final byte[] buffer;

    private ArrayList<TransferListener> listeners = new ArrayList<>();
    private Thread readerThread;
    private boolean aborting = false;
    private DataSpec dataSpec;
    private String videoPath = null;

    private long length = 0;
    private long position = 0;
    private long bufferStart = 0;
    private int bufferLength = 0;
    private boolean fetching = false;
    private long fetchStart = 0;
    private long fetchEnd = 0;

    private IpConnection.Request ipLink;
    private String host;
    private int port;
    /**
     * Guards the window fields. Waiting and waking use the buffer array's monitor instead.
     */
    private final ReentrantLock lock = new ReentrantLock();

    private class FetchRunnable implements Runnable {

        private long offset;

        FetchRunnable(long offset) {
            this.offset = offset;
        }

        @Override
        public void run() {
            IpConnection.Response response;

            lock.lock();

            // Room for the next fetch is the already-consumed bytes plus the free tail. With
            // position - bufferStart = 3 MiB and bufferLength = 8 MiB, that is 3 + 2 = 5 MiB.
            int capacity = (int)(position - bufferStart) + (bufferCapacity - bufferLength);
            int size = (int)(length - offset);
            size = Math.min(capacity, size);
            fetchStart = offset;
            fetchEnd = fetchStart + size;
            Log.v(TAG, "fetching " + size + " bytes from server");
            lock.unlock();

            // Up to three attempts. NoRouteToHostException ends the loop at once by setting i to
            // 3.
            for (int i = 0; i < 3; i++ ) {
                try {
                    try (IpConnection connection = new IpConnection(activity, host, port)) {
                        String resource = "content://com.dalvefen.hud.gallery/photos/video?path=" + URLEncoder.encode(videoPath, "UTF-8") +
                                          "&start=" + offset;
                        if (size > 0) {
                            resource += "&length=" + size;
                        }
                        response = connection.get(resource);
                        if (response.getStatus() == 200) {
                            byte[] chunk = new byte[102400];
                            int bytesRead;

                            DataInputStream videoStream = new DataInputStream(response.getStream());
                            while (((bytesRead = videoStream.read(chunk)) > 0) && (!aborting)) {
                                lock.lock();
                                try {

                                    // Drops consumed bytes by shifting the unread part to the
                                    // front. With bufferStart 0, position 4 MiB and bufferLength 9
                                    // MiB, 5 MiB move down, bufferStart becomes 4 MiB and
                                    // bufferLength becomes 5 MiB. A position past the window, set
                                    // by a new open, drops all of it.
                                    int offset = (int) Math.min(position - bufferStart, bufferLength);
                                    if (offset > 0) {
                                        System.arraycopy(buffer, offset, buffer, 0, bufferLength - offset);
                                        bufferStart += offset;
                                        bufferLength -= offset;
                                    }
                                    // Copies at most the free space; bytes of this read beyond it
                                    // are not kept.
                                    int freeSpace = Math.min(bytesRead, bufferCapacity - bufferLength);
                                    System.arraycopy(chunk, 0, buffer, bufferLength, freeSpace);
                                    bufferLength += freeSpace;
                                    for (TransferListener listener:listeners) {
                                        listener.onBytesTransferred(BladeVideoDataSource.this, dataSpec, true, freeSpace);
                                    }
                                    if (bufferStart + bufferLength >= length) {
                                        for (TransferListener listener:listeners) {
                                            listener.onTransferEnd(BladeVideoDataSource.this, dataSpec, true);
                                        }
                                    }
                                    // Wakes a read() blocked in buffer.wait().
                                    synchronized (buffer) {
                                        buffer.notifyAll();
                                    }
                                } finally {
                                    lock.unlock();
                                }
                            }
                            // Any 200 response ends the attempts, whether the stream finished or
                            // aborting was set.
                            break;
                        } else {
                            Log.e(TAG, "Read Failure");
                        }
                    }
                } catch (NoRouteToHostException e) {
                    Log.e(TAG, "Aborting read: " + e.getMessage());
                    i = 3;
                } catch (Exception e) {
                    Log.e(TAG, "Error: " + e.getMessage());
                }
            }

            // The final notify lets a waiting read() see that no bytes arrived, and return -1.
            fetching = false;
            Log.v(TAG,"read thread done!");
            synchronized (buffer) {
                buffer.notifyAll();
            }
        }
    }

    /**
     * The buffer size is fixed. read() starts a refill once less than 2 MiB remains unread.
     */
    BladeVideoDataSource(FragmentActivity activity) {
        this.activity = activity;
        bufferCapacity = 10 * 1024 * 1024;
        minBuffer = 2 * 1024 * 1024;
        buffer = new byte[bufferCapacity];
    }

    /**
     * At most one reader thread runs; a call while fetching is ignored.
     */
    private boolean startFetch(long offset) {
        if (fetching) return false;

        fetching = true;
        FetchRunnable runnable = new FetchRunnable(offset);
        readerThread = new Thread(runnable);
        readerThread.start();
        return true;
    }

    /**
     * The fetch loop checks aborting between reads. join() waits for the thread to exit before the
     * caller resets the window. An interrupted caller does not wait: the fetch goes on, and later
     * fetches are not stopped.
     */
    private void abortRead() throws IOException {
        try {
            aborting = true;
            if ((readerThread != null) && (readerThread.isAlive()) ) {
                Log.v(TAG, "aborting Read");
                readerThread.interrupt();
                readerThread.join();
            }
            aborting = false;
        } catch (InterruptedException e) {
            aborting = false;
            throw new IOException(e);
        }
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        listeners.add(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        Log.v(TAG, "open: " + dataSpec.uri.toString() + " @ " + dataSpec.position + " len: " + dataSpec.length);
        this.dataSpec = dataSpec;
        // Host and port are taken from the current IP link on the first open, then reused.
        if (ipLink == null) {
            ipLink = P2PStateMachine.getInstance().getConnectionLiveData().getValue();
            if (ipLink == null) throw new IOException("No IP Link");
            host = ipLink.getAddress();
            port = ipLink.getPort();
        }
        if (videoPath == null) {
            videoPath = dataSpec.uri.toString().replaceFirst("^blade://","");
        }

        // The video size is looked up once per instance.
        if (length == 0) {
            PhotosViewModel viewModel = ViewModelProviders.of(activity).get(PhotosViewModel.class);
            length = viewModel.getSize(videoPath);
        }
        if (dataSpec.position > length) {
            throw new DataSourceException(0);
        }

        for (TransferListener listener:listeners) {
            listener.onTransferInitializing(this, dataSpec, true);
        }
        position = dataSpec.position;
        for (TransferListener listener:listeners) {
            listener.onTransferStart(this, dataSpec, true);
        }
        long set;

        // With length 1000, position 200 and length -1, open returns 800.
        if (dataSpec.length == -1) {
            set = length - dataSpec.position;
        } else {
            set = dataSpec.length;
        }
        return set;
    }

    @Override
    public int read(byte[] target, int offset, int readLength) throws IOException {
        if (position == length) {
            return -1;
        }

        lock.lock();
        try {
            // The window is reset when position falls before it, or past its end, unless the
            // window already reaches the end of the file.
            if ((position < bufferStart)
                    || ((position >= bufferStart + bufferLength) && (bufferStart + bufferLength != length))) {
                // Existing buffer contents are useless, load up a new buffer
                if (fetching) {
                    // A running fetch is kept if position falls inside its range where its next
                    // bytes go, at the end of the window: the bytes before the window are dropped,
                    // and a read past its end would find none to copy. The lock is released
                    // around abortRead because the fetch thread needs it to finish its chunk;
                    // holding it during join would deadlock.
                    if ((position < fetchStart) || (position > fetchEnd)
                            || (position != bufferStart + bufferLength)) {
                        lock.unlock();
                        abortRead();
                        lock.lock();
                        bufferStart = position;
                        bufferLength = 0;
                    }
                } else {
                    bufferStart = position;
                    bufferLength = 0;
                }
            }

            // if we don't have enough data in the buffer to copy read amount,
            // then wait until some arrives.
            int availBuffer = bufferLength - (int)(position - bufferStart);
            if ((availBuffer < readLength) && (bufferStart + bufferLength != length)) {
                boolean started = startFetch(bufferStart + bufferLength);

                try {
                    synchronized (buffer) {
                        // The lock is released inside the monitor before wait(), so the fetch
                        // thread can lock, copy and notify.
                        lock.unlock();
                        if (availBuffer < readLength) {
                            // A fetch started earlier may end, at the end of its range, without
                            // waking this read: then wait a while only, and ask again.
                            buffer.wait(started ? 0 : 500);
                            // An unchanged unread count after waking means the fetch ended without
                            // data.
                            if (bufferLength - (int) (position - bufferStart) == availBuffer) {
                                // No data arrived while waiting: end of input, unless the fetch
                                // that ended was not this read's
                                return started ? -1 : 0;
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // Interrupted while waiting: nothing read
                    Log.v(TAG, "Interrupt waiting for data");
                    return 0;
                }
            }
        } catch (IOException e) {
            // abortRead failed: the window was not reset, so it holds no bytes of this position
            throw e;
        } catch (Exception e) {
            // no-op
        } finally {
            // On the wait path the lock was already released, so unlock throws
            // IllegalMonitorStateException, which is ignored.
            try {
                lock.unlock();
            } catch (IllegalMonitorStateException e) {
                // no-op
            }
        }

        int result;
        lock.lock();
        int availBuffer = bufferLength - (int)(position - bufferStart);
        try {
            // This may return fewer bytes than requested.
            result = Math.min(readLength, availBuffer);
            System.arraycopy(buffer, (int) (position - bufferStart), target, offset, result);
            position += result;
        } finally {
            lock.unlock();
        }

        // Prefetch when the unread count measured before this copy is under 2 MiB, and the file is
        // not fully buffered.
        if ((availBuffer < minBuffer) && (bufferStart + bufferLength < length)) {
            if (!fetching) {
                Log.d(TAG,availBuffer + " < " + minBuffer + " : fetching more data...");
                startFetch(bufferStart + bufferLength);
            }
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        abortRead();
    }

    @Override
    public Uri getUri() {
        return dataSpec.uri;
    }

    @Override
    public Map getResponseHeaders() {
        return DataSource.super.getResponseHeaders();
    }


}
