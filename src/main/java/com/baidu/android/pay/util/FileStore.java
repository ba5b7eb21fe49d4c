/*
 * Both lists go through one pair of generic helpers. load reads the named file from getFilesDir
 * with ObjectInputStream and falls back to an empty ArrayList when the file is absent, unreadable
 * or names an unknown class. save writes an ArrayList copy of the given list over the file. The
 * public load methods then sort by timesap, largest first. The instance is a lazily created
 * singleton, and load and save synchronize on it, so a save cannot interleave with another load or
 * save.
 */
package com.baidu.android.pay.util;

import android.content.Context;

import com.baidu.android.pay.model.DuokuHistroyUser;
import com.baidu.android.pay.model.HistroyUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The login screen's account histories (Baidu and Duoku), serialized to files in the app's private
 * storage. Lists are loaded newest first, as the screen shows the first entry as the last account;
 * saving a null list leaves the saved one as it is.
 */
public class FileStore {

    private static final String USER_FILE = "ebpay_histroy_user";

    private static final String DK_USER_FILE = "ebpay_histroy_dkuser";

    private static FileStore instance;

    public static synchronized FileStore getInstance() {
        if (instance == null) {
            instance = new FileStore();
        }
        return instance;
    }

    private FileStore() {
    }

    public List<HistroyUser> loadUser(Context context) {
        List<HistroyUser> list = load(context, USER_FILE);
        Collections.sort(list, new Comparator<HistroyUser>() {
            @Override
            public int compare(HistroyUser a, HistroyUser b) {
                // Returns -1 for the larger timesap, so the newest entry sorts first;
                // Collections.sort is stable, so entries with equal stamps keep their saved order.
                return a.timesap == b.timesap ? 0 : (a.timesap > b.timesap ? -1 : 1);
            }
        });
        return list;
    }

    public List<DuokuHistroyUser> loadDKUser(Context context) {
        List<DuokuHistroyUser> list = load(context, DK_USER_FILE);
        // DuokuHistroyUser declares its own timesap
        Collections.sort(list, new Comparator<DuokuHistroyUser>() {
            @Override
            public int compare(DuokuHistroyUser a, DuokuHistroyUser b) {
                return a.timesap == b.timesap ? 0 : (a.timesap > b.timesap ? -1 : 1);
            }
        });
        return list;
    }

    public void saveUser(List<HistroyUser> users, Context context) {
        save(context, USER_FILE, users);
    }

    public void saveDKUser(List<DuokuHistroyUser> users, Context context) {
        save(context, DK_USER_FILE, users);
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> List<T> load(Context context, String name) {
        File f = new File(context.getFilesDir(), name);
        if (f.exists()) {
            try {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
                try {
                    // Only the ArrayList cast is checked at runtime; the element type is not.
                    return (ArrayList<T>) in.readObject();
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                LogUtil.errord("FileStore.load " + name + ": " + e);
            } catch (ClassNotFoundException e) {
                LogUtil.errord("FileStore.load " + name + ": " + e);
            }
        }
        // A missing file and a failed read both give an empty, mutable list, so callers can sort
        // and add to it without null checks.
        return new ArrayList<T>();
    }

    private synchronized <T> void save(Context context, String name, List<T> list) {
        if (list == null) {
            return;
        }
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), name)));
            try {
                // Copying into an ArrayList writes a type that load can cast back, whatever List
                // implementation the caller passed.
                out.writeObject(new ArrayList<T>(list));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            LogUtil.errord("FileStore.save " + name + ": " + e);
        }
    }
}
