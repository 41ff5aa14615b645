/*
 * Exercises TrackList against the application context: converting seconds to mm:ss, reading a
 * track's length and position from a shadow player, formatting the current track number, and
 * parsing the tracklist asset one title per line. The last test swaps in system resources so the
 * tracklist cannot be read, which must set the error flag and show a toast.
 */
package zenrero.daruma_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TrackListTest {

	@Test
	public void timeAndNumberCalls() throws Exception {
		TrackList trackList = new TrackList(RuntimeEnvironment.getApplication());
		// 125 s is 2 min 5 s, giving "02:05"; 6000 s gives "100:00", so the minutes are not
		// limited to two digits.
		assertEquals("02:05", trackList.transPlayTime(125));
		assertEquals("100:00", trackList.transPlayTime(6000));

		// A duration of 185500 ms plus 65500 ms of playback gives a track time of 185 s ("03:05")
		// and a playing time of 65 s ("01:05"); the extra 500 ms in the length is dropped.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("track"), new MediaInfo(185500, 0));
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource("track");
		mp.prepare();
		mp.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(65500));
		assertEquals("03:05", trackList.getTrackTime(mp));
		assertEquals("01:05", trackList.getPlayingTime(mp));

		trackList.setCurrentNum(3);
		// true pads the number to two digits, and false leaves it as it is.
		assertEquals("03", trackList.getCurrentNumString(true));
		assertEquals("3", trackList.getCurrentNumString(false));
	}

	@Test
	public void readsOneTrackPerLine() {
		TrackList trackList = new TrackList(RuntimeEnvironment.getApplication());
		assertFalse(trackList.getErrFlg());
		// The tracklist asset has three lines, and number 3 maps to the third title.
		assertEquals(3, trackList.getMaxNum());
		trackList.setCurrentNum(3);
		assertEquals("かごめかごめ", trackList.getCurrentTrackName());
	}

	@Test
	public void unreadableTracklistSetsErrorAndToasts() {
		// tracklist.txt を持たないアセット(システムのリソース)を返すコンテキスト
		TrackList trackList = new TrackList(new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Resources getResources() {
				return Resources.getSystem();
			}
		});
		// The constructor alone sets the error flag and shows the toast; no other call is needed.
		assertTrue(trackList.getErrFlg());
		assertEquals("トラックリストファイルの読込に失敗しました", ShadowToast.getTextOfLatestToast());
	}
}
