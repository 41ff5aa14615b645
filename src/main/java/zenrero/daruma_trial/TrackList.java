package zenrero.daruma_trial;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Holds the track names read from assets and the playback status shared with MainActivity. Track
 * numbers start at 1.
 */
public class TrackList {
	/** 再生ステータス　停止中 */
	public static final int STATUS_STOP = 0;
	/** 再生ステータス　再生中 */
	public static final int STATUS_PLAY = 1;
	/** 再生ステータス　一時停止 */
	public static final int STATUS_BLEAK = 2;
	/** 再生ステータス　初回動作前の起動直後　*/
	public static final int STATUS_INIT = 3;
	/** エラーフラグ */
	private boolean err_flg;
	/** トラックリスト名 */
	private ArrayList<String> trackList;
	/** 総トラック数 */
	private int max_track_num;
	/** 再生中トラック番号 */
	private	int currentNum;
	/** ステータス */
	private int status;
	/** コンテキスト */
	private Context context;

	/**
	 *
	 *TrackListコンストラクタ
	 *@param contextインスタンス
	 */
	public TrackList(Context context){
		Log.d("dauma_trial", "TrackList コンストラクタ");
	    this.context = context;

	    err_flg = false;

        // On failure only the flag is set; MainActivity checks it and closes.
        if(initTracklistData() == false){
			// トラックリスト読込エラー
        	err_flg = true;

        }
        // STATUS_INIT tells MainActivity.onResume that no player has been prepared yet.
        status = STATUS_INIT; //初期化
        currentNum = 1;
	}
    /**
     * err_flg
     * エラーフラグを返す
     * @return　エラーフラグ
     */
	public boolean getErrFlg(){
		return err_flg;
	}
    /**
     * トラック最大数
     * トラック最大数を返す
     * @return　トラック最大数
     */
	public int getMaxNum(){
	    return max_track_num;
	}
    /**
     * 再生中のトラック番号
     * 再生中のトラック番号を返す
     * @return　トラック番号
     */
	public int getCurrentNum(){
		return currentNum;
	}
    /**
     * 再生中のトラック番号
     * 再生中のトラック番号を設定する
     */
	public void setCurrentNum(int num){
		currentNum = num;
		return;
	}
    /**
     * ステータスを返す
     * @return ステータス(int)
     */
	public int getStatus(){
		return status;
	}
	/**
     * ステータスをセットする
     * @param status ステータス
     */
	public void setStatus(int status){
		this.status = status;
		return;
	}
    /**
     * 再生中のトラック番号を文字列で返す
     * @return　numstring
     */
	public String getCurrentNumString(boolean zero_keta){
		if(zero_keta == true){
			// Pads to two digits: 3 gives "03", while false gives "3". Numbers above 99 keep all
			// their digits.
			return String.format("%1$02d", currentNum);
		}else{
			return String.valueOf(currentNum);
		}

	}

	/**
	 * 再生中のトラック名称取得
	 * @return 再生中のトラック名
	 */
	public String getCurrentTrackName(){
		if(trackList == null){
			return "";
		}
		return trackList.get(currentNum -1);
	}

	/**
	 * 渡されたデコードタイムをミニッツ、セコンド表記に変換
	 * @param decode_time
	 * @return minute time 7->"00:07"
	 */
	public String transPlayTime(int decode_time){
		int min,sec;
		// Seconds to mm:ss: 125 gives "02:05". Minutes never roll into hours, so 6000 gives
		// "100:00".
		min = decode_time / 60;
		sec = decode_time % 60;

		String  trans_time = String.format("%1$02d", min);
		        trans_time += ":";
		        trans_time += String.format("%1$02d", sec);

		return trans_time;
	}
	/**
	 * トラック再生時間を取得
	 * @param mp
	 * @return total time(string)
	 */
	public String getTrackTime(MediaPlayer mp){
		// The duration in ms is cut to whole seconds before formatting.
		return transPlayTime(mp.getDuration()/1000);
	}
	/**
	 * 再生時間を取得
	 * @param mp
	 * @return 再生時間(string)
	 */
	public String getPlayingTime(MediaPlayer mp){
		return transPlayTime(mp.getCurrentPosition()/1000);
	}

    /**
     * トラックリスト(tracklist.txt)の初期化
     * @return　読込に失敗したらfalseを返す
     */
    private boolean initTracklistData(){
		BufferedReader br = null; // 読出し用バッファ
	    String line; // 一行毎
	    trackList = new ArrayList<String>(); // 初期化

		try {
			// 入力ストリームを 作成
			InputStream in = context.getResources().getAssets().open("tracklist.txt");
			br = new BufferedReader(new InputStreamReader(in));

			// 一行毎、データを読出し
			while((line=br.readLine()) != null) {
			  	// Every line, empty ones included, counts as a track, so the line count sets the
			  	// track count.
			  	trackList.add(line);
			}
			// クローズ
			br.close();

		}catch (Exception e) {
			// Any exception, such as a missing file, gives false.
			Toast.makeText(context, "トラックリストファイルの読込に失敗しました", Toast.LENGTH_LONG).show();
			return false;
		}
	    // トラックの最大数を設定
		max_track_num = trackList.size();
		return true;
    }
}
