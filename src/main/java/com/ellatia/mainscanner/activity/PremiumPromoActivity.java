/*
 * Hosts the premium promo dialog fragment in an otherwise empty activity. onCreate shows the
 * promo, and a fragment lifecycle callback finishes the activity once the promo fragment is
 * destroyed.
 */
package com.ellatia.mainscanner.activity;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.ui.fragments.PremiumPromoFragment;

/**
 * Shows the premium promo and finishes when it is dismissed.
 */
public class PremiumPromoActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // false limits the callback to this manager's own fragments, not their child fragments.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment fragment) {
                // A rotation re-creates the promo with the activity
                if (fragment instanceof PremiumPromoFragment && !isChangingConfigurations()) finish();
            }
        }, false);

        // After a re-creation the fragment manager restores the promo itself, so it is shown only
        // on a first start.
        if (savedInstanceState == null) {
            new PremiumPromoFragment(this).show(getSupportFragmentManager(), PremiumPromoFragment.class.getName());
        }
    }
}
