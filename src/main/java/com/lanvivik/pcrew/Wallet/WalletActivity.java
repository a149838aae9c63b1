/*
 * Shows the wallet screen: a ViewPager with bills and summary pages tied to a TabLayout, plus a
 * floating button that opens AddBillActivity.
 */
package com.lanvivik.pcrew.Wallet;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;

import com.lanvivik.pcrew.Models.PCREWBaseActivity;
import com.lanvivik.pcrew.R;
import com.lanvivik.pcrew.Wallet.AddBill.AddBillActivity;

public class WalletActivity extends PCREWBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wallet);
        super.setupToolbar(getString(R.string.WALLET), R.id.toolbar, R.id.toolbar_title);

        // Get the ViewPager and set it's PagerAdapter so that it can display items
        ViewPager viewPager = findViewById(R.id.viewpager);
        // The pager adapter takes the activity as its context so it can read the tab titles from
        // string resources.
        viewPager.setAdapter(new WalletPagerAdapter(getSupportFragmentManager(), WalletActivity.this));

        // Give the TabLayout the ViewPager
        TabLayout tabLayout = findViewById(R.id.sliding_tabs);
        // setupWithViewPager makes the tabs from the adapter's page titles, so the adapter has to
        // be set on the pager first.
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.pcrewYellow));
        // The first color is for unselected tabs and the second for the selected tab.
        tabLayout.setTabTextColors(getResources().getColor(R.color.white),getResources().getColor(R.color.pcrewYellow));

        FloatingActionButton button = findViewById(R.id.photo_activity_add_photo_button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startAddBillActivity = new Intent(WalletActivity.this, AddBillActivity.class);
                // The add-bill screen starts with no result requested, so nothing here reacts to
                // its outcome.
                startActivity(startAddBillActivity);

            }
        });

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow finishes the activity, and the event still goes on to the
        // superclass.
        if (item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
