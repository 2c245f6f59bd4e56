/*
 * Startup payload with app types, selections and an app id to package map; collections start
 * empty, lastVersionCode may be null.
 */
package com.zenvetor.apptypes.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InitDTO {
	public String status;
	public Map<Integer, String> appsId = new HashMap<Integer, String>(); // <appId, packname>
	public List<AppTypeDTO> appTypesDTO = new ArrayList<AppTypeDTO>();
	public List<SelectionDTO> selectionsDTO = new ArrayList<SelectionDTO>();
	public Integer lastVersionCode;
}
