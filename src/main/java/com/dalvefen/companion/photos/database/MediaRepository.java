/*
 * Keeps a local table of the media listed by the connected device in step with files on this
 * device, and serves thumbnails, exports and deletions from it. One shared instance wraps the
 * MediaDao. SyncTask drops rows whose files are gone, fetches the device's list over the current
 * P2P connection and inserts new rows. It downloads photos or video stills on a two-thread pool to
 * store 100x100 thumbnails, then removes rows the device no longer lists. startSync refuses
 * overlapping runs through a static flag that onPostExecute clears.
 */
package com.dalvefen.companion.photos.database;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PersistableBundle;
import android.util.Log;

import androidx.lifecycle.LiveData;

import app.device.connection.manager.AppManagerClient;
import app.device.connection.manager.AppManagerResultCallback;

import com.dalvefen.companion.connection.IpConnection;
import com.dalvefen.companion.connection.P2PStateMachine;
import com.dalvefen.companion.photos.MediaItem;
import com.dalvefen.companion.photos.PhotoFiles;
import com.dalvefen.companion.photos.VideoDownloadService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class MediaRepository {

  private static MediaRepository instance;
  private MediaDao dao;
  /**
   * Room LiveData over all rows, newest first, created once; its getValue() is null until Room has
   * run the query, which it does while the LiveData has an active observer.
   */
  private LiveData<List<MediaDatabaseItem>> items;

  /**
   * Set by startSync and cleared by onPostExecute, so a second startSync while a SyncTask is
   * running does nothing.
   */
  private static boolean syncRunning = false;

  static class SyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * Two worker threads, so at most two downloads run at once; the pool is shut down only after
     * the device's list has been processed.
     */
    private ExecutorService executor;
    /**
     * Held weakly so the task does not keep the context alive; doInBackground returns at once if
     * the context has been collected.
     */
    private final WeakReference<Context> contextRef;

    SyncTask(Context c) {
      executor = Executors.newFixedThreadPool(2);
      contextRef = new WeakReference<>(c);
    }

    @Override
    protected Void doInBackground(Void... voids) {
      Context c = contextRef.get();
      if (c == null) return null;

      MediaRepository repo = MediaRepository.getInstance(c);
      // A snapshot of the LiveData, not a fresh query; when it is null, the pruning loop is
      // skipped.
      List<MediaDatabaseItem> items = repo.getLiveItems().getValue();

      if (items != null) {
        for (MediaDatabaseItem item : items) {
          String local_file = item.getLocalFile();
          String cache_file = item.getCacheFile();

          boolean cacheFileExists = cache_file != null && new File(cache_file).isFile();
          // The local file must also be readable, while the cache file only has to be a regular
          // file.
          boolean localFileExists = local_file != null && isUsableFile(new File(local_file));

          // Example: a row with cache_file and local_file both null fails the third test and is
          // deleted; it is inserted again below with empty fields if the device still lists it.
          if ((cache_file != null && !cacheFileExists)
              || (local_file != null && !localFileExists)
              || (!cacheFileExists && !localFileExists)) {
            // if our database thinks the file is in cache, but we can't find it
            // we delete it here so that we'll try redownloading it from the
            // phone
            Log.d("MediaRepository", "no cache or local file, deleting");
            repo.deleteItem(item);
          }
        }
      }

      P2PStateMachine sm = P2PStateMachine.getInstance();
      if (sm == null) {
        Log.e("MediaRepository", "No P2P State Machine yet!");
        return null;
      }

      // The current connection supplies the address and port; with no connection nothing is
      // fetched and the run ends after pruning.
      IpConnection.Request req = sm.getConnectionLiveData().getValue();
      if (req != null) {
        List<MediaItem> photos = PhotoFiles.getPhotoList(c, req.getAddress(), req.getPort());
        if (photos != null) {
          Log.d("MediaRepository", "Got " + photos.size() + " media items");
          for (MediaItem item : photos) {
            // search for the photo in our database
            String path = item.getPath();
            MediaDatabaseItem row = repo.findItem(path);
            if (row == null) {
              // A new row starts with no thumbnail, no cache or local file and downloaded size 0,
              // so the check below queues its download.
              row = new MediaDatabaseItem(
                  path,
                  item.getDate(),
                  item.getDuration(),
                  item.getVideo(),
                  item.getSize(),
                  null,
                  null,
                  null,
                  0);
              repo.insertItem(row);
            }
            // row is reassigned above, so the lambda cannot capture it. This effectively final copy
            // is used instead.
            boolean isVideo = row.isVideo();

            // Rows that already have a thumbnail get no job, so later syncs download only the
            // items still lacking one.
            if (row.getThumbnail() == null) {
              executor.execute(() -> {
                try {
                  if (isVideo) {
                    // For a video only a still image is fetched; it is written as a JPEG at
                    // quality 70 into the cache directory, and that temp file is stored as
                    // cache_file beside a 100x100 thumbnail.
                    Bitmap bitmap = PhotoFiles.getBitmap(c, req.getAddress(), req.getPort(), path, 0, 640);
                    if (bitmap == null) {
                      return;
                    }
                    try {
                      File tempFile = File.createTempFile("photo", ".jpg", c.getCacheDir());
                      FileOutputStream out = new FileOutputStream(tempFile);
                      bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                      out.close();
                      Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, 100, 100);
                      ByteArrayOutputStream thumbStream = new ByteArrayOutputStream();
                      thumbnail.compress(Bitmap.CompressFormat.JPEG, 70, thumbStream);
                      repo.saveThumbnail(path, thumbStream.toByteArray(), tempFile.getAbsolutePath());
                    } catch (Exception e) {
                      Log.e("MediaRepository", "Failed to get video thumbnail", e);
                    }
                  } else {
                    // find a file name that is not taken yet
                    String prefix = "";
                    int index = 0;
                    File photoFile;
                    // Example: if photo.jpg is already a usable file, the loop tries (1)photo.jpg,
                    // then (2)photo.jpg, and stops at the first name with no usable file.
                    while (true) {
                      photoFile = new File(c.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                          prefix + new File(path).getName());
                      if (!isUsableFile(photoFile)) {
                        break;
                      }
                      index++;
                      prefix = "(" + index + ")";
                    }
                    // Photos land in the app's external pictures directory, and that path is
                    // stored as cache_file along with the thumbnail.
                    FileOutputStream out = new FileOutputStream(photoFile);
                    if (!PhotoFiles.getPhoto(c, req.getAddress(), req.getPort(), path, out)) {
                      Log.e("MediaRepository", "Failed to fetch photo");
                      // getPhoto closes the stream only after a complete copy. The partial file is
                      // deleted, so the next sync takes the same name again.
                      out.close();
                      photoFile.delete();
                      return;
                    }
                    // decodeFile gives null for data it cannot decode, and the thumbnail is then
                    // null too; the file is dropped and the row keeps no thumbnail, so it is
                    // queued again on the next sync.
                    Bitmap thumbnail = ThumbnailUtils.extractThumbnail(
                        BitmapFactory.decodeFile(photoFile.getAbsolutePath()), 100, 100);
                    if (thumbnail == null) {
                      Log.e("MediaRepository", "Bad Image! path: " + path + " file: " + photoFile.getAbsolutePath());
                      photoFile.delete();
                      return;
                    }
                    ByteArrayOutputStream thumbStream = new ByteArrayOutputStream();
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, thumbStream);
                    repo.saveThumbnail(path, thumbStream.toByteArray(), photoFile.getAbsolutePath());
                  }
                } catch (IOException e) {
                  e.printStackTrace();
                }
              });
            }
          }

          // Also traverse thru database and remove if not still there
          List<MediaDatabaseItem> items_to_remove = repo.getLiveItems().getValue();
          if (items_to_remove != null) {
            for (MediaDatabaseItem item : items_to_remove) {
              boolean found = false;
              String path = item.getPath();
              // Linear scan of the device list for each row: n rows against m listed items cost up
              // to n times m path comparisons.
              for (MediaItem media_item : photos) {
                if (media_item.getPath().equals(path)) {
                  found = true;
                  break;
                }
              }
              if (!found) {
                Log.d("MediaRepository", "removing " + path + " from database");
                repo.deleteItem(item);
              }
            }
          }

          Log.v("MediaRepository", "waiting for download to finish");
          // shutdown lets queued downloads finish but accepts no new ones; awaitTermination then
          // blocks this background thread for up to 10 minutes.
          executor.shutdown();
          try {
            executor.awaitTermination(10, TimeUnit.MINUTES);
          } catch (InterruptedException e) {
            Log.e("MediaRepository", "timeout waiting for all photos to download");
          }
          Log.v("MediaRepository", "download to finished");
        }
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);
      // Runs on the main thread after doInBackground returns, by whichever return it took, so the
      // flag is cleared even when nothing was fetched.
      syncRunning = false;
      // The machine that took the 25 takes the 26; without one there is nothing to tell.
      P2PStateMachine machine = P2PStateMachine.getInstance();
      if (machine != null) {
        machine.sendWhenStarted(P2PStateMachine.EVENT_DOWNLOAD_FINISHED);
      }
    }
  }

  /**
   * Carries the bitmap from loadBitmap's thread back to getThumbnail, and is also the monitor both
   * threads synchronize on for wait and notify.
   */
  private class BitmapHolder {
    Bitmap bitmap;
  }

  private MediaRepository(Context c) {
    MediaDatabase db = MediaDatabase.getInstance(c);
    dao = db.mediaDao();
    items = dao.getAllLive();
  }

  private void insertItem(MediaDatabaseItem item) {
    dao.insert(item);
  }

  private MediaDatabaseItem findItem(String path) {
    return dao.getByPath(path);
  }

  /**
   * The first Context passed builds the database and DAO; later calls return the same instance and
   * ignore their argument.
   */
  public static MediaRepository getInstance(Context c) {
    if (instance == null) {
      instance = new MediaRepository(c);
    }
    return instance;
  }

  private void deleteItem(MediaDatabaseItem item) {
    dao.delete(item);
  }

  /**
   * False for null, a missing path, a directory or an unreadable file.
   */
  private static boolean isUsableFile(File file) {
    return file != null && file.isFile() && file.canRead();
  }

  public interface CopyCallback {
    enum CopyResult {
      SUCCESS,
      FAILURE_FILE_NOT_FOUND,
      FAILURE_COPY_ERROR,
      TRANSFERRING
    }

    void onResult(CopyResult result);
  }

  private void exportToDcim(String path, CopyCallback cb, Context c) {

    // The row is looked up first; an unknown path is reported as FAILURE_FILE_NOT_FOUND before
    // anything on disk changes.
    MediaDatabaseItem item = findItem(path);
    if (item == null) {
      cb.onResult(CopyCallback.CopyResult.FAILURE_FILE_NOT_FOUND);
      return;
    }

    String name = new File(path).getName();

    // The destination keeps the file's name under DCIM/Blade in public storage; the folder is
    // created when absent.
    File dstFile =
        new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    .getAbsolutePath()
                + "/Blade",
            name);
    File dstDir = dstFile.getParentFile();

    if (!dstDir.exists() && !dstDir.mkdirs()) {
      Log.e("MediaRepository", "Failed to create DCIM dir");
      cb.onResult(CopyCallback.CopyResult.FAILURE_COPY_ERROR);
      return;
    }

    if (item.isVideo()) {
      // videos we want to download from the phone, not rename cache
      dao.updateDownloadedSize(path, 1L); // update downloaded size to non-zero here before download

      PersistableBundle bundle = new PersistableBundle();
      bundle.putString("path", path);
      bundle.putString("local_file", dstFile.getAbsolutePath());
      // The job id is path.hashCode(), so scheduling the same path again replaces its pending job;
      // the extras give the service the path and the destination file.
      JobInfo job = new JobInfo.Builder(
              path.hashCode(),
              new ComponentName(c, VideoDownloadService.class)
          ).setExtras(bundle)
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
          .build();
      JobScheduler scheduler = (JobScheduler)c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      scheduler.schedule(job);
    } else {
      String cache_filename = item.getCacheFile();
      if (cache_filename == null) {
        // we don't have the file at all!
        Log.e("MediaRepository", "No cache file for: " + path);
        cb.onResult(CopyCallback.CopyResult.FAILURE_FILE_NOT_FOUND);
        return;
      }
      File cache_file = new File(cache_filename);

      if (cache_file.isFile()) {
        // On a successful move the row stops pointing at the cache, records the new local file and
        // sets the downloaded size to the full size, so cleanPartialDownloads leaves it alone.
        if (cache_file.renameTo(dstFile)) {
          dao.updateCacheFile(path, null);
          dao.updateLocalFile(path, dstFile.getAbsolutePath());
          dao.updateDownloadedSize(path, item.getSize());
          MediaScannerConnection.scanFile(
              c, new String[] {dstFile.getAbsolutePath()}, null, null);
          cb.onResult(CopyCallback.CopyResult.SUCCESS);
        } else {
          Log.e("MediaRepository", "File move failed");
          cb.onResult(CopyCallback.CopyResult.FAILURE_COPY_ERROR);
        }
      } else {
        Log.e("MediaRepository", item.getPath() + " Doesn't exist in cache!");
        cb.onResult(CopyCallback.CopyResult.FAILURE_FILE_NOT_FOUND);
      }
    }
  }

  /**
   * Checks cache_file first; when a cache path is recorded, local_file is not consulted in this
   * call, and a missing cache file only clears cache_file so that a later call falls through to
   * local_file.
   */
  private void loadBitmap(String path, BitmapHolder holder) {

    String cachePath = dao.getCacheFile(path);
    String localPath = dao.getLocalFile(path);
    File cache = null;
    File local = null;
    if ((cachePath != null) && (!cachePath.isEmpty())) {
      cache = new File(cachePath);
      if (cache.exists()) {
        // Each exit sets the bitmap and calls notifyAll while holding the holder's lock, which is
        // what wakes getThumbnail.
        synchronized (holder) {
          holder.bitmap = BitmapFactory.decodeFile(cache.getAbsolutePath());
          holder.notifyAll();
        }
        return;
      }
      dao.updateCacheFile(path, null);
    } else if ((localPath != null) && (!localPath.isEmpty())) {
      local = new File(localPath);
      if (isUsableFile(local)) {
        synchronized (holder) {
          holder.bitmap = BitmapFactory.decodeFile(local.getAbsolutePath());
          holder.notifyAll();
        }
        return;
      }
      dao.updateLocalFile(path, null);
    }

    // No usable file was found, so a null bitmap is still delivered and the waiting caller
    // returns.
    synchronized (holder) {
      holder.bitmap = null;
      holder.notifyAll();
    }
    // and finally give up
  }

  private void saveThumbnail(String path, byte[] sizedThumbnail, String temp_file) {
    dao.updateThumbnail(path, sizedThumbnail, temp_file);
  }

  /**
   * AsyncTask.execute must be called on the main thread; the flag is reset only in onPostExecute.
   */
  public void startSync(Context c) {
    if (!syncRunning) {
      syncRunning = true;
      P2PStateMachine.createInstance((Application) c.getApplicationContext())
          .sendWhenStarted(P2PStateMachine.EVENT_DOWNLOAD_STARTED);
      SyncTask task = new SyncTask(c);
      task.execute();
    }
  }

  /**
   * Starts a new thread per call, so exportToDcim's database and file work stays off the caller's
   * thread and the callback runs on that new thread.
   */
  public void exportAsync(Context c, String path, CopyCallback cb) {
    new Thread(() -> exportToDcim(path, cb, c)).start();
  }

  /**
   * Deletes only cache files, leaving local files in place, then empties the table; an empty table
   * returns before deleteAll.
   */
  public void clearCache() {

    List<MediaDatabaseItem> items = dao.getAll();
    if (items.isEmpty()) {
      return;
    }

    for (MediaDatabaseItem item : items) {
      String cache_temp_file = item.getCacheFile();
      if ((cache_temp_file != null) && (!cache_temp_file.isEmpty())) {
        File temp = new File(cache_temp_file);
        temp.delete();
      }
    }

    // delete all items
    dao.deleteAll();
  }

  public void deleteOnDevice(Context c, String path) {
    // Asks the device, over the client's current session, to delete the file at path; nothing
    // local changes until the result arrives.
    Intent intent = new Intent("com.dalvefen.hud.gallery.DELETE_PHOTO");
    intent.putExtra("path", path);
    AppManagerClient client = AppManagerClient.getInstance(c);
    client.sendRequest(
        client.getSession(),
        intent,
        new AppManagerResultCallback() {
          private void removeItem(String path, Context c) {
            MediaDatabaseItem item = dao.getByPath(path);
            if (item != null) {

              if (item.getCacheFile() != null) {
                File temp = new File(item.getCacheFile());
                if (temp.isFile()) {
                  temp.delete();
                  // remove data from media index
                  MediaScannerConnection.scanFile(
                      c, new String[] {temp.getAbsolutePath()}, null, null);
                }
              }
              if (item.getLocalFile() != null) {
                File local = new File(item.getLocalFile());
                if (isUsableFile(local)) {
                  local.delete();
                  // remove data from media index
                  MediaScannerConnection.scanFile(
                      c, new String[] {local.getAbsolutePath()}, null, null);
                }
              }

              // now remove the item from the database
              dao.delete(item);
            }
          }

          @Override
          public void onResult(Context c, Intent intent) {
            // Files and the row are removed on a new thread rather than in the callback, and only
            // when the device reports that it deleted the file.
            if (getResultCode() == 1) {
              new Thread(() -> removeItem(path, c)).start();
            }
          }
        });
  }

  public LiveData<List<MediaDatabaseItem>> getLiveItems() {
    return items;
  }

  /**
   * Blocks the calling thread until loadBitmap delivers; an interrupt ends the wait early and
   * returns whatever bitmap was set, possibly null.
   */
  public Bitmap getThumbnail(String path) {
    BitmapHolder holder = new BitmapHolder();

    synchronized (holder) {
      // start the loader while holding the lock so its notify cannot come before the wait
      new Thread(() -> loadBitmap(path, holder)).start();
      try {
        holder.wait();
      } catch (InterruptedException e) {
        /// do nothing
      }
    }

    return holder.bitmap;
  }

  public void cleanPartialDownloads() {
    try {
      for (MediaDatabaseItem item : dao.getAll()) {
        // Example: a size of 1000 with downloaded 1, as exportToDcim marks a video before its job
        // runs, counts as partial and is reset to 0 with its local file deleted; downloaded 0 or
        // 1000 is left alone.
        if ((item.getDownloadedSize() > 0) && (item.getDownloadedSize() < item.getSize())) {
          dao.updateDownloadedSize(item.getPath(), 0L);
          String localFile = item.getLocalFile();
          if ((localFile != null) && !localFile.isEmpty()) {
            (new File(localFile)).delete();
          }
          dao.updateLocalFile(item.getPath(), null);
        }
      }
    } catch (Exception e) {
      Log.e("MediaRepository", "Error cleaning partial downloads: ", e);
    }
  }

  public void markDownloaded(String path, String localFile, long fileSize) {
    // The downloaded size is always recorded, then the row is read again to compare it with the
    // expected size.
    dao.updateDownloadedSize(path, fileSize);
    MediaDatabaseItem item = dao.getByPath(path);
    // Example: size 1000 and fileSize 1000 set local_file and clear cache_file; fileSize 600
    // leaves only downloaded 600, which cleanPartialDownloads later treats as partial.
    if (item != null && item.getSize() == fileSize) {
      dao.updateLocalFile(path, localFile);
      dao.updateCacheFile(path, null);
    }
  }
}
