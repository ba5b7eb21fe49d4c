package com.baidu.android.pay.util;

import android.content.Context;

import com.baidu.android.pay.model.DuokuHistroyUser;
import com.baidu.android.pay.model.HistroyUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The login screen's account histories (Baidu and Duoku), kept as JSON files in the app's private
 * storage. Lists are loaded newest first and are mutable; saving a null list
 * leaves the saved one as it is.
 */
public class FileStore {

    private static final String USER_FILE = "ebpay_histroy_user.json";

    private static final String DK_USER_FILE = "ebpay_histroy_dkuser.json";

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
        List<HistroyUser> list = new ArrayList<HistroyUser>();
        JSONArray arr = read(context, USER_FILE);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null && o.has("user")) {
                HistroyUser u = new HistroyUser();
                u.user = o.optString("user");
                u.timesap = o.optLong("timesap");
                list.add(u);
            }
        }
        Collections.sort(list, new Comparator<HistroyUser>() {
            @Override
            public int compare(HistroyUser a, HistroyUser b) {
                return a.timesap == b.timesap ? 0 : (a.timesap > b.timesap ? -1 : 1);
            }
        });
        return list;
    }

    public List<DuokuHistroyUser> loadDKUser(Context context) {
        List<DuokuHistroyUser> list = new ArrayList<DuokuHistroyUser>();
        JSONArray arr = read(context, DK_USER_FILE);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null && o.has("user")) {
                DuokuHistroyUser u = new DuokuHistroyUser();
                u.user = o.optString("user");
                u.timesap = o.optLong("timesap");
                u.token = o.isNull("token") ? null : o.optString("token");
                list.add(u);
            }
        }
        Collections.sort(list, new Comparator<DuokuHistroyUser>() {
            @Override
            public int compare(DuokuHistroyUser a, DuokuHistroyUser b) {
                return a.timesap == b.timesap ? 0 : (a.timesap > b.timesap ? -1 : 1);
            }
        });
        return list;
    }

    public void saveUser(List<HistroyUser> users, Context context) {
        JSONArray arr = null;
        if (users != null) {
            arr = new JSONArray();
            try {
                for (HistroyUser u : new ArrayList<HistroyUser>(users)) {
                    arr.put(new JSONObject().put("user", u.user).put("timesap", u.timesap));
                }
            } catch (JSONException e) {
                LogUtil.errord("FileStore.saveUser: " + e);
                return;
            }
        }
        write(context, USER_FILE, arr);
    }

    public void saveDKUser(List<DuokuHistroyUser> users, Context context) {
        JSONArray arr = null;
        if (users != null) {
            arr = new JSONArray();
            try {
                for (DuokuHistroyUser u : new ArrayList<DuokuHistroyUser>(users)) {
                    arr.put(new JSONObject().put("user", u.user).put("timesap", u.timesap)
                            .put("token", u.token == null ? JSONObject.NULL : u.token));
                }
            } catch (JSONException e) {
                LogUtil.errord("FileStore.saveDKUser: " + e);
                return;
            }
        }
        write(context, DK_USER_FILE, arr);
    }

    private synchronized JSONArray read(Context context, String name) {
        File f = new File(context.getFilesDir(), name);
        if (!f.exists()) {
            return new JSONArray();
        }
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new JSONArray(out.toString("UTF-8"));
        } catch (IOException e) {
            LogUtil.errord("FileStore.read " + name + ": " + e);
        } catch (JSONException e) {
            LogUtil.errord("FileStore.read " + name + ": " + e);
        } finally {
            close(in);
        }
        return new JSONArray();
    }

    /** Writes through a temporary file, so a crash mid-write keeps the old list. */
    private synchronized void write(Context context, String name, JSONArray arr) {
        File f = new File(context.getFilesDir(), name);
        if (arr == null) {
            return;
        }
        File tmp = new File(context.getFilesDir(), name + ".tmp");
        OutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            out.write(arr.toString().getBytes("UTF-8"));
            out.close();
            out = null;
            if (!tmp.renameTo(f)) {
                LogUtil.errord("FileStore.write " + name + ": rename failed");
            }
        } catch (IOException e) {
            LogUtil.errord("FileStore.write " + name + ": " + e);
        } finally {
            close(out);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
