/*
 * Launches the app under Robolectric from a JUnit method rather than testing it. It first teaches
 * the shadow media player each track's length, then starts MainActivity with the same intent a
 * home-screen launcher sends. It prints the track title and the seek bar maximum, then draws the
 * window's decor view into a bitmap and writes that bitmap to a PNG file.
 */
package zenrero.daruma_trial;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;

/**
 * アプリの起動(テストではない): Robolectric をホストに、ランチャーと同じく MainActivity を開始し、
 * 画面を target/screen.png に保存する。mvn test -Dtest=Launcher で実行。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		// Sends Robolectric's captured log output to the console, so the app's log lines appear
		// next to the printed results.
		ShadowLog.stream = System.out;
		// ShadowMediaPlayer はデコードしないので、各トラックの長さを教える
		MainActivityTest.giveTrackLengths();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

		TextView title = (TextView) activity.findViewById(R.id.trackTitletextView);
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar1);
		System.out.println("title: " + title.getText() + " / seekBar max: " + seekBar.getMax());

		// 画面を保存
		View decor = activity.getWindow().getDecorView();
		// setup() carries the activity through resume and makes it visible, so the decor view has
		// been laid out; a zero width or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// The PNG format is lossless, so the quality value of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/screen.png");
	}
}
