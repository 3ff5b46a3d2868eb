/*
 * Shows short toasts near the top of the screen through the application context, so no activity is
 * needed.
 */
package app.ui2;

import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {

    public static ToastUtil getInstance() {
        return ToastUtilHolder.getInstance();
    }

    private static abstract class ToastUtilHolder {
        private static final ToastUtil instance = new ToastUtil();

        static ToastUtil getInstance() {
            return instance;
        }
    }

    public void showToast(String content) {
        Toast toast = Toast.makeText(AppContextHolder.get().application, content, Toast.LENGTH_SHORT);
        // Placed at the top with a 400-pixel vertical offset.
        toast.setGravity(Gravity.TOP, 0, 400);
        toast.show();
    }

    public void showInfo(String content) {
        show(content, 2);
    }

    public void showError(String content) {
        show(content, 3);
    }

    /**
     * Shows the same top-placed short toast as showToast.
     */
    private void show(String content, int level) {
        Toast toast = Toast.makeText(AppContextHolder.get().application, content, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0, 400);
        toast.show();
    }

    private ToastUtil() {
    }

}
