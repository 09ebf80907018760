/*
 * Supplies the lab screen's three pages, building a new fragment on each getItem call and seeding
 * it from the activity's current state. Page 0 is challenge info while a challenge is active and
 * the environment editor otherwise. Page 1 is the microscope, handed a plate stream, plate flags,
 * dish radius and the last chosen tools. Page 2 is the genome editor, limited to the cell types
 * allowed for the challenge. Other positions are logged and yield null.
 */
package com.welrarex.cell_lab_enzymeglv;

import android.app.Fragment;
import android.app.FragmentManager;

import java.util.ArrayList;

import com.welrarex.cell_lab_enzymeglv.AppLog;
import pager.FragmentTabAdapter;

public final class LabPagerAdapter extends FragmentTabAdapter {
	public final LabActivity activity;

	public LabPagerAdapter(LabActivity activity, FragmentManager fm) {
		super(fm);
		this.activity = activity;
	}

	@Override
	public final int getCount() {
		return 3;
	}

	@Override
	public final Fragment getItem(int i) {
		switch(i) {
			case 0:
				// A challengeId of -1 means no challenge. The same test decides
				// forceSeedCellAfterLoad.
				if (activity.challengeId != -1) {
					ChallengeInfoFragment fragment = new ChallengeInfoFragment();
					fragment.challengeId = activity.challengeId;
					return fragment;
				}
				return new EnvironmentEditorFragment();
			case 1:
				MicroscopeFragment microscopeFragment = new MicroscopeFragment();
				// A new plate stream is opened each time this page is created.
				microscopeFragment.pendingWorldInputStream = activity.openCurrentPlateInputStream();
				microscopeFragment.oldPlateLoaded = activity.oldPlateLoaded;
				microscopeFragment.currentPlateName = activity.currentPlateName;
				microscopeFragment.userSampleLoaded = activity.externalPlateLoaded;
				microscopeFragment.forceSeedCellAfterLoad = activity.challengeId != -1;
				microscopeFragment.challengeId = activity.challengeId;
				microscopeFragment.loadChallengeId = activity.loadChallengeId;
				microscopeFragment.dishRadius = activity.activeEnvironment.radius;
				microscopeFragment.initialToolMode = activity.selectedToolMode;
				microscopeFragment.initialSignalInjectorChannel = activity.selectedSignalInjectorChannel;
				microscopeFragment.initialSignalInjectorPositive = activity.selectedSignalInjectorPositive;
				microscopeFragment.initialSubstanceInjectorType = activity.selectedSubstanceInjectorType;
				return microscopeFragment;
			case 2:
				GenomeEditorFragment genomeEditorFragment = new GenomeEditorFragment();
				// Entries of arr line up with CellType.VALUES and must cover its whole length. The
				// allowed list keeps VALUES order, so {true, false, true} yields VALUES[0] and
				// VALUES[2].
				boolean[] arr = ChallengeManager.getAllowedCellTypes(activity, activity.challengeId);
				genomeEditorFragment.allowedCellTypes = new ArrayList();
				for (int j = 0; j < CellType.VALUES.length; j++) {
					if (arr[j]) {
						genomeEditorFragment.allowedCellTypes.add(CellType.VALUES[j]);
					}
				}
				return genomeEditorFragment;
			default:
				AppLog.log("skit:navigated past end");
				return null;
		}
	}
}
