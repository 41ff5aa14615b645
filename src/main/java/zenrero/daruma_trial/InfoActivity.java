/*
 * Shows the info screen by loading the activity_info layout, with no other behaviour.
 */
package zenrero.daruma_trial;

import android.app.Activity;
import android.os.Bundle;

public class InfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

		}
}
