package repository;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chat.base.config.ApiEndpoints;
import com.chat.base.entity.GlobalSearch;
import com.chat.base.entity.GlobalSearchReq;
import com.chat.base.net.OkHttpUtils;

import java.io.IOException;

import app.ui2.ThreadUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The server's search, called back on the main thread.
 */
public final class SearchRepository {
    public static final SearchRepository INSTANCE = new SearchRepository();

    /**
     * POST {base}search/global; the callback gets the HTTP code (-1 when no answer came), the
     * server's msg or the error's text, and the result of a 200.
     */
    public void searchGlobal(GlobalSearchReq req, Function3<Short, String, GlobalSearch, Unit> callback) {
        Request request = new Request.Builder()
                .url(ApiEndpoints.baseUrl + "search/global")
                .post(RequestBody.create(JSON.toJSONString(req), MediaType.parse("application/json; charset=utf-8")))
                .build();
        OkHttpUtils.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                String msg = e.getMessage();
                ThreadUtils.post(() -> callback.invoke((short) -1, msg, null));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body() != null ? response.body().string() : "";
                short code = (short) response.code();
                GlobalSearch result = null;
                String msg = response.message();
                try {
                    if (code == 200) {
                        result = JSON.parseObject(body, GlobalSearch.class);
                    } else {
                        JSONObject error = JSON.parseObject(body);
                        if (error != null && error.getString("msg") != null) msg = error.getString("msg");
                    }
                } catch (Exception ignored) {
                }
                GlobalSearch finalResult = result;
                String finalMsg = msg;
                ThreadUtils.post(() -> callback.invoke(code, finalMsg, finalResult));
            }
        });
    }

    private SearchRepository() {
    }
}
