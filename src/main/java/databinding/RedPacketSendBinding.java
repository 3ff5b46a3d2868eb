/*
 * Binds red_packet_send under a ScrollView root. It holds EditTexts for amount, count and
 * blessing, a LinearLayout of group options, and a CompoundButton for the packet type. It also has
 * a LinearLayout for wallets, a TextView for when there are none, and a send Button.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.chat.uikit.R;

/**
 * View binding of layout red_packet_send, as the build would generate it.
 */
public final class RedPacketSendBinding implements ViewBinding {
    private final ScrollView rootView;
    public final EditText amountInput;
    public final LinearLayout groupOptionsLayout;
    public final EditText countInput;
    /**
     * Typed as CompoundButton, so any Switch, CheckBox or ToggleButton in the layout fits, and
     * callers read it through isChecked or a checked-change listener.
     */
    public final CompoundButton packetTypeSwitch;
    public final EditText blessingInput;
    public final LinearLayout walletContainer;
    public final TextView emptyWalletView;
    public final Button sendButton;

    private RedPacketSendBinding(View rootView) {
        // The root cast throws if the layout's root is not a ScrollView, and ids absent from the
        // layout leave their fields null.
        this.rootView = (ScrollView) rootView;
        amountInput = rootView.findViewById(R.id.amountInput);
        groupOptionsLayout = rootView.findViewById(R.id.groupOptionsLayout);
        countInput = rootView.findViewById(R.id.countInput);
        packetTypeSwitch = rootView.findViewById(R.id.packetTypeSwitch);
        blessingInput = rootView.findViewById(R.id.blessingInput);
        walletContainer = rootView.findViewById(R.id.walletContainer);
        emptyWalletView = rootView.findViewById(R.id.emptyWalletView);
        sendButton = rootView.findViewById(R.id.sendButton);
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static RedPacketSendBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent, so the caller attaches the returned ScrollView.
        return new RedPacketSendBinding(inflater.inflate(R.layout.red_packet_send, null, false));
    }
}
