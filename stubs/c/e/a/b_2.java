/*
 * Stand-in for the switch widget of an outside library (not served). TODO (reader)
 */
package c.e.a;

import android.content.Context;
import android.view.View;

public class b_2 extends View {
	public interface d_2 {
		void a(b_2 view, boolean isChecked);
	}

	public b_2(Context context) {
		super(context);
	}

	public void setChecked(boolean checked) { }

	public void setOnCheckedChangeListener(d_2 listener) { }
}
