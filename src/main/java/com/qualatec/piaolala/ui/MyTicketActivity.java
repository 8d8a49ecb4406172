/*
 * Loads the user's ticket and voucher list, from the network when online and otherwise from the
 * in-memory cache. onCreate checks connectivity on the UI thread and passes the flag to
 * MyTicketTask, whose background readData fills myTicketArray and updates both caches. readData
 * reaches the UI only through mHandler: message 1 shows a toast, and message 0 shows the
 * empty-list image. onPostExecute attaches InfoAdapter when the array has entries. Tapping a row
 * passes that row's JSON as a string under "ticketInformation" to CommodityDetailActivity when
 * ORDERTYPE is "1", and to OrderResultActivity otherwise.
 */
package com.qualatec.piaolala.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.network.NetUtil;
import com.qualatec.piaolala.business.Data.DataCacheManagement;
import com.qualatec.piaolala.business.UIManagementModule;
import com.qualatec.piaolala.business.UserOperate;
import com.qualatec.piaolala.ui.base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName:        MyTicketActivity 
 * @Description:      我的票夹
 */

public class MyTicketActivity extends BaseActivity {
	
	private ListView myTicketListView;
	/**
	 * Despite the name, an image, made visible when there is nothing to list.
	 */
	private ImageView noticeTextView;
	/**
	 * Filled by readData on the background thread, then read on the UI thread by the adapter and
	 * the click listener.
	 */
	private JSONArray myTicketArray;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_ticket);
		noticeTextView=(ImageView) findViewById(R.id.ticket_notice);
		// Connectivity is evaluated here, before the task starts, and arrives as params[0] in
		// doInBackground.
		new MyTicketTask().execute(NetUtil.haveInternet(this, true));
		myTicketListView=(ListView) findViewById(R.id.my_ticket_listview);
		myTicketListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id){
	            try
				{
	            	// The row is serialized to a string because the Bundle carries it as a String
	            	// extra.
	            	String tickInfoString=((JSONObject) myTicketArray.get(position)).toString();
					Bundle bundle=new Bundle();
					bundle.putString("ticketInformation",tickInfoString);
					Class<?> cls;
					// A row without ORDERTYPE throws JSONException, which is caught below, so no
					// screen is opened.
					if(((JSONObject) myTicketArray.get(position)).getString("ORDERTYPE").equals("1"))
					{
						cls=CommodityDetailActivity.class;//Commodity
					}
					else
					{
						cls=OrderResultActivity.class;
					}
					UIManagementModule.startActivity(MyTicketActivity.this,cls,bundle);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
	        }
	    });
	}
	
	/**
	 * 读取票夹数据（网络或本地缓存）
	 * @param hasInternet    是否有网络
	 */
	private void readData(boolean hasInternet){
		if(hasInternet)
		{
			JSONObject data=UserOperate.getMyTicket();
			if (data!=null)
			{
				try {
					// Only RESULTCODE "0" returns with fresh data; any other code falls through to
					// the cache fallback after the try block.
					if (data.getString("RESULTCODE").equals("0")){
						myTicketArray = data.optJSONArray("VOUCHERS");
						// A non-empty list is saved through PiaolalaRuntime.saveMyTicket and to
						// the memory cache; an empty or missing VOUCHERS clears both and requests
						// the empty-list image.
						if (myTicketArray != null && myTicketArray.length() > 0){
							PiaolalaRuntime.saveMyTicket(this, myTicketArray.toString());
							DataCacheManagement.myTicketDataArray=myTicketArray;
						}
						else{
							PiaolalaRuntime.saveMyTicket(this, "");
							DataCacheManagement.myTicketDataArray=null;
							Message msg=new Message();
							msg.what=0;
							mHandler.sendMessage(msg);
						}
						return;
					}
				} catch (JSONException e1) {
					// A malformed reply shows the toast and reuses the memory cache when there is
					// one.
					Message msg=new Message();
					msg.what=1;
					mHandler.sendMessage(msg);
					if (DataCacheManagement.myTicketDataArray!=null) {
						myTicketArray=DataCacheManagement.myTicketDataArray;
					}
					return;
				}															
			}
			
			
			//获取数据失败
			if (DataCacheManagement.myTicketDataArray!=null) {
				myTicketArray=DataCacheManagement.myTicketDataArray;
			}
			Message msg=new Message();
			msg.what=1;
			mHandler.sendMessage(msg);
		}
		else
		{
			// Offline with a cache, the cached list is used without any toast; with no cache, only
			// the empty-list image is requested.
			if (DataCacheManagement.myTicketDataArray!=null) {
				myTicketArray=DataCacheManagement.myTicketDataArray;
			}else{
				Message msg=new Message();
				msg.what=0;
				mHandler.sendMessage(msg);
			}
		}
	}
	
	
	 /**
	  * Created during construction on the UI thread, so messages sent from readData run there.
	  */
	 private Handler mHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	                case 1:
	                	// 0 is the value of Toast.LENGTH_SHORT.
	                	Toast.makeText(MyTicketActivity.this, "网络数据有误，显示本地历史数据！", 0).show();
	                    break;
	                case 0:
	                	noticeTextView.setVisibility(View.VISIBLE);
	                	break;
	            }                
	        }
	 };
	
	
	
	/**
	 * 从本地缓存加载历史数据
	 */
	public void cancelLoad()
	{
		if (DataCacheManagement.myTicketDataArray!=null) {
			myTicketArray=DataCacheManagement.myTicketDataArray;
			noticeTextView.setVisibility(View.GONE);
			myTicketListView.setAdapter(new InfoAdapter(this));
			Message msg=new Message();
			msg.what=1;
			mHandler.sendMessage(msg);
		}else{
			Message msg=new Message();
			msg.what=0;
			mHandler.sendMessage(msg);
		}
		
	}

	class MyTicketTask extends AsyncTask<Boolean, String, String>{

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			showNetDialog(this);
		}

		@Override
		protected String doInBackground(Boolean... params){
			readData(params[0]);  
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed before the cancellation check, so it closes even if the task
			// was cancelled.
			dismissNetDialog();
			if (!isCancelled()){ 
				// With no entries, no adapter is set; whether the empty-list image appears depends
				// on the message readData sent.
				if (myTicketArray == null || myTicketArray.length() == 0)
				{
					//do nothing
				}
				else {	
					noticeTextView.setVisibility(View.GONE);
					myTicketListView.setAdapter(new InfoAdapter(MyTicketActivity.this));
				}
				
				super.onPostExecute(result);	
			}
		}	
		
	}
	
	/**
	 * 电影票列表
	 * @ClassName:        InfoAdapter 
	 */
	private class InfoAdapter extends BaseAdapter
	{  
	    private LayoutInflater mInflater;  
	    public InfoAdapter(Context context)
	    {  
	        mInflater = LayoutInflater.from(context);  
	    }  
	    
	    @Override  
	    public int getCount()
	    {
	    	// Not null-checked; the adapter is only attached after myTicketArray was seen to be
	    	// non-null.
	    	return myTicketArray.length();
	    }  
	    
	    @Override  
	    public Object getItem(int position)
	    {  
	        // Returns the position rather than the row's JSON.
	        return position;  
	    }  
	    
	    @Override  
	    public long getItemId(int position)
	    {  
	        return position;  
	    }  
	    
	    @Override  
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {  
	    	 ViewHolder holder;
	    	 // Inflates and looks up child views only for new rows; recycled rows reuse the
	    	 // ViewHolder stored in the tag.
	    	 if (convertView == null)
	    	 {  
	    		 convertView=mInflater.inflate(R.layout.my_ticket_list_items, null);
	    		 holder=new ViewHolder();
	    		 holder.filmImage=(ImageView) convertView.findViewById(R.id.film_image);
	    		 holder.filmName=(TextView) convertView.findViewById(R.id.film_name);
	    		 holder.filmType=(TextView) convertView.findViewById(R.id.film_type);
             	 holder.filmPrice=(TextView) convertView.findViewById(R.id.film_price);
             	 holder.orderState=(TextView) convertView.findViewById(R.id.order_status);
             	 holder.filmTime=(TextView) convertView.findViewById(R.id.film_time);
             	 holder.cinemaName=(TextView) convertView.findViewById(R.id.cinema_name);
             	holder.type=(TextView)convertView.findViewById(R.id.type);
	             convertView.setTag(holder);
	         }  
	         else {  
	             holder = (ViewHolder)convertView.getTag();  
	         } 	    	 
	    	 // Rows beyond the array keep whatever the recycled view last showed.
	    	 if (myTicketArray != null && myTicketArray.length() > position)
	    	 {
				try
				{
					JSONObject ticketObject=(JSONObject) myTicketArray.get(position);
					String filmNameString = ticketObject.getString("FILMNAME");
					holder.filmName.setText(ticketObject.getString("ORDERTYPE").equals("1")?ticketObject.getString("CINEMANAME"):filmNameString);
					String typeSub = ticketObject.getString("TICKETNAME");
					// Only the first four characters are shown; for example, a six-character name
					// shows its first four.
					if (typeSub.length() > 4)
						typeSub = typeSub.substring(0, 4);
					holder.filmType.setVisibility(ticketObject.getString("ORDERTYPE").equals("1")?View.VISIBLE:View.GONE);
					holder.filmType.setText(typeSub);
					String price = ticketObject.getString("TOTALPRICE");
					String number = ticketObject.getString("ORDERNUM");
					// If either value fails to parse, both fall back to price 0 and count 1; for
					// example, TOTALPRICE "90" with ORDERNUM "3" shows "30.0元x3张".
					float totalPrice = 0;
					int number1=1;
					try{
						totalPrice = Float.parseFloat(price);
						number1 = Integer.parseInt(number);
					}catch(Exception e){
						totalPrice = 0;
						number1 = 1;
					}
					if(!ticketObject.getString("ORDERTYPE").equals("1"))
					{
						holder.cinemaName.setText(ticketObject.getString("CINEMANAME"));
						holder.cinemaName.setVisibility(View.VISIBLE);
					}
					else
					{
						holder.cinemaName.setVisibility(View.GONE);
					}
					totalPrice /= number1;
					holder.filmPrice.setText(totalPrice+"元x"+number1+"张");
					// ORDERSTATE "1" shows the unredeemed label and any other value shows the
					// redeemed one; the label is visible only for ORDERTYPE "1" rows.
					if (ticketObject.getString("ORDERSTATE").equals("1"))
					{
						holder.orderState.setText("未兑换");
						holder.orderState.setTextColor(0xfffa3245);
					}
					else 
					{
						holder.orderState.setText("已兑换");
						holder.orderState.setTextColor(0xff006330);
					}
					holder.orderState.setVisibility(ticketObject.getString("ORDERTYPE").equals("1") ?View.VISIBLE:View.GONE);
					// ORDERTYPE "1" rows show VALIDDAYS under the "valid until" label, and other
					// rows show FILMTIME under the "showing time" label.
					holder.filmTime.setText(ticketObject.getString("ORDERTYPE").equals("1") ? ticketObject.getString("VALIDDAYS") :ticketObject.getString("FILMTIME") );
					holder.type.setText(ticketObject.getString("ORDERTYPE").equals("1") ?"有效期至" :"上映时间");
					if(ticketObject.getString("ORDERTYPE").equals("1"))
					{
						holder.filmImage.setImageResource(R.drawable.ticket_icon);
					}	
					else
					{
						holder.filmImage.setImageResource(R.drawable.seat_icon);
					}
				}
				catch (JSONException e)
				{
					// After a failing key, the remaining fields keep the values of the row this
					// view last displayed.
					e.printStackTrace();
				}
	            	
	         }
	         return convertView;  
	         
	    }  
	}
	
	/**
	 * Holds the child views of one row so that getView can rebind a recycled view without calling
	 * findViewById again.
	 */
	class ViewHolder 
	{ 
		ImageView filmImage;
	    TextView filmName;  
	    TextView filmType;
	    TextView filmPrice;  
	    TextView orderState;   
        TextView filmTime;  
        TextView cinemaName;
        TextView type;//有效期至（商品） | 上映时间（电影票）
	}
}
