/*
 * A plain holder of three public string fields, each null until assigned.
 */
package com.qualatec.piaolala.business.Data;

public class VersionInfo {
	public String url;
	public String versionContent;
	public String versionInfo;
}
