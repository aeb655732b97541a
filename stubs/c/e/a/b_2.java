/*
 * Stand-in for the switch widget of an outside library (not served): a two-state button (green
 * "ON", grey "OFF") that a tap toggles; its listener d_2 hears every change. Pages build it on
 * their loader thread, so it has no animated drawables (android.widget.Switch has).
 */
package c.e.a;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.CompoundButton;

public class b_2 extends CompoundButton {
	public interface d_2 {
		void a(b_2 view, boolean isChecked);
	}

	public b_2(Context context) {
		super(context);
		setClickable(true);
		StateListDrawable track = new StateListDrawable();
		track.addState(new int[]{android.R.attr.state_checked}, new ColorDrawable(Color.rgb(0x2e, 0x7d, 0x32)));
		track.addState(new int[0], new ColorDrawable(Color.rgb(0x75, 0x75, 0x75)));
		setBackground(track);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setText("OFF");
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		setText(checked ? "ON" : "OFF");
	}

	public void setOnCheckedChangeListener(d_2 listener) {
		super.setOnCheckedChangeListener((button, isChecked) -> listener.a(this, isChecked));
	}
}
