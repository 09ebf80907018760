/*
 * Six-page adapter that asks the DonationHost, by position, for each page's fragment and tab
 * title, and keeps no state of its own.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Fragment;
import android.app.FragmentManager;

import pager.FragmentTabAdapter;

public final class MainMenuPagerAdapter extends FragmentTabAdapter {
	public final DonationHost host;

	public MainMenuPagerAdapter(DonationHost host, FragmentManager fm) {
		super(fm);
		this.host = host;
	}

	@Override
	public final int getCount() {
		return 6;
	}

	@Override
	public final Fragment getItem(int position) {
		return host.createMainMenuFragment(position);
	}

	@Override
	public final CharSequence getPageTitle(int position) {
		return host.mainMenuTabTitle(position);
	}
}
