package com.qualatec.piaolala.business.Data;

import org.json.JSONArray;

/**
 * 影片列表页面按影片查看的影院数据类
 */
public class CinemasByFilm {
	/**
	 * 选中项
	 */
	public int selectItem = -1;

	/*
	 * 是否有已登录用户
	 */
	public boolean isLogin = false;

	/*
	 * 当前选择城市
	 */
	public String selectCity = "";

	/*
	 * 缓存按影片查看的影院列表
	 */
	public JSONArray cinemasListByFilm = null;
	
	
}
