/*
 * Shows the app's network, exit and update dialogs, and for an update downloads the installer
 * package in an AsyncTask before handing it to the system installer. Confirming showUpdateDialog
 * starts DownloadApkTask: onPreExecute builds a progress dialog, doInBackground streams the file
 * and publishes percentages, and onPostExecute either reports failure or launches the install.
 */
package com.qualatec.piaolala.ability.network;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualatec.piaolala.R;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.ui.base.BaseTabActivity;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 提示对话框：网络错误、退出、版本更新
 */
public class DialogUtil {

	/**
	 * 无网络提示，可进入网络设置
	 */
	public static void showNetErrorDialog(final Context context) {
		new AlertDialog.Builder(context).setTitle("网络提示").setMessage(R.string.no_network_notice)
				.setPositiveButton("设置网络", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * 退出确认，确定后关闭应用
	 */
	public static void showExitDialog(final Context context) {
		new AlertDialog.Builder(context).setTitle("退出提示").setMessage("确定要退出票啦啦吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					// context must be a BaseTabActivity, or the cast throws ClassCastException
					// when the user confirms.
					public void onClick(DialogInterface dialog, int which) {
						((BaseTabActivity) context).close();
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * 新版本提示，确定后下载安装包并交给安装程序
	 */
	public static void showUpdateDialog(final Context context, final String url) {
		String message = "发现新版本，是否更新？";
		// Falls back to the fixed prompt when no version info or no version text has been loaded.
		if (DataCacheManagement.versionInfo != null && DataCacheManagement.versionInfo.versionContent != null) {
			message = DataCacheManagement.versionInfo.versionContent;
		}
		new AlertDialog.Builder(context).setTitle("版本更新").setMessage(message)
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						new DownloadApkTask(context).execute(url);
					}
				}).setNegativeButton("以后再说", null).show();
	}

	/**
	 * 下载安装包，显示进度
	 */
	private static class DownloadApkTask extends AsyncTask<String, Integer, File> {
		private Context context;
		/**
		 * The dialog and its views are created in onPreExecute and touched only from UI-thread
		 * callbacks.
		 */
		private AlertDialog dialog;
		private ProgressBar progressBar;
		private TextView progressText;

		DownloadApkTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			View view = LayoutInflater.from(context).inflate(R.layout.progress, null);
			progressBar = (ProgressBar) view.findViewById(R.id.progress);
			progressText = (TextView) view.findViewById(R.id.progress_text);
			Button cancel = (Button) view.findViewById(R.id.progress_cancer);
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so
					// the dialog has to be dismissed here or it would stay open; with
					// setCancelable(false), this button is the only way out during the download.
					cancel(true);
					dialog.dismiss();
				}
			});
			dialog = new AlertDialog.Builder(context).setTitle("正在下载").setView(view).setCancelable(false).show();
		}

		@Override
		protected File doInBackground(String... params) {
			HttpClient httpclient = NetUtil.getHttpClient();
			try {
				HttpResponse response = httpclient.execute(new HttpGet(params[0]));
				// Any status other than 200 counts as failure and leads to the failure dialog.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					return null;
				}
				HttpEntity entity = response.getEntity();
				// A negative length means the server did not send one; progress is then never
				// published.
				long total = entity.getContentLength();
				// Each download overwrites the same file under external storage, creating its
				// folder first if needed.
				File file = new File(Environment.getExternalStorageDirectory(), "piaolala_new/piaolala.apk");
				file.getParentFile().mkdirs();
				InputStream in = entity.getContent();
				FileOutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				long count = 0;
				int n;
				// Cancellation is checked after each read, so one more buffer can be written
				// before the loop stops.
				while ((n = in.read(buffer)) != -1 && !isCancelled()) {
					out.write(buffer, 0, n);
					count += n;
					if (total > 0) {
						// Computed in long to avoid overflow: 4,096 of 16,384 bytes gives 409,600
						// / 16,384 = 25 percent.
						publishProgress((int) (count * 100 / total));
					}
				}
				out.close();
				in.close();
				// A cancelled download returns null instead of the partially written file.
				return isCancelled() ? null : file;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				// Runs on success, failure and cancellation, releasing the client's connections.
				httpclient.getConnectionManager().shutdown();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressBar.setProgress(values[0]);
			progressText.setText(values[0] + "%");
		}

		@Override
		protected void onPostExecute(File file) {
			dialog.dismiss();
			if (file == null) {
				new AlertDialog.Builder(context).setTitle("版本更新").setMessage("下载失败，请稍后再试")
						.setPositiveButton("确定", null).show();
				return;
			}
			// Hands the file to whatever handles the package-archive MIME type, normally the
			// system installer.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			context.startActivity(intent);
		}
	}
}
