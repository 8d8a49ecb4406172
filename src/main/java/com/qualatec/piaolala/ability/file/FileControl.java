/*
 * Manages cached data files on local storage. getListFiles walks a folder and collects absolute
 * paths filtered by extension. getFileEtag and matchFile search the file lists held in
 * DataCacheManagement, whose names are codes joined by "_" with the etag last. getFileEtag returns
 * a cached etag and path; matchFile compares a cached file with a downloaded zip name and deletes
 * stale copies from disk and list. readFile and readFileFromAssets join lines without separators,
 * and deleteFolderFile clears directories recursively.
 */
package com.qualatec.piaolala.ability.file;

import android.os.Environment;

import com.qualatec.piaolala.business.Data.DataCacheManagement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FileControl {
	/**
	 * The type codes choose which DataCacheManagement list getFileEtag and matchFile search.
	 */
	public static final int FILM = 0;
	public static final int CINEMA = 1;
	public static final int SCHEDULE_FILM = 2;
	public static final int SCHEDULE_CINEMA = 3;
	public static final int SEAT_CINEMA = 4;
	/**
	 * 获取文件列表
	 * 
	 * @param folderPath
	 *            文件夹路径
	 * @param extension
	 *            例如：txt
	 * @param isdepth
	 *            是否递归查询子文件夹
	 * @return
	 */
	public static List<String> getListFiles(String folderPath, String extension,
			boolean isdepth, boolean hasFolder) {
		List<String> lstFileNames = new ArrayList<String>();
		File file = new File(folderPath);
		// Each call starts a fresh list, so results never carry over between calls.
		return listFile(lstFileNames, file, extension, isdepth, hasFolder);
	}

	private static List<String> listFile(List<String> lstFileNames, File f,
			String extension, boolean isdepth, boolean hasFolder) {
		// A plain file passed in is tested directly against the extension, so a file path works as
		// well as a folder.
		if (f.isDirectory()) {
			File[] t = f.listFiles();

			for (int i = 0; i < t.length; i++) {
				// Files at this level are always tested, but subdirectories are entered only when
				// isdepth is true.
				if (isdepth || t[i].isFile()) {
					listFile(lstFileNames, t[i], extension, isdepth, hasFolder);
				}
				// A directory's own path is added after its contents and is never checked against
				// the extension.
				if (hasFolder && !t[i].isFile()) {
					String filePath = t[i].getAbsolutePath();
					lstFileNames.add(filePath);
				}
			}
		} else {
			String filePath = f.getAbsolutePath();
			// The suffix is compared without the dot and with case: "/a/b.txt" gives "txt". An
			// empty extension accepts every file.
			if (!extension.equals("")) {
				int begIndex = filePath.lastIndexOf(".");// 最后一个.(即后缀名前面的.)的索引
				String end = "";
				if (begIndex != -1) {
					end = filePath.substring(begIndex + 1, filePath.length());
					if (end.equals(extension)) {
						lstFileNames.add(filePath);
					}
				}
			} else {
				lstFileNames.add(filePath);
			}
		}
		return lstFileNames;
	}

	/**
	 * 获取SD卡根目录路径
	 * 
	 * @return
	 */
	public static String getSDPath() {
		// Returns null when external storage is not mounted, so callers must check before building
		// paths.
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);// 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
			return sdDir.toString();
		} else
			return null;

	}

	/**
	 * Lines are joined with no separator. A missing path, a directory or any read error gives "".
	 */
	public static String readFile(String fileName) {
		String result = "";
		String encoding = "UTF-8";
		try {
			File file = new File(fileName);
			if (file.isFile() && file.exists()) { 
				InputStreamReader read = new InputStreamReader(
						new FileInputStream(file), encoding);
				BufferedReader bufferedReader = new BufferedReader(read);
				String lineTXT = null;
				while ((lineTXT = bufferedReader.readLine()) != null) {
					result = result + lineTXT;
				}
				read.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

		return result;
	}
	public static String readFileFromAssets(InputStream content){
		String result = "";
		// Asset text is decoded as GBK, unlike readFile, which uses UTF-8. Closing the reader also
		// closes the stream passed in.
		String encoding = "GBK";
		try {
			InputStreamReader read = new InputStreamReader(content, encoding);
			BufferedReader bufferedReader = new BufferedReader(read);
			String lineTXT = null;
			while ((lineTXT = bufferedReader.readLine()) != null) {
				result = result + lineTXT;
			}
			read.close();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

		return result;
	}
	/**
	 * Returns {etag, path}, both "-1" when nothing matches. The loops do not break, so the last
	 * matching entry wins.
	 */
	public static String[] getFileEtag(int fileType, String cityCode,
			String businessCode, String filmCode, String hallID) {
		String[] data = new String[2];
		String etag = "-1";
		String path = "-1";
		try {
			switch (fileType) {
			case FILM: {
				for (int i = 0; i < DataCacheManagement.movieFileList
						.size(); i++) {
					String movieFile = DataCacheManagement.movieFileList
							.get(i);
					// Only the name after the last "/" is parsed. Example: "/cache/0731_ab12.dat"
					// gives "0731_ab12.dat", split part 1 is "ab12.dat", and the etag is "ab12".
					movieFile = movieFile.substring(
							movieFile.lastIndexOf("/") + 1,
							movieFile.length());
					// Film and cinema entries match on the city code prefix alone, without the
					// trailing "_" the later cases add.
					if (movieFile.startsWith(cityCode)) {
						String temp = movieFile.split("_")[1];
						etag = temp.substring(0, temp.indexOf("."));
						path = DataCacheManagement.movieFileList.get(i);
					}
				}
				break;
			}

			case CINEMA: {
				for (int i = 0; i < DataCacheManagement.cinemaFileList
						.size(); i++) {
					String cinemaFile = DataCacheManagement.cinemaFileList
							.get(i);
					cinemaFile = cinemaFile.substring(
							cinemaFile.lastIndexOf("/") + 1,
							cinemaFile.length());
					if (cinemaFile.startsWith(cityCode)) {
						String temp = cinemaFile.split("_")[1];
						etag = temp.substring(0, temp.indexOf("."));
						path = DataCacheManagement.cinemaFileList
								.get(i);
					}
				}
				break;
			}

			case SCHEDULE_FILM: {
				// 城市id,影片id
				for (int i = 0; i < DataCacheManagement.scheduleFilmFileList
						.size(); i++) {
					String sfFile = DataCacheManagement.scheduleFilmFileList
							.get(i);
					sfFile = sfFile.substring(sfFile.lastIndexOf("/") + 1,
							sfFile.length());
					// The trailing "_" keeps a code such as "12" from matching "123". The etag is
					// the third field: city_film_etag.
					if (sfFile.startsWith(cityCode + "_" + filmCode + "_")) {
						String temp = sfFile.split("_")[2];
						etag = temp.substring(0, temp.indexOf("."));
						path = DataCacheManagement.scheduleFilmFileList
								.get(i);
					}
				}
				break;
			}

			case SCHEDULE_CINEMA: {
				// 城市id_影院id
				for (int i = 0; i < DataCacheManagement.scheduleCinemaFileList
						.size(); i++) {
					String scFile = DataCacheManagement.scheduleCinemaFileList
							.get(i);
					scFile = scFile.substring(scFile.lastIndexOf("/") + 1,
							scFile.length());
					if (scFile.startsWith(cityCode + "_" + businessCode + "_")) {
						String temp = scFile.split("_")[2];
						etag = temp.substring(0, temp.indexOf("."));
						path = DataCacheManagement.scheduleCinemaFileList
								.get(i);
					}
				}
				break;
			}

			case SEAT_CINEMA: {
				// 城市id_影院id_影厅id
				for (int i = 0; i < DataCacheManagement.seatFileList
						.size(); i++) {
					String scFile = DataCacheManagement.seatFileList
							.get(i);
					scFile = scFile.substring(scFile.lastIndexOf("/") + 1,
							scFile.length());
					if (scFile.startsWith(cityCode + "_" + businessCode + "_"
							+ hallID + "_")) {
						// Seat names carry four fields, city_cinema_hall_etag, so the etag is
						// split part 3.
						String temp = scFile.split("_")[3];
						etag = temp.substring(0, temp.indexOf("."));
						path = DataCacheManagement.seatFileList
								.get(i);
					}
				}
				break;
			}
			}
		} catch (Exception e) {
		}
		// If a name lacks a "." or enough "_" fields, the exception ends the search, and whatever
		// was found before it, or "-1", is returned.
		data[0] = etag;
		data[1] = path;
		return data;
	}

	/**
	 * 判断本地缓存文件是否与给定文件名一致
	 * 
	 * @param fileType
	 * @param fileName
	 * @return
	 */
	public static boolean matchFile(int fileType, String fileName) {
		boolean result = true;
		switch (fileType) {
		// When no film entry matches, every film entry is deleted, the list ends empty and false
		// is returned.
		case FILM: {
			for (int i = 0; i < DataCacheManagement.movieFileList
					.size(); i++) {
				String movieFile = DataCacheManagement.movieFileList
						.get(i);
				if (fileName.equals(movieFile.substring(movieFile
						.lastIndexOf("/") + 1)
						+ ".zip")) {
					return true;
				}
				// Every film file checked before a match is deleted from disk and from
				// movieFileList.
				deleteFile(movieFile);
				// The post-decrement makes the loop's i++ revisit the same index, which now holds
				// the next entry.
				DataCacheManagement.movieFileList.remove(i--);
			}
			break;
		}

		case CINEMA: {
			// Only the first entry sharing the prefix is compared. If none shares it, false is
			// returned and nothing is deleted.
			for (int i = 0; i < DataCacheManagement.cinemaFileList
					.size(); i++) {// 第一次匹配到前缀一样的文件名就停止循环，进行比较
				String cinemaFile = DataCacheManagement.cinemaFileList
						.get(i);
				// Matches on the part of the name up to the second "_". For "0731_12_e9.zip" that
				// part is "0731_12_". A stale match is deleted from disk and from the list.
				if (cinemaFile.contains(fileName.substring(0, stringIndexof(
						fileName, "_", 2) + 1))) {// 找到城市比较的项
					if (!fileName.equals(cinemaFile.substring(cinemaFile
							.lastIndexOf("/") + 1)
							+ ".zip"))
					{
						deleteFile(cinemaFile);//不一样就删除之前本地存储的
						DataCacheManagement.cinemaFileList
						.remove(i);
						return false;
					}else{
						return true;
					}
				}
			}
			break;
		}

		case SCHEDULE_FILM: {
			// 影片下场次信息 cityCode_filmCode_Etag
			for (int i = 0; i < DataCacheManagement.scheduleFilmFileList
					.size(); i++) {
				String scheduleFilmFile = DataCacheManagement.scheduleFilmFileList
						.get(i);
				// Example: for "0731_88_e9.zip", stringIndexof gives 7 and the prefix is
				// "0731_88_". With fewer than two "_" the prefix is empty, so the first entry is
				// compared.
				if (scheduleFilmFile.contains(fileName.substring(0, stringIndexof(
						fileName, "_", 2) + 1))) {// 找到城市比较的项
					if (!fileName.equals(scheduleFilmFile.substring(scheduleFilmFile
							.lastIndexOf("/") + 1)
							+ ".zip"))
					{
						deleteFile(scheduleFilmFile);//不一样就删除之前本地存储的
						DataCacheManagement.scheduleFilmFileList
						.remove(i);
						return false;
					}else{
						return true;
					}
				}
			}
			break;
		}

		case SCHEDULE_CINEMA: {
			// 影院下场次信息 cityCode_businessCode_Etag
			for (int i = 0; i < DataCacheManagement.scheduleCinemaFileList
					.size(); i++) {
				String scheduleCinemaFile = DataCacheManagement.scheduleCinemaFileList
						.get(i);
				if (scheduleCinemaFile.contains(fileName.substring(0, stringIndexof(
						fileName, "_", 2) + 1))) {// 找到城市比较的项
					if (!fileName.equals(scheduleCinemaFile.substring(scheduleCinemaFile
							.lastIndexOf("/") + 1)
							+ ".zip"))
					{
						deleteFile(scheduleCinemaFile);//不一样就删除之前本地存储的
						DataCacheManagement.scheduleCinemaFileList
						.remove(i);
						return false;
					}else{
						return true;
					}
				}
			}
			break;
		}

		}
		
		// Reached for an unknown type or when no entry decided the result.
		return false;
	}

	/**
	 * The result of delete is ignored, so a failed deletion goes unreported.
	 */
	public static void deleteFile(String filePath) {
		File delFile = new File(filePath);
		if(delFile.exists()){
			delFile.delete();
		}
	}
	
	/**
	 * Each search starts just after the previous hit. Example: "a_b_c" with count 2 finds 1, then
	 * 3. A count of 0 returns -1.
	 */
	public static int stringIndexof(String iniStr, String specialStr, int count){
		int index = -1;
		for(int i=0;i<count;i++){
			index = iniStr.indexOf(specialStr,index+1);
		}
		return index;
	}
	
	/**
	 * Children are always deleted, with their folders removed once empty. The folder at filePath
	 * itself is removed only when folderBoolean is true and it ended up empty. Errors are
	 * swallowed.
	 */
	public static void deleteFolderFile(String filePath, boolean folderBoolean) {
		try {
			File file = new File(filePath);
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteFolderFile(files[i].getAbsolutePath(), true);
				}
			}
			if (folderBoolean) {
				if (!file.isDirectory()) {
					file.delete();
				} else if (file.listFiles().length == 0) {
					file.delete();
				}
			}
		} catch (Exception e) {
		}
	}
}
