/*
 * Plain holder for one building's metadata and map archive location, filled by BuildingInfoLoader
 * and downloadMapZip.
 */
package com.fenrovia.location;

import java.io.File;

final class BuildingInfo {
	public String name;
	public String buildingId;
	public String description;
	public int upFloor = 0;
	public int downFloor = 0;
	public boolean isPublic = false;
	public File mapZipFile = null;
	public String mapZipUrl = null;
	public String mapZipUpdateTime;
}
