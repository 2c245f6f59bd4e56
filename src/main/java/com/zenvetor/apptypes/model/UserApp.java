/*
 * Describes an installed app, read through the PackageManager in AppTypes.pm: the constructor
 * fetches install time, label and flags, and getIconBitmap loads the icon and caps its size.
 */
package com.zenvetor.apptypes.model;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.zenvetor.apptypes.AppTypes;

import java.io.Serializable;
import java.util.Comparator;

import timber.log.Timber;

public class UserApp implements Serializable {
	private static final long serialVersionUID = 1L;
	public String packageName;
	public long firstInstallTime;
	public String name;
	public int flags;
	public static final Comparator<UserApp> INSTALL_COMPARATOR = new Comparator<UserApp>() {
		@Override
		public int compare(UserApp lhs, UserApp rhs) {
			// Ascending by install time; signum maps the long difference to -1, 0 or 1 without a
			// truncating int cast.
			return Long.signum(lhs.firstInstallTime - rhs.firstInstallTime);
		}
	};

	public UserApp(String packageName) {
		this.packageName = packageName;
		try {
			PackageInfo pkInfo = AppTypes.pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			firstInstallTime = pkInfo.firstInstallTime;
			ApplicationInfo ai = AppTypes.pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			name = AppTypes.pm.getApplicationLabel(ai).toString();
			flags = ai.flags;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static boolean isAppInstalled(String packageName) {
		boolean installed = false;
		if (packageName != null) {
			try {
				// Any lookup that does not throw counts as installed; a null name returns false.
				AppTypes.pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
				installed = true;
			} catch (PackageManager.NameNotFoundException e) {
				installed = false;
			}
		}
		return installed;
	}

	public Bitmap getIconBitmap() {
		Drawable drawable = null;
		try {
			ApplicationInfo applicationInfo = AppTypes.pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			try {
				drawable = applicationInfo.loadIcon(AppTypes.pm);
			} catch (OutOfMemoryError e) {
				System.gc();
				drawable = applicationInfo.loadIcon(AppTypes.pm);

			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		Bitmap bmp = AppTypes.drawableToBitmap(drawable);
		// Cap is 144*144*4 = 82944 bytes; a 192x192 icon at 4 bytes per pixel (147456 bytes) gets
		// scaled to 144x144, ignoring aspect ratio.
		if (bmp.getByteCount() > 144 * 144 * 4) {// reduce size
			bmp = Bitmap.createScaledBitmap(bmp, 144, 144, false);
			Timber.d("Icon too big reduced : name=%s, size=%d, width=%d, height=%d", name, bmp.getByteCount(), bmp.getWidth(), bmp.getHeight());
		}
		return bmp;
	}

}
