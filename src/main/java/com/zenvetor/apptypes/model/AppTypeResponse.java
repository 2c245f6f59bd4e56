/*
 * Response holder pairing a status string with one app-type record.
 */
package com.zenvetor.apptypes.model;

public class AppTypeResponse {
	public String status;
	public AppTypeDTO appTypeDTO;

}
