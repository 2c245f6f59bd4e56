/*
 * Pairs a catalog app with whether it is installed and exposes its fields through getters; initApp
 * must run before urlIcon and price are non-null, and getUrlApp builds a store link tagged with a
 * referrer.
 */
package com.zenvetor.apptypes.model;

import android.content.Context;

import com.zenvetor.apptypes.AppTypes;
import com.zenvetor.apptypes.R;

public class AppInType {
	public AppDTO appDTO;
	public boolean isInstalled;
	// init/computed fields
	public String urlIcon = null;
	public String price = null;

	public AppInType(AppDTO appDTO, boolean isInstalled) {
		super();
		this.appDTO = appDTO;
		this.isInstalled = isInstalled;
	}

	public String getName() {
		return appDTO.name;
	}

	public String getNameDev() {
		return appDTO.nameDev;
	}

	public float getScore() {
		return appDTO.score;
	}

	public String getPackageName() {
		return appDTO.packageName;
	}

	public void initApp(Context c) {
		urlIcon = AppTypes.getUrlIconWithHeight(appDTO.urlIcon, 70);
		// A price of 0 shows the free label; otherwise the price and currency symbol fill the
		// format resource.
		this.price = appDTO.price != 0 ? String.format(c.getString(R.string.price_formatted), appDTO.price, c.getString(R.string.currency_symbol)) : c.getString(R.string.free);
	}

	public String getUrlApp() {
		// The referrer value decodes to utm_source=com.zenvetor.apptypes.
		return "https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dcom.zenvetor.apptypes";
	}
}
