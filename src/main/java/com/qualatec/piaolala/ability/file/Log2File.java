/*
 * Writes each log string to a new file named by the current millisecond under piaolala_new/log on
 * external storage, creating the folder first. Nothing is written when storage is not mounted.
 * sysout only prints to standard output.
 */
package com.qualatec.piaolala.ability.file;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log2File {
	private static String newlinecode = System.getProperty("line.separator");

	public static void sysout(String log) {
		System.out.println(log);
	}

	public static void log2file(String log) {
			SimpleDateFormat sDateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			String date = sDateFormat.format(new Date());
			// The header is a newline, a dashed rule, the formatted time, then the log length with
			// no space between them, then a newline.
			String head = newlinecode
					+ "log-------------------------------------------------------"
					+ date + log.length() + newlinecode;
			try {
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {

					File sdCardDir = Environment.getExternalStorageDirectory();

					File dir = new File(sdCardDir + "/piaolala_new/log");

					if (!dir.exists())
						dir.mkdirs();

					// Each call gets its own file, so the append flag matters only if two calls
					// fall in the same millisecond.
					File saveFile = new File(sdCardDir,
							"/piaolala_new/log/piaolala_newlog" + System.currentTimeMillis() + ".txt");
					FileOutputStream outStream = new FileOutputStream(saveFile, true);

					// getBytes uses the platform default charset. The nine spaces indent the log
					// body after the header.
					outStream.write(head.getBytes());
					outStream.write("         ".getBytes());
					outStream.write(log.getBytes());
					outStream.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}
}
