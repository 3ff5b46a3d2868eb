/*
 * Binds the views of activity_add_bank_card by id: three EditTexts for bank name, card number and
 * holder name, and a save Button, all under a LinearLayout root.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.chat.uikit.R;

/**
 * View binding of layout activity_add_bank_card, as the build would generate it.
 */
public final class ActivityAddBankCardBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final EditText bankNameEt;
    public final EditText cardNoEt;
    public final EditText holderNameEt;
    public final Button saveButton;

    private ActivityAddBankCardBinding(View rootView) {
        // The cast throws ClassCastException if the layout's root is not a LinearLayout. A missing
        // id leaves its field null rather than failing here.
        this.rootView = (LinearLayout) rootView;
        bankNameEt = rootView.findViewById(R.id.bankNameEt);
        cardNoEt = rootView.findViewById(R.id.cardNoEt);
        holderNameEt = rootView.findViewById(R.id.holderNameEt);
        saveButton = rootView.findViewById(R.id.saveButton);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityAddBankCardBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent and left unattached, so the caller places the root, for example
        // with setContentView.
        return new ActivityAddBankCardBinding(inflater.inflate(R.layout.activity_add_bank_card, null, false));
    }
}
