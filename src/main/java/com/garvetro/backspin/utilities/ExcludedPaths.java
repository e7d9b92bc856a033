/*
 * Keeps a persistent set of paths that the user has excluded from the library, stored as a string
 * set in a private SharedPreferences file. The static pathSet is loaded lazily by whichever of
 * excludePaths, includePaths or isPathExcluded runs first, and it stays in memory from then on.
 * Each change is written straight back with commit. Exclusion is inherited: a path counts as
 * excluded when it or any ancestor is in the set. The walk helpers collect folder and song paths
 * under a directory.
 */
package com.garvetro.backspin.utilities;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExcludedPaths {

    private static final String preferencesKey = "excludedPaths";
    private static final String setKey = "excludedPathsSet";
    /**
     * This holds an in-memory copy of the stored set. It stays null until one of the three public
     * methods first loads it, and after that it is the only source those methods read.
     */
    private static Set<String> pathSet = null;

    public static void excludePaths(Set<String> paths, Context context) {
        if (pathSet == null) {
            // The stored set is copied into a new HashSet because SharedPreferences does not allow
            // changes to the instance that getStringSet returns.
            pathSet = new HashSet<>(context.getSharedPreferences(preferencesKey, Context.MODE_PRIVATE)
                    .getStringSet(setKey, new HashSet<String>()));
        }
        pathSet.addAll(paths);
        // commit writes to disk on the calling thread, so the stored set matches pathSet as soon
        // as this returns.
        context.getSharedPreferences(preferencesKey, Context.MODE_PRIVATE).edit().putStringSet(setKey, pathSet).commit();
    }

    public static void includePaths(Set<String> paths, Context context) {
        if (pathSet == null) {
            pathSet = new HashSet<>(context.getSharedPreferences(preferencesKey, Context.MODE_PRIVATE)
                    .getStringSet(setKey, new HashSet<String>()));
        }
        pathSet.removeAll(paths);
        context.getSharedPreferences(preferencesKey, Context.MODE_PRIVATE).edit().putStringSet(setKey, pathSet).commit();
    }

    public static boolean isPathExcluded(String path, Context context) {
        if (pathSet == null) {
            pathSet = new HashSet<>(context.getSharedPreferences(preferencesKey, Context.MODE_PRIVATE)
                    .getStringSet(setKey, new HashSet<String>()));
        }
        // Each ancestor is checked in turn. For example, with "/storage/music" excluded,
        // "/storage/music/a/b.mp3" gives that ancestor among its parents, so the answer is true.
        Set<String> parentPaths = getParentPaths(path);
        boolean ans = false;
        for (String parentPath: parentPaths) {
            if (pathSet.contains(parentPath)) {
                ans = true;
                break;
            }
        }
        return ans;
    }

    /**
     * This cuts the path at each '/' from the right and keeps every prefix, including the path
     * itself. For example, "/storage/music/a.mp3" gives {"/storage/music/a.mp3", "/storage/music",
     * "/storage", ""}, while a name with no '/' gives only itself.
     */
    public static Set<String> getParentPaths(String path) {
        Set<String> ans = new HashSet<>();
        ans.add(path);
        while (path != null) {
            int index = path.lastIndexOf('/');
            if (index == -1) {
                break;
            }
            path = path.substring(0, index);
            ans.add(path);
        }
        return ans;
    }

    /**
     * file must be a readable directory, because listFiles returns null otherwise and the for-each
     * would throw. The result holds every subfolder at any depth that getSongCount reports as
     * non-empty, plus every music file in those folders.
     */
    public static Set<String> getChildPaths(File file, final Context context, final boolean enabledOnly) {
        Set<String> ans = new HashSet<>();
        // Add child directories
        for (File child: file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // A folder that getSongCount reports as empty is neither added nor walked into.
                return pathname.isDirectory() && Utilities.getSongCount(pathname, context, enabledOnly) > 0;
            }
        })) {
            ans.add(child.getAbsolutePath());
            ans.addAll(getChildPaths(child, context, enabledOnly));
        }
        // Add child songs
        for (File child: file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return Utilities.fileIsMusicFile(pathname);
            }
        })) {
            ans.add(child.getAbsolutePath());
        }
        return ans;
    }

    /**
     * Songs directly in file are added by their own paths. For each qualifying subfolder the list
     * takes what getChildPaths returns, which includes nested folder paths as well as songs, but
     * not that subfolder's own path.
     */
    public static List<String> getSongPaths(File file, final Context context, final boolean enabledOnly) {
        List<String> ans = new ArrayList<>();
        // Add child directories
        for (File child: file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory() && Utilities.getSongCount(pathname, context, enabledOnly) > 0;
            }
        })) {
            ans.addAll(getChildPaths(child, context, enabledOnly));
        }
        // Add child songs
        for (File child: file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return Utilities.fileIsMusicFile(pathname);
            }
        })) {
            ans.add(child.getAbsolutePath());
        }
        return ans;
    }
}
