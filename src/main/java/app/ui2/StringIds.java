package app.ui2;

import com.chat.uikit.R;

/**
 * String ids of the update flow.
 */
public final class StringIds {
    public static final int APK_NOT_FOUND = R.string.apk_not_found;
    public static final int INSTALL_PERMISSION = R.string.install_permission;
    public static final int APK_INVALID = R.string.apk_invalid;
    public static final int INSTALL_FAILED = R.string.install_failed;
    public static final int DOWNLOAD_FAILED = R.string.download_failed;
    public static final int DOWNLOADING = R.string.downloading;

    private StringIds() {
    }
}
