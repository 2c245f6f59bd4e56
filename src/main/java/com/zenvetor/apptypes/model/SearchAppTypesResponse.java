/*
 * Search result holder; appTypesDTO has no default and may be null.
 */
package com.zenvetor.apptypes.model;

import java.util.List;

public class SearchAppTypesResponse {
	public String status;
	public List<AppTypeDTO> appTypesDTO;

}
