/*
 * Downloads an APK for a given version into app storage, keeps it as a reusable cache and starts
 * the system installer. download() first looks for a usable local file. If the version is numeric
 * and already satisfied, it finishes at once. If the version is non-numeric, it probes the server
 * with HEAD and, when needed, a one-byte Range GET to decide whether the cached file still
 * matches. Otherwise it streams a fresh or resumed download into a .tmp file that is renamed into
 * place. A .meta text file beside each APK records size, ETag and Last-Modified for later checks.
 * One shared instance holds the in-flight call, the downloading flag and the file last prepared
 * for install.
 */
package app.ui2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.chat.base.net.OkHttpUtils;
import com.chat.uikit.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Apk下载
 */
public class ApkDownloader {
    private String url;
    /**
     * The in-flight OkHttp call. cancel() uses it, and each finishing path resets it to null.
     */
    private Call call;
    /**
     * Target APK path for the current download() request. After a failed rename it is reassigned
     * to the temp file.
     */
    private File apkFile;
    /**
     * File last handed to the install flow. The resume callback reinstalls this file once install
     * permission is granted.
     */
    private File installFile;
    private boolean lifecycleRegistered;
    /**
     * Volatile because OkHttp callback threads write it while callers of download() and
     * isDownloading() read it.
     */
    private volatile boolean downloading;
    /**
     * Set when the user is sent to grant install permission. It is cleared by the first resume
     * that finds the permission granted.
     */
    private volatile boolean waitingPermission;

    /**
     * Registers the activity callbacks at most once per instance. If no Application is available,
     * the flag stays false, so a later call tries again.
     */
    private void registerLifecycle() {
        if (lifecycleRegistered) return;
        Application app = AppContextHolder.get().application;
        if (app == null) return;
        lifecycleRegistered = true;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                // Any activity resume can trigger this. The flag is cleared before posting, so
                // repeated resumes schedule only one install.
                if (waitingPermission && canInstallPackages()) {
                    waitingPermission = false;
                    // The install runs 300 ms after the resume and re-enters installApk(), which
                    // checks the permission again.
                    ThreadUtils.postDelayed(this::installAfterResume, 300);
                }
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }

            // Installs only if the remembered file still exists on disk.
            private void installAfterResume() {
                if (installFile != null && installFile.exists()) {
                    installApk(installFile);
                }
            }
        });
    }

    /**
     * Progress is an integer percent, reported only when it changes. onError and onComplete are
     * the terminal results of one download() request.
     */
    public interface DownloadListener {
        void onProgress(int percent);

        void onError(@NonNull String error);

        void onComplete(@NonNull File file);
    }

    private abstract static class SingletonHolder {
        static final ApkDownloader instance = new ApkDownloader();
    }

    /**
     * Lazy holder idiom: the JVM creates the single instance on first access to the holder class.
     */
    public static ApkDownloader getInstance() {
        return SingletonHolder.instance;
    }

    private ApkDownloader() {
    }

    /**
     * A missing context or file only shows an error. Otherwise the file is remembered first, so a
     * permission detour can come back and install it.
     */
    public void installApk(File apkFile) {
        Context context = AppContextHolder.get().getCurrentContext();
        if (context == null || apkFile == null || !apkFile.exists()) {
            ToastUtil.getInstance().showError(context != null ? context.getString(R.string.apk_not_found) : "APK not found");
            Logger.log("安装APK", "文件不存在: " + apkFile);
            return;
        }
        this.installFile = apkFile;
        // Without permission, the method opens the settings screen and returns. The lifecycle
        // callback finishes the install later.
        if (!canInstallPackages()) {
            waitingPermission = true;
            registerLifecycle();
            openInstallPermissionSettings(context);
            ToastUtil.getInstance().showError(context.getString(R.string.install_permission));
            return;
        }
        try {
            // The archive is parsed first. A null PackageInfo means the system could not read it
            // as a package, so the installer is not launched.
            PackageInfo pkgInfo = context.getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
            if (pkgInfo == null) {
                ToastUtil.getInstance().showError(context.getString(R.string.apk_invalid));
                return;
            }
            Intent intent;
            // From Android O (API 26) the dedicated install action is used. Older releases open
            // the archive with ACTION_VIEW.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", apkFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(apkFile);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.log("安装APK", e.getMessage());
            ToastUtil.getInstance().showError(context.getString(R.string.install_failed));
        }
    }

    public boolean isDownloading() {
        return downloading;
    }

    /**
     * Opens the per-app unknown-sources settings page. Any failure to start it is only logged, so
     * the caller still shows its own toast.
     */
    public void openInstallPermissionSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.log("安装权限", e.getMessage());
        }
    }

    /**
     * Each callback returns early when call.isCanceled() is true, so a cancelled request notifies
     * no listener and leaves any partial .tmp file for a later resume.
     */
    public void cancel() {
        if (call != null) {
            call.cancel();
        }
        downloading = false;
        call = null;
    }

    /**
     * Before Android O no per-app permission is needed, so the result is true. From O it is false
     * whenever there is no current context.
     */
    public boolean canInstallPackages() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = AppContextHolder.get().getCurrentContext();
            return context != null && context.getPackageManager().canRequestPackageInstalls();
        }
        return true;
    }

    /**
     * The order of checks matters. An existing usable APK with a numeric version completes at
     * once, even during a download. Otherwise a running download blocks new requests. A cached APK
     * with a non-numeric version is checked against the server. Anything else is downloaded.
     */
    public void download(@NonNull Context context, @NonNull String version, @NonNull String url, @Nullable DownloadListener listener) {
        if (context == null || TextUtils.isEmpty(version) || TextUtils.isEmpty(url)) {
            notifyFailure(listener, context != null ? context.getString(R.string.download_failed) : "download failed");
            return;
        }
        this.url = url;
        this.apkFile = getApkFile(context, version);
        // Example: version "2.3.1" with a cached APK whose versionName is "2.3.1" passes
        // isApkUsable and completes without any network call.
        if (isApkUsable(context, version, apkFile) && !isNonNumericVersion(version)) {
            this.installFile = apkFile;
            notifyDownloadComplete(listener, apkFile);
            return;
        }

        if (downloading) {
            ToastUtil.getInstance().showError(context.getString(R.string.downloading));
            return;
        }

        // A non-numeric version cannot be compared with the APK's versionName, so the server's
        // metadata decides whether the cache is still current.
        if (isApkUsable(context, version, apkFile) && isNonNumericVersion(version)) {
            probeWithHead(context, version, url, listener);
            return;
        }

        downloadApk(context, version, url, listener);
    }

    /**
     * Returns the cached APK only if isApkUsable accepts it, and also marks it as the file to
     * install. Otherwise it returns null.
     */
    @Nullable
    public File getDownloadedFile(@NonNull Context context, @NonNull String version) {
        if (context == null || TextUtils.isEmpty(version)) return null;
        File file = getApkFile(context, version);
        if (isApkUsable(context, version, file)) {
            installFile = file;
            return file;
        }
        return null;
    }

    /**
     * Uses the app's external Downloads directory when it is available. When getExternalFilesDir
     * returns null, it falls back to internal files storage; both live in an "apk" subfolder.
     */
    private File getApkDir(Context context) {
        File baseDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (baseDir == null) {
            baseDir = new File(context.getFilesDir(), "apk");
        } else {
            baseDir = new File(baseDir, "apk");
        }
        return baseDir;
    }

    /**
     * The APK, meta and temp files share the stem packageName_version, so each version has its own
     * set of three files.
     */
    private File getApkFile(Context context, String version) {
        return new File(getApkDir(context), context.getPackageName() + "_" + version + ".apk");
    }

    private File getMetaFile(Context context, String version) {
        return new File(getApkDir(context), context.getPackageName() + "_" + version + ".apk.meta");
    }

    private File getTempFile(Context context, String version) {
        return new File(getApkDir(context), context.getPackageName() + "_" + version + ".apk.tmp");
    }

    /**
     * Downloads into the temp file and resumes from its current length when possible. Only a fully
     * written, verified file is renamed to the final APK name.
     */
    private void downloadApk(@NonNull Context context, @NonNull String version, @NonNull String url, @Nullable DownloadListener listener) {
        downloading = true;
        File tmpFile = getTempFile(context, version);
        FileUtils.getInstance().mkdirs(tmpFile.getParentFile());
        // Example: a 3 MB leftover .tmp gives startPos 3145728, and the request asks for
        // "bytes=3145728-".
        long startPos = tmpFile.exists() ? tmpFile.length() : 0;
        Request.Builder builder = new Request.Builder().url(url).get();
        if (startPos > 0) {
            builder.header("Range", "bytes=" + startPos + "-");
        }
        Request request = builder.build();
        long finalStartPos = startPos;
        call = OkHttpUtils.getInstance().getPresignedPutClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A cancelled call reports nothing. cancel() has already reset the flag and the
                // call field.
                if (call.isCanceled()) return;
                downloading = false;
                ApkDownloader.this.call = null;
                String msg = context.getString(R.string.download_failed);
                Logger.log("新版本下载", msg + ": " + e.getMessage());
                ThreadUtils.post(() -> reportFailure(listener, msg));
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (call.isCanceled()) {
                    response.close();
                    return;
                }
                ResponseBody body = response.body();
                // A non-2xx status or a missing body ends the attempt. The temp file is left as is
                // for the next try.
                if (!response.isSuccessful() || body == null) {
                    downloading = false;
                    ApkDownloader.this.call = null;
                    if (body != null) body.close();
                    String msg = context.getString(R.string.download_failed);
                    Logger.log("新版本下载", msg + ", code=" + response.code());
                    ThreadUtils.post(() -> reportHttpFailure(listener, msg));
                    return;
                }

                // The method appends only when a range was requested and the server answered 206.
                // On a plain 200 the server sent the whole file, so the old temp file is deleted
                // and writing starts from zero.
                boolean append = finalStartPos > 0 && response.code() == 206;
                long totalLength = finalStartPos;
                if (!append) {
                    totalLength = 0;
                    if (finalStartPos > 0) {
                        FileUtils.delete(tmpFile);
                    }
                }

                long contentLength = body.contentLength();
                // Progress is computed against resumed bytes plus this response's length. Example:
                // 1000 bytes already on disk and a Content-Length of 3000 give a total of 4000, so
                // after 1000 more bytes the progress is 2000*100/4000 = 50. An unknown length (-1)
                // turns progress reporting off.
                long total = contentLength > 0 ? totalLength + contentLength : -1;
                try (InputStream is = body.byteStream(); RandomAccessFile raf = new RandomAccessFile(tmpFile, "rw")) {
                    if (append) {
                        // When resuming, writing starts right after the existing bytes.
                        // setLength(0) truncates leftover content when starting over.
                        raf.seek(totalLength);
                    } else {
                        raf.setLength(0);
                    }
                    byte[] buf = new byte[8192];
                    int len;
                    int progress = -1;
                    while ((len = is.read(buf)) != -1) {
                        // a cancelled download keeps its partial temp file and reports nothing
                        if (call.isCanceled()) return;
                        raf.write(buf, 0, len);
                        totalLength += len;
                        if (total > 0 && null != listener) {
                            // The percent is posted only when the integer value changes, so
                            // listeners get at most about 101 progress updates.
                            int newProgress = (int) (totalLength * 100 / total);
                            if (newProgress != progress) {
                                progress = newProgress;
                                int finalProgress = progress;
                                ThreadUtils.post(() -> listener.onProgress(finalProgress));
                            }
                        }
                    }
                } catch (Exception e) {
                    downloading = false;
                    ApkDownloader.this.call = null;
                    String msg = context.getString(R.string.download_failed);
                    Logger.log("新版本下载", msg + ": " + e.getMessage());
                    ThreadUtils.post(() -> reportReadFailure(listener, msg));
                    return;
                } finally {
                    body.close();
                }

                downloading = false;
                ApkDownloader.this.call = null;
                // Any older final APK is removed before the rename. If the rename fails, the temp
                // file itself becomes apkFile and is verified and installed from its .tmp path.
                FileUtils.delete(apkFile);
                if (!tmpFile.renameTo(apkFile)) {
                    apkFile = tmpFile;
                }
                // A downloaded file that fails package parsing or the version check is removed
                // together with its temp and meta files, so the next attempt starts clean.
                if (!isApkUsable(context, version, apkFile)) {
                    FileUtils.delete(apkFile);
                    FileUtils.delete(tmpFile);
                    FileUtils.delete(getMetaFile(context, version));
                    String msg = context.getString(R.string.apk_invalid);
                    ThreadUtils.post(() -> reportInvalidApk(listener, msg));
                    return;
                }
                // The meta records this response's ETag and Last-Modified with the real file
                // length, for later cache checks in isCacheValid.
                writeMeta(getMetaFile(context, version), readResponseMeta(response), apkFile.length());
                installFile = apkFile;
                File finalApkFile = apkFile;
                ThreadUtils.post(() -> reportComplete(listener, finalApkFile));
            }

            // These wrappers forward to notifyFailure or notifyDownloadComplete. The outer code
            // posts them through ThreadUtils rather than calling them on the OkHttp callback
            // thread.
            private void reportFailure(@Nullable DownloadListener listener, @NonNull String msg) {
                notifyFailure(listener, msg);
            }

            private void reportHttpFailure(@Nullable DownloadListener listener, @NonNull String msg) {
                notifyFailure(listener, msg);
            }

            private void reportReadFailure(@Nullable DownloadListener listener, @NonNull String msg) {
                notifyFailure(listener, msg);
            }

            private void reportInvalidApk(@Nullable DownloadListener listener, @NonNull String msg) {
                notifyFailure(listener, msg);
            }

            private void reportComplete(@Nullable DownloadListener listener, @NonNull File finalApkFile) {
                notifyDownloadComplete(listener, finalApkFile);
            }
        });
    }

    /**
     * Used when the remote check fails at the network level. An existing non-empty APK is handed
     * over as ready, and without one the request fails.
     */
    private void fallbackToCache(@NonNull Context context, @Nullable DownloadListener listener, @NonNull String logMsg) {
        downloading = false;
        call = null;
        if (apkFile != null && apkFile.exists() && apkFile.length() > 0) {
            Logger.log("APK缓存", logMsg);
            installFile = apkFile;
            File finalApkFile = apkFile;
            ThreadUtils.post(() -> onLocalReady(listener, finalApkFile));
        } else {
            String msg = context.getString(R.string.download_failed);
            ThreadUtils.post(() -> onLocalError(listener, msg));
        }
    }

    /**
     * Sets downloading for the whole check, including any later Range probe and the download that
     * may follow.
     */
    private void probeWithHead(@NonNull final Context context, @NonNull String version, @NonNull String url, @Nullable DownloadListener listener) {
        downloading = true;
        Request request = new Request.Builder().url(url).head().build();
        call = OkHttpUtils.getInstance().getPresignedPutClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (call.isCanceled()) return;
                fallbackToCache(context, listener, "HEAD失败，使用本地缓存: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (call.isCanceled()) {
                    response.close();
                    return;
                }
                int code = response.code();
                // Servers answering 405 or 501 do not support HEAD, so the same metadata is
                // requested with a one-byte GET instead.
                if (code == 405 || code == 501) {
                    response.close();
                    probeWithRange(context, version, url, listener);
                    return;
                }
                ApkMeta remote = readResponseMeta(response);
                response.close();
                // A non-2xx answer that still carries a size, ETag or Last-Modified is trusted for
                // the comparison. Only an error with no metadata at all moves on to the Range
                // probe.
                if (!response.isSuccessful() && remote.size <= 0 && TextUtils.isEmpty(remote.etag) && TextUtils.isEmpty(remote.lastModified)) {
                    probeWithRange(context, version, url, listener);
                    return;
                }
                reuseOrRedownload(context, version, url, listener, remote);
            }
        });
    }

    /**
     * Asks for the first byte only. A 206 answer's Content-Range total (for example "bytes
     * 0-0/52428800" gives 52428800) supplies the full size through parseContentLength.
     */
    private void probeWithRange(@NonNull final Context context, @NonNull String version, @NonNull String url, @Nullable DownloadListener listener) {
        Request request = new Request.Builder().url(url).header("Range", "bytes=0-0").get().build();
        call = OkHttpUtils.getInstance().getPresignedPutClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (call.isCanceled()) return;
                fallbackToCache(context, listener, "探测失败，使用本地缓存: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (call.isCanceled()) {
                    response.close();
                    return;
                }
                // The metadata is used even for a non-2xx answer. With no usable fields,
                // isCacheValid rejects the cache and a fresh download follows.
                ApkMeta remote = readResponseMeta(response);
                response.close();
                reuseOrRedownload(context, version, url, listener, remote);
            }
        });
    }

    /**
     * Keeps the cached APK when its metadata agrees with the remote, refreshing the meta file.
     * Otherwise it deletes the APK, temp and meta files so the download starts from byte zero
     * instead of resuming stale bytes.
     */
    private void reuseOrRedownload(@NonNull Context context, @NonNull String version, @NonNull String url, @Nullable DownloadListener listener, @Nullable ApkMeta remote) {
        File file = apkFile;
        ApkMeta local = loadMeta(getMetaFile(context, version));
        if (file != null && file.exists() && isCacheValid(file, local, remote)) {
            writeMeta(getMetaFile(context, version), remote, file.length());
            downloading = false;
            call = null;
            installFile = file;
            Logger.log("APK缓存", "远端未变化，复用本地包 size=" + file.length());
            ThreadUtils.post(() -> onCacheReady(listener, file));
            return;
        }
        Logger.log("APK缓存", "远端已变化或不一致，重新下载");
        FileUtils.delete(file);
        FileUtils.delete(getTempFile(context, version));
        FileUtils.delete(getMetaFile(context, version));
        downloadApk(context, version, url, listener);
    }

    private void onCacheReady(@Nullable DownloadListener listener, @NonNull File file) {
        notifyDownloadComplete(listener, file);
    }

    private void onLocalReady(@Nullable DownloadListener listener, @NonNull File file) {
        notifyDownloadComplete(listener, file);
    }

    private void onLocalError(@Nullable DownloadListener listener, @NonNull String msg) {
        notifyFailure(listener, msg);
    }

    /**
     * An APK is usable when it exists, is non-empty and parses as a package. For an
     * all-digits-and-dots version, the APK's versionName must also be at least the requested one.
     */
    private static boolean isApkUsable(Context context, String version, File apkFile) {
        if (apkFile == null || !apkFile.exists() || apkFile.length() <= 0)
            return false;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
            if (info == null) return false;
            if (!TextUtils.isEmpty(version) && version.matches("[0-9.]+")) {
                if (TextUtils.isEmpty(info.versionName)) return false;
                // Versions are compared after removing the dots: "2.3.1" becomes 231 and "2.3.0"
                // becomes 230, so 231 >= 230 accepts the file. A versionName with other characters
                // throws and the file is rejected.
                int apkVersion = Integer.parseInt(info.versionName.replaceAll("\\.", ""));
                int requestedVersion = Integer.parseInt(version.replaceAll("\\.", "").trim());
                return apkVersion >= requestedVersion;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The local APK may be reused when the remote size, ETag and Last-Modified agree with the stored meta.
     */
    private static boolean isCacheValid(@Nullable File file, @Nullable ApkMeta local, @Nullable ApkMeta remote) {
        // The remote must report at least one of size, ETag or Last-Modified. Otherwise there is
        // nothing to compare and the cache is rejected.
        if (file == null || !file.exists() || remote == null) return false;
        if (remote.size <= 0 && TextUtils.isEmpty(remote.etag) && TextUtils.isEmpty(remote.lastModified)) {
            return false;
        }
        // A known remote size must equal the file's length on disk and any known size stored in
        // the meta file.
        if (remote.size > 0 && remote.size != file.length()) return false;
        if (local != null && local.size > 0 && remote.size > 0 && local.size != remote.size) {
            return false;
        }
        // A tag is compared only when both sides have it. A tag missing on either side neither
        // rejects nor confirms the cache at this step.
        if (!TextUtils.isEmpty(remote.etag) && local != null && !TextUtils.isEmpty(local.etag)) {
            if (!local.etag.equals(remote.etag)) return false;
        }
        if (!TextUtils.isEmpty(remote.lastModified) && local != null
                && !TextUtils.isEmpty(local.lastModified)) {
            if (!local.lastModified.equals(remote.lastModified)) return false;
        }
        // Once nothing conflicts, a matching remote size is enough. Without a size, a matching
        // ETag or Last-Modified is required. For example, a remote size of -1 with both ETags
        // "abc" returns true at the ETag check.
        if (remote.size > 0) return true;
        if (!TextUtils.isEmpty(remote.etag) && local != null && local.etag.equals(remote.etag)) {
            return true;
        }
        if (!TextUtils.isEmpty(remote.lastModified) && local != null
                && local.lastModified.equals(remote.lastModified)) {
            return true;
        }
        return false;
    }

    /**
     * Null, empty, or anything besides digits and dots (for example "beta") counts as non-numeric.
     */
    private static boolean isNonNumericVersion(@Nullable String version) {
        return TextUtils.isEmpty(version) || !version.matches("[0-9.]+");
    }

    @Nullable
    private static ApkMeta loadMeta(@Nullable File metaFile) {
        if (metaFile == null || !metaFile.exists()) return null;
        ApkMeta meta = new ApkMeta();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(metaFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int idx = line.indexOf('=');
                if (idx <= 0) continue;
                String key = line.substring(0, idx).trim();
                String value = line.substring(idx + 1).trim();
                if ("size".equals(key)) {
                    try {
                        meta.size = Long.parseLong(value);
                    } catch (NumberFormatException ignored) {
                    }
                } else if ("etag".equals(key)) {
                    meta.etag = value;
                } else if ("last-modified".equals(key)) {
                    meta.lastModified = value;
                }
            }
            return meta;
        } catch (Exception e) {
            return null;
        }
    }

    @NonNull
    private static ApkMeta readResponseMeta(@Nullable Response response) {
        ApkMeta meta = new ApkMeta();
        if (response == null) return meta;
        meta.etag = normalizeEtag(response.header("ETag"));
        String lastModified = response.header("Last-Modified");
        meta.lastModified = lastModified == null ? "" : lastModified.trim();
        meta.size = parseContentLength(response);
        return meta;
    }

    /**
     * The total after '/' in Content-Range is the full resource size. On a 206 without a usable
     * total, the result is -1, because Content-Length there counts only the partial body.
     */
    private static long parseContentLength(@NonNull Response response) {
        String contentRange = response.header("Content-Range");
        if (!TextUtils.isEmpty(contentRange)) {
            int slash = contentRange.lastIndexOf('/');
            if (slash >= 0 && slash < contentRange.length() - 1) {
                String total = contentRange.substring(slash + 1).trim();
                if (!"*".equals(total)) {
                    try {
                        return Long.parseLong(total);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        if (response.code() == 206) {
            return -1;
        }
        String contentLengthHeader = response.header("Content-Length");
        if (!TextUtils.isEmpty(contentLengthHeader)) {
            try {
                return Long.parseLong(contentLengthHeader.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        // Last fallback is the body's declared length. A zero or unknown length gives -1.
        ResponseBody body = response.body();
        if (body != null && body.contentLength() > 0) {
            return body.contentLength();
        }
        return -1;
    }

    /**
     * Strips the weak "W/" prefix and surrounding quotes from an ETag.
     */
    @NonNull
    private static String normalizeEtag(@Nullable String etag) {
        if (TextUtils.isEmpty(etag)) return "";
        String value = etag.trim();
        // Example: W/"abc" becomes abc, and "abc" becomes abc. A bare value with no quotes is
        // returned trimmed and unchanged.
        if (value.regionMatches(true, 0, "W/", 0, 2)) {
            value = value.substring(2).trim();
        }
        if (value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * The file length passed in takes precedence over the remote size, so the stored size always
     * describes the bytes on disk when that length is positive.
     */
    private static void writeMeta(@Nullable File metaFile, @Nullable ApkMeta remote, long fallbackSize) {
        if (metaFile == null) return;
        File parent = metaFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        String etag = remote != null ? remote.etag : "";
        String lastModified = remote != null ? remote.lastModified : "";
        long size = fallbackSize > 0 ? fallbackSize : (remote != null ? remote.size : -1);
        // Three newline-separated key=value lines in UTF-8, in the format loadMeta reads. A write
        // failure is only logged.
        String content = "size=" + size + "\n" + "etag=" + (etag == null ? "" : etag) + "\n" + "last-modified=" + (lastModified == null ? "" : lastModified) + "\n";
        try (FileOutputStream fos = new FileOutputStream(metaFile)) {
            fos.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logger.log("APK缓存", "写入 meta 失败: " + e.getMessage());
        }
    }

    /**
     * Remote or stored file identity. -1 and empty strings mean the value is unknown.
     */
    private static class ApkMeta {
        long size = -1;
        String etag = "";
        String lastModified = "";
    }

    /**
     * With no listener, completion goes straight to the installer.
     */
    private void notifyDownloadComplete(@Nullable DownloadListener listener, @NonNull File file) {
        if (null != listener) {
            listener.onComplete(file);
        } else {
            installApk(file);
        }
    }

    /**
     * With no listener, the error message is shown as a toast.
     */
    private void notifyFailure(@Nullable DownloadListener listener, @NonNull String msg) {
        if (null != listener) {
            listener.onError(msg);
        } else {
            ToastUtil.getInstance().showError(msg);
        }
    }
}
