/*
 * Sorts an ApplicationInfo array in place with a heap sort keyed on each label, which is loaded
 * through the PackageManager and lower-cased in the default locale. sortByLabel stores the manager
 * and the heap bound in static fields that buildHeap, siftDown and swap all read, so these helpers
 * only work inside a sortByLabel call.
 */
package com.dalvefen.companion.connection;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.Locale;

public class AppSorter {

    private static PackageManager packageManager;
    private static int heapSize;

    private static void buildHeap(ApplicationInfo[] arr) {
        // heapSize is the last index inside the heap, not a count; an empty array gives -1, so
        // siftDown finds no children and does nothing.
        heapSize = arr.length - 1;
        for (int i = heapSize / 2; i >= 0; i--) {
            siftDown(arr, i);
        }
    }

    private static void siftDown(ApplicationInfo[] arr, int i) {
        int max = i, left = 2 * i, right = 2 * i + 1;
        if (left <= heapSize && arr[left].loadLabel(packageManager).toString().toLowerCase(Locale.getDefault()).compareTo(arr[i].loadLabel(packageManager).toString().toLowerCase(Locale.getDefault())) > 0) {
            max = left;
        }
        if (right <= heapSize && (arr[right].loadLabel(packageManager).toString().toLowerCase(Locale.getDefault()).compareTo(arr[max].loadLabel(packageManager).toString().toLowerCase(Locale.getDefault())) > 0)){
            max = right;
        }
        if (max != i) {
            swap(arr, i, max);
            siftDown(arr, max);
        }
    }

    private static void swap(ApplicationInfo[] arr, int i, int j) {
        ApplicationInfo temp = arr[i];
        arr[i] = arr[j];
        arr[j] = temp;
    }

    // Heap sort by lower-cased application label.
    public static void sortByLabel(ApplicationInfo[] arr, PackageManager pm) {
        packageManager = pm;
        buildHeap(arr);
        for (int i = heapSize; i > 0; i--) {
            swap(arr, 0, i);
            heapSize--;
            siftDown(arr, 0);
        }
    }
}
