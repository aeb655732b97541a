/*
 * Stand-in for the switch widget of an outside library (not served): a Switch whose listener
 * d_2 hears every change of its checked state.
 */
package c.e.a;

import android.content.Context;
import android.widget.Switch;

public class b_2 extends Switch {
	public interface d_2 {
		void a(b_2 view, boolean isChecked);
	}

	public b_2(Context context) {
		super(context);
	}

	public void setOnCheckedChangeListener(d_2 listener) {
		super.setOnCheckedChangeListener((button, isChecked) -> listener.a(this, isChecked));
	}
}
