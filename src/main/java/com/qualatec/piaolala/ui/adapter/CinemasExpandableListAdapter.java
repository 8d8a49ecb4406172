/*
 * Backs an expandable list where each group is an area entry (AREANAME) holding a CINEMAS array,
 * and each child is one cinema. Child rows show the name, the address, a price line and a distance
 * computed by BaseHelper.DistanceOfTwoPoints from the user position held in PiaolalaRuntime. Seat
 * and ticket icons come from CINEMASEATSTATUS. Both row kinds cache their views in holder objects
 * stored as the view tag. The selected group and child positions are plain public fields set
 * through setters.
 */
package com.qualatec.piaolala.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualatec.piaolala.PiaolalaRuntime;
import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ability.alipay.BaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
	 * 影院选择可扩展列表适配器
	 */
	public class CinemasExpandableListAdapter extends BaseExpandableListAdapter{
		public JSONArray cinemasList ;         //影院列表
		private Context context;
		private LayoutInflater inflater;
		
		/**
		 * Starts at -1 and changes only through its setter or a direct write, since the field is
		 * public.
		 */
		public int selectedGroupPosition = -1 ;
		public int selectedChildPosition = -1 ;
		
		public CinemasExpandableListAdapter(Context context,JSONArray cinemasList) {
			this.context = context;
			this.cinemasList = cinemasList == null ? new JSONArray(): cinemasList;
			this.inflater = LayoutInflater.from(this.context);
		}
		
		public Object getChild(int groupPosition, int childPosition) {
			// Returns null for a child index out of range; a group with no CINEMAS array makes
			// this throw a NullPointerException.
			return cinemasList.optJSONObject(groupPosition).optJSONArray("CINEMAS").optJSONObject(childPosition);
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
		public void setSelectedChildPosition(int child){
			selectedChildPosition = child;
		}
		
		public void setSelectedGroupPosition(int group){
			selectedGroupPosition = group;
		}

		public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {
			ChildHolder hword;
			if(convertView == null){
				convertView = inflater.inflate(R.layout.cinemas_child_item, null);
				hword = new ChildHolder();
				hword.cinemaName = (TextView) convertView.findViewById(R.id.cinemaname);
				hword.address = (TextView) convertView.findViewById(R.id.address);
				hword.image2 = (ImageView)convertView.findViewById(R.id.imageView2);
				hword.image3 = (ImageView)convertView.findViewById(R.id.imageView3);
				hword.cinemaDetail = (TextView)convertView.findViewById(R.id.cinemanameDetail);
				hword.locationAddress = (TextView)convertView.findViewById(R.id.locationAddress);
				convertView.setTag(hword);
			}else{
				hword = (ChildHolder) convertView.getTag();
			}
			
			hword.cinemaName.setText(((JSONObject)getChild(groupPosition,childPosition)).optString("CINEMANAME"));
			hword.address.setText(((JSONObject)getChild(groupPosition,childPosition)).optString("CINEMAADDREDSS"));
			hword.cinemaDetail.setText("票啦啦价："+((JSONObject)getChild(groupPosition,childPosition)).optString("CINEMAPRICE")+"元起");
			
			try {
				// Distance is shown only when both coordinates are non-empty and not the text
				// "null", and the user latitude is nonzero. Otherwise the line is left as a single
				// space. optString turns a JSON null into the text "null".
				if( "".equals(((JSONObject)getChild(groupPosition,childPosition)).optString("CINEMAMAPX")) ||
				    "".equals(((JSONObject)getChild(groupPosition,childPosition)).optString("CINEMAMAPY")) ||
				   "null".equals(((JSONObject)getChild(groupPosition,childPosition)).optString("CINEMAMAPX")) ||
				   "null".equals(((JSONObject)getChild(groupPosition,childPosition)).optString("CINEMAMAPY")) ||
				   PiaolalaRuntime.getUserIdLatitude() == 0.0){
					hword.locationAddress.setText(" ");
				}else{
				// A coordinate that is not a number throws NumberFormatException, which the catch
				// below turns into a blank line.
				double cinmeamapx = Double.valueOf(((JSONObject)getChild(groupPosition,childPosition)).optString("CINEMAMAPX"));
				double cinmeamapy = Double.valueOf(((JSONObject)getChild(groupPosition,childPosition)).optString("CINEMAMAPY"));
				// Arguments go in the order user latitude, user longitude, CINEMAMAPX, CINEMAMAPY.
				hword.locationAddress.setText("距离: "+BaseHelper.DistanceOfTwoPoints(PiaolalaRuntime.getUserIdLatitude(),PiaolalaRuntime.getUserIdLongitude(),cinmeamapx,cinmeamapy));
				}
			} catch (Exception e) {
				hword.locationAddress.setText(" ");
			} 
			String states = ((JSONObject)getChild(groupPosition,childPosition)).optString("CINEMASEATSTATUS");
			// Status "1" shows both the seat and the ticket icons, "0" shows only the ticket icon,
			// and any other value hides both.
			if("1".equals(states)){
				hword.image2.setImageResource(R.drawable.seat_icon);
				hword.image2.setVisibility(View.VISIBLE);
			}else{
				hword.image2.setVisibility(View.GONE);
			}
			
			if("1".equals(states)||"0".equals(states)){
				hword.image3.setImageResource(R.drawable.ticket_icon);
				hword.image3.setVisibility(View.VISIBLE);
			}else{
				hword.image3.setVisibility(View.GONE);
				hword.image3.setVisibility(View.GONE);
			}
			return convertView;
		}

		class ChildHolder{
			TextView cinemaName;           //影院名称
			TextView address;              //地址
			ImageView image2;                //座位图标
			ImageView image3;                //购票图标
			TextView cinemaDetail;         //影院价格信息
			TextView locationAddress;      //距离
		}
		
		public int getChildrenCount(int groupPosition) {
			// Carries the same precondition as getChild: every group needs a CINEMAS array.
			return  cinemasList.optJSONObject(groupPosition).optJSONArray("CINEMAS").length();
		}

		public Object getGroup(int groupPosition) {
			return cinemasList.optJSONObject(groupPosition);
		}

		public int getGroupCount() {
			return cinemasList.length();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
			GroupHolder hword;
			if(convertView == null){
				convertView = inflater.inflate(R.layout.cinemas_group_item, null);
				hword = new GroupHolder();
				hword.arreaName = (TextView) convertView.findViewById(R.id.areaname);
				hword.image = (ImageView)convertView.findViewById(R.id.imageView1);
				convertView.setTag(hword);
			}else{
				hword = (GroupHolder) convertView.getTag();
			}
			hword.arreaName.setText(((JSONObject)getGroup(groupPosition)).optString("AREANAME"));
			// The arrow points down while the group is expanded.
			if(isExpanded){
				hword.image.setImageResource(R.drawable.arrow_down);
			}else{
				hword.image.setImageResource(R.drawable.arrow);
			}
			return convertView;
		}
		class GroupHolder{
			TextView arreaName;        //区域名称
			ImageView image;           //展开箭头
		}
		/**
		 * Ids are positions, reported as stable, so they stay correct only while the backing
		 * arrays keep their order.
		 */
		public boolean hasStableIds() {
			return true;
		}
		/**
		 * Every cinema row can be selected.
		 */
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
	}
