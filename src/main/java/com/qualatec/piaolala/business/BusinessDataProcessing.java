/*
 * Builds JSON requests for a remote service, each tagged with an "OP" code and usually with the
 * shared ORGID and CHANNELID from BusinessManagementModule. Most methods send the request through
 * NetUtil.sendMessage and return either the raw reply or a narrowed view of it. Several "Create"
 * methods pass the reply to a parsing method, which accepts it only when it is non-empty and, in
 * most cases, when RESULTCODE is "0". Some parsers also write into static fields of
 * DataCacheManagement, so each accepted reply replaces whatever an earlier call cached there.
 * Caught exceptions are printed and the method returns null, except that loadMovie and
 * loadversionUpgrade declare JSONException and return an unsent request.
 */
package com.qualatec.piaolala.business;

import com.qualatec.piaolala.ability.network.NetUtil;
import com.qualatec.piaolala.business.Data.DataCacheManagement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessDataProcessing {
	/**
	 * Asks for the cinemas of a city for a user, optionally narrowed to one film. The film code
	 * also decides which cache the parsed list is stored in. The method returns null if building
	 * or sending throws, or if the reply is rejected.
	 */
	public static JSONArray cinemaInformationCreate(String struICITYCODE , String strUserID, String strFilmCode){
		JSONArray cinemasList = null;
		try{
			JSONObject reqObject = new JSONObject();
			reqObject.put("OP", "1202");
			reqObject.put("CITYCODE", struICITYCODE);
			reqObject.put("USERID", strUserID);
			reqObject.put("FILMCODE", strFilmCode);
			reqObject.put("ORGID", BusinessManagementModule.ORGID);
			// A null reply is allowed here, because the parser checks for null and then returns
			// null.
			JSONObject repObject = NetUtil.sendMessage(reqObject, false);
			// An empty film code selects the general list. Any other value, including null (since
			// "".equals(null) is false), takes the by-film branch.
			if (!"".equals(strFilmCode)) {
				cinemasList = cinemaInformationParsing(repObject, true);
			} else {
				cinemasList = cinemaInformationParsing(repObject, false);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return cinemasList;
	}
	
	/**
	 * Returns the AREALIST array only when the reply has at least one key and RESULTCODE is
	 * exactly the string "0". A missing RESULTCODE reads as "" through optString, so it is
	 * rejected, and the cache is left untouched.
	 */
	public static JSONArray cinemaInformationParsing(JSONObject repObject, boolean isByFilm){
		JSONArray cinemasList = null;
		if (repObject != null) {
			try {
				if (repObject.length() > 0
						&& "0".equals(repObject.optString("RESULTCODE"))) {
					// optJSONArray yields null when AREALIST is missing or is not an array. That
					// null is still written to the cache below, which replaces the earlier list.
					cinemasList = repObject.optJSONArray("AREALIST");
					// The flag keeps the two lists apart: the general list and the film-filtered
					// list each have their own cache field, so neither overwrites the other.
					if (!isByFilm) {
						DataCacheManagement.cinemasList = cinemasList;
					} else {
						DataCacheManagement.cinemasByFilm.cinemasListByFilm = cinemasList;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return cinemasList;
	}
	
	
	
	/**
	 * Requests the TICKETS list for one cinema in one city, tagged with channel and organisation,
	 * and parses it with certificaterParsing. The method returns null on any caught exception or
	 * on a rejected reply.
	 */
	public static JSONArray certificaterCreate(String struICITYID , String strCinemaCode){
		JSONArray certificaterList = null;
		try{
			JSONObject reqObject = new JSONObject();
			reqObject.put("OP", "0606");
			reqObject.put("CITYID", struICITYID);
			reqObject.put("CINEMAID", strCinemaCode);
			reqObject.put("CHANNELID", BusinessManagementModule.CHANNELID);
			reqObject.put("ORGID", BusinessManagementModule.ORGID);
			JSONObject repObject = NetUtil.sendMessage(reqObject, false);
			certificaterList =  certificaterParsing(repObject);
		}catch(Exception e){
			e.printStackTrace();
		}
		return certificaterList;
	}
	
	private static JSONArray certificaterParsing(JSONObject repObject){
		JSONArray certificaterList = null;
		if(repObject != null){
			try{
				if(repObject.length() > 0 && "0".equals(repObject.optString("RESULTCODE"))){
					certificaterList = repObject.optJSONArray("TICKETS");
					// The cache is set on every accepted reply, even to null when TICKETS is
					// missing.
					DataCacheManagement.certificatesList =  certificaterList;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return certificaterList;
	}
	
	
	
	/**
	 * Requests streaks for a cinema and film, with timeFlag passed through unchanged. The reply is
	 * reduced to two date strings and two streak arrays.
	 */
	public static JSONObject streakesCreate(String struICITYCODE , String strCinemaCode ,String filmCode, String timeFlag){
		JSONObject streaks = null;
		try{
			JSONObject reqObject = new JSONObject();
			reqObject.put("OP", "0203");
			reqObject.put("CITYCODE", struICITYCODE);
			reqObject.put("CINEMACODE", strCinemaCode);
			reqObject.put("FILMID", filmCode);
			reqObject.put("TIMEFLAG", timeFlag);
			reqObject.put("ORGID", BusinessManagementModule.ORGID);
			JSONObject repObject = NetUtil.sendMessage(reqObject, false);
			streaks = streaksParsing(repObject);
		}catch(Exception e){
			e.printStackTrace();
		}
		return streaks;
	}
	
	private static JSONObject streaksParsing(JSONObject repObject){
		JSONObject streaks = null;
		if(repObject != null){
			try{
				// Unlike most parsers here, this one does not look at RESULTCODE, so any non-empty
				// reply yields an object. Missing dates become "" through optString. A missing
				// array leaves its key out, because put with a null value adds nothing.
				if(repObject.length() > 0){
					streaks = new JSONObject();
					streaks.put("CURRENTDATE", repObject.optString("CURRENTDATE"));
					streaks.put("TOMODATE", repObject.optString("TOMODATE"));
					streaks.put("TODAYSTREAKS", repObject.optJSONArray("TODAYSTREAKS"));
					streaks.put("TOMOSTREAKS", repObject.optJSONArray("TOMOSTREAKS"));
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return streaks;
	}
	
	
	
	/**
	 * This sixteen-argument overload sends seat, showing, film, order, customer and coupon details
	 * in one request with OP "1804". It returns the reply unparsed, so callers must check
	 * RESULTCODE themselves. It returns null if building or sending throws.
	 */
	public static JSONObject payOrderCreate(String struICITYID , String struICINEMAID, 
		String struISTREAKID, 
		String struITICKETNUM, 
		String struIUSERID, 
		String struIMOBILENO,
		String struICOMMODITYID, 
		String struPAYWAYID, 
		String struIORDERDETAILSEAT, 
		String struIFILMID, 
		JSONArray struISEATLIST, 
		String struIORDERID,
		String struCUSTOMERID,
		String struCUSTOMERPWD,
		String struMARKETID,
		String struCOUPON)
	{
		JSONObject order = null;
		try{
			JSONObject reqObject = new JSONObject();
			reqObject.put("OP", "1804");
			reqObject.put("CITYID", struICITYID);
			reqObject.put("CINEMAID", struICINEMAID);
			
			
			reqObject.put("STREAKID", struISTREAKID);
			reqObject.put("TICKETNUM", struITICKETNUM);
		    reqObject.put("USERID", struIUSERID);
		    reqObject.put("MOBILENO", struIMOBILENO);
		    reqObject.put("COMMODITYID", struICOMMODITYID);
			reqObject.put("PAYWAYID", struPAYWAYID);
			reqObject.put("CHANNELID", BusinessManagementModule.CHANNELID);
			
			
			reqObject.put("ORDERDETAILSEAT", struIORDERDETAILSEAT);
			reqObject.put("FILMID", struIFILMID);
			// SEATLIST is put as a JSONArray; if the argument is null, org.json leaves the key out
			// of the request.
			reqObject.put("SEATLIST", struISEATLIST);
			reqObject.put("ORDERID", struIORDERID);
			
			reqObject.put("CUSTOMERID", struCUSTOMERID);
			reqObject.put("CUSTOMERPWD", struCUSTOMERPWD);
			reqObject.put("MARKETID", struMARKETID);
			reqObject.put("COUPON", struCOUPON);
			
			reqObject.put("ORGID", BusinessManagementModule.ORGID);
			
			order = NetUtil.sendMessage(reqObject, false);
		}catch(Exception e){
			e.printStackTrace();
		}
		return order;
	}
	
	/**
	 * Copies only ORDERID, URL and PAYWAY from a reply that has at least one key and RESULTCODE
	 * "0". A missing field becomes "" through optString, so the result always has all three keys.
	 */
	private static JSONObject payorderParsing(JSONObject repObject){
		JSONObject order = null;
		if(repObject != null){
			try{
				if(repObject.length() > 0 && "0".equals(repObject.optString("RESULTCODE"))){
					order = new JSONObject();
					order.put("ORDERID", repObject.optString("ORDERID"));
					order.put("URL", repObject.optString("URL"));
					order.put("PAYWAY", repObject.optString("PAYWAY"));
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return order;
	}
	
	
	
	/**
	 * Fetches the hall layouts of a whole cinema; the hall id is not sent. The hall matching
	 * strIHALLID is then picked out locally by loadOriginalSeatsParsing.
	 */
	public static JSONObject loadOriginalSeatsCreate(String cityId, String strICINEMAID,String strIHALLID){
		JSONObject seats = null;
		try{
			JSONObject reqObject = new JSONObject();
			reqObject.put("OP", "0602");
			reqObject.put("CITYID", cityId);
			reqObject.put("CINEMAID", strICINEMAID);
			
			JSONObject repObject = NetUtil.sendMessage(reqObject, false);
			seats = loadOriginalSeatsParsing(repObject,cityId, strICINEMAID, strIHALLID);
		}catch(Exception e){
			e.printStackTrace();
		}
		return seats;
	}
	
	/**
	 * Returns one of three things: the matching hall object, an empty JSONObject when the reply is
	 * accepted but no hall matches, or null when the reply is rejected or null.
	 */
	private static JSONObject loadOriginalSeatsParsing(JSONObject repObject,String cityId, String strCinemaId,String strHallId){
		JSONObject seats = null;
		if(repObject != null){
			try{
				if(repObject.length() > 0 && "0".equals(repObject.optString("RESULTCODE"))){
					seats = new JSONObject();
					JSONArray originalSeats = repObject.optJSONArray("HALLS");
					// clearAll(true) runs before the new all-halls array is stored. The per-hall
					// fields below are written only when a hall matches, so with no match they
					// keep whatever clearAll left.
					DataCacheManagement.cinemaSeats.clearAll(true);
					DataCacheManagement.cinemaSeats.cinemaAllSeats = originalSeats;
					// If HALLS is missing, originalSeats is null and length() throws a
					// NullPointerException. The catch below absorbs it, and the empty seats object
					// created above is returned.
					for(int i = 0; i < originalSeats.length(); i++){
						JSONObject item = originalSeats.optJSONObject(i);
						// The test is an exact string comparison against HALLID, and break keeps
						// the first match. For example, with halls "1", "2", "2" and strHallId
						// "2", index 1 is chosen.
						if(strHallId.equals(item.optString("HALLID"))){
							seats = item;
							DataCacheManagement.cinemaSeats.cinemaSeatByHall = item;
							DataCacheManagement.cinemaSeats.cinemaID = strCinemaId;
							DataCacheManagement.cinemaSeats.cityID = cityId;
							DataCacheManagement.cinemaSeats.hallID = strHallId;
							break;
						}
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return seats;
	}
	
	
	
	/**
	 * Asks for the seat state of one showing, identified by cinema, hall and SHOWNUM; no ORGID or
	 * CHANNELID is sent. The reply is reduced to its SEATS array.
	 */
	public static JSONObject loadEnableSeatsCreate(String strICINEMAID,String strIHALLID,String strISHOWNUM){
		JSONObject seats = null;
		try{
			JSONObject reqObject = new JSONObject();
			reqObject.put("OP", "0603");
			reqObject.put("CINEMAID", strICINEMAID);
			reqObject.put("HALLID", strIHALLID);
			reqObject.put("SHOWNUM", strISHOWNUM);
			JSONObject repObject = NetUtil.sendMessage(reqObject, false);
			seats = loadEnableSeatsParsing(repObject);
		}catch(Exception e){
			e.printStackTrace();
		}
		return seats;
	}
	
	private static JSONObject loadEnableSeatsParsing(JSONObject repObject){
		JSONObject seats = null;
		if(repObject != null){
			try{
				if(repObject.length() > 0 && "0".equals(repObject.optString("RESULTCODE"))){
					seats = new JSONObject();
					// The result is {"SEATS": [...]}. If SEATS is missing from the reply, the
					// result is an empty object, since put with null adds nothing.
					seats.put("SEATS", repObject.optJSONArray("SEATS"));
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return seats;
	}
	
	
	/**
	 * Fetches one page of a user's vouchers. pageNo and pageSize are sent exactly as given, with
	 * no range check here.
	 */
	public static JSONObject ticketsCreate(String strIUSERID,int pageNo,int pageSize){
		JSONObject tickets = null;
		try{
			JSONObject reqObject = new JSONObject();
			reqObject.put("OP", "1402");
			reqObject.put("USERID", strIUSERID);
			reqObject.put("ORGID", BusinessManagementModule.ORGID);
			JSONObject pager = new JSONObject();
			pager.put("PAGE_NO", pageNo);
			pager.put("PAGE_SIZE", pageSize);
			reqObject.put("PAGER", pager);
			JSONObject repObject = NetUtil.sendMessage(reqObject, false);
			tickets = ticketsParsing(repObject);
		}catch(Exception e){
			e.printStackTrace();
		}
		return tickets;
	}
	
	private static JSONObject ticketsParsing(JSONObject repObject){
		JSONObject tickets = null;
		if(repObject != null){
			try{
				if(repObject.length() > 0 && "0".equals(repObject.optString("RESULTCODE"))){
					tickets = new JSONObject();
					JSONArray vouchers = repObject.optJSONArray("VOUCHERS");
					JSONObject pager = repObject.optJSONObject("PAGER");
					tickets.put("VOUCHERS", vouchers);
					tickets.put("PAGER", pager);
					// Only VOUCHERS is cached, and each call replaces it. The cache therefore
					// holds the last page fetched, while PAGER reaches only the caller.
					DataCacheManagement.vouchers =  vouchers;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return tickets;
	}
	
	
	
	/**
	 * Sends a lock request for the given seats and discards the reply, so this method reports
	 * nothing about the outcome. Exceptions are only printed.
	 */
	public static void lockSeatCreate(String strIcinemaId, String strIHALLID, String strISTREAKID, JSONArray seats){
		try{
			JSONObject reqObject = new JSONObject();
			reqObject.put("OP", "0605");
			reqObject.put("ORGID", BusinessManagementModule.ORGID);
			reqObject.put("CINEMAID", strIcinemaId);
			reqObject.put("HALLID", strIHALLID);
			reqObject.put("STREAKID", strISTREAKID);
			reqObject.put("SEATLIST", seats);
			NetUtil.sendMessage(reqObject, false);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Only builds the movie request and returns it unsent, so the caller must pass it to
	 * NetUtil.sendMessage. putOpt leaves OP or ORGID out when its value is null. A JSONException
	 * from put propagates to the caller.
	 */
	public static JSONObject loadMovie(String strICITYID, String strICINEMAID)    
			throws JSONException{
		JSONObject jobj = new JSONObject();
		jobj.putOpt("OP", "1101");
		jobj.putOpt("ORGID", BusinessManagementModule.ORGID);
		
		jobj.put("CITYID", strICITYID);
		jobj.put("CINEMAID", strICINEMAID);
		return jobj;
	}
	
	/**
	 * Returns the raw city reply. Only JSONException is caught here, so any other exception from
	 * sendMessage reaches the caller.
	 */
	public static JSONObject getCityInformation(){
		JSONObject req;
		try {
			req = new JSONObject();
			req.putOpt("OP", "1201");
			req.putOpt("ORGID", BusinessManagementModule.ORGID);
			JSONObject obj = NetUtil.sendMessage(req, false);
			return obj;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns an unsent request carrying the numeric version, the build platform string and the
	 * IMEI. Each call also prints a trace line to standard output.
	 */
	public static JSONObject loadversionUpgrade(int versionId, String buildFlat  ,String imei)    
			throws JSONException{
		System.out.println("loadversionUpgrade");
		JSONObject jobj = new JSONObject();
		jobj.putOpt("OP", "0701");
		jobj.putOpt("ORGID", BusinessManagementModule.ORGID);
		jobj.putOpt("CHANNELID", BusinessManagementModule.CHANNELID);
		jobj.put("VERSION", versionId);
		jobj.put("BUILDFLAT", buildFlat);
		jobj.put("IMEI", imei);
		return jobj;
	}
	
	/**
	 * Registers a new account with the verification code that the user entered, for the server to
	 * check. The caller gets the raw reply, or null if building the request fails.
	 */
	public static JSONObject register(String userName, String password, String verifyCode) {
		JSONObject req;
		try {
			req = new JSONObject();
			req.putOpt("OP", "1308");
			req.putOpt("ORGID", BusinessManagementModule.ORGID);
			req.put(userName.contains("@") ? "EMAIL" : "MOBILENO", userName);
			req.put("PASSWORD", password);
			req.put("VERIFYCODE", verifyCode);
			req.put("CHANNELID", BusinessManagementModule.CHANNELID);
			// register, login, modifyPassword, checkCustomer and unionLogin pass true as the
			// second argument to sendMessage; the other requests pass false.
			return NetUtil.sendMessage(req, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends the user name as LOGINTAG exactly as typed, without register's email/mobile split, and
	 * returns the raw reply or null.
	 */
	public static JSONObject login(String userName, String password) {
		try {
			JSONObject req = new JSONObject();
			req.putOpt("OP", "1302");
			req.putOpt("ORGID", BusinessManagementModule.ORGID);
			req.put("LOGINTAG", userName);
			req.put("PASSWORD", password);
			req.put("CHANNELID", BusinessManagementModule.CHANNELID);
			return NetUtil.sendMessage(req, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Reads the user id from DataCacheManagement.accountData, so the account data must be set
	 * before this is called. A NullPointerException from a null accountData is not caught here.
	 */
	public static JSONObject modifyPassword(String oldPassword, String newPassword) {
		try {
			JSONObject req = new JSONObject();
			req.putOpt("OP", "0304");
			req.putOpt("ORGID", BusinessManagementModule.ORGID);
			req.put("USERID", DataCacheManagement.accountData.userId);
			req.put("SPWD", oldPassword);
			req.put("NEWPWD", newPassword);
			return NetUtil.sendMessage(req, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Has the same dependency on DataCacheManagement.accountData as modifyPassword. The feedback
	 * text is sent unchanged.
	 */
	public static JSONObject sendFeedbackContent(String feedbackContent) {
		try {
			JSONObject req = new JSONObject();
			req.putOpt("OP", "0306");
			req.putOpt("ORGID", BusinessManagementModule.ORGID);
			req.put("USERID", DataCacheManagement.accountData.userId);
			req.put("CONTENT", feedbackContent);
			return NetUtil.sendMessage(req, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Uses the same OP as ticketsCreate but always asks for page 1 with a page size of
	 * Integer.MAX_VALUE (2147483647). The reply is neither parsed nor cached.
	 */
	public static JSONObject getMyTicket() {
		try {
			JSONObject req = new JSONObject();
			req.putOpt("OP", "1402");
			req.putOpt("ORGID", BusinessManagementModule.ORGID);
			req.put("USERID", DataCacheManagement.accountData.userId);
			JSONObject pager = new JSONObject();
			pager.put("PAGE_NO", 1);
			pager.put("PAGE_SIZE", Integer.MAX_VALUE);
			req.put("PAGER", pager);
			JSONObject obj = NetUtil.sendMessage(req, false);
			return obj;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Sends only the login tag and channel, and returns the raw reply or null.
	 */
	public static JSONObject getPassword(String userName) {
		try {
			JSONObject req = new JSONObject();
			req.putOpt("OP", "1309");
			req.putOpt("ORGID", BusinessManagementModule.ORGID);
			req.put("LOGINTAG", userName);
			req.put("CHANNELID", BusinessManagementModule.CHANNELID);
			return NetUtil.sendMessage(req, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Sends a customer id and password as CUSTOMERID and CUSTOMERPWD, the same field names the
	 * payment requests use. Returns the raw reply.
	 */
	public static JSONObject checkCustomer(String userName, String password) {
		try {
			JSONObject req = new JSONObject();
			req.putOpt("OP", "1704");
			req.putOpt("ORGID", BusinessManagementModule.ORGID);
			req.put("CUSTOMERID", userName);
			req.put("CUSTOMERPWD", password);
			req.put("CHANNELID", BusinessManagementModule.CHANNELID);
			return NetUtil.sendMessage(req, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns the raw reply for OP "1906", or null when building the request throws.
	 */
	public static JSONObject loadActiveImage() {
		JSONObject object = null;
		try {
			JSONObject req = new JSONObject();
			req.put("OP", "1906");
			req.put("ORGID",BusinessManagementModule.ORGID);
			req.put("CHANNELID", BusinessManagementModule.CHANNELID);
			object = NetUtil.sendMessage(req, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	/**
	 * putOpt leaves THRUSERID or NIKNAME out when token or nickName is null, instead of failing.
	 * NIKNAME is the exact field name sent.
	 */
	public static JSONObject unionLogin(String token , String nickName){
		JSONObject object = null;
		try {
			JSONObject req = new JSONObject();
			req.putOpt("OP", "1801");
			req.putOpt("THRUSERID", token);
			req.putOpt("NIKNAME", nickName);
			req.putOpt("ORGID", BusinessManagementModule.ORGID);
			req.put("CHANNELID", BusinessManagementModule.CHANNELID);
			object = NetUtil.sendMessage(req, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	/**
	 * Requests the PREWAYS array for one streak. The parser also caches the service price from the
	 * same reply.
	 */
	public static JSONArray payTypeCreate(String streakID){
		JSONArray streaks = null;
		try{
			JSONObject reqObject = new JSONObject();
			reqObject.put("OP", "1802");
			reqObject.put("STREAKID", streakID);
			reqObject.put("ORGID", BusinessManagementModule.ORGID);
			reqObject.put("CHANNELID", BusinessManagementModule.CHANNELID);
			JSONObject repObject = NetUtil.sendMessage(reqObject, false);
			streaks = payTypeParsing(repObject);
		}catch(Exception e){
			e.printStackTrace();
		}
		return streaks;
	}
	
	private static JSONArray payTypeParsing(JSONObject repObject){
		JSONArray streaks = null;
		if(repObject != null){
			try{
				if(repObject.length() > 0 && "0".equals(repObject.optString("RESULTCODE"))){
					streaks = repObject.optJSONArray("PREWAYS");
					// SERVICEPRICE is kept as text through optString. It becomes "" when missing
					// and is overwritten by every accepted reply.
					DataCacheManagement.servicePrice = repObject.optString("SERVICEPRICE");
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return streaks;
	}
	/**
	 * Sends the coupon, market, city and order ids and returns the raw reply, so callers must read
	 * RESULTCODE themselves.
	 */
	public static JSONObject checkCouponCreate(String struICOUPON , String struMARKETID , String struCITYID , String orderID){
		JSONObject repObject = null;
		try{
			JSONObject reqObject = new JSONObject();
			reqObject.put("OP", "1803");
			reqObject.put("ORGID", BusinessManagementModule.ORGID);
			reqObject.put("CHANNELID", BusinessManagementModule.CHANNELID);
			reqObject.put("COUPON", struICOUPON);
			reqObject.put("MARKETID", struMARKETID);
			reqObject.put("ORDERID", orderID);
			reqObject.put("CITYID", struCITYID);
			
			repObject = NetUtil.sendMessage(reqObject, false);
		}catch(Exception e){
			e.printStackTrace();
		}
		return repObject;
	}
	
	/**
	 * Has the same request shape as streakesCreate, plus ABLEFLAG, under OP "1204". It is parsed
	 * by schedulesParsing into the same four keys.
	 */
	public static JSONObject schedulesCreate(String struICITYCODE , String strCinemaCode ,String filmCode, String timeFlag, String struABLEFLAG){
		JSONObject schedules = null;
		try{
			JSONObject reqObject = new JSONObject();
			reqObject.put("OP", "1204");
			reqObject.put("CITYCODE", struICITYCODE);
			reqObject.put("CINEMACODE", strCinemaCode);
			reqObject.put("FILMID", filmCode);
			reqObject.put("TIMEFLAG", timeFlag);
			reqObject.put("ABLEFLAG", struABLEFLAG);
			reqObject.put("ORGID", BusinessManagementModule.ORGID);
			JSONObject repObject = NetUtil.sendMessage(reqObject, false);
			schedules = schedulesParsing(repObject);
		}catch(Exception e){
			e.printStackTrace();
		}
		return schedules;
	}
	
	private static JSONObject schedulesParsing(JSONObject repObject){
		JSONObject schedules = null;
		if(repObject != null){
			try{
				// Like streaksParsing, this accepts any non-empty reply whatever its RESULTCODE.
				if(repObject.length() > 0){
					schedules = new JSONObject();
					schedules.put("CURRENTDATE", repObject.optString("CURRENTDATE"));
					schedules.put("TOMODATE", repObject.optString("TOMODATE"));
					schedules.put("TODAYSTREAKS", repObject.optJSONArray("TODAYSTREAKS"));
					schedules.put("TOMOSTREAKS", repObject.optJSONArray("TOMOSTREAKS"));
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return schedules;
	}
	
	/**
	 * Requests a verification code for a mobile number and returns the raw reply or null.
	 */
	public static JSONObject getVerifyCode(String mobileNum) {
		JSONObject object = null;
		try {
			JSONObject req = new JSONObject();
			req.putOpt("OP", "1310");
			req.putOpt("ORGID", BusinessManagementModule.ORGID);
			req.put( "MOBILENO", mobileNum);
			req.put("CHANNELID", BusinessManagementModule.CHANNELID);
			object = NetUtil.sendMessage(req, false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	/**
	 * Places an order under OP "1904" with PAYWAYID sent as an empty string, so no payment way is
	 * chosen in this request. The reply is returned raw.
	 */
	public static JSONObject submitOrderCreate( String strICITYID,String strICINEMAID,
			String strISTREAKID,String strITICKETNUM,String strIUSERID,String strIMOBILENO,
			String strICOMMODITYID,String strIORDERDETAILSEAT,String strIFILMID,JSONArray strISEATLIST){
		try{
			JSONObject req = new JSONObject();
			req.putOpt("OP", "1904");
			req.put("CHANNELID", BusinessManagementModule.CHANNELID);
			req.put("ORGID", BusinessManagementModule.ORGID);
			req.put("CITYID", strICITYID);
			req.put("CINEMAID", strICINEMAID);
			req.put("STREAKID", strISTREAKID);
			req.put("TICKETNUM", strITICKETNUM);
			req.put("USERID", strIUSERID);
			req.put("MOBILENO", strIMOBILENO);
			req.put("COMMODITYID", strICOMMODITYID);
			req.put("CITYID", strICITYID);
			req.put("PAYWAYID", "");
			req.put("ORDERDETAILSEAT", strIORDERDETAILSEAT);
			req.put("FILMID", strIFILMID);
			// A null seat list is sent as "" rather than left out, so SEATLIST is always present
			// in this request.
			req.put("SEATLIST", strISEATLIST == null ? "" : strISEATLIST);
			
			return NetUtil.sendMessage(req, false);
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * This eight-argument overload is told apart from the sixteen-argument one by its parameters.
	 * It refers to an existing order by ORDERID under OP "1905" and sends no seat or showing
	 * details.
	 */
	public static JSONObject payOrderCreate(String struICITYID , String struIORDERID, 
			String struCUSTOMERID, 
			String struCUSTOMERPWD, 
			String struCOUPON, 
			String struMARKETID, 
			String struIMOBILENO,
			String struPAYWAYID)
	{
		JSONObject order = null;
		try{
			JSONObject reqObject = new JSONObject();
			reqObject.put("OP", "1905");
			reqObject.put("CHANNELID", BusinessManagementModule.CHANNELID);
			reqObject.put("ORGID", BusinessManagementModule.ORGID);
			reqObject.put("CITYID", struICITYID);
			reqObject.put("ORDERID", struIORDERID);
			reqObject.put("CUSTOMERID", struCUSTOMERID);
			reqObject.put("CUSTOMERPWD", struCUSTOMERPWD);
			reqObject.put("COUPON", struCOUPON);
			reqObject.put("MARKETID", struMARKETID);
			reqObject.put("MOBILENO", struIMOBILENO);
		    reqObject.put("PAYWAYID", struPAYWAYID);
			
			order = NetUtil.sendMessage(reqObject, false);
		}catch(Exception e){
			e.printStackTrace();
		}
		return order;
	}
	
	/**
	 * Sends the order, coupon, market and mobile details under OP "1404", with no PAYWAYID or
	 * customer credentials. Returns the raw reply or null.
	 */
	public static JSONObject zeroPayOrderCreate(String struICITYID,String orderID,String strCoupon,String strMarketId,String strMobileNo){
		JSONObject order = null;
		try{
			JSONObject reqObject = new JSONObject();
			reqObject.put("OP", "1404");
			reqObject.put("CHANNELID", BusinessManagementModule.CHANNELID);
			reqObject.put("ORGID", BusinessManagementModule.ORGID);
			reqObject.put("CITYID", struICITYID);
			reqObject.put("ORDERID", orderID);
			reqObject.put("COUPON", strCoupon);
			reqObject.put("MARKETID", strMarketId);
		    reqObject.put("MOBILENO", strMobileNo);
			order = NetUtil.sendMessage(reqObject, false);
		}catch(Exception e){
			e.printStackTrace();
		}
		return order;
	}
	/**
	 * BUILDFLAT is fixed to "android" here, while loadversionUpgrade takes it as a parameter.
	 * VERSION is also sent as a string here but as an int there.
	 */
	public static JSONObject loadStartData(String THRUSERID, String LOGINTAG,String VERSION, String IMEI){
		JSONObject result = null;
		try{
			JSONObject reqObject = new JSONObject();
			reqObject.put("OP", "2011");
			reqObject.put("CHANNELID", BusinessManagementModule.CHANNELID);
			reqObject.put("ORGID", BusinessManagementModule.ORGID);
			reqObject.put("THRUSERID", THRUSERID);
			reqObject.put("LOGINTAG", LOGINTAG);
			reqObject.put("BUILDFLAT", "android");
			reqObject.put("VERSION", VERSION);
			reqObject.put("IMEI", IMEI);
			result = NetUtil.sendMessage(reqObject, false);
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Sends city, film and cinema ids with neither ORGID nor CHANNELID, and returns the raw reply
	 * or null on any caught exception.
	 */
	public static JSONObject fileUrlData(String CITYID, String FILMID,String CINEMAID){
		JSONObject result = null;
		try{
			JSONObject reqObject = new JSONObject();
			reqObject.put("OP", "2012");
			reqObject.put("CITYID", CITYID);
			reqObject.put("FILMID", FILMID);
			reqObject.put("CINEMAID", CINEMAID);
			result = NetUtil.sendMessage(reqObject, false);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return result;
	}
}
