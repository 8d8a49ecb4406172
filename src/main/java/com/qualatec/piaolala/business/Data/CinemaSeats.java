/*
 * Holds the seat data, hall, cinema and city for one selection; clearAll resets it in place.
 */
package com.qualatec.piaolala.business.Data;

import org.json.JSONArray;
import org.json.JSONObject;

public class CinemaSeats {

	public JSONArray cinemaAllSeats = null;

	public JSONObject cinemaSeatBySale = null;

	public JSONObject cinemaSeatByHall = null;

	public String hallID = "";

	public String cinemaID = "";

	public String cityID = "";

	public boolean needUpdate = false;

	public void clearAll(boolean isChange) {
		// With isChange true, cinemaAllSeats survives the reset, while every other field goes back
		// to its initial value.
		if (!isChange) {
			cinemaAllSeats = null;
		}
		needUpdate = false;
		cinemaSeatBySale = null;
		cinemaSeatByHall = null;
		hallID = "";
		cinemaID = "";
		cityID = "";

	}
}
