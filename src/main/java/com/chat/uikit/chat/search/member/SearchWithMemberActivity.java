/*
 * Searches the messages one member sent in one channel and lists them page by page; tapping a
 * result opens the chat at that message. initPresenter reads the channel and sender ids from the
 * intent. initView resolves the sender's display name and avatar from local member and channel
 * records and passes them to the adapter. initListener starts the first search. Each load-more
 * raises page before calling search, and handleSearchResult uses that page to choose between
 * replacing and extending the list.
 */
package com.chat.uikit.chat.search.member;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chat.base.base.WKBaseActivity;
import com.chat.base.entity.GlobalMessage;
import com.chat.base.entity.GlobalSearch;
import com.chat.base.entity.GlobalSearchReq;
import com.chat.uikit.R;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener;
import com.xinbida.wukongim.WKIM;
import com.xinbida.wukongim.entity.WKChannel;
import com.xinbida.wukongim.entity.WKChannelMember;

import chat.ChatArgs;

import databinding.ActivitySearchWithMemberBinding;

import events.EventDispatcher;

import java.util.ArrayList;

import kotlin.Unit;

import repository.SearchRepository;

import search.SearchMemberAdapter;

import app.ui2.CollectionUtils;

public class SearchWithMemberActivity extends WKBaseActivity<ActivitySearchWithMemberBinding> {
    private String channelId;
    private String fromUid;
    /**
     * search and handleSearchResult share this value. search sends whatever page it holds, and the
     * result handler decides from it whether to replace or append.
     */
    private int page = 1;
    SearchMemberAdapter adapter;

    @Override
    protected void initPresenter() {
        channelId = getIntent().getStringExtra("channelID");
        fromUid = getIntent().getStringExtra("fromUID");
    }

    @Override
    protected ActivitySearchWithMemberBinding getViewBinding() {
        return ActivitySearchWithMemberBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        WKChannelMember channelMember;
        WKChannel fromChannel;
        String fromName = "";
        String fromAvatar = "";
        // The name falls back in layers: the member remark if set, else the member name, and a
        // non-empty channel remark below overrides both. With memberName "Ann", no member remark
        // and channelRemark "Boss", the adapter gets "Boss".
        channelMember = WKIM.getInstance().getChannelMembersManager().getMember(channelId, (byte) 2, fromUid);
        if (channelMember != null) {
            if (TextUtils.isEmpty(channelMember.memberRemark)) {
                fromName = channelMember.memberName;
            } else {
                fromName = channelMember.memberRemark;
            }
        }
        fromChannel = WKIM.getInstance().getChannelManager().getChannel(fromUid, (byte) 1);
        if (fromChannel != null) {
            if (!TextUtils.isEmpty(fromChannel.channelRemark)) {
                fromName = fromChannel.channelRemark;
            }
            // The avatar comes only from the channel record; without one it stays empty.
            fromAvatar = fromChannel.avatarCacheKey;
        }
        adapter = new SearchMemberAdapter(fromName, fromAvatar);
        initAdapter(wkVBinding.recyclerView, adapter);
    }

    @Override
    protected void initListener() {
        // Pull-to-refresh is off, so only load-more triggers further searches and onRefresh stays
        // empty.
        wkVBinding.refreshLayout.setEnableRefresh(false);
        wkVBinding.refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {

            }

            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                page++;
                search();
            }
        });
        adapter.setOnItemClickListener(this::onItemClick);
        // Fetches the first page as soon as the listeners are in place.
        search();
    }

    private void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        GlobalMessage message = (GlobalMessage) adapter.getData().get(position);
        if (message != null) {
            // The message's stored sequence is converted to the local order sequence, which is
            // what the chat view is given to position itself.
            long order_seq = WKIM.getInstance().getMsgManager().getMessageOrderSeq(message.getMessage_seq(), message.getChannel().getChannel_id(), message.getChannel().getChannel_type());
            EventDispatcher.getInstance().invoke("chat_show_chat_view", new ChatArgs(this, channelId, (byte) 2, order_seq, false));

        }
    }

    private void search() {
        // Each call builds a fresh request, and only the page value changes between calls.
        ArrayList<Integer> contentType = new ArrayList<>();
        contentType.add(1);
        contentType.add(8);

        GlobalSearchReq globalSearchReq = new GlobalSearchReq(
                1, "",
                channelId, (byte) 2,
                fromUid, "",
                contentType, page,
                20, 0, 0);
        SearchRepository.INSTANCE.searchGlobal(globalSearchReq, this::handleSearchResult);
    }

    /**
     * Both loaders are stopped first, so the indicator never hangs whatever the outcome. On page
     * 1, results replace the list; later pages are appended. An empty later page turns load-more
     * off, while an empty first page leaves the list and load-more as they were. Returns null as
     * the Unit result the callback type asks for.
     */
    private Unit handleSearchResult(Short code, String message, GlobalSearch globalSearch) {
        wkVBinding.refreshLayout.finishLoadMore();
        wkVBinding.refreshLayout.finishRefresh();
        if (code != 200) {
            // A failed later page is asked for again on the next load-more.
            if (page > 1) page--;
            showToast(message);
            return null;
        }
        if (globalSearch != null && !CollectionUtils.isEmpty(globalSearch.messages)) {
            if (page == 1) {
                adapter.setList(globalSearch.messages);
            } else {
                adapter.addData(globalSearch.messages);
            }
        } else {
            if (page != 1) {
                wkVBinding.refreshLayout.setEnableLoadMore(false);
            }
        }

        return null;
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.search_member_messages);
    }
}
