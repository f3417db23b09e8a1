/*
 * Keeps one shared registry of encrypted cloud video tasks and passes start, pause, seek and
 * resume requests for them to the native ZMediaJNI parser. A task is keyed by URL plus a download
 * flag, so one URL can have its own play task and its own download task. The start methods look a
 * task up or create it, then call into the inner CloudTask. CloudTask holds the pause flag and
 * timestamp that later native calls reuse. Pause, seek, resume and cancel reach play tasks only,
 * and do nothing when no play task exists for the URL.
 */
package com.galnolor.esiotkit.media.manager;

import android.util.Log;

import com.galnolor.esiotkit.p2p.EncCloudVideoListener;
import com.eufy.security.p2p.jni.ZMediaJNI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

public class EncMediaManager {
    private static EncMediaManager instance;
    /**
     * No method here removes tasks, so starting the same URL again reuses the earlier task along
     * with its stored pause flag and timestamp.
     */
    private final List<CloudTask> taskList = new ArrayList<>();
    private static final String TAG = "DownloadManager";

    private EncMediaManager() {
    }

    /**
     * Creates the single instance on first use; the method is synchronized so two threads calling
     * it for the first time cannot build two instances.
     */
    public static synchronized EncMediaManager getInstance() {
        if (instance == null) {
            instance = new EncMediaManager();
        }
        return instance;
    }

    // 开始播放
    public void startPlay(String url, String filePath, EncCloudVideoListener listener) {
        CloudTask task = findPlayTaskByUrl(url);
        if (task == null) {
            task = new CloudTask(url, filePath);
            taskList.add(task);
        }
        task.start(false, listener);
    }

    // 开始下载
    public void startDownload(String url, String filePath, EncCloudVideoListener listener) {
        CloudTask task = findDownloadTaskByUrl(url);
        if (task == null) {
            task = new CloudTask(url, filePath);
            // The flag is set before the task is added so that findDownloadTaskByUrl matches it;
            // start sets the flag again as well.
            task.isDownload = true;
            taskList.add(task);
        }
        task.start(true, listener);
    }

    // 暂停
    public void pausePlay(String url, long stampTime) {
        CloudTask task = findPlayTaskByUrl(url);
        if (task != null) {
            task.pause(stampTime);
        }
    }

    // 跳转
    public void seekPlay(String url, long stampTime) {
        CloudTask task = findPlayTaskByUrl(url);
        if (task != null) {
            task.seek(stampTime);
        }
    }

    // 取消
    public void cancelPlay(String url) {
        CloudTask task = findPlayTaskByUrl(url);
        if (task != null) {
            task.cancel();
        }
    }

    private CloudTask findPlayTaskByUrl(String url) {
        for (CloudTask task : taskList) {
            // The flag check keeps a download task for the same URL from answering play requests.
            if (task.url.equals(url) && !task.isDownload) {
                return task;
            }
        }
        return null;
    }

    private CloudTask findDownloadTaskByUrl(String url) {
        for (CloudTask task : taskList) {
            if (task.url.equals(url) && task.isDownload) {
                return task;
            }
        }
        return null;
    }

    // 恢复播放
    public void resumePlay(String url, String filePath) {
        CloudTask task = findPlayTaskByUrl(url);
        if (task != null) {
            // Resumes from the timestamp stored by the last pause or seek.
            task.resume();
        }
    }

    private class CloudTask {
        private final String url;
        private final String filePath;
        private final File file;
        private Call call;
        private long contentLength;
        private long downloadedLength;
        private boolean isPaused;
        /**
         * Position passed to the native parser; it starts at 0 and is updated by pause and seek.
         */
        private long stampTime;
        private boolean isCanceled;
        boolean isDownload;
        EncCloudVideoListener  listener;

        public CloudTask(String url, String filePath) {
            this.url = url;
            this.filePath = filePath;
            this.file = new File(filePath);
            stampTime = 0;
        }

        private void init() {
            if (isDownload) {
                ZMediaJNI.initCloudParser(filePath, true, listener);
            } else {
                // A task still marked paused skips re-creating the parser. Either way, the parser
                // is then unpaused (first argument 0) at the stored timestamp.
                if (!isPaused) {
                    ZMediaJNI.initCloudParser(filePath, false, listener);
                } //恢复播放
                ZMediaJNI.pauseCloudParser(0, stampTime);
            }
        }

        public void start(boolean download, EncCloudVideoListener listener) {
            this.listener = listener;
            isDownload = download;
            // 初始化下载器
            init();
            // Cleared only after init, because init reads the old pause flag to decide whether to
            // re-create the parser.
            isPaused = false;
            isCanceled = false;
            if (file.exists()) {
                downloadedLength = file.length();
                Log.e(TAG, "downloadedLength....." + downloadedLength);
                Log.e(TAG, "contentLength....."+contentLength);
                // The file counts as complete only when a nonzero contentLength equals its size.
                // For example, 5000 bytes on disk with contentLength 5000 reports the length
                // natively and returns, while a contentLength of 0 never matches.
                if (downloadedLength == contentLength && contentLength != 0) {
                    Log.e(TAG, "already downloaded.....");
                    ZMediaJNI.setContentLength(contentLength, download);
                    return;
                }
            } else {
                downloadedLength = 0;
            }
            Log.e(TAG, "start filePath:" + filePath);


        }


        public void pause(long stampTime) {
            // Toggles the state. From playing, it marks the task paused and pauses the native
            // parser with 1. From paused, it only clears the flag, with no native call. Two calls
            // at 10 and 20 leave the task unpaused with stampTime 20.
            boolean play = isPaused;
            isPaused = !play;
            this.stampTime = stampTime;
            if (!play) {
                ZMediaJNI.pauseCloudParser(1, stampTime);
            }

        }

        public void resume() {
            isPaused = false;
            ZMediaJNI.pauseCloudParser(0, stampTime);

        }

        public void seek(long stampTime) {
            // Stored so that a later resume or restart continues from the seek target.
            this.stampTime = stampTime;
            ZMediaJNI.encSeekTo(stampTime);
        }

        public void cancel() {
            isCanceled = true;
            // The call is null when no HTTP request is held; the canceled flag is set either way.
            if (call != null) {
                call.cancel();
            }
        }
    }
}
