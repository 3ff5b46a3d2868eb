package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.annotation.NonNull;

import com.chat.base.entity.AppVersion;
import com.chat.uikit.R;

import java.io.File;

/**
 * The app's dialogs: the update offer and a plain confirm dialog.
 */
public class AppUpdater {
    private static final AppUpdater INSTANCE = new AppUpdater();

    public interface ConfirmCallback {
        /**
         * @param which 1 for confirm, 0 for cancel
         */
        void onClick(int which);
    }

    public static AppUpdater getInstance() {
        return INSTANCE;
    }

    /**
     * Names the new version; Update downloads it with progress and installs it when done.
     */
    public void showUpdateDialog(Activity activity, AppVersion version) {
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.new_version, version.app_version))
                .setNegativeButton(R.string.later, null)
                .setPositiveButton(R.string.update, (dialog, which) -> download(activity, version))
                .show();
    }

    private void download(Activity activity, AppVersion version) {
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setCancelable(false);
        progress.show();
        ApkDownloader.getInstance().download(activity, version.app_version, version.download_url, new ApkDownloader.DownloadListener() {
            @Override
            public void onProgress(int percent) {
                progress.setProgress(percent);
            }

            @Override
            public void onError(@NonNull String error) {
                progress.dismiss();
                ToastUtil.getInstance().showError(error);
            }

            @Override
            public void onComplete(@NonNull File file) {
                progress.dismiss();
                ApkDownloader.getInstance().installApk(file);
            }
        });
    }

    /**
     * A plain dialog; a colour of 0 keeps the button's default colour.
     */
    public void showConfirmDialog(Activity activity, String title, String content, boolean cancelable,
                                  String cancelText, String confirmText, int cancelColor, int confirmColor,
                                  ConfirmCallback callback) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(content)
                .setCancelable(cancelable)
                .setNegativeButton(cancelText, (d, which) -> callback.onClick(0))
                .setPositiveButton(confirmText, (d, which) -> callback.onClick(1))
                .show();
        tint(dialog.getButton(DialogInterface.BUTTON_NEGATIVE), cancelColor);
        tint(dialog.getButton(DialogInterface.BUTTON_POSITIVE), confirmColor);
    }

    private static void tint(Button button, int color) {
        if (button != null && color != 0) button.setTextColor(color);
    }

    private AppUpdater() {
    }
}
