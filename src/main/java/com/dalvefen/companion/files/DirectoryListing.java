/*
 * Pairs a list of file entries with a flag that marks the listing as virtual.
 */
package com.dalvefen.companion.files;

import java.util.ArrayList;

public class DirectoryListing {
    public ArrayList<FileEntry> items;
    public boolean isVirtual;
}
