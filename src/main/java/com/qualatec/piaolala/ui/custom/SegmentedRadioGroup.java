/*
 * A RadioGroup with no behaviour of its own: both constructors pass straight through, so it checks
 * and lays out exactly like a RadioGroup.
 */
package com.qualatec.piaolala.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * 分段选择控件（影院筛选），按钮的分段背景在布局中设置
 */
public class SegmentedRadioGroup extends RadioGroup {

	public SegmentedRadioGroup(Context context) {
		super(context);
	}

	public SegmentedRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
