/*
 * Shows the films now playing in a Gallery, filled from the cached array
 * DataCacheManagement.hitFilmList. onCreate registers a "refresh_film" receiver and calls
 * initGallery, which starts the loading animation and runs checkTask to poll for data; when the
 * list is non-empty, initGallery also starts downImageTask and wires the gallery listeners.
 * Tapping the error layout runs reGetTask, which reloads cached film and cinema files, queues
 * their downloads and then runs checkTask again. Several fields are static, so the static
 * mHandler_pic can refresh the adapter and the touch and selection callbacks can reach the shadow
 * view without an instance.
 */
package com.qualatec.piaolala.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.file.FileControl;
import com.qualatec.piaolala.ability.thread.DownloadTaskManager;
import com.qualatec.piaolala.business.BusinessManagementModule;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.business.FilmInformationOperate;
import com.qualatec.piaolala.business.UIManagementModule;
import com.qualatec.piaolala.service.DataManager;
import com.qualatec.piaolala.ui.adapter.HitFilmAdapter;
import com.qualatec.piaolala.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HitFilmActivity extends BaseActivity{

	/**
	 * Set in onCreate to the most recently created instance.
	 */
	public static HitFilmActivity mContext;
	/**
	 * Points to the same array object as DataCacheManagement.hitFilmList at the moment of
	 * assignment; it is reassigned on a successful refresh broadcast and by checkTask.
	 */
	public static JSONArray hitFilmArray;
	public static HitFilmAdapter infoAdapter;
	public static Gallery hitGallery;
	/**
	 * Set only by registerBroadcast and cleared on unregister, so finish followed by onDestroy
	 * unregisters just once; a second unregisterReceiver on the same receiver would throw.
	 */
	private boolean isRegister=false;
	public TextView filmDetail;
	public static View shadowView;
	public LinearLayout dataLayout,noLayout;
	public ImageView pBar;
	/**
	 * isAnima makes the animation start only once per instance; isStart stays true while
	 * downImageTask runs; isCTask stays true while a checkTask is pending.
	 */
	public boolean isAnima=false;
	public downImageTask dTask;
	public boolean isStart=false;
	public boolean isCTask=false;
	/**
	 * Last position reported by the selection listener; onItemClick opens details only when the
	 * clicked position matches it.
	 */
	private int mPosition;

	// ---------------------------更新图片---------------------------------------//
	public static Handler mHandler_pic = new Handler() {
		@SuppressWarnings({ "deprecation", "unused" })
		public void handleMessage(Message msg) {
			// Case 0 falls through to an empty default, so every other message code is ignored;
			// infoAdapter must already exist, which happens only once initGallery gets past its
			// empty-list return.
			switch (msg.what) {
				case 0:// 成功
					infoAdapter.notifyDataSetChanged();
				default:
			}
		}
	};
	// ---------------------------End---------------------------------------//
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hot_film);
		if(PiaolalaRuntime.isFirstLoad){
			Toast.makeText(this, "首次启动可能需要一段时间，请耐心等待！", Toast.LENGTH_SHORT).show();
		}
		mContext=this;
		registerBroadcast();
		hitFilmArray=DataCacheManagement.hitFilmList;
		initGallery();

	}

	@SuppressWarnings({ "static-access" })
	public void initGallery(){
		pBar=(ImageView)findViewById(R.id.pbar);
		// The pbar drawable must be an AnimationDrawable or this cast throws; start is deferred
		// with post onto the view's message queue.
		final AnimationDrawable animationDrawable =(AnimationDrawable)pBar.getDrawable();
		if(!isAnima){
			pBar.post(new Runnable() {
				@Override
				public void run() {
					animationDrawable.start();
				}
			});
			isAnima=true;
		}
		// Prevents a second concurrent checkTask; the flag is cleared in its onPostExecute.
		if(!isCTask){
			isCTask=true;
			new checkTask().execute();
		}
		dataLayout=(LinearLayout)findViewById(R.id.dataLayout);
		noLayout=(LinearLayout)findViewById(R.id.nolayout);
		// The tag serves as a retry-enabled flag: it is false while loading and true once the
		// no-network state is shown, and a tap resets it to false so repeated taps start only one
		// reGetTask.
		noLayout.setTag(false);
		noLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean now=(Boolean)v.getTag();
				if(now){
					v.setTag(false);
					v.setBackgroundColor(0);
					// 0 is View.VISIBLE.
					pBar.setVisibility(0);
					new reGetTask().execute();
				}
			}
		});
		// With a null or empty list the method returns here, so the animation keeps running and
		// retry stays disabled until checkTask finishes.
		if(hitFilmArray!=null&&hitFilmArray.length()!=0){
			if(!isStart){
				isStart=true;
				dTask=new downImageTask();
				dTask.execute();
			}
		}else{
			return;
		}
		hitGallery=(Gallery)findViewById(R.id.nowmovie_contains);
		// Each call builds a new adapter, so a refresh replaces the gallery contents with the new
		// array.
		infoAdapter=new HitFilmAdapter(this, hitFilmArray);
		hitGallery.setAdapter(infoAdapter);
		//touch listener
		hitGallery.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try
				{
					// 0 is ACTION_DOWN and 1 is ACTION_UP: the shadow hides while the finger is
					// down and reappears 1000 ms after release or cancel. Returning false lets the
					// Gallery still handle the scroll.
					if(event.getAction()==0)
					{

						shadowView.setVisibility(View.INVISIBLE);
						mHandler.removeCallbacks(mRunnable);
					}
					else if(event.getAction()==MotionEvent.ACTION_CANCEL||event.getAction()==1)
					{
						mHandler.postDelayed(mRunnable,1000);
					}
				}
				catch(Exception e)
				{
				}
				return false;
			}
		});
		//selection listener
		hitGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mPosition=position;
				// Shows the selected film's COMMEND field; optString yields an empty string when
				// the key is absent.
				filmDetail.setText(hitFilmArray.optJSONObject(position).optString("COMMEND"));
				shadowView.setVisibility(View.INVISIBLE);
				// Restarts the 1000 ms delay, so the shadow reappears only after selection
				// settles.
				GalleryWhetherStop();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// onItemClickListener
		hitGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i("position", "position is  "+position);
				// For example, with position 2 selected, clicking item 2 opens FilmDetailActivity
				// with selectItem=2 and filmType=0, while clicking item 3 does nothing here.
				if (mPosition == position)
				{
					Bundle bundle = new Bundle();
					bundle.putInt("selectItem",position);
					bundle.putInt("filmType", 0);     // 现在热映影片
					UIManagementModule.startActivity(HitFilmActivity.this,FilmDetailActivity.class,bundle);
				}

			}
		});
		filmDetail=(TextView)findViewById(R.id.film_detail);

		shadowView=findViewById(R.id.movie_shadow);
		// 0 is VISIBLE and 4 is INVISIBLE; the tag is re-enabled even though noLayout itself is
		// hidden.
		dataLayout.setVisibility(0);
		pBar.setVisibility(4);
		noLayout.setTag(true);
		noLayout.setBackgroundResource(R.drawable.no_net);
		noLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	public void registerBroadcast()
	{
		if(!isRegister)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("refresh_film");
			registerReceiver(broadcastReceiver,filter);
			isRegister=true;
		}
	}

	@Override
	public void finish() {
		if(isRegister)
		{
			unregisterReceiver(broadcastReceiver);
			isRegister=false;
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		if(isRegister)
		{
			unregisterReceiver(broadcastReceiver);
			isRegister=false;
		}
		super.onDestroy();
	}
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("Receive refresh_film broadcast");
			// The intent must carry extras or getExtras returns null and this throws. A false
			// isSuccess changes nothing; true rebuilds both this gallery and the coming-soon list.
			boolean result=intent.getExtras().getBoolean("isSuccess");
			if(!result){
				MainActivity.mHost.getCurrentTab();
			}else{
				if(MainActivity.mHost.getCurrentTab()==0){
					Toast.makeText(HitFilmActivity.this, "影片已更新!", Toast.LENGTH_SHORT).show();
				}
				hitFilmArray=DataCacheManagement.hitFilmList;
				initGallery();
				((ComingSoonActivity)ComingSoonActivity.mContext).initList();
			}
		}
	};
	//下载图片
	public class downImageTask extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... params) {
			// onPostExecute clears isStart, so a later initGallery can start another image
			// download.
			FilmInformationOperate.loadImageNew(HitFilmActivity.this);
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			isStart=false;
			super.onPostExecute(result);
		}

	}
	public class reGetTask extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... params) {
			String Etag;
			String path;
			try {
				// Both the city id and movieFileList must be non-null; otherwise the task reports
				// "error".
				if(DataCacheManagement.curCityId!=null&&DataCacheManagement.movieFileList!=null){
					// Returns {etag, path}; type 0 is read as the film list (FILMIN and FILMWILL)
					// and type 1 as the cinema list (AREALIST), but only when the etag is not
					// "-1".
					String[] data=FileControl.getFileEtag(0, DataCacheManagement.curCityId, "", "", "");
					Etag=data[0];
					path=data[1];
					if(!Etag.equals("-1")){
						String and=FileControl.readFile(path);
						JSONObject jObject = new JSONObject(and);
						DataCacheManagement.hitFilmList = jObject.getJSONArray("FILMIN");
						DataCacheManagement.comingSoonList = jObject.getJSONArray("FILMWILL");
					}
					List<String> down=new ArrayList<String>();
					// Each download entry has the form "url,etag", and the etag is appended even
					// when it is "-1".
					down.add(BusinessManagementModule.FILENET+DataCacheManagement.curCityId+"/"+DataCacheManagement.curCityId+"_filmList.TXT.zip,"+Etag);
					DataManager.downloadInit(down, 0);
					data=FileControl.getFileEtag(1, DataCacheManagement.curCityId, "", "", "");
					Etag=data[0];
					path=data[1];
					// Only the cinema-list parse is caught here; a film-list parse failure falls
					// to the outer catch, and either way the task reports "error".
					try {
						if(!Etag.equals("-1")){
							String and=FileControl.readFile(path);
							JSONObject jObject = new JSONObject(and);
							DataCacheManagement.cinemasList = jObject.getJSONArray("AREALIST");
						}
					} catch (Exception e) {
						return "error";
					}
					down=new ArrayList<String>();
					down.add(BusinessManagementModule.FILENET+DataCacheManagement.curCityId+"/"+DataCacheManagement.curCityId+"_cinemaList.TXT.zip,"+Etag);
					DataManager.downloadInit(down, 1);
				}else{
					return "error";
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "error";
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			// "error" sends the user back to the splash screen and closes this activity; null
			// means the downloads were queued, so checkTask polls for the result.
			if(result!=null&&result.equals("error")){
				Toast.makeText(HitFilmActivity.this, "非常抱歉，客户端发生严重错误，需要重启！", Toast.LENGTH_SHORT).show();
				UIManagementModule.startActivity(HitFilmActivity.this, SplashActivity_New.class,null);
				close();
			}else{
				new checkTask().execute();
			}
			super.onPostExecute(result);
		}
	}
	public class checkTask extends AsyncTask<String, String, String>{
		@Override
		protected String doInBackground(String... params) {
			DownloadTaskManager downloadTaskMananger = DownloadTaskManager.getInstance();
			// wait while downloads are pending and no film list has been loaded yet
			while((!downloadTaskMananger.getTaskIdSet().isEmpty()||!DataCacheManagement.isAdd)&&(DataCacheManagement.hitFilmList==null||DataCacheManagement.hitFilmList.length()==0)){
				try {
					synchronized (this) {
						this.wait(100);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Without any film data, the retry state is shown.
			if(hitFilmArray==null&&DataCacheManagement.hitFilmListByCinema==null){
				pBar.setVisibility(4);
				noLayout.setTag(true);
				noLayout.setBackgroundResource(R.drawable.no_net);
				isCTask=false;
				return;
			}else{
				// The outer test passes unless this is a first load with an empty list. Only the
				// case of a null array, a first load and a non-empty list builds the gallery;
				// every other passing case shows the retry state. If the outer test fails, nothing
				// but isCTask changes and the animation keeps running.
				if((!PiaolalaRuntime.isFirstLoad)||((DataCacheManagement.hitFilmList!=null)&&DataCacheManagement.hitFilmList.length()!=0)){
					if(hitFilmArray==null&&PiaolalaRuntime.isFirstLoad&&DataCacheManagement.hitFilmList!=null&&DataCacheManagement.hitFilmList.length()!=0){
						hitFilmArray=DataCacheManagement.hitFilmList;
						initGallery();
						((ComingSoonActivity)ComingSoonActivity.mContext).initList();
					}else{
						pBar.setVisibility(4);
						noLayout.setTag(true);
						noLayout.setBackgroundResource(R.drawable.no_net);
					}
				}
			}
			isCTask=false;
		}
	}

	private void GalleryWhetherStop()
	{
		// Removing the pending callback first keeps at most one delayed show queued.
		mHandler.removeCallbacks(mRunnable);
		mHandler.postDelayed(mRunnable,1000);
	}

	/**
	 * Created on the thread that constructs the activity; it posts mRunnable, which makes the
	 * shadow visible.
	 */
	private Handler mHandler = new Handler();

	private Runnable mRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			shadowView.setVisibility(View.VISIBLE);
		}
	};

}
