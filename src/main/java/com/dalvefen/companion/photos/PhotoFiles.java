/*
 * Each helper opens its own IpConnection to the given host and port, sends one request for a
 * gallery or files content URI, and acts only on status 200. Response bodies that are read come in
 * chunks of up to 16 KiB until end of stream, then are parsed from JSON with Gson, decoded into a
 * bitmap, or copied to a caller's stream. Exceptions are caught and logged, so callers see only
 * null or false. Try-with-resources closes the connection on every path, including a non-200
 * reply.
 */
package com.dalvefen.companion.photos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalvefen.companion.connection.IpConnection;
import com.dalvefen.companion.files.FileListing;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class PhotoFiles {

    /**
     * Returns the gallery index parsed as a JSON array of MediaItem, or null when the status is
     * not 200 or any step throws.
     */
    public static List<MediaItem> getPhotoList(Context context, String host, int port) {
        List<MediaItem> photoList = null;

        try (IpConnection connection = new IpConnection(context, host, port)) {
            String resource = "content://com.dalvefen.hud.gallery/photos/index";
            IpConnection.Response photoResult = connection.get(resource);
            if (photoResult.getStatus() == 200) {
                byte[] buffer = new byte[16384];
                int bytesRead;

                // Read the photo index, decoded as text once whole: a character may span two reads
                DataInputStream photoInputStream = new DataInputStream(photoResult.getStream());
                ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
                // InputStream.read with a non-empty buffer returns 0 or less only at end of
                // stream, so the loop collects the whole body before parsing.
                while ((bytesRead = photoInputStream.read(buffer)) > 0) {
                    responseBody.write(buffer, 0, bytesRead);
                }
                photoInputStream.close();
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the element type MediaItem, which erasure
                // would drop from a plain List class.
                Type type = new TypeToken<List<MediaItem>>() {
                }.getType();
                photoList = gson.fromJson(new String(responseBody.toByteArray(), StandardCharsets.UTF_8), type);

            }
        } catch (Exception e) {
            // A connection that cannot be opened lands here too, leaving photoList null.
            Log.e("getPhotoList", "Error: " + e.getMessage());
        }
        return photoList;
    }

    /**
     * The width and height go into the query only when positive, so 0 or a negative value omits
     * that bound from the request; note that h comes before w in the parameters but w is appended
     * first.
     */
    public static Bitmap getBitmap(Context context, String host, int port, String filePath, int h, int w) {
        Bitmap outputBitmap = null;
        try (IpConnection connection = new IpConnection(context, host, port)) {
            String resource = "content://com.dalvefen.hud.gallery/photos/thumbnail?path="+ URLEncoder.encode(filePath, "UTF-8");
            if (w > 0) {
                resource += "&w=" + w;
            }
            if (h > 0) {
                resource += "&h=" + h;
            }
            Log.v("getBitmap", resource);
            IpConnection.Response photoResult = connection.get(resource);
            if (photoResult.getStatus() == 200) {
                byte[] buffer = new byte[16384];
                int bytesRead;

                // Read requested photo/thumbnail into a byte array
                DataInputStream photoInputStream = new DataInputStream(photoResult.getStream());
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                int totalRead = 0;
                while ((bytesRead = photoInputStream.read(buffer)) > 0) {
                    output.write(buffer, 0, bytesRead);
                    totalRead += bytesRead;
                }

                // Convert byte array to bitmap
                outputBitmap = BitmapFactory.decodeByteArray(output.toByteArray(), 0, totalRead);
            }
        } catch (Exception e) {
            Log.e("getBitmap", "Error: ", e);
        }

        return outputBitmap;
    }

    /**
     * Unlike the gallery calls, filePath is appended to the files URI as it stands, without URL
     * encoding; the body is streamed into outputStream rather than held in memory.
     */
    public static boolean getFile(Context context, String host, int port, String filePath, OutputStream outputStream, IpConnection.ProgressCallback listener, String label) {
        boolean fileFetched = false;

        try (IpConnection connection = new IpConnection(context, host, port)) {
            String resource = "content://com.dalvefen.hud.connectivity.files" + filePath;
            IpConnection.Response fileResult = connection.get(resource);
            if (fileResult.getStatus() == 200) {
                byte[] buffer = new byte[16384];
                int bytesRead;
                long totalRead = 0;

                // Get file data directly into stream
                DataInputStream fileInputStream = new DataInputStream(fileResult.getStream());
                while ((bytesRead = fileInputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                    totalRead += bytesRead;
                    // Progress carries the running total, not the chunk size: reads of 16384 then
                    // 5000 bytes report 16384 then 21384.
                    if ( listener != null ) {
                        IpConnection.TransferProgress progress = new IpConnection.TransferProgress();
                        progress.name = label;
                        progress.bytesSent = totalRead;
                        Log.d("getFile", "calling onUpdate for " + progress.name + ": " + progress.bytesSent );
                        listener.onProgress(progress);
                    }
                }
                fileInputStream.close();
                // The caller's stream is closed only on success; on a non-200 reply or an
                // exception it is left open for the caller to close.
                outputStream.close();
                fileFetched = true;
            }
        } catch (Exception e) {
            Log.e("getFile", "Error: ", e);
        }

        return fileFetched;
    }

    /**
     * Same read-then-parse path as getPhotoList, but the body is one JSON object mapped to a
     * FileListing; null on any failure.
     */
    public static FileListing getFileList(Context context, String host, int port, String path) {
        FileListing fileList = null;

        try (IpConnection connection = new IpConnection(context, host, port)) {
            String resource = "content://com.dalvefen.hud.connectivity.files" + path;
            IpConnection.Response response = connection.get(resource);
            if (response.getStatus() == 200) {
                byte[] buffer = new byte[16384];
                int bytesRead;

                // Read the file listing, decoded as text once whole: a character may span two reads
                DataInputStream photoInputStream = new DataInputStream(response.getStream());
                ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
                while ((bytesRead = photoInputStream.read(buffer)) > 0) {
                    responseBody.write(buffer, 0, bytesRead);
                }
                photoInputStream.close();
                Gson gson = new Gson();
                Type type = new TypeToken<FileListing>() {
                }.getType();
                fileList = gson.fromJson(new String(responseBody.toByteArray(), StandardCharsets.UTF_8), type);

            }
        } catch (Exception e) {
            Log.e("getFileList", "Error: " + e.getMessage());
        }
        return fileList;
    }

    /**
     * Sends a delete for the path on the files URI and reports true only when the reply status is
     * 200.
     */
    public static boolean deleteFile(Context context, String host, int port, String filePath) {
        boolean success = false;
        try (IpConnection connection = new IpConnection(context, host, port)) {
            String resource = "content://com.dalvefen.hud.connectivity.files" + filePath;
            IpConnection.Response response = connection.delete(resource);
            if (response.getStatus() == 200) {
                success = true;
                Log.d("deleteFile", filePath + " deleted.");
            }
        } catch (Exception e) {
            Log.e("deleteFile", "Error: ", e);
        }
        return success;
    }

    /**
     * The path is URL-encoded into the query, and the full photo is copied into outputStream,
     * which is closed only when the status is 200 and the copy finishes.
     */
    public static boolean getPhoto(Context context, String host, int port, String filePath, OutputStream outputStream) {
        boolean fileFetched = false;

        try (IpConnection connection = new IpConnection(context, host, port)) {
            String encodedPath = URLEncoder.encode(filePath, "UTF-8");
            String resource = "content://com.dalvefen.hud.gallery/photos/photo?path="+encodedPath;
            IpConnection.Response photoResult = connection.get(resource);
            if (photoResult.getStatus() == 200) {
                byte[] buffer = new byte[16384];
                int bytesRead;

                // Get photo data directly into stream
                DataInputStream photoInputStream = new DataInputStream(photoResult.getStream());
                while ((bytesRead = photoInputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                photoInputStream.close();
                outputStream.close();
                fileFetched = true;
            }
        } catch (Exception e) {
            Log.e("getPhoto", "Error: ", e);
        }

        return fileFetched;
    }

    /**
     * The upload itself, including size and progress reporting, is left to IpConnection.put;
     * inputStream is not closed here, so it stays with the caller.
     */
    public static boolean putFile(Context context, String host, int port, String filePath, InputStream inputStream, int size, IpConnection.ProgressCallback listener, String label) {
        boolean fileSent = false;
        String uri = "content://com.dalvefen.hud.connectivity.files" + filePath;

        try (IpConnection connection = new IpConnection(context, host, port)) {
            IpConnection.Response state = connection.put(uri, inputStream, size, listener, label);
            if (state.getStatus() == 200) {
                fileSent = true;
                Log.d("putFile", filePath + " put.");
            }
        } catch (Exception e) {
            Log.e("putFile", "Error: ", e);
        }
        return fileSent;
    }

    /**
     * Creating a folder is an insert request on the files URI; true only for status 200, false for
     * any other status or a caught exception.
     */
    public static boolean createFolder(Context context, String host, int port, String filePath) {
        boolean success = false;
        String uri = "content://com.dalvefen.hud.connectivity.files" + filePath;

        try (IpConnection connection = new IpConnection(context, host, port)) {
            IpConnection.Response state = connection.insert(uri);
            if (state.getStatus() == 200) {
                success = true;
                Log.d("createFolder", filePath + " created.");
            }
        } catch (Exception e) {
            Log.e("createFolder", "Error: ", e);
        }

        return success;
    }
}
