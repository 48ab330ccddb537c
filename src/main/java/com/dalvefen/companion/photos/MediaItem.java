/*
 * Immutable value describing one photo or video by path, date, duration, size and a video flag,
 * with value equality. @Keep stops code shrinking from removing or renaming it.
 */
package com.dalvefen.companion.photos;

import androidx.annotation.Keep;

import java.io.File;
import java.util.Objects;

@Keep
public class MediaItem {
    private final String path;
    private final long date;
    private final int duration;
    private final long size;
    private final boolean video;

    public MediaItem(String path, long date, int duration, long size, boolean video) {
        this.path = path;
        this.date = date;
        this.duration = duration;
        this.size = size;
        this.video = video;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj instanceof MediaItem) {
            MediaItem other = (MediaItem) obj;
            return path.equals(other.path) && date == other.date && duration == other.duration && size == other.size && video == other.video;
        }
        return false;
    }

    public long getDate() {
        return date;
    }

    public int getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }

    public long getSize() { return size; }

    /**
     * The title is the last path component, so /DCIM/clip.mp4 gives clip.mp4.
     */
    public String getTitle() {
        File f = new File(path);
        return f.getName();
    }

    public boolean getVideo() {
        return video;
    }

    @Override
    public int hashCode() {
        // Size is left out of the hash but compared in equals, so equal items still hash alike;
        // items differing only in size just share a bucket.
        return Objects.hash(path, date, duration, video);
    }
}
