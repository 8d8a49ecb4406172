package com.qualatec.piaolala.ability.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.ability.file.FileControl;
import com.qualatec.piaolala.ability.file.ZipFile;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.business.UIManagementModule;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class NetUtil {

    private static final String requrl = "http://client.ticketservice.example/mobile_new/hello";
    private static final String requrlSchedule = "http://192.168.200.68:13000/mobile_interface/hello";
    private static boolean isSchedule = false;
    public static String proxyHost = "10.0.0.172";
    public static int proxyPort = 80;
    public static boolean isMd5 = false;
    public static boolean useProxy = false;
    
    public static boolean haveInternet(Context context, boolean isShowNetDialog) {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            String typeName = info.getTypeName().toLowerCase();
            String extraName = info.getExtraInfo();
            Log.d("debug", "typeName: " + typeName + "  extraName: " + extraName);
            if (typeName == null) {
                if ( isShowNetDialog ) DialogUtil.showNetErrorDialog(context);
            } else {
                useProxy = false;
                if (typeName.equals("mobile") && extraName != null) {
                    extraName = extraName.toLowerCase();
                    if (extraName.equals("cmwap")) {
                        proxyHost = "10.0.0.172";
                        proxyPort = 80;
                        useProxy = true;
                    } else if (extraName.equals("uniwap")) {
                        proxyHost = "10.0.0.172";
                        proxyPort = 80;
                        useProxy = true;
                    } else if (extraName.equals("ctwap")) {
                        proxyHost = "10.0.0.200";
                        proxyPort = 80;
                        useProxy = true;
                    } else if (extraName.equals("3gwap")) {
                        proxyHost = "10.0.0.172";
                        proxyPort = 80;
                        useProxy = true;
                    }
                }
                result = true;
            }
        } else {
            if (isShowNetDialog) { 
                Toast.makeText(context, "联网失败，请检查网络链接。", PiaolalaRuntime.TOAST_DURATION).show(); 
            } else { 
                DialogUtil.showNetErrorDialog(context);
            }
        }
        return result;
    }
    public static HttpClient getHttpClient() {
        HttpParams params = new BasicHttpParams();
        if (useProxy) {
            
            HttpHost proxy = new HttpHost(proxyHost, proxyPort, "http");
            params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }

        // 设置连接超时和 Socket 超时
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 30000);
        HttpClientParams.setRedirecting(params, true);
        HttpProtocolParams.setUserAgent(params, "Mozilla/5.0 (Windows; U; Windows NT 6.1; zh-CN; rv:1.9.2.14) Gecko/20110218 Firefox/3.6.14");
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpClientParams.setCookiePolicy(params, CookiePolicy.BROWSER_COMPATIBILITY);
        HttpProtocolParams.setUseExpectContinue(params, false);
        // 设置 HttpClient 接口
        HttpClient httpclient = new DefaultHttpClient(params);
        return httpclient;
    }

    public static JSONObject sendMessage(JSONObject obj, boolean isMd5) {

        Log.d("debug", obj.toString());
        HttpClient httpclient = getHttpClient();

        String strGet = "";
        if(isMd5 == true){
            strGet = makeQueryString(obj);
        }else{
            strGet = obj.toString();
        }
        
        HttpPost httppost;
        if (isSchedule == false) {
            httppost = new HttpPost(requrl);
        } else {
            httppost = new HttpPost(requrlSchedule);
            isSchedule = false;
        }

        try {
            httppost.setEntity(new StringEntity(strGet, HTTP.UTF_8));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        try {
            HttpResponse response = httpclient.execute(httppost);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                System.err.println("HttpMethod failed: " + response.getStatusLine());
                return null;
            }

            String responseData = getStreamAsString(response.getEntity().getContent(), "UTF-8");
            Log.d("debug", "responseData=" + responseData);

            return new JSONObject(responseData);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 当不再使用 HttpClient 实例时，关闭连接管理器来确保释放所有占用的系统资源。
            httpclient.getConnectionManager().shutdown();
        }
        return null;
    }

    // Prefixes the JSON body with the MD5 of the body plus a shared salt
    private static String makeQueryString(JSONObject obj) {
        String param = obj.toString();
        return MD5.MD5Encode(param + "HMAC_SALT_PLACEHOLDER") + param;
    }

    private static String getStreamAsString(InputStream stream, String charset) throws IOException {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset), 8192);
            Writer writer = new StringWriter();

            char[] buffer = new char[8192];
            int n = 1;
            while ((n = reader.read(buffer)) > 0) {
                writer.write(buffer, 0, n);
            }
            return writer.toString();

        } finally {
            if (stream != null) {
                stream.close();
            }
        }

    }
    
    public static synchronized void saveImageFromUrl(String poster_url, String localFile)
            throws IllegalStateException, ClientProtocolException, IOException, IllegalArgumentException {
        
        File storeFile = new File(localFile);
 
        HttpClient httpclient = getHttpClient();
        HttpGet getImg = new HttpGet(poster_url);
        HttpResponse response = httpclient.execute(getImg);
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream in = entity.getContent();
                BufferedInputStream bin = new BufferedInputStream(in, 1024*8);
                FileOutputStream output = new FileOutputStream(storeFile);
                BufferedOutputStream bos = new BufferedOutputStream(output);
                int size = 0;
                byte[] buffer = new byte[1024*8];
                while ((size = bin.read(buffer)) != -1) {
                    bos.write(buffer, 0, size);
                }
                bos.flush();
                bos.close();
                output.close();
                bin.close();
                in.close();
 
            }
            System.out.println(entity.getContentLength() + "[debug]" + storeFile.length());
            if (entity.getContentLength() != storeFile.length()) {
                storeFile.delete();
            }
            httpclient.getConnectionManager().shutdown();
        }
    }
    public synchronized boolean saveFileFromUrl(String etag, String fileUrl, int type) {

        boolean isSuccess = false;
        String action = "";
        switch (type) {
            case FileControl.FILM:
                action = "refresh_film";
                break;
            case FileControl.CINEMA:
                action = "refresh_cinema";
                break;
            case FileControl.SCHEDULE_FILM:
                action = "refresh_schedule_film";
                break;
            case FileControl.SCHEDULE_CINEMA:
                action = "refresh_schedule_cinema";
                break;
            case FileControl.SEAT_CINEMA:
                action = "refresh_seat";
                break;
        }
        try {
            String newPath = "";
            String path = "";
            StringWriter sw = new StringWriter();

            System.out.println(fileUrl);
            HttpClient httpclient = getHttpClient();
            HttpGet httpGet = new HttpGet(fileUrl);
            HttpResponse response = httpclient.execute(httpGet);
            int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode == HttpStatus.SC_OK) {

                Header[] allHeader = response.getAllHeaders();
                for (int i = 0; i < allHeader.length; i++) {
                    Header thisHeader = allHeader[i];
                    if (thisHeader.getName().equals("Last-Modified")) {
                        String lastModified = String.valueOf(getLongByGMT(thisHeader.getValue()));
                        if (etag.equals(lastModified)) {
                            return false;
                        }
                        String[] array = makePath(type, lastModified, etag, fileUrl);
                        newPath = array[0];
                        path = array[1];
                        break;
                    }
                }
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    // "-1" marks a first download with no previous file to remove
                    if (!etag.equals("-1")) {
                        File dFile = new File(path);
                        if (dFile.exists()) {
                            dFile.delete();
                        }
                    }
                    File storeFile = new File(newPath);
                    
                    if ( storeFile.exists() ){
                        storeFile.delete();
                    }
                    
                    InputStream is = ZipFile.unZip( entity.getContent());
                    FileWriter fileWriter = new FileWriter(storeFile);
                    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"), 1024);
                    char[] buffered = new char[1024];
                    int bytesRead = 0;
                    while ((bytesRead = br.read(buffered)) > 0) {
                        sw.write(buffered, 0, bytesRead);
                        fileWriter.write(buffered, 0, bytesRead);
                    }
                    isSuccess = addToCache(sw.toString().replaceAll("\\u0000", ""), newPath, type);
                    if (!isSuccess) {
                        storeFile.delete();
                        UIManagementModule.sendBroadcast(DataCacheManagement.appContext, action, isSuccess);
                    }
                    fileWriter.flush();
                    fileWriter.close();
                    sw.flush();
                    sw.close();
                    br.close();
                    is.close();
                } else {
                    UIManagementModule.sendBroadcast(DataCacheManagement.appContext, action, isSuccess);
                }
                httpclient.getConnectionManager().shutdown();
            } else {
                UIManagementModule.sendBroadcast(DataCacheManagement.appContext, action, isSuccess);
            }
        } catch (Exception e) {
            UIManagementModule.sendBroadcast(DataCacheManagement.appContext, action, false);
        }
        return isSuccess;
    }

    /**
     * Add the data to cache and send a broadcast to tell main that
     * it has success.
     * 
     * @param data
     *            -- the new data of lastet data
     * @param path
     *            -- the lastet data's path
     * @param type
     *            -- data's type
     * @return boolean - the data add to cache state
     */
    private boolean addToCache(String data, String path, int type) {
        boolean isSuccess = true;
        try {
            String action = "";
            JSONObject jObject = new JSONObject(data);
            switch (type) {
                case FileControl.SEAT_CINEMA:
                    JSONArray originalSeats = jObject.optJSONArray("HALL");
                    DataCacheManagement.cinemaSeats.cinemaSeatByHall = originalSeats.optJSONObject(0);
                    DataCacheManagement.cinemaSeats.needUpdate = true;
                    DataCacheManagement.seatFileList.add(path);
                    return true;
                case FileControl.FILM:
                    DataCacheManagement.hitFilmList = jObject.optJSONArray("FILMIN");
                    DataCacheManagement.comingSoonList = jObject.optJSONArray("FILMWILL");
                    DataCacheManagement.movieFileList.add(path);
                    action = "refresh_film";
                    break;
                case FileControl.CINEMA:
                    DataCacheManagement.cinemasList = jObject.optJSONArray("AREALIST");
                    DataCacheManagement.DISTANCE = jObject.getInt("DISTANCE");
                    DataCacheManagement.isCinemaNull = DataCacheManagement.cinemasList == null
                            || DataCacheManagement.cinemasList.length() == 0;
                    DataCacheManagement.cinemaFileList.add(path);
                    action = "refresh_cinema";
                    break;
                case FileControl.SCHEDULE_CINEMA:
                    DataCacheManagement.hitFilmListByCinema = jObject.optJSONArray("FILMS");
                    DataCacheManagement.certificatesData = jObject.optJSONArray("TICKETS");
                    DataCacheManagement.todayString = jObject.optString("CURRENTDATE");
                    DataCacheManagement.tomorrowString = jObject.optString("TOMODATE");
                    DataCacheManagement.scheduleCinemaFileList.add(path);
                    action = "refresh_schedule_cinema";
                    break;
                case FileControl.SCHEDULE_FILM:
                    DataCacheManagement.cinemasByFilmList = jObject.optJSONArray("AREALIST");
                    DataCacheManagement.DISTANCE = jObject.getInt("DISTANCE");
                    DataCacheManagement.todayString = DataCacheManagement.cinemasByFilmList.optJSONObject(0).optString(
                            "CURRENTDATE");
                    DataCacheManagement.tomorrowString = DataCacheManagement.cinemasByFilmList.optJSONObject(0)
                            .optString("TOMODATE");
                    DataCacheManagement.scheduleFilmFileList.add(path);
                    action = "refresh_schedule_film";
                    break;
            }
            UIManagementModule.sendBroadcast(DataCacheManagement.appContext, action, isSuccess);

        } catch (Exception e) {
            System.out.println(e);
            isSuccess = false;
        }
        return isSuccess;
    }

    public String[] makePath(int type, String newLastModified, String oldLastModified, String fileUrl) {
        String[] path = new String[2];

        String partUrl = fileUrl.substring(fileUrl.lastIndexOf("/") + 1, fileUrl.lastIndexOf(".TXT"));
        String[] ids = partUrl.split("_");

        String newPath = "/piaolala_new/";
        String oldPath = "/piaolala_new/";

        switch (type) {
            case FileControl.FILM:
                newPath = "/piaolala_new/movie/" + ids[0] + "_" + newLastModified + ".TXT";
                oldPath = "/piaolala_new/movie/" + ids[0] + "_" + oldLastModified + ".TXT";
                break;
            case FileControl.CINEMA:
                newPath = "/piaolala_new/cinema/" + ids[0] + "_" + newLastModified + ".TXT";
                oldPath = "/piaolala_new/cinema/" + ids[0] + "_" + oldLastModified + ".TXT";
                break;
            case FileControl.SCHEDULE_FILM:
                newPath = "/piaolala_new/schedule/film/" + ids[0] + "_" + ids[1] + "_" + newLastModified + ".TXT";
                oldPath = "/piaolala_new/schedule/film/" + ids[0] + "_" + ids[1] + "_" + oldLastModified + ".TXT";
                break;
            case FileControl.SCHEDULE_CINEMA:
                newPath = "/piaolala_new/schedule/cinema/" + ids[0] + "_" + ids[1] + "_" + newLastModified + ".TXT";
                oldPath = "/piaolala_new/schedule/cinema/" + ids[0] + "_" + ids[1] + "_" + oldLastModified + ".TXT";
                break;
            case FileControl.SEAT_CINEMA:
                newPath = "/piaolala_new/seat/" + ids[0] + "_" + ids[1] + "_" + ids[2] + "_" + newLastModified
                        + ".TXT";
                oldPath = "/piaolala_new/seat/" + ids[0] + "_" + ids[1] + "_" + ids[2] + "_" + oldLastModified
                        + ".TXT";
                break;
        }
        path[0] = Environment.getExternalStorageDirectory() + newPath;
        path[1] = Environment.getExternalStorageDirectory() + oldPath;
        return path;
    }

    public static long getLongByGMT(String gmt) {

        long time = 0;
        try {
            SimpleDateFormat gmtFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.ENGLISH);

            Date resultDate = gmtFormat.parse(gmt);
            time = resultDate.getTime();
        } catch (Exception e) {}
        return time; 
    }
}
