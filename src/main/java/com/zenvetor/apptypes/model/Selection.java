/*
 * Wraps a selection DTO, exposing title, subtitle and hero image URL, and builds its catalog page
 * URL.
 */
package com.zenvetor.apptypes.model;

import com.zenvetor.apptypes.AppTypes;

public class Selection {

	public SelectionDTO selectionDTO;

	public Selection(SelectionDTO selectionDTO) {
		this.selectionDTO = selectionDTO;
	}

	public String getTitle() {
		return selectionDTO.title;
	}

	public String getSubTitle() {
		return selectionDTO.subTitle;
	}

	public String getUrlHero() {
		return selectionDTO.urlHero;
	}

	public String getUrl() {
		// Reads AppTypes.locale at call time; id 5 gives a path ending /selection/5.
		return "http://www.catalog.example/" + AppTypes.locale + "/selection/" + selectionDTO.id;
	}

}
