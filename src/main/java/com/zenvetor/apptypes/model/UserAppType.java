/*
 * Groups the installed apps of one app type, adding a cached icon from the newest install, a count
 * label and a rank score. Callers add and remove UserApp entries; the comparators and getBitmap
 * read that list, while getScore asks DataManager.
 */
package com.zenvetor.apptypes.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.zenvetor.apptypes.AppTypes;
import com.zenvetor.apptypes.DataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.apache.commons.lang3.builder.CompareToBuilder;

public class UserAppType extends AppType {
	private ArrayList<UserApp> mUserApps = new ArrayList<UserApp>();
	private Bitmap iconBitmap = null;
	public String scoreText;

	/**
	 * Newest latest-install first; a type with no apps has install time 0 and sorts last.
	 */
	public static final Comparator<UserAppType> INSTALL_COMPARATOR = new Comparator<UserAppType>() {
		@Override
		public int compare(UserAppType lhs, UserAppType rhs) {
			return -new CompareToBuilder().append(lhs.getInstallTime(), rhs.getInstallTime()).toComparison();
		}
	};
	/**
	 * Higher score first, so score 0 (no app found) sorts last.
	 */
	public static final Comparator<UserAppType> BAD_SCORE_COMPARATOR = new Comparator<UserAppType>() {
		@Override
		public int compare(UserAppType lhs, UserAppType rhs) {
			return -new CompareToBuilder().append(lhs.getScore(), rhs.getScore()).toComparison();
		}
	};

	public UserAppType(AppTypeDTO appTypeDTO) {
		super(appTypeDTO);
	}

	@Override
	public String getUrl() {
		return "http://www.catalog.example/" + AppTypes.locale + "/app-type/" + appTypeDTO.id;
	}

	public long getInstallTime() {
		long installTime = 0;
		for (UserApp userApp : mUserApps) {
			installTime = Math.max(installTime, userApp.firstInstallTime);
		}
		return installTime;
	}

	public ArrayList<UserApp> getUserApps() {
		return mUserApps;
	}

	public void addApp(UserApp app) {
		if (app != null) {
			mUserApps.add(app);
		}
	}

	public boolean containsApp(String pName) {
		boolean found = false;
		for (UserApp appInList : mUserApps) {
			if (appInList.packageName.equals(pName)) {
				found = true;
				break;
			}
		}
		return found;
	}

	public void removeApp(String pName) {
		// Removes every entry with that package through the iterator, which avoids
		// ConcurrentModificationException.
		for (Iterator<UserApp> iter = mUserApps.iterator(); iter.hasNext();) {
			UserApp userApp = iter.next();
			if (userApp.packageName.equals(pName)) {
				iter.remove();
			}
		}
	}

	public Bitmap getBitmap(boolean forceRefresh) {
		// A null icon stays uncached so the next call retries; with no apps, null returns and the
		// old cache stays.
		if (iconBitmap == null || forceRefresh) {
			UserApp appOfIcon = getAppOfIcon();
			if (appOfIcon == null) {
				return null;
			}
			iconBitmap = appOfIcon.getIconBitmap();
		}
		return iconBitmap;
	}

	public UserApp getAppOfIcon() {
		return mUserApps.size() == 0 ? null : Collections.max(mUserApps, UserApp.INSTALL_COMPARATOR);// the last install
	}

	public void initAppType(Context context) {
		int nbApps = appTypeDTO.idApps.size();
		// Counts catalog ids, not installed apps: 3 gives "3 apps", 0 gives "0 app".
		scoreText = nbApps + " app" + (nbApps > 1 ? "s" : "");
	}

	public int getScore() {// less is more
		DataManager dataManager = DataManager.getInstance();
		// 1-based position of the first idApps entry DataManager resolves to a UserApp, else 0:
		// idApps [7, 12, 30] with only 12 found gives 2.
		int pos = 1;
		int score = 0;
		for (int appId : appTypeDTO.idApps) {
			UserApp userApp = dataManager.getUserAppFromId(appId);
			if (userApp != null) {
				score = pos;
				break;
			}
			pos++;
		}
		return score;
	}
}
