/*
 * Returns cinema lists and schedules, with DataCacheManagement's static fields as the shared
 * cache. loadCinemasInformation reuses the cached cinema list only while the current city equals
 * the last city, and otherwise fetches through BusinessDataProcessing. loadCinemasInfoByFilm keeps
 * a one-entry cache keyed by login state, selected film index and city. Schedules are fetched on
 * every call, with no caching.
 */
package com.qualatec.piaolala.business;

import com.qualatec.piaolala.business.Data.DataCacheManagement;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本类提供模块：查询影院
 * 
 */

public class CinemasInformationOperate {

	public static JSONArray loadCinemasInformation(String cityId,
			String userId, String filmId) {
		// A null or empty cached list, or a city switch, calls cinemaInformationCreate, whose
		// result is returned but not stored in cinemasList here; any exception, including a null
		// curCityId, is printed and yields null.
		try {
			// 本地已有影院信息时优先使用本地数据
			if (DataCacheManagement.cinemasList != null
					&& DataCacheManagement.cinemasList.length() != 0) {
				// 如果切换城市则重新获取影院信息
				if (!DataCacheManagement.curCityId.equals(DataCacheManagement.lastCityId))
					return BusinessDataProcessing.cinemaInformationCreate(
							cityId, userId, filmId);
				else
					return DataCacheManagement.cinemasList;
			} else
				return BusinessDataProcessing.cinemaInformationCreate(cityId,
						userId, filmId);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 按照电影获取影院列表
	 * 
	 * @param selectFilm
	 * @return
	 */
	public static JSONArray loadCinemasInfoByFilm(int selectFilm) {
		JSONArray cinemasListByFilm = null;

		// 查询当前电影是否已经被查询过
		if (!(DataCacheManagement.accountData.hasLogin == DataCacheManagement.cinemasByFilm.isLogin
				&& selectFilm == DataCacheManagement.cinemasByFilm.selectItem && DataCacheManagement.curCityId
					.equals(DataCacheManagement.cinemasByFilm.selectCity)) || DataCacheManagement.cinemasByFilm.cinemasListByFilm == null) {
			// The cache key is updated before the request, so after a failure the same key with a
			// null list still triggers a retry next time; a thrown failure clears the list too.
			DataCacheManagement.cinemasByFilm.isLogin = DataCacheManagement.accountData.hasLogin;
			DataCacheManagement.cinemasByFilm.selectItem = selectFilm;
			DataCacheManagement.cinemasByFilm.selectCity = DataCacheManagement.curCityId;
			try {
				// The film id is FILMID of the hitFilmList entry at index selectFilm; an
				// out-of-range index makes optJSONObject return null, so optString throws and the
				// catch returns null.
				DataCacheManagement.cinemasByFilm.cinemasListByFilm = BusinessDataProcessing
						.cinemaInformationCreate(
								DataCacheManagement.curCityId,
								DataCacheManagement.accountData.userId,
								DataCacheManagement.hitFilmList.optJSONObject(
										selectFilm).optString("FILMID"));
			} catch (Exception e) {
				DataCacheManagement.cinemasByFilm.cinemasListByFilm = null;
				return cinemasListByFilm;// 返回cinemasListByFilm 空
			}
		}

		// Reached on a cache hit or after a fetch that did not throw; a null fetch result is
		// passed on as is.
		cinemasListByFilm = DataCacheManagement.cinemasByFilm.cinemasListByFilm;
		return cinemasListByFilm;

	}

	/**
	 * 根据影院id获取排期列表
	 */
	public static JSONObject loadSchedulesByFilm(String filmId,
			String cinemaId, String timeFlag, String ableFlag) {
		// Uses the current city from DataCacheManagement, not a caller-supplied city.
		return BusinessDataProcessing.schedulesCreate(
				DataCacheManagement.curCityId, cinemaId, filmId, timeFlag,
				ableFlag);
	}
}
