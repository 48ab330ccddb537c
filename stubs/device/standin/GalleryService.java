package standin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import app.device.connection.Glasses;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in glasses, gallery part: the photos and videos in a folder that the run gives it, served
 * on the glasses' IP server under content://com.dalvefen.hud.gallery/photos/ (index JSON,
 * thumbnail, photo, video byte ranges), deleted on DELETE_PHOTO (result 1), and announced to the
 * phone with MEDIA_CHANGED whenever they change. A video's duration is read from its MP4 header
 * (mvhd); a video thumbnail is a plain frame of the asked width, since the glasses' decoder is not
 * rebuilt.
 */
public class GalleryService {
    public static final String DELETE_PHOTO = "com.dalvefen.hud.gallery.DELETE_PHOTO";
    public static final String MEDIA_CHANGED = "com.dalvefen.hud.gallery.MEDIA_CHANGED";
    public static final String PREFIX = "content://com.dalvefen.hud.gallery/photos/";

    private final File dir;
    private final Glasses glasses;

    private GalleryService(Glasses glasses, File dir) {
        this.glasses = glasses;
        this.dir = dir;
        dir.mkdirs();
    }

    /** Serves the media in dir on the glasses' IP server and answers DELETE_PHOTO. */
    public static GalleryService install(Glasses glasses, IpServer server, File dir) {
        GalleryService service = new GalleryService(glasses, dir);
        server.on(PREFIX, service::serve);
        glasses.on(DELETE_PHOTO, intent -> new Glasses.Result(service.delete(intent)));
        return service;
    }

    public File dir() {
        return dir;
    }

    /** Puts a media file of the run on the glasses and tells the phone. */
    public File add(File source) throws IOException {
        File target = new File(dir, source.getName());
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        changed();
        return target;
    }

    /** Tells the phone that the media changed. */
    public void changed() {
        glasses.broadcast(new Intent(MEDIA_CHANGED));
    }

    /** DELETE_PHOTO: 1 when the file named by the "path" extra was deleted, else 0. */
    public int delete(Intent intent) {
        File file = resolve(intent.getStringExtra("path"));
        if (file == null || !file.delete()) {
            return 0;
        }
        changed();
        return 1;
    }

    /** The device path of a file in the folder. */
    public static String pathOf(File file) {
        return "/" + file.getName();
    }

    private File resolve(String path) {
        if (path == null || !path.startsWith("/") || path.indexOf('/', 1) >= 0) {
            return null;
        }
        File file = new File(dir, path.substring(1));
        return file.isFile() ? file : null;
    }

    private static boolean isVideo(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        return name.endsWith(".mp4") || name.endsWith(".3gp") || name.endsWith(".mov") || name.endsWith(".m4v");
    }

    /**
     * Answers a GET of a gallery URL: 200 and the body, 404 for an unknown file or endpoint, 400
     * for a range outside the file.
     */
    private void serve(IpServer.Exchange exchange) throws IOException {
        if (exchange.path.equals("/index")) {
            exchange.ok(index().getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> query = exchange.query;
        File file = resolve(query.get("path"));
        if (file == null) {
            exchange.status(404);
            return;
        }
        switch (exchange.path) {
            case "/photo":
                exchange.status(200);
                copy(file, 0, file.length(), exchange.body());
                break;
            case "/video": {
                long start = Long.parseLong(query.getOrDefault("start", "0"));
                long length = query.containsKey("length") ? Long.parseLong(query.get("length")) : file.length() - start;
                if (start < 0 || length < 0 || start + length > file.length()) {
                    exchange.status(400);
                    return;
                }
                exchange.status(200);
                copy(file, start, length, exchange.body());
                break;
            }
            case "/thumbnail":
                exchange.ok(thumbnail(file, Integer.parseInt(query.getOrDefault("w", "0")),
                        Integer.parseInt(query.getOrDefault("h", "0"))));
                break;
            default:
                exchange.status(404);
        }
    }

    private String index() {
        File[] files = dir.listFiles(File::isFile);
        Arrays.sort(files);
        JSONArray array = new JSONArray();
        try {
            for (File file : files) {
                boolean video = isVideo(file);
                array.put(new JSONObject()
                        .put("path", pathOf(file))
                        .put("date", file.lastModified())
                        .put("duration", video ? durationMs(file) : 0)
                        .put("size", file.length())
                        .put("video", video));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array.toString();
    }

    private static void copy(File file, long start, long length, OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            long skipped = 0;
            while (skipped < start) {
                skipped += in.skip(start - skipped);
            }
            byte[] buffer = new byte[65536];
            long left = length;
            int n;
            while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    /** A JPEG scaled to the asked width and/or height, keeping the aspect ratio. */
    private static byte[] thumbnail(File file, int w, int h) {
        Bitmap source = isVideo(file) ? null : BitmapFactory.decodeFile(file.getAbsolutePath());
        int sw = source != null ? source.getWidth() : 16;
        int sh = source != null ? source.getHeight() : 9;
        if (w <= 0 && h <= 0) {
            w = sw;
            h = sh;
        } else if (w <= 0) {
            w = Math.max(1, sw * h / sh);
        } else if (h <= 0) {
            h = Math.max(1, sh * w / sw);
        }
        Bitmap frame;
        if (source != null) {
            frame = Bitmap.createScaledBitmap(source, w, h, true);
        } else {
            frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.DKGRAY);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    /** The movie duration from the MP4 header (moov/mvhd), in ms; 0 when there is none. */
    static int durationMs(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long end = in.length();
            long pos = 0;
            while (pos + 8 <= end) {
                in.seek(pos);
                long size = in.readInt() & 0xffffffffL;
                String type = readType(in);
                long header = 8;
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                } else if (size == 0) {
                    size = end - pos;
                }
                if (size < header) {
                    return 0;
                }
                if (type.equals("moov")) {
                    // descend into the movie box
                    end = pos + size;
                    pos += header;
                    continue;
                }
                if (type.equals("mvhd")) {
                    int version = in.readUnsignedByte();
                    in.skipBytes(3 + (version == 1 ? 16 : 8));
                    long timescale = in.readInt() & 0xffffffffL;
                    long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                    return timescale == 0 ? 0 : (int) (duration * 1000 / timescale);
                }
                pos += size;
            }
        } catch (IOException e) {
            return 0;
        }
        return 0;
    }

    private static String readType(RandomAccessFile in) throws IOException {
        byte[] type = new byte[4];
        in.readFully(type);
        return new String(type, StandardCharsets.US_ASCII);
    }
}
