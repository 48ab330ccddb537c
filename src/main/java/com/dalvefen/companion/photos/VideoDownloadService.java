/*
 * Runs a scheduled job that copies one video from the connected device over the current IP link
 * into a local file. The job's extras must carry path, the file on the device, and local_file, the
 * destination. onStartJob hands the JobParameters to DownloadTask. Its onPreExecute signals the
 * start to P2PStateMachine, doInBackground streams the file while recording progress in
 * MediaRepository, and onPostExecute ends the job, has the media scanner index the file and
 * signals completion.
 */
package com.dalvefen.companion.photos;

import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.util.Log;

import com.dalvefen.companion.connection.IpConnection;
import com.dalvefen.companion.connection.P2PStateMachine;
import com.dalvefen.companion.photos.database.MediaRepository;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

public class VideoDownloadService extends JobService {

    /**
     * Kept so that onStopJob can cancel the running download.
     */
    private DownloadTask downloadTask;

    @Override
    public boolean onStartJob(JobParameters params) {
        downloadTask = new DownloadTask(this);
        downloadTask.execute(params);
        // Returning true tells the scheduler that work continues on another thread; the job stays
        // active until onPostExecute calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (downloadTask != null) {
            // cancel(true) interrupts the background thread, and returning false asks the
            // scheduler not to reschedule the job.
            downloadTask.cancel(true);
        }
        return false;
    }

    private static class DownloadTask extends AsyncTask<JobParameters, Void, JobParameters> {

        /**
         * A weak reference lets the service be collected while the task is still running; each
         * step checks for null and stops if the service is gone.
         */
        private final WeakReference<JobService> serviceRef;

        DownloadTask(JobService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            JobService service = serviceRef.get();
            if (service == null) {
                Log.e("VideoDownloadService", "no service!");
                return;
            }
            P2PStateMachine sm = P2PStateMachine.createInstance((Application) service.getApplicationContext());
            // download started
            sm.sendWhenStarted(P2PStateMachine.EVENT_DOWNLOAD_STARTED);
        }

        @Override
        protected JobParameters doInBackground(JobParameters... params) {
            String path = params[0].getExtras().getString("path");
            String localFile = params[0].getExtras().getString("local_file");
            if (path == null || path.isEmpty()) {
                Log.e("VideoDownloadService", "no path specified");
                // Every early exit still returns the parameters, so onPostExecute can finish the
                // job rather than leave it open.
                return params[0];
            }

            if (localFile == null || localFile.isEmpty()) {
                Log.e("VideoDownloadService", "no local_file specified");
                return params[0];
            }

            JobService service = serviceRef.get();
            if (service == null) {
                Log.e("VideoDownloadService", "no service!");
                return params[0];
            }
            Context context = service.getApplicationContext();

            // The current link comes from the state machine's LiveData. A null value means no
            // connection is up, and the job ends without downloading.
            IpConnection.Request request = P2PStateMachine.getInstance().getConnectionLiveData().getValue();
            if (request == null) {
                Log.e("VideoDownloadService", "no wifi link!");
                return params[0];
            }
            MediaRepository repository = MediaRepository.getInstance(context);
            // try-with-resources closes the connection on success and on failure alike.
            try (IpConnection conn = new IpConnection(context, request.getAddress(), request.getPort())) {
                IpConnection.Response response = conn.get("content://com.dalvefen.hud.gallery/photos/photo?path=" + URLEncoder.encode(path, "UTF-8"));
                // Only a 200 reply is downloaded; any other status ends the job without touching
                // the repository or the local file.
                if (response.getStatus() == 200) {
                    File localVideo = new File(localFile);
                    boolean created = false;
                    try {
                        // createNewFile returns false when the file already exists, so an existing
                        // destination is never overwritten and nothing is downloaded.
                        created = localVideo.createNewFile();
                    } catch (Exception e) {
                        Log.e("VideoDownloadService", "Failed to create local video file: ", e);
                    }
                    if (created) {
                        // Closed on a failed read too, before the partial file is deleted below.
                        try (OutputStream os = new FileOutputStream(localVideo)) {
                            byte[] buffer = new byte[64*1024];
                            DataInputStream is = new DataInputStream(response.getStream());
                            long progress = 0;
                            int bytesRead = 0;
                            int chunks = 0;
                            // chunks starts at 0, so the first chunk is reported at once, then every
                            // tenth. With full 64 KiB reads that is about every 640 KiB; short reads
                            // make the interval smaller.
                            while ((bytesRead = is.read(buffer)) > 0) {
                                os.write(buffer, 0, bytesRead);
                                progress += bytesRead;
                                // report progress every 10 chunks
                                if (chunks % 10 == 0) {
                                    repository.markDownloaded(path, localFile, progress);
                                }
                                chunks++;
                            }
                            // This final report leaves the full byte count in the repository even
                            // when the last chunks fell between periodic reports. For example, 25
                            // chunks are reported after chunks 0, 10 and 20, and then here.
                            repository.markDownloaded(path, localFile, progress);
                            is.close();
                        }
                    } else {
                        Log.e("VideoDownloadService", "Failed to create local video file");
                    }
                }
            } catch (Exception e) {
                Log.e("VideoDownloadService", "Error: ", e);
                // On any failure the repository entry is reset to no local file and zero progress,
                // and the local file is deleted so that no partial copy is left behind.
                repository.markDownloaded(path, null, 0);
                try {
                    File f = new File(localFile);
                    f.delete();
                } catch (Exception e2) {
                    Log.e("VideoDownloadService", "failed to delete partial download: " + localFile, e2);
                }
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(JobParameters params) {
            JobService service = serviceRef.get();
            if (service == null) {
                Log.e("VideoDownloadService", "no service!");
                return;
            }
            // false means the job is not rescheduled, whatever the outcome.
            service.jobFinished(params, false);
            Context context = service.getApplicationContext();
            // Scanning makes the new file visible to other apps through the media store.
            MediaScannerConnection.scanFile(context,new String[]{ params.getExtras().getString("local_file") }, null, null);
            P2PStateMachine sm = P2PStateMachine.createInstance((Application)context);
            // download finished
            sm.sendWhenStarted(P2PStateMachine.EVENT_DOWNLOAD_FINISHED);
        }
    }
}
