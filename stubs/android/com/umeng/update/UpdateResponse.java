/*
 * Stand-in for the Umeng update SDK's answer, which no public registry serves.
 */
package com.umeng.update;

/**
 * Only the version is kept, unlike Umeng's answer, which also carries an update log and a download
 * path.
 */
public class UpdateResponse {

	public final String version;

	public UpdateResponse(String version) {
		this.version = version;
	}
}
