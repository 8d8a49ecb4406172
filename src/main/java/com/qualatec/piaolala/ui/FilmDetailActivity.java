/*
 * Shows the details of one film taken from a cached list, then starts loading the cinemas that
 * show it. onCreate reads the list index and list type from the intent extras. initData takes the
 * film's JSON object from one of three static lists in DataCacheManagement, fills the text views
 * and tries the poster from the sdcard cache, and initListener then wires the buy button and the
 * poster touch. A background task reads the cached cinema list for the film and queues its
 * download. Touching the poster retries the image load until it shows, and an order-success result
 * from the cinema screen is passed back up and closes this screen.
 */
package com.qualatec.piaolala.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.LoadImage;
import com.qualatec.piaolala.ability.file.FileControl;
import com.qualatec.piaolala.business.BusinessManagementModule;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.business.UIManagementModule;
import com.qualatec.piaolala.service.DataManager;
import com.qualatec.piaolala.ui.base.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 
 *影片详细信息 
 */
public class FilmDetailActivity extends BaseActivity implements View.OnTouchListener{

	//通用列表索引	
	private int selectItem;
	
	//电影数据对象
	private JSONObject filmData;

	//电影列表类型 0 城市热映， 1 影院热映
	private int filmType;
	
	//是否已经下载图片
	private boolean isLoadImage = false;
	
	private ImageView filmImage;
	private Button buyTicket;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = this.getIntent().getExtras();
		selectItem = b.getInt("selectItem");
		filmType  = b.getInt("filmType");
		setContentView(R.layout.filmdetail);
		// initData must run before initListener, because initListener uses the buyTicket button
		// that initData finds.
		initData();
		initListener();
		// Runs after initData so that filmData is already chosen when the background load reads
		// the film id.
		new loadCinemaTask().execute();
	}
	
	public void initData(){
		buyTicket = (Button)findViewById(R.id.buy_ticket);
		//0 城市热映   1 影院热映  2 即将上映
		if(filmType == 0){
			// Only the city list can show the buy button; a missing list or a null entry at
			// selectItem hides it and leaves filmData null.
			if(DataCacheManagement.hitFilmList == null || 
				DataCacheManagement.hitFilmList.isNull(selectItem)){
				buyTicket.setVisibility(View.INVISIBLE);
			}else{
				filmData = DataCacheManagement.hitFilmList.optJSONObject(selectItem);
				buyTicket.setVisibility(View.VISIBLE);
			}
		}else if(1 == filmType){
			if(DataCacheManagement.hitFilmListByCinema == null || 
					DataCacheManagement.hitFilmListByCinema.isNull(selectItem)){
			}else{
				filmData = DataCacheManagement.hitFilmListByCinema.optJSONObject(selectItem);
			}
			// For the cinema and coming-soon lists the button stays hidden even when the film is
			// found.
			buyTicket.setVisibility(View.INVISIBLE);
		}else{
			if(DataCacheManagement.comingSoonList == null ||  
					DataCacheManagement.comingSoonList.isNull(selectItem)){
			}else{
				filmData = DataCacheManagement.comingSoonList.optJSONObject(selectItem);
			}
			buyTicket.setVisibility(View.INVISIBLE);
		}
				
		
		TextView filmTitle    = (TextView)findViewById(R.id.film_title);
		TextView filmDirector = (TextView)findViewById(R.id.filmdirector);
		TextView filmVid      = (TextView)findViewById(R.id.filmvid);
		TextView filmLang     = (TextView)findViewById(R.id.filmlanguage);
		// This local TextView hides the int field of the same name for the rest of the method, so
		// filmType below means the view.
		TextView filmType     = (TextView)findViewById(R.id.filmtype);
		TextView filmLen      = (TextView)findViewById(R.id.filmlength);
		TextView filmDate     = (TextView)findViewById(R.id.filmdate);
		TextView filmInfo     = (TextView)findViewById(R.id.filminfo);
		TextView filmPoint    = (TextView)findViewById(R.id.filmScore);
		
		// With no film found, the views keep their layout text and no poster load is tried.
		if(this.filmData != null){
			filmTitle.setText(filmData.optString("FILMNAME"));
			filmDirector.setText("导演："+ filmData.optString("FILMDIRECTOR"));
			filmVid.setText("主演："+filmData.optString("FILMVID"));
			filmLang.setText("语种："+filmData.optString("FILMLANGUAGE"));
			filmType.setText("类型："+filmData.optString("FILMTYPE"));
			filmLen.setText("片长："+filmData.optString("FILMLENGTH") + " 分钟 ");
			filmDate.setText("上映："+filmData.optString("PLAYDATE"));
			
			filmInfo.setText("　　"+filmData.optString("FILMCONTENT"));
			
			// Stays 0 when FILMPOINT is not a number: "" shows "0.0", while "8.5" shows "8.5"; the
			// italic span is lost by toString, so only the parsed number reaches the view.
			float score = 0;
			
			try{
				SpannableString sp = new SpannableString(filmData.optString("FILMPOINT"));
				sp.setSpan(new StyleSpan(Typeface.ITALIC), 0, 
						filmData.optString("FILMPOINT").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				score = Float.parseFloat(sp.toString());
				
			}catch(NumberFormatException e){
				
			}
			filmPoint.setText(score+"");
			// Records whether the poster showed, so onTouch retries only while it has not.
			isLoadImage = LoadFilmImage();
		}
	}
	
	//注册监听器
	public void initListener(){
		buyTicket.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putInt("selectItem", selectItem);
				System.out.println("selectItemselectItem==" + selectItem);
				UIManagementModule.startActivityForResult(FilmDetailActivity.this, CinemasByFilmActivity.class, b, 0);
			}
		});
		// LoadFilmImage already set filmImage when a film was found; this lookup covers the case
		// where it was not.
		if(filmImage == null)
		{
			filmImage = (ImageView)this.findViewById(R.id.filmimage);
		}
		
		filmImage.setOnTouchListener(this);
	}
	
	/**
	 * 加载下载图片
	 */
	public boolean LoadFilmImage(){
		Bitmap cacheBitmap = null;
		boolean isLoad = false;	
		filmImage = (ImageView)this.findViewById(R.id.filmimage);
		if(filmData == null){
			return false;
		}
		// optString gives "" for a missing key, so the blank check decides whether there is a
		// picture.
		String url = filmData.optString("FILMPICURL");
		if(url != null && !url.trim().equals("")){
			int index = url.lastIndexOf('/');
			// The name keeps its leading slash, e.g. "a/b/p.jpg" gives "/p.jpg".
			String imageName = url.substring(index);
			
			File dir = new File("/sdcard/piaolala_new/image/" + filmData.optString("FILMID") + "/");
			if(!dir.exists()){
				dir.mkdirs();
			}
			String imagePath = "/sdcard/piaolala_new/image/" + filmData.optString("FILMID") + "/" + imageName;
			File file = new File( imagePath );
			// Only a file already on the card is used; this method never downloads the picture.
			if(file.exists()){
				cacheBitmap = LoadImage.getImageFromSdcard(imagePath);						
			}
			if(cacheBitmap != null){
				BitmapDrawable bd = new BitmapDrawable(cacheBitmap);
				// The height is worked out once per screen, from the first bitmap loaded, and then
				// reused.
				if(imageHeight == 0 ){
					//获取原始图片尺寸
					Bitmap checkBitmap = bd.getBitmap();
					
					float density =  this.getResources().getDisplayMetrics().density;
					int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
					// The height is 35% of the screen width less 30 dp, scaled by the bitmap's
					// aspect ratio; e.g. density 2, width 720 and a 200x300 bitmap give
					// (720-60)*0.35*300/200 = 346.
					imageHeight = (int)((screenWidth -30*density)*0.35*checkBitmap.getHeight() / checkBitmap.getWidth());
					
				}
				filmImage.setLayoutParams(new FrameLayout.LayoutParams
						(FrameLayout.LayoutParams.FILL_PARENT, imageHeight));	
				filmImage.setBackgroundDrawable(bd);
				isLoad = true;
			}
		}
		return isLoad;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(!isLoadImage){
			isLoadImage = LoadFilmImage();	
			if(isLoadImage){
				// Fades in from 10% to full opacity over 1000 ms, only on the touch where the load
				// first succeeds.
				AlphaAnimation aa = new AlphaAnimation(0.1f,1.0f);
		        aa.setDuration(1000);
		        filmImage.startAnimation(aa);
			}			
		}
		// Returning false lets the touch go on to any other handling of the view.
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Switches on resultCode, not requestCode; ISORDERSUCCESS is passed to this screen's
		// caller and this screen closes, while any other result leaves it open.
		switch (resultCode) {
		case DataCacheManagement.ISORDERSUCCESS:
			setResult(DataCacheManagement.ISORDERSUCCESS);
			finish();
			break;
		default:
			break;
		}

	}
	/**
	 * Runs loadCinemaByFilm off the UI thread; having no onPostExecute, it hands its results on
	 * only through the static DataCacheManagement fields.
	 */
	class loadCinemaTask extends AsyncTask<String, String, String> {
		
		/** 加载影片对应的影院列表 */
		@Override
		protected String doInBackground(String... params) {
			loadCinemaByFilm();
			return null;
		}
	}
	//加载影片对应的影院列表，并登记下载任务
	public void loadCinemaByFilm() {
		try {
			//清除列表数据
			DataCacheManagement.cinemasByFilmList = null;
			//获取缓存文件的Etag和路径
			String[] data = FileControl.getFileEtag(
					2, 
					DataCacheManagement.curCityId, 
					"", 
					filmData.optString("FILMID"), 
					"");
			// data[0] is the cached file's Etag, with "-1" taken to mean no usable cache, and
			// data[1] is its path.
			String Etag     = data[0];
			String fileName = data[1];
			if (!Etag.equals("-1")) {
				try{
					//读取缓存文件内容
					JSONObject jObject = new JSONObject(FileControl.readFile(fileName));
					DataCacheManagement.cinemasByFilmList = jObject.optJSONArray("AREALIST");
					// getInt throws when DISTANCE is missing, and the catch then clears the list
					// even if AREALIST was parsed.
					DataCacheManagement.DISTANCE = jObject.getInt("DISTANCE");					
				}catch(Exception e){
					DataCacheManagement.cinemasByFilmList = null;
				}
					// An empty array is turned into null, so readers only need to check for null.
					if(DataCacheManagement.cinemasByFilmList == null ||
							DataCacheManagement.cinemasByFilmList.length() == 0){
						DataCacheManagement.cinemasByFilmList = null;
					}else{
						// The today and tomorrow dates come from the first area entry only.
						DataCacheManagement.todayString = DataCacheManagement.cinemasByFilmList.optJSONObject(0).optString("CURRENTDATE");
						DataCacheManagement.tomorrowString = DataCacheManagement.cinemasByFilmList.optJSONObject(0).optString("TOMODATE");
					}
			}

			List<String> down = new ArrayList<String>();			
			// Each entry is "url,etag"; the Etag read above is sent along, which is "-1" when
			// there was no cache.
			down.add(BusinessManagementModule.FILENET
					+ DataCacheManagement.curCityId + "/" 
					+ DataCacheManagement.curCityId + "_"
					+ filmData.optString("FILMID") + "_cinemaList.TXT.zip"
					+ "," + Etag);

			// Type 2 matches the 2 passed to getFileEtag for this cinema list.
			DataManager.downloadInit(down, 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 0 until the first poster is loaded; LoadFilmImage then sets it and reuses it.
	 */
	int imageHeight;
}
