/*
 * Lists phone numbers from the contacts provider sorted by their sort key, with a letter header at
 * the start of each initial group, and returns the tapped number in normalized form.
 */
package com.qualatec.piaolala.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.qualatec.piaolala.R;
import com.qualatec.piaolala.ui.base.BaseActivity;

/**
 * 从通讯录选择手机号：返回结果码 0，extra "telephone" 为去掉空格、"-" 及 +86 的号码
 */
public class ContactActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private Cursor cursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact);
		// The cursor feeds the adapter for the activity's whole life and is closed in onDestroy;
		// SORT_KEY_PRIMARY is both the sort order and the source of the header letters.
		cursor = getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.SORT_KEY_PRIMARY }, null, null,
				Phone.SORT_KEY_PRIMARY);
		ListView contactList = (ListView) findViewById(R.id.contactlist);
		contactList.setAdapter(new ContactAdapter(this, cursor));
		contactList.setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor c = (Cursor) parent.getItemAtPosition(position);
		// Example: "+86 138-0013-8000" loses spaces and dashes to become "+8613800138000", then
		// loses the prefix to become "13800138000".
		String number = c.getString(c.getColumnIndex(Phone.NUMBER)).replaceAll("[\\s-]", "");
		if (number.startsWith("+86")) {
			number = number.substring(3);
		}
		Intent data = new Intent();
		data.putExtra("telephone", number);
		setResult(0, data);
		// Finishing right after setResult delivers the number to the caller's onActivityResult.
		finish();
	}

	@Override
	protected void onDestroy() {
		if (cursor != null) {
			cursor.close();
		}
		super.onDestroy();
	}

	/**
	 * 每行显示姓名、号码；排序首字母变化时显示字母标题
	 */
	private static class ContactAdapter extends SimpleCursorAdapter {
		ContactAdapter(Context context, Cursor c) {
			super(context, R.layout.contact_item, c, new String[] { Phone.DISPLAY_NAME, Phone.NUMBER },
					new int[] { R.id.name, R.id.number }, 0);
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
			super.bindView(view, context, c);
			String letter = alpha(c);
			int position = c.getPosition();
			// The adapter's cursor is shared, so it is moved to the previous row to read that
			// row's letter and then put back; without the move back, binding would leave the
			// cursor on the wrong row. The first row has no previous letter and always shows its
			// header.
			String previous = position > 0 && c.moveToPosition(position - 1) ? alpha(c) : null;
			c.moveToPosition(position);
			TextView alpha = (TextView) view.findViewById(R.id.alpha);
			alpha.setText(letter);
			// Rows with sort keys "an", "ao", "bo" show headers A, hidden, B.
			alpha.setVisibility(letter.equals(previous) ? View.GONE : View.VISIBLE);
		}

		private static String alpha(Cursor c) {
			String key = c.getString(c.getColumnIndex(Phone.SORT_KEY_PRIMARY));
			// A null or empty sort key groups the row under "#".
			return key == null || key.length() == 0 ? "#" : key.substring(0, 1).toUpperCase();
		}
	}
}
