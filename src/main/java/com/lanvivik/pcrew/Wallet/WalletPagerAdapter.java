/*
 * Supplies the wallet's two pages: the bills fragment first and the summary fragment second, with
 * tab titles taken from string resources.
 */
package com.lanvivik.pcrew.Wallet;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lanvivik.pcrew.R;
import com.lanvivik.pcrew.Wallet.Bills.BillsWalletFragment;
import com.lanvivik.pcrew.Wallet.Summary.SummaryWalletFragment;

public class WalletPagerAdapter extends FragmentPagerAdapter {

    /**
     * getItem and getPageTitle index tabTitles with the pager position, so this count must equal
     * the array's length.
     */
    final int PAGE_COUNT = 2;
    private String tabTitles[];
    private Context context;

    public WalletPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        tabTitles = new String[] { context.getString(R.string.Bills), context.getString(R.string.Summary) };
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {

        // The fragment is chosen by comparing the tab title with the Bills string, so position 0
        // gives the bills fragment. newInstance gets a 1-based number, so position 0 passes 1 and
        // position 1 passes 2.
        if (tabTitles[position].equals(context.getString(R.string.Bills))){
            return BillsWalletFragment.newInstance(position + 1);
        } else {
            return SummaryWalletFragment.newInstance(position + 1);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

}
