/*
 * Runs off the main thread to play a recorded audio file and, when asked, send it for speech
 * recognition, then hands the outcome to the MainActivity it was created with. doInBackground does
 * all the work in voice2words, which fills recogResult. onPostExecute, back on the UI thread,
 * passes recogResult to callUnityRecord with code "4" only when recognition is "1". The context
 * must be a MainActivity, since it is cast both to read the user uid and to deliver the result.
 */
package com.selreria.gun;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

class voiceToWords extends AsyncTask<Void, Integer, Long> {
	
	private final String TAG = "DownLoaderTask";
	private void log(String msg){
		android.util.Log.w(TAG, msg);
	}	
	
	public   byte[] _recognitionBytes ;
	public  boolean _isRecognizing = false;
    public  String  _recognitionID ;
    private MediaPlayer _selfPlayMedia = null;
    
	private Context mContext;
	
	private String recogResult = "";
	private String recognition;
	private String volume;
	private int rID;
	private String fName;
	private String tk;

	public voiceToWords(Context context, boolean isNeedProgress, String recognition_P,int rID_P, String fName_P, String volume_P, String tk_P) {
		mContext = context;
		recognition = recognition_P;
		rID = rID_P;
		fName = fName_P;
		volume = volume_P;
		tk= tk_P;
	} 

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Long doInBackground(Void... params) {
		return voice2words();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	@Override
	protected void onPostExecute(Long result) {
		if (recognition.equals("1")) {
			((MainActivity)mContext).callUnityRecord("4",recogResult);
		}
	}
	
	private Long voice2words() {

		try {
			// volume is parsed first; a non-numeric value throws and goes to the outer catch,
			// which records a failure result. A volume above zero means play the file and
			// recognition "1" means send it; with neither, nothing happens and recogResult stays
			// empty.
			float vt = Float.parseFloat(volume);
			if (recognition.equals("1") || vt > 0)
	    	{
				if (_selfPlayMedia == null) {
					_selfPlayMedia = new MediaPlayer();
				} else {
					_selfPlayMedia.reset();
				}
				
				if (_selfPlayMedia.isPlaying()) {
					_selfPlayMedia.stop();
					_selfPlayMedia.release();
					_selfPlayMedia.reset();
					_selfPlayMedia = new MediaPlayer();
				}
	
				File file = new File(fName);
				if (file.exists()) {
					
					// Playback and recognition are independent: start() returns at once, so the
					// upload below runs while the sound plays. With a volume of zero or below, the
					// player created above is released unused.
					if (vt > 0)
			    	{
						//播放
						_selfPlayMedia.setDataSource(fName);
						_selfPlayMedia.setVolume(vt, vt);
						_selfPlayMedia.setAudioStreamType(AudioManager.STREAM_MUSIC);
						_selfPlayMedia.prepare();
						_selfPlayMedia.setVolume(vt, vt);
						// The listener releases the player once playback finishes, since start()
						// does not wait for the sound to end.
						_selfPlayMedia.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	
							@Override
							public void onCompletion(MediaPlayer mp) {
								_selfPlayMedia.release();
								_selfPlayMedia = null;
							}
	
						});
						_selfPlayMedia.start();
						_selfPlayMedia.setVolume(vt, vt);
						
						_isRecognizing = false;
			    	}
					else
						_selfPlayMedia.release();
					
					if (recognition.equals("1")) {
						//语音识别
						HttpURLConnection con = null;
						try {
							_isRecognizing = true;
							FileInputStream fis = new FileInputStream(file);
							// available() is taken as the file size, and the whole file is read
							// into _recognitionBytes with one read call.
							int fSize = fis.available();
							_recognitionBytes = new byte[fSize];
							_recognitionID = ""+rID;
							fis.read(_recognitionBytes);
							fis.close();
							log("record " + fName + " size:" + fSize);
							if(tk.isEmpty())
							{
								tk="YOUR_BAIDU_ACCESS_TOKEN";
							}
							// The request sends the user's uid as cuid and tk as the token query
							// parameter.
							String uriStr = "http://vop.baidu.com/server_api?cuid=" + ((MainActivity)mContext).userInfo.uid +
								"&token=" + tk;
							con = (HttpURLConnection) new URL(uriStr).openConnection();
							con.setDoOutput(true);
							con.setDoInput(true); 
							con.setRequestMethod("POST");
							// The raw bytes are posted with this content type, so the recorded
							// file has to be AMR at 8000 Hz for the server to read it.
							con.setRequestProperty("Content-Type", "audio/amr; rate=8000");                
							BufferedOutputStream connectionOut=new BufferedOutputStream(con.getOutputStream());
							connectionOut.write(_recognitionBytes);   
							
							connectionOut.flush();                       
							connectionOut.close(); 
							BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
												         	         
							String line = reader.readLine();
							reader.close();
							// The result joins file name, rID, a status flag and a detail with
							// MainActivity.Separator. Flag "1" is followed by the first response
							// line on success, and "0" by the exception text in both catch blocks.
							recogResult  = fName + MainActivity.Separator + rID + MainActivity.Separator + "1" + MainActivity.Separator + line;
						} catch (Exception e) {
							recogResult = fName + MainActivity.Separator + rID + MainActivity.Separator + "0" + MainActivity.Separator + e.toString();
						} finally {
							// The connection is closed whether the upload succeeded or failed.
							if (con != null)
								con.disconnect();
						}
					}
				} else {
					log("can not find record file path:" + fName);
				}
	    	}
		} catch (Exception e) {
			Log.e(TAG, "播放失败 " + e.getMessage());	
			recogResult = fName + MainActivity.Separator + rID + MainActivity.Separator + "0" + MainActivity.Separator + e.toString();
		}
		
		// The return value is always 0 and onPostExecute ignores it; only recogResult carries the
		// outcome.
		return 0L;
	}

}
