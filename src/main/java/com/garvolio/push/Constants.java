/*
 * Preference file name and keys shared by the push classes, plus map keys for parsed messages.
 * ServiceManager writes the SHARED_PREFERENCE_NAME file, and the receiver, service, task and
 * HttpUtil read it.
 */
package com.garvolio.push;

public class Constants {

	public static final String SHARED_PREFERENCE_NAME = "garvolio_preferences";
	/**
	 * Written once by ServiceManager.getTokenId and posted as tokenid on each poll.
	 */
	public static final String TOKEN_ID = "garvolio_push_msg_token_id";
	public static final String DEVICE_ID = "garvolio_push_msg_device_id";
	public static final String VERSION = "garvolio_push_msg_version";
	public static final String HOST = "garvolio_push_msg_host";
	public static final String PORT = "garvolio_push_msg_port";
	/**
	 * Holds milliseconds: ServiceManager.setTimeInterval multiplies its seconds by 1000 before
	 * storing.
	 */
	public static final String TIME_INTERVAL = "garvolio_push_msg_time_interval";
	public static final String CALLBACK_ACTIVITY_PACKAGE_NAME = "callback_activity_package_name";
	public static final String CALLBACK_ACTIVITY_CLASS_NAME = "callback_activity_class_name";
	/**
	 * The title, message and description keys here name entries in the map HttpUtil.makeResult
	 * builds, not preference entries.
	 */
	public static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
	public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
	public static final String NOTIFICATION_DESCRIPTION = "NOTIFICATION_DESCRIPTION";
	public static final String NOTIFICATION_ICON = "NOTIFICATION_ICON";
	public static final String NOTIFICATION_API_KEY = "NOTIFICATION_API_KEY";
	public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
	public static final String NOTIFICATION_URI = "NOTIFICATION_URI";
	public static final String SETTINGS_SOUND_ENABLED = "GARVOLIO_SETTINGS_SOUND_ENABLED";
	public static final String SETTINGS_VIBRATE_ENABLED = "GARVOLIO_SETTINGS_VIBRATE_ENABLED";
	public static final String SETTINGS_TOAST_ENABLED = "GARVOLIO_SETTINGS_TOAST_ENABLED";
	public static final String SETTINGS_NOTIFICATION_ENABLED = "GARVOLIO_SETTINGS_NOTIFICATION_ENABLED";
	
}
