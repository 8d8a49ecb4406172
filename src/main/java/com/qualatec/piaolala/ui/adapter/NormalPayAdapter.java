/*
 * Shows one image button per payment code string and reports taps through a ListItemClickHelp
 * callback. Codes "0" and "1" each pick their own drawable; any other value, including null, uses
 * the third drawable.
 */
package com.qualatec.piaolala.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.qualatec.piaolala.R;

public class NormalPayAdapter extends BaseAdapter {
	/**
	 * Must be non-null, since getCount reads its length; each entry is a code compared in getView.
	 */
	private String[] payList;
	private Context context;
	private ListItemClickHelp callback;

	public NormalPayAdapter(String[] ary, Context context,ListItemClickHelp callback) {
		super();
		this.payList = ary;
		this.context = context;
		this.callback=callback;
	}

	public int getCount() {
		return payList.length;
	}

	public String getItem(int position) {
		return payList[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.normal_pay_item, null);
			holder = new ViewHolder();
			holder.paytype = (ImageButton) convertView.findViewById(R.id.payname);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.paytype.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		if("0".equals(getItem(position))){			
			holder.paytype.setImageResource(R.drawable.zhifubaopay);
		}else if("1".equals(getItem(position))){
			holder.paytype.setImageResource(R.drawable.yinglianpay);
		}else {
			holder.paytype.setImageResource(R.drawable.dianyikapay);
		}
		// The listener is replaced on every bind, so a recycled row reports its current position.
		// The last argument is the button's view id, which is the same for every row.
		final int p=position;
		final View item=convertView;
		final int id=holder.paytype.getId();
		holder.paytype.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View widget) {
				callback.onClick(item, widget, p, id);
			}
		});

		return convertView;
	}

	class ViewHolder {
		ImageButton paytype;
	}

}
