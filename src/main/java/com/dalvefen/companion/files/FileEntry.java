/*
 * Represents one file or directory in a listing, with fixed metadata plus mutable transfer state
 * that the adapter updates while a download or upload runs. Entries sort directories first, then
 * by name ignoring case.
 */
package com.dalvefen.companion.files;

import androidx.annotation.Keep;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;

@Keep
public class FileEntry implements Comparable<FileEntry> {
    /**
     * Values for type; isDirectory tests only TYPE_DIR, so any other value counts as a file.
     */
    public static final int TYPE_FILE = 0;
    public static final int TYPE_DIR = 1;

    public enum TransferDirection { TRANSFER_UPLOAD, TRANSFER_DOWNLOAD }

    private final String name;
    private final int type;

    /**
     * The date is in epoch milliseconds, since both toString and the adapter format it as such.
     */
    private final long date;
    private final long size;
    private final int children;

    private long transferProgress = 0;
    /**
     * Package-private so the adapter reads it directly; the other transfer fields go through
     * accessors.
     */
    boolean transferInProgress = false;
    /**
     * Stays a download until setTransferDirection changes it.
     */
    private TransferDirection transferDirection = TransferDirection.TRANSFER_DOWNLOAD;

    public FileEntry(String name, int type, long date, long size, int children) {
        this.name = name;
        this.type = type;
        this.date = date;
        this.size = size;
        this.children = children;
    }

    public int getChildren() { return children; }

    public long getDate() { return date; }

    public String getName() { return name; }

    public long getSize() { return size; }

    public TransferDirection getTransferDirection() { return transferDirection; }

    public long getTransferProgress() { return transferProgress; }

    public int getType() { return type; }

    public boolean isDirectory() {
        return this.type == TYPE_DIR;
    }

    public void setTransferDirection(TransferDirection transferDirection) {
        this.transferDirection = transferDirection;
    }

    public void setTransferInProgress(boolean transferInProgress) {
        this.transferInProgress = transferInProgress;
    }

    public void setTransferProgress(long transferProgress) {
        this.transferProgress = transferProgress;
    }

    @Override
    public String toString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        return new StringBuilder()
                .append("Name: ").append(name).append("\n")
                .append("Type: ").append(type).append("\n")
                .append("Date: ").append(sdf.format(date)).append("\n")
                .append("Size: ").append(size).append("\n")
                .append("Children: ").append(children)
                .toString();
    }

    /**
     * Hashes a subset of the fields that equals compares, so equal entries always hash alike;
     * transfer state is left out of both.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.name, this.date, this.type, this.size);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null)
            return false;
        if (other instanceof FileEntry) {
            FileEntry fileEntry = (FileEntry) other;
            return (this.name.equals(fileEntry.name)) && (this.date == fileEntry.date)
                    && (this.type == fileEntry.type) && (this.size == fileEntry.size)
                    && (this.children == fileEntry.children);
        }
        return false;
    }

    @Override
    public int compareTo(FileEntry that) {
        // Example: a directory "zeta" sorts before a file "alpha.txt" (returns -1), while files
        // "a.txt" and "B.txt" compare by name ignoring case and give a negative result.
        if (this.type == TYPE_DIR) {
            if (that.type == TYPE_DIR) {
                return this.name.compareToIgnoreCase(that.name);
            } else {
                return -1;
            }
        } else if (that.type == TYPE_DIR) {
            return 1;
        } else {
            return this.name.compareToIgnoreCase(that.name);
        }
    }
}
