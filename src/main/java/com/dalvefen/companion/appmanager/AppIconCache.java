/*
 * Caches app icon image bytes on disk under the app's cache directory, in a folder per category
 * and then per package, with one file named after the version code. saveIcon empties the package
 * folder before writing, so only the most recently saved version is kept for each package and
 * category. loadIcon decodes the file for the requested version and returns null when that file is
 * absent or cannot be decoded. Both paths create the folder tree first and throw
 * IllegalStateException if it still is not a directory.
 */
package com.dalvefen.companion.appmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AppIconCache
{
    private static File iconRootDir(Context context)
    {
        return new File(context.getCacheDir(), "app_icons");
    }


    private static File categoryDir(Context context, String category)
    {
        File iconRootDir = iconRootDir(context);
        return new File(iconRootDir, category);
    }


    private static File ensureVariantDir(Context context, String category,
                                         String packageName)
    {
        File variantDir = new File(categoryDir(context, category), packageName);
        // mkdirs returns false when the folder already exists, so success is judged by the
        // isDirectory check below and not by its return value.
        variantDir.mkdirs();

        if (!variantDir.isDirectory()) throw new IllegalStateException("app icon cache directory is not valid");
        return variantDir;
    }


    public static Drawable loadIcon(Context context, String category,
                                    String packageName, int versionCode)
    {
        File iconFile = iconFile(context, category, packageName, versionCode);

        // Example: category "installed", package "a.b" and version 7 read
        // cacheDir/app_icons/installed/a.b/7. A missing file or undecodable bytes fall through to
        // null.
        if (iconFile.isFile() && iconFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
            if (bitmap != null) return new BitmapDrawable(context.getResources(), bitmap);
        }

        return null;
    }


    private static File iconFile(Context context, String category,
                                 String packageName, int versionCode)
    {
        // Creates the package folder as a side effect, even when the caller only reads.
        File variantDir = ensureVariantDir(context, category, packageName);
        return new File(variantDir, String.valueOf(versionCode));
    }


    public static void saveIcon(Context context, String category,
                                String packageName, int versionCode,
                                byte[] imageBytes)
    {
        // Deletes every file in the package folder, including icons saved under older version
        // codes, before the new one is written.
        for (File file : ensureVariantDir(context, category, packageName).listFiles()) {
            file.delete();
        }

        File bitmapFile = iconFile(context, category, packageName, versionCode);

        try (FileOutputStream os = new FileOutputStream(bitmapFile)) {
            os.write(imageBytes);
        } catch (IOException ioe) {
            // Failed to save it, this is not fatal
        }
    }
}
