/*
 * Null-tolerant list checks: a null list counts as empty, never as not empty.
 */
package app.ui2;

import java.util.List;

/**
 * 集合相关工具类
 */
public abstract class CollectionUtils {

    public static boolean isEmpty(List<?> list) {
        return !(list != null && !list.isEmpty());
    }

    public static boolean isNotEmpty(List<?> list) {
        return list != null && !list.isEmpty();
    }
}
