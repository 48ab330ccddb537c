/*
 * Pairs a list of file entries with a flag marking the listing as virtual.
 */
package com.dalvefen.companion.files;

import java.util.ArrayList;

public class FileListing {
    public ArrayList<FileEntry> items;
    public boolean isVirtual;
}
