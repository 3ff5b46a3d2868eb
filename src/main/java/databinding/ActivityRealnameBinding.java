/*
 * Binds activity_realname under a FrameLayout root. It has two FrameLayouts with ImageViews and
 * hint TextViews named for a front and a back image, and EditTexts for real name, ID number,
 * country and address. It also has a status TextView, a submit Button, a form LinearLayout, a
 * ScrollView named contentLayout, and a second FrameLayout named articleLayout beside a WebView.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.chat.uikit.R;

/**
 * View binding of layout activity_realname, as the build would generate it.
 */
public final class ActivityRealnameBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final Button submitBtn;
    public final FrameLayout pickFrontLayout;
    public final FrameLayout pickBackLayout;
    public final ImageView frontIv;
    public final ImageView backIv;
    public final TextView frontHintView;
    public final TextView backHintView;
    public final EditText realNameEt;
    public final EditText idCardEt;
    public final EditText countryNameEt;
    public final EditText addressEt;
    public final TextView statusTv;
    public final LinearLayout formLayout;
    public final ScrollView contentLayout;
    public final FrameLayout articleLayout;
    public final WebView webView;

    private ActivityRealnameBinding(View rootView) {
        // Each lookup searches the whole inflated tree, so nested views are found however deep
        // they sit. A missing id leaves its field null rather than failing here.
        this.rootView = (FrameLayout) rootView;
        submitBtn = rootView.findViewById(R.id.submitBtn);
        pickFrontLayout = rootView.findViewById(R.id.pickFrontLayout);
        pickBackLayout = rootView.findViewById(R.id.pickBackLayout);
        frontIv = rootView.findViewById(R.id.frontIv);
        backIv = rootView.findViewById(R.id.backIv);
        frontHintView = rootView.findViewById(R.id.frontHintView);
        backHintView = rootView.findViewById(R.id.backHintView);
        realNameEt = rootView.findViewById(R.id.realNameEt);
        idCardEt = rootView.findViewById(R.id.idCardEt);
        countryNameEt = rootView.findViewById(R.id.countryNameEt);
        addressEt = rootView.findViewById(R.id.addressEt);
        statusTv = rootView.findViewById(R.id.statusTv);
        formLayout = rootView.findViewById(R.id.formLayout);
        contentLayout = rootView.findViewById(R.id.contentLayout);
        articleLayout = rootView.findViewById(R.id.articleLayout);
        webView = rootView.findViewById(R.id.webView);
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityRealnameBinding inflate(LayoutInflater inflater) {
        // Detached inflation: every view, including the WebView, exists from here on, but nothing
        // is on screen until the caller attaches the root.
        return new ActivityRealnameBinding(inflater.inflate(R.layout.activity_realname, null, false));
    }
}
