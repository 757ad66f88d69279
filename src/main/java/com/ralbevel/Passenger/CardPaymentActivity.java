/*
 * Shows a back image and one AddCardFragment, whose WebView and layouts go to PayViaFlutterWave
 * together with the hosting activity. The screen ends in one of two ways. The back image finishes
 * through onBackPressed without setting a result, so the caller sees RESULT_CANCELED.
 * changeUserProfileJson finishes with RESULT_OK instead.
 */
package com.ralbevel.Passenger;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenvitor.files.PayViaFlutterWave;

/**
 * Stores a card through FlutterWave's card page in a WebView and returns the refreshed profile to
 * the caller as the extra UserProfileJson.
 */
public class CardPaymentActivity extends AppCompatActivity {

    public ImageView backImgView;
    public AddCardFragment addCardFrag;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_payment);

        backImgView = findViewById(R.id.backImgView);
        backImgView.setOnClickListener(view -> onBackPressed());

        addCardFrag = new AddCardFragment();
        // replace leaves exactly one fragment in the container; after recreation, a fresh fragment
        // replaces the one the manager restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, addCardFrag).commit();
    }

    /**
     * The success exit: callers read the profile back from this extra key, so the key must match
     * what they look up.
     */
    public void changeUserProfileJson(String userProfileJson) {
        setResult(RESULT_OK, new Intent().putExtra("UserProfileJson", userProfileJson));
        finish();
    }

    /**
     * Static so the fragment manager can re-create it without an outer instance.
     */
    public static class AddCardFragment extends Fragment {

        /**
         * False until setProcessingMode runs; closeProcessingMode sets it back.
         */
        public boolean isInProcessMode = false;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.web_area, container, false);
            // Hands over the fragment's activity and four of its views; the two result paths
            // differ only in success=1 versus success=0.
            PayViaFlutterWave.getInstance(true).init(getActivity(), view.findViewById(R.id.webView), view.findViewById(R.id.loaderView),
                    view.findViewById(R.id.mainBrowserLayout), view.findViewById(R.id.mainAdChildLayout),
                    "flutterwave_result.php?success=1", "flutterwave_result.php?success=0", "GenerateCustomer", "", null);
            return view;
        }

        public void setProcessingMode() {
            isInProcessMode = true;
        }

        public void closeProcessingMode() {
            isInProcessMode = false;
        }
    }
}
