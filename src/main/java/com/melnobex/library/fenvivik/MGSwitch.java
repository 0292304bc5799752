package com.melnobex.library.fenvivik;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A switch: a text on its left, the switch image, and a text on its right. A tap on any part
 * toggles it; the image is whatever setDrawableSwitch was last given.
 */
public class MGSwitch extends LinearLayout
{
	private TextView leftText;
	private TextView rightText;
	private CheckBox toggle;

	public MGSwitch(Context context)
	{
		this(context, null);
	}

	public MGSwitch(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		leftText = new TextView(context);
		rightText = new TextView(context);
		toggle = new CheckBox(context);
		// A focusable child would take the clicks of the list row that holds the switch.
		toggle.setFocusable(false);
		addView(leftText);
		addView(toggle);
		addView(rightText);
		setOnClickListener(v -> toggle.toggle());
	}

	public void setTextLeft(String text)
	{
		leftText.setText(text);
	}

	public void setTextRight(String text)
	{
		rightText.setText(text);
	}

	public void setChecked(boolean checked)
	{
		toggle.setChecked(checked);
	}

	public void setDrawableSwitch(Drawable drawable)
	{
		toggle.setButtonDrawable(drawable);
	}

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener)
	{
		toggle.setOnCheckedChangeListener(listener);
	}
}
