/*
 * Shows the first-run guide as a horizontal Gallery of text pages, each built from a guide string
 * and its hint in PAGES, and closes when the last page is tapped.
 */
package com.qualatec.piaolala.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ui.base.BaseActivity;

/**
 * 首次运行的新手引导，点击最后一页结束；返回后启动界面打开主界面
 */
public class HelpActivity extends BaseActivity {

	/**
	 * Each row holds two string resource ids, the page text and then its hint; adding a row adds a
	 * page and moves the closing tap to it.
	 */
	private static final int[][] PAGES = { { R.string.guide_1, R.string.guide_1_hint },
			{ R.string.guide_2, R.string.guide_2_hint }, { R.string.guide_3, R.string.guide_3_hint },
			{ R.string.guide_4, R.string.guide_4_hint }, { R.string.guide_5, R.string.guide_5_hint } };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		Gallery gallery = (Gallery) findViewById(R.id.help_gallery);
		gallery.setAdapter(new GuideAdapter());
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only a tap on the last page, index 4 with five rows, finishes; taps on earlier
				// pages do nothing.
				if (position == PAGES.length - 1) {
					finish();
				}
			}
		});
	}

	private class GuideAdapter extends BaseAdapter {
		public int getCount() {
			return PAGES.length;
		}

		public Object getItem(int position) {
			return PAGES[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A new TextView is built on every call without reusing convertView; each fills the
			// gallery item and shows the text, a blank line and the hint.
			TextView page = new TextView(HelpActivity.this);
			page.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			page.setGravity(Gravity.CENTER);
			page.setTextColor(0xff333333);
			page.setTextSize(20);
			page.setText(getString(PAGES[position][0]) + "\n\n" + getString(PAGES[position][1]));
			return page;
		}
	}
}
