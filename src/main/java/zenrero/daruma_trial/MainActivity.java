/*
 * Plays MP3 assets one track at a time, with play/pause, previous and next buttons and a seek bar
 * measured in seconds. TrackList holds the state that every handler reads and changes: the 1-based
 * current track number and the playback status. init() rebuilds the MediaPlayer for the current
 * track and starts it only when the status is already STATUS_PLAY. The activity is also the
 * Runnable that the handler reposts every second to move the seek bar, so each track change or
 * seek first removes it and then reposts it. When a track ends, playback advances the same way the
 * next button does, except on the last track, where it returns to stopped.
 */
package zenrero.daruma_trial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class MainActivity extends Activity
			          implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, Runnable, MediaPlayer.OnCompletionListener{
	/** trackListクラスインスタンス */
	private TrackList trackList;
	/** mediaPlayerクラスインスタンス */
	private MediaPlayer mp;
	/** Handlerクラスインスタンス */
	private Handler handler;

	// ***************************************
	// android固有メソッド
	// ***************************************
    /**
     * アクティビティーが生成された時に呼ばれるメソッド
     *
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// ImageButtonObject　onClickLister登録
		ImageButton imgbtn = (ImageButton)findViewById(R.id.imgbtn_info);
		// All four buttons share this activity as listener, and onClick dispatches on the view id.
		imgbtn.setOnClickListener(this);
		imgbtn = (ImageButton)findViewById(R.id.imgbtn_play);
		imgbtn.setOnClickListener(this);
		imgbtn = (ImageButton)findViewById(R.id.imgbtn_next);
		imgbtn.setOnClickListener(this);
		imgbtn = (ImageButton)findViewById(R.id.imgbtn_prev);
		imgbtn.setOnClickListener(this);
		// seekbarObject　onSeekbarListener登録
		SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar1);
		seekBar.setOnSeekBarChangeListener(this);

		// トラックリストクラスを生成
		trackList = new TrackList(this);

		// If tracklist.txt could not be read, TrackList has already shown a toast, and the
		// activity finishes.
		if(trackList.getErrFlg()){
			finish(); // アプリ終了
		}
		handler = new Handler(); // Handlerのインスタンス化

	}
    /**
     * アクティビティーのリソースを解放するメソッド
     *
     */
	@Override
	protected void onDestroy() {
		Log.d("dauma_trial", "onDestroy");
		super.onDestroy();
		// 再生中であれば停止とリソースの解放を行う
		if(mp!=null){
			// The player is stopped only if it is playing, then released. mp is set to null so the
			// null checks in tapPlayBtn and tapPrevBtn return early afterwards.
			Log.d("dauma_trial", "mp release");
		      if(mp.isPlaying() == true){
		    	  mp.stop();
		      }
		      // mediaPlayer のリソースを解放
		      mp.release();
		      mp = null;
			}
	}
	/**
     * アクティビティーが再開された時に呼ばれるメソッド
     *
     */
	@Override
	protected void onResume() {
		super.onResume();

		// ステータス取得
		if(trackList.getStatus()==TrackList.STATUS_INIT){
			// On the first resume the status is STATUS_INIT, so init prepares track 1 without
			// starting it. Switching to STATUS_STOP keeps later resumes from rebuilding the
			// player.
			init(); // mediaPlayer初期化
			trackList.setStatus(TrackList.STATUS_STOP);
		}else if(trackList.getStatus()==TrackList.STATUS_PLAY){
			// Resuming during playback restarts the seek bar updates that onPause removed.
			handler.post(this);
		}
	}
	/**
     * アクティビティーが停止された時に呼ばれるメソッド
     *
     */
	@Override
	protected void onPause() {
		Log.d("dauma_trial", "onPause");
		// Only the seek bar runnable is removed here, so the player keeps sounding while the
		// activity is hidden.
		super.onPause();
		// ハンドラも終了
		if(handler!= null)
		    handler.removeCallbacks(this);

	}
	/**
     * アクティビティーが終了された時に呼ばれるメソッド
     *
     */
	@Override
	protected void onStop() {
		Log.d("dauma_trial", "onStop");
		super.onStop();
	}

	// ***************************************
	// 独自メソッド
	// ***************************************
    /**
     * 各種部品、mediaplayerの初期化
     * アクティビティーの初回開始、前ボタン、次ボタン(トラック終了後の次トラック再生含む)の時に呼ばれる
     * mediaplayerにmp3ソースを登録し、
     * ステータスが再生中の場合はトラックを再生開始する
     *
     */
	private void init(){
		try{
		//mediaplayer初期化
		if(mp== null){
		    mp = new MediaPlayer();
		}else{
			mp.stop();
			mp.reset();
			mp.release(); // 解放
			mp = new MediaPlayer(); // 再生成
		}
		// The asset name is the unpadded track number, so track 3 loads "3.mp3". Offset and length
		// are passed because the descriptor points into the package file.
		AssetFileDescriptor afd = getAssets().openFd(trackList.getCurrentNumString(false)+".mp3");
		mp.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
        afd.close();
        // prepare() blocks until the player is ready, so getDuration() below returns the track
        // length.
        mp.prepare(); // 同期処理で準備終了(バッファ分)
        mp.setOnCompletionListener(this);

        // The new track starts at once only when prev, next or completion happened during
        // playback. Otherwise it waits for the play button.
        if(trackList.getStatus() == TrackList.STATUS_PLAY){
        	Log.d("dauma_trial", "再生中なのですぐに再生開始");
        	mp.start();// 再生開始
        	handler.post(this);
        }

		}catch(IOException e) {

			// On a load failure the activity finishes and returns before the title and seek bar
			// are touched.
			Toast.makeText(this, "mp3ファイルの読込に失敗しました", Toast.LENGTH_LONG).show();
			finish(); // アプリ終了
			return;
		 }

		// 曲名をセット
		String title_str = trackList.getCurrentTrackName();
		TextView textView =(TextView) findViewById(R.id.trackTitletextView);
		textView.setText(title_str);

		// シークバーをセット
		SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar1);
		// The seek bar counts whole seconds, so a 125400 ms track gives a maximum of 125.
		seekBar.setMax(mp.getDuration()/1000);
		seekBar.setProgress(0);

	}

	// ***************************************
	// ボタン関係
	// ***************************************
	/**
	 * 各種ボタンのTapイベントリスナーメソッド
	 */
	public void onClick(View v) {
        switch (v.getId()) {
        	case R.id.imgbtn_info:
        		tapInfoBtn();
            break;
        	case R.id.imgbtn_play:
        		tapPlayBtn();
            break;
        	case R.id.imgbtn_next:
        		tapNextBtn();
            break;
        	case R.id.imgbtn_prev:
        		tapPrevBtn();
            break;
        }

	}
    /**
     * infoボタンを押した時に呼ばれるメソッド
     *
     */
	private void tapInfoBtn(){
     	Intent intent =new Intent(getApplication(),InfoActivity.class);
     	startActivity(intent);
	}

    /**
     * playボタンを押した時に呼ばれるメソッド
     *
     */
    private void tapPlayBtn(){
		if(mp==null){
			Log.d("dauma_trial","mp is null");
			return;
		}
		Log.d("dauma_trial","now status "+trackList.getStatus());

		// Play button cycle: STOP to PLAY starts, PLAY to BLEAK pauses, BLEAK to PLAY resumes. The
		// image shows btn_stop while playing and btn_play otherwise.
		if(trackList.getStatus() == TrackList.STATUS_STOP){
			trackList.setStatus(TrackList.STATUS_PLAY);
			Log.d("dauma_trial","mp play start");
		    mp.start();
		    // Pending callbacks are removed before posting, so only one update loop runs. The new
		    // Handler replaces the field that run, onPause and the other handlers use.
		    handler.removeCallbacks(this);
		    handler = new Handler();
			handler.post(this);

			 ImageButton play_btn = (ImageButton)findViewById(R.id.imgbtn_play);
			 play_btn.setImageResource(R.drawable.btn_stop); //データ設定
		}else if(trackList.getStatus() == TrackList.STATUS_PLAY){
			trackList.setStatus(TrackList.STATUS_BLEAK);
			Log.d("dauma_trial","mp break");
			mp.pause();

			 ImageButton play_btn = (ImageButton)findViewById(R.id.imgbtn_play);
			 play_btn.setImageResource(R.drawable.btn_play); //データ設定
		}else if(trackList.getStatus() == TrackList.STATUS_BLEAK){
			trackList.setStatus(TrackList.STATUS_PLAY);
			mp.start();
			handler.removeCallbacks(this);
			handler = new Handler();
			handler.post(this);

			 ImageButton play_btn = (ImageButton)findViewById(R.id.imgbtn_play);
			 play_btn.setImageResource(R.drawable.btn_stop); //データ設定
		}
    }
    /**
     * prevボタンを押した時に呼ばれるメソッド
     *
     */
    private void tapPrevBtn(){
    	if(mp==null)
    		return;

    	Log.d("dauma_trial","now status "+trackList.getStatus());
    	// Prev rewinds when playing past 1000 ms, or when not playing at any position other than
    	// 0. Otherwise it moves back a track. For example, playing at 800 ms on track 3 goes to
    	// track 2, while paused at 5000 ms stays on track 3 at 0.
    	if((trackList.getStatus() == TrackList.STATUS_PLAY && mp.getCurrentPosition() >1000)
    			|| (trackList.getStatus() != TrackList.STATUS_PLAY && mp.getCurrentPosition() != 0) ){ // 再生中以外(bleak含)
    		// シークバーをセット
    		SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar1);
    		seekBar.setProgress(0);

			mp.seekTo(0);
		}else{
			// Prev does not wrap below track 1, unlike next.
			if(trackList.getCurrentNum() == 1){
				 Log.d("dauma_trial","先頭トラックなので何もしない");
			}else{
			trackList.setCurrentNum(trackList.getCurrentNum() - 1);
			handler.removeCallbacks(this);

			// init keeps the status, so the previous track plays immediately only if the status
			// was STATUS_PLAY.
			init();
			}
		}
    }

    /**
     * nextボタンを押した時に呼ばれるメソッド
     *
     */
    private void tapNextBtn(){
		Log.d("dauma_trial","tapNextBtn");
    	// Next wraps from the last track to track 1; with 5 tracks, 5 goes to 1.
    	if(trackList.getCurrentNum() == trackList.getMaxNum()){
			 Log.d("dauma_trial","終端トラックなのでトラック1を設定する");
			 trackList.setCurrentNum(1);
		}else{
			trackList.setCurrentNum(trackList.getCurrentNum() + 1);
		}
    	// The runnable is removed before init, which reposts it only when playing.
    	handler.removeCallbacks(this);
		init();

    }
    /**
     * シークバーの値が変化した時に呼ばれるメソッド
     *
     */
    public void onProgressChanged(SeekBar seekBar, int progress,
    		boolean fromUser) {
        // Progress is only logged here; the actual seek happens when the thumb is released.
        Log.d("dauma_trial", "seekbar changed:"+progress);

    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    	Log.d("dauma_trial", "seekbar touch");
        // Stopping the updates keeps run from moving the thumb while the user drags it.
        handler.removeCallbacks(this); //一旦停止
    }
    /**
     * シークバーのタッチした状態を解放した時に呼ばれるメソッド
     *
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
    	Log.d("dauma_trial", "seekbar stop");
    	// 再生中なら
    	if(trackList.getStatus() == TrackList.STATUS_PLAY){
    		 handler.post(this);
    	}

    	if(mp!=null){
    		// Progress is in seconds, so 42 seeks to 42000 ms.
    		mp.seekTo(seekBar.getProgress()*1000);
    	}
    }

	/**
     * 戻るキー押下時、再生中であれば終了確認ダイアログを表示する
     *
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
      if(keyCode==KeyEvent.KEYCODE_BACK){
    	  Log.d("dauma_trial","ontap KEYCODE_BACK");
    	  // 再生中であればダイアログ表示
    	  if(trackList.getStatus() != TrackList.STATUS_PLAY){
    		  finish();
    		  return true;
    	  }else{
    		// アプリ終了の確認ダイアログ表示
        	Log.d("dauma_trial","ダイアログ表示");
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("選択してください");
            alertDialog.setMessage("音声が再生中です、バックグラウンドで再生し続けますか？");
            // Both dialog buttons use the same listener type, which branches on which.
            alertDialog.setPositiveButton("終了する",new BackKeyDialogClick());
            alertDialog.setNegativeButton("再生を続ける",new BackKeyDialogClick());
            alertDialog.show();
            return true;
    	  }
      }
      return super.onKeyDown(keyCode, event);
   }

	// ***************************************
	// 定期的な時間監査メソッド
	// ***************************************
    /**
     * 1秒周期でmediaplayerのcurrentpositionを取得しシークバーにセットするメソッド
     *
     */
	public void run() {
		// 再生時点をシークバーにセット
		SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar1);
		// The position is converted from ms to seconds to match the maximum set in init. The
		// method then reposts itself 1000 ms later, so the loop runs until removeCallbacks is
		// called.
		seekBar.setProgress(mp.getCurrentPosition()/1000);
		// 1000 ms間隔でrun メソッドをコールする
        handler.postDelayed(this, 1000);
	}

    /**
     * dialog
     *
     */
	class BackKeyDialogClick implements DialogInterface.OnClickListener{
	    public void onClick(DialogInterface dialog, int which) {
	   	        switch(which){
	   	            case DialogInterface.BUTTON_POSITIVE: // アプリ終了
	   	            	// Finishing leads to onDestroy, which stops and releases the player.
	   	            	MainActivity.this.finish();
	   	            	break;

	   	            case DialogInterface.BUTTON_NEGATIVE: // アプリ継続
	   	            	// The task moves to the background without pausing, so playback continues.
	   	            	MainActivity.this.moveTaskToBack(true);
	   	            	break;
	   	        }
	   }
	}

    /**
     * 次のトラック再生メソッド
     *
     */
	public void onCompletion(MediaPlayer mp) {
		Log.d("dauma_trial","mp onCompletion");


        // 最後尾でなければ次のトラックを設定、動作開始
		if(trackList.getCurrentNum() != trackList.getMaxNum()){
		    tapNextBtn();
		}else{
			// 最後尾なら停止状態に戻す
			trackList.setStatus(TrackList.STATUS_STOP);
			handler.removeCallbacks(this);
			ImageButton play_btn = (ImageButton)findViewById(R.id.imgbtn_play);
			play_btn.setImageResource(R.drawable.btn_play); //データ設定
		}

	}
}
