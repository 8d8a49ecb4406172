/*
 * Shared static settings: organization and channel ids, a CinemasInformationOperate reference, and
 * base URLs for general and hall files.
 */
package com.qualatec.piaolala.business;

/**
 * 业务公共参数：机构号、渠道号及文件服务器地址
 * 
 */

public class BusinessManagementModule {

	public static String ORGID = "000000";
	public static String CHANNELID = "110001";
	public static CinemasInformationOperate cinemasInfOperate;

	public static String FILENET = "http://cache.example/app_data_cdn/file/";
	public static String FILENET_SEAT = "http://cache.example/app_data_cdn/Halls/";

}
