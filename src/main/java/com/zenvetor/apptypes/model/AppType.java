/*
 * Wraps an app-type DTO, exposing its fields and building its catalog page URL.
 */
package com.zenvetor.apptypes.model;

import com.zenvetor.apptypes.AppTypes;

public class AppType {
	public AppTypeDTO appTypeDTO;

	public AppType(AppTypeDTO appTypeDTO) {
		this.appTypeDTO = appTypeDTO;
	}

	public String getName() {
		return appTypeDTO.name;
	}

	public String getDescription() {
		return appTypeDTO.description;
	}

	public String getUrlIcon() {
		return appTypeDTO.urlIcon;
	}

	/**
	 * Reads AppTypes.locale at call time; id 42 gives a path ending /app-type/42.
	 */
	public String getUrl() {
		return "http://www.catalog.example/" + AppTypes.locale + "/app-type/" + appTypeDTO.id;
	}

}
