/*
 * Serializable selection record; idAppTypes lists its app-type ids and starts empty, never null by
 * default.
 */
package com.zenvetor.apptypes.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SelectionDTO implements Serializable {
	public int id;
	public String title;
	public String subTitle;
	public List<Integer> idAppTypes = new ArrayList<Integer>();
	public String urlHero;
}
