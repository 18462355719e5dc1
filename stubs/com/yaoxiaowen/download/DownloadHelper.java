// Stand-in for yaoxiaowen download's DownloadHelper (com.yaoxiaowen.download): downloads on a background thread.
package com.yaoxiaowen.download;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tasks added with addTask start on submit, one after another. When a task ends, a broadcast with
 * the task's action is sent inside the app, carrying a FileInfo (extra "yaoxiaowen_download_extra")
 * whose status is DOWNLOAD_COMPLETE or DOWNLOAD_ERROR.
 */
public class DownloadHelper {

    private static final String EXTRA = "yaoxiaowen_download_extra";

    private static final DownloadHelper INSTANCE = new DownloadHelper();

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final List<String[]> mTasks = new ArrayList<>();

    public static DownloadHelper getInstance() {
        return INSTANCE;
    }

    public synchronized void addTask(String url, File file, String action) {
        mTasks.add(new String[]{url, file.getPath(), action});
    }

    public synchronized void submit(Context context) {
        Context app = context.getApplicationContext();
        for (String[] task : mTasks) {
            mExecutor.execute(() -> download(app, task[0], new File(task[1]), task[2]));
        }
        mTasks.clear();
    }

    private static void download(Context context, String url, File file, String action) {
        // The data goes to a side file first, so the target exists only once it is complete.
        File part = new File(file.getPath() + ".part");
        int status = FileInfo.DOWNLOAD_COMPLETE;
        try {
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            if (!part.renameTo(file)) {
                throw new IOException("cannot rename " + part + " to " + file);
            }
        } catch (IOException e) {
            e.printStackTrace();
            part.delete();
            status = FileInfo.DOWNLOAD_ERROR;
        }
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        intent.putExtra(EXTRA, new FileInfo(status));
        context.sendBroadcast(intent);
    }
}
