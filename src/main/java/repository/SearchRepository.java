/*
 * Posts a GlobalSearchReq as JSON to the server's global search. It turns the reply into a code, a
 * message and an optional GlobalSearch for the callback. The single instance is the public
 * INSTANCE field, and the private constructor allows no other.
 */
package repository;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chat.base.config.ApiEndpoints;
import com.chat.base.entity.GlobalSearch;
import com.chat.base.entity.GlobalSearchReq;
import com.chat.base.net.OkHttpUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The server's search, called back on the main thread.
 */
public final class SearchRepository {
    public static final SearchRepository INSTANCE = new SearchRepository();

    /**
     * POST {base}search/global; the callback gets, on the main thread, the HTTP code (-1 when no
     * answer came), the server's msg or the error's text, and the result of a 200.
     */
    public void searchGlobal(GlobalSearchReq req, Function3<Short, String, GlobalSearch, Unit> callback) {
        Request request = new Request.Builder()
                .url(ApiEndpoints.baseUrl + "search/global")
                .post(RequestBody.create(JSON.toJSONString(req), MediaType.parse("application/json; charset=utf-8")))
                .build();
        OkHttpUtils.getInstance().enqueue(request, (code, body) -> {
            GlobalSearch result = null;
            // The message starts as the body itself when there was no answer (-1), and as "HTTP "
            // plus the code otherwise. For example, a 500 whose body is not JSON reports "HTTP
            // 500".
            String msg = code == -1 ? body : "HTTP " + code;
            try {
                if (code == 200) {
                    // A 200 whose body cannot be parsed still reports 200, with the message "HTTP
                    // 200" and a null result.
                    result = JSON.parseObject(body, GlobalSearch.class);
                } else {
                    // A non-200 body that is a JSON object with msg replaces the default, so a 500
                    // with {"msg":"busy"} reports "busy". For -1, error text that is not JSON
                    // throws, the exception is swallowed, and the text stays as the message.
                    JSONObject error = JSON.parseObject(body);
                    if (error != null && error.getString("msg") != null) msg = error.getString("msg");
                }
            } catch (Exception ignored) {
            }
            // HTTP codes fit in a short, so the narrowing cast keeps their value, and -1 stays -1.
            callback.invoke((short) code, msg, result);
        });
    }

    private SearchRepository() {
    }
}
