/*
 * Serializable app-type record; appsDTO stays null until filled, while idApps starts empty and its
 * order ranks apps in UserAppType.getScore.
 */
package com.zenvetor.apptypes.model;

import java.io.Serializable;
import java.util.ArrayList;

public class AppTypeDTO implements Serializable {
	public int id;
	public String name;
	public String description;
	public String urlIcon;

	public ArrayList<AppDTO> appsDTO = null;
	public ArrayList<Integer> idApps = new ArrayList<Integer>();

}
