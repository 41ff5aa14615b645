/*
 * Drives MainActivity through its buttons, seek bar callbacks, back key and lifecycle, with
 * ShadowMediaPlayer standing in for real decoding. setUp registers a length for each track asset
 * and records every MediaPlayer that gets created, so player() and state() always look at the
 * newest one. idle() advances the main looper clock, which moves both the shadow player's position
 * and any update work the activity has posted. launch() must run before any helper that reads the
 * activity.
 */
package zenrero.daruma_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/** トラック毎の長さ(ms) */
	static final int[] LENGTHS = {185500, 62000, 3000};
	/** トラック毎の曲名(tracklist.txt) */
	static final String[] NAMES = {"だるまさんがころんだ", "にらめっこ", "かごめかごめ"};

	/**
	 * Filled in creation order by the create listener, so the last entry is the player for the
	 * most recently loaded track.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/**
	 * ShadowMediaPlayer はデコードしないので、アセットの開始位置で各トラックを見分け、長さを教える
	 */
	static void giveTrackLengths() throws IOException {
		// The DataSource key is built only from the asset's start offset, so the key made by
		// source() matches any player that is given a file descriptor at the same offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (int n = 1; n <= LENGTHS.length; n++) {
			// The second MediaInfo argument is a preparation delay of 0, so prepare completes at
			// once and the player reaches PREPARED without idling.
			ShadowMediaPlayer.addMediaInfo(source(n), new MediaInfo(LENGTHS[n - 1], 0));
		}
	}

	static DataSource source(int track) throws IOException {
		// openFd is used only to read the start offset, and try-with-resources closes the
		// descriptor before the key is returned.
		try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(track + ".mp3")) {
			return DataSource.toDataSource("asset@" + afd.getStartOffset());
		}
	}

	@Before
	public void setUp() throws IOException {
		giveTrackLengths();
		// The listener also fires for players the activity creates later, for example on a track
		// change.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	private void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private void tap(int id) {
		activity.findViewById(id).performClick();
	}

	private void idle(long ms) {
		// idle(0) runs only tasks that are already due; a larger value also runs tasks posted for
		// within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private MediaPlayer player() {
		return players.get(players.size() - 1);
	}

	private State state() {
		return shadowOf(player()).getState();
	}

	private SeekBar seekBar() {
		return (SeekBar) activity.findViewById(R.id.seekBar1);
	}

	private void assertTrack(int track) {
		assertEquals(NAMES[track - 1], ((TextView) activity.findViewById(R.id.trackTitletextView)).getText().toString());
		// The seek bar maximum is in whole seconds, so 185500 ms gives 185 and 62000 ms gives 62.
		assertEquals(LENGTHS[track - 1] / 1000, seekBar().getMax());
	}

	private int playIcon() {
		// Reports the drawable resource last set on the button, which tells the play icon apart
		// from the stop icon.
		return shadowOf(((ImageButton) activity.findViewById(R.id.imgbtn_play)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void launchPreparesTrack1WithoutPlaying() {
		launch();
		assertTrack(1);
		assertEquals(State.PREPARED, state());
		assertEquals(0, seekBar().getProgress());
	}

	@Test
	public void playButtonCyclesPlayPauseResume() {
		launch();
		tap(R.id.imgbtn_play);
		assertEquals(State.STARTED, state());
		assertEquals(R.drawable.btn_stop, playIcon());
		tap(R.id.imgbtn_play);
		assertEquals(State.PAUSED, state());
		assertEquals(R.drawable.btn_play, playIcon());
		tap(R.id.imgbtn_play);
		assertEquals(State.STARTED, state());
		assertEquals(R.drawable.btn_stop, playIcon());
	}

	@Test
	public void seekBarFollowsPlayerUntilTouchedAndSeeksOnRelease() {
		launch();
		tap(R.id.imgbtn_play);
		idle(3000);
		// After 3000 ms of playback the seek bar shows 3, one unit per second.
		assertEquals(3, seekBar().getProgress());

		// While a touch is being tracked, the update loop must leave the seek bar alone, so 42
		// stays even after 3 s pass.
		activity.onStartTrackingTouch(seekBar());
		seekBar().setProgress(42);
		idle(3000);
		assertEquals(42, seekBar().getProgress());
		activity.onStopTrackingTouch(seekBar());
		idle(0);
		// Releasing the seek bar at 42 seeks the player to 42 × 1000 = 42000 ms; tracking then
		// resumes, and 2 s later the bar shows 44.
		assertEquals(42000, player().getCurrentPosition());
		idle(2000);
		assertEquals(44, seekBar().getProgress());
	}

	@Test
	public void nextWhilePlayingPlaysNextTrackFromStart() {
		launch();
		tap(R.id.imgbtn_play);
		idle(5000);
		tap(R.id.imgbtn_next);
		assertTrack(2);
		assertEquals(0, seekBar().getProgress());
		assertEquals(State.STARTED, state());
		assertEquals(0, player().getCurrentPosition());
	}

	@Test
	public void nextWhilePausedStaysStillAndWrapsFromLastTrack() {
		launch();
		tap(R.id.imgbtn_play);
		tap(R.id.imgbtn_play);
		// Pausing and pressing next twice lands on track 3; a third press wraps to track 1 and the
		// player stays PREPARED without starting.
		tap(R.id.imgbtn_next);
		tap(R.id.imgbtn_next);
		assertTrack(3);
		tap(R.id.imgbtn_next);
		assertTrack(1);
		assertEquals(State.PREPARED, state());
	}

	@Test
	public void prevWhilePlayingRewindsAfterOneSecondElseGoesBack() {
		launch();
		tap(R.id.imgbtn_play);
		tap(R.id.imgbtn_next);
		// Track 2 is 1500 ms in, which is past one second, so prev rewinds to 0 instead of going
		// back; the next prev, at 0, goes back to track 1.
		idle(1500);
		tap(R.id.imgbtn_prev);
		idle(0);
		assertTrack(2);
		assertEquals(0, player().getCurrentPosition());
		assertEquals(0, seekBar().getProgress());

		tap(R.id.imgbtn_prev);
		assertTrack(1);
		assertEquals(State.STARTED, state());
		int created = players.size();
		// On track 1 at its start, prev neither wraps around nor creates a new player.
		tap(R.id.imgbtn_prev);
		assertTrack(1);
		assertEquals(created, players.size());
	}

	@Test
	public void prevWhileNotPlayingRewindsUnlessAtStart() {
		launch();
		tap(R.id.imgbtn_next);
		tap(R.id.imgbtn_play);
		// After 500 ms of play and a pause the position is not 0, so prev rewinds; a second prev
		// from 0 moves to track 1 and leaves it PREPARED.
		idle(500);
		tap(R.id.imgbtn_play);
		tap(R.id.imgbtn_prev);
		idle(0);
		assertTrack(2);
		assertEquals(0, player().getCurrentPosition());

		tap(R.id.imgbtn_prev);
		assertTrack(1);
		assertEquals(State.PREPARED, state());
	}

	@Test
	public void trackEndPlaysNextTrack() {
		launch();
		tap(R.id.imgbtn_play);
		// Idling the whole 185500 ms of track 1 lets its completion fire, which starts track 2.
		idle(LENGTHS[0]);
		assertTrack(2);
		assertEquals(State.STARTED, state());
	}

	@Test
	public void lastTrackEndLeavesEverything() {
		launch();
		tap(R.id.imgbtn_next);
		tap(R.id.imgbtn_next);
		tap(R.id.imgbtn_play);
		int created = players.size();
		// Running 1000 ms past the end of the 3000 ms last track leaves it completed on track 3,
		// with no wrap and no new player.
		idle(LENGTHS[2] + 1000);
		assertTrack(3);
		assertEquals(created, players.size());
		assertEquals(State.PLAYBACK_COMPLETED, state());
	}

	@Test
	public void backKeyFinishesWhenNotPlaying() {
		launch();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyWhilePlayingAsksThenFinishesOrKeepsPlaying() {
		launch();
		tap(R.id.imgbtn_play);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button sends the task to the back and keeps playing; the positive button,
		// pressed below, finishes the activity.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertFalse(activity.isFinishing());
		assertEquals(State.STARTED, state());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void infoButtonOpensInfoActivity() {
		launch();
		tap(R.id.imgbtn_info);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
		TextView text = (TextView) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("daruma_trial", text.getText().toString());
	}

	@Test
	public void lifecycleStopsLoopOnPauseRestartsOnResumeReleasesOnDestroy() {
		launch();
		tap(R.id.imgbtn_play);
		// Playback continues while the activity is stopped, but the update loop halts, so progress
		// stays 0; on resume it jumps straight to 3.
		controller.pause().stop();
		idle(3000);
		assertEquals(0, seekBar().getProgress());
		controller.start().resume();
		idle(0);
		assertEquals(3, seekBar().getProgress());
		controller.pause().stop().destroy();
		assertEquals(State.END, state());

		// 一時停止・再開の直後に閉じても、ループは残らない
		launch();
		// Toggling play, pause and play again right before destroy must not leave an update task
		// behind; the idle(3000) after destroy would run any such task against the released
		// player.
		tap(R.id.imgbtn_play);
		idle(0);
		tap(R.id.imgbtn_play);
		tap(R.id.imgbtn_play);
		controller.pause().stop().destroy();
		idle(3000);
	}

	@Test
	public void unreadableMp3ToastsAndFinishes() throws IOException {
		// addException makes setDataSource throw for track 1's key, so loading fails during
		// launch.
		ShadowMediaPlayer.addException(source(1), new IOException());
		launch();
		assertEquals("mp3ファイルの読込に失敗しました", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
