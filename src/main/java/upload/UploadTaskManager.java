/*
 * Keeps one Task per upload tag in a concurrent map. ProgressRequestBody reports the bytes
 * written, onSuccess and onFail record how the upload ended, and readers look the task up with
 * getTask. The single manager is reached through Companion.getInstance.
 */
package upload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The state of each upload task by its tag: bytes written, and the path or failure it ended with.
 */
public class UploadTaskManager {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private final UploadTaskManager instance = new UploadTaskManager();

        public UploadTaskManager getInstance() {
            return instance;
        }

        private Companion() {
        }
    }

    public static final class Task {
        /**
         * Volatile, so a reader on another thread sees each field's latest value, though the
         * fields of one Task are not updated together as a unit.
         */
        public volatile long written;
        public volatile long total;
        public volatile String path;
        public volatile String error;
    }

    private final Map<Object, Task> tasks = new ConcurrentHashMap<>();

    public Task getTask(Object tag) {
        // Null until something has been reported for that tag. The shown code never removes a
        // task.
        return tasks.get(tag);
    }

    public void onProgress(Object tag, long written, long total) {
        Task task = task(tag);
        task.written = written;
        task.total = total;
    }

    public void onSuccess(Object tag, String path) {
        Task task = task(tag);
        task.path = path;
        // Clearing error lets a task that failed once and was then retried read as succeeded.
        // onFail, in turn, leaves an earlier path in place.
        task.error = null;
    }

    public void onFail(Object tag, String message) {
        task(tag).error = message;
    }

    private Task task(Object tag) {
        // computeIfAbsent creates at most one Task per tag, even under concurrent calls. A null
        // tag throws NullPointerException.
        return tasks.computeIfAbsent(tag, t -> new Task());
    }

    private UploadTaskManager() {
    }
}
