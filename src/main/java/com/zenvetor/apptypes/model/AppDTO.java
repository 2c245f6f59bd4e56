/*
 * Serializable catalog app record with a popularity ordering: user count, then score, then name,
 * highest first.
 */
package com.zenvetor.apptypes.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.builder.CompareToBuilder;

public class AppDTO implements Serializable {
	public int id;
	public String name;
	public String packageName;
	public String nameDev;
	public float score;
	public List<String> urlScreens;
	public String urlIcon;
	public String urlVideo;
	public String urlVideoPreview;
	public float price;
	public boolean isSuggested;

	public int nbMinUsers;
	
	public static final Comparator<AppDTO> POPULARITY_COMPARATOR = new Comparator<AppDTO>() {
		@Override
		public int compare(AppDTO lhs, AppDTO rhs) {
			return lhs.compareToByPopularity(rhs);
		}
	};

	public AppDTO() {
		super();
		// Starts empty so callers can add screenshots without a null check.
		urlScreens = new ArrayList<String>();
	}

	/**
	 * Negating the builder result sorts descending: nbMinUsers 1000 against 500 yields -1, so that
	 * app comes first; score, then name, break ties.
	 */
	public int compareToByPopularity(AppDTO other) {
		return -new CompareToBuilder().append(this.nbMinUsers, other.nbMinUsers).append(this.score, other.score).append(this.name, other.name).toComparison();
	}
	
	public boolean isSystemApp() {
		return name == null;
	}
}
