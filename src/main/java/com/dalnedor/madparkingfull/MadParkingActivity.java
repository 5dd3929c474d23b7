/*
 * Hosts the native game view, places a banner ad at the bottom of the screen, and lets native code
 * reach Java through static methods that act on the one stored instance. onCreate must run first,
 * because it sets that instance and creates the UI-thread handler that setAdVisible and
 * postInitButton post to. Score and leaderboard calls compute an MD5 checksum over the request
 * fields plus an API key. They then post the form on a new thread and pass the parsed results to
 * native callbacks from that thread. playStartVideo starts VideoActivity, and the end of the video
 * triggers the native button setup through the handler.
 */
package com.dalnedor.madparkingfull;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.admogo.AdMogoLayout;
import com.admogo.AdMogoManager;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MadParkingActivity extends Cocos2dxActivity implements AdListener {
	
	private static final String TAG = "com.dalnedor.madparking";
	private AdMogoLayout ad;
	private Cocos2dxGLSurfaceView vwMain;
	private static MadParkingActivity singleton = null;
	private Handler handler;
	
	static{
		// The native libraries load once, when the class is first used, so the native methods
		// below resolve before onCreate calls A() through I().
		System.loadLibrary("cocosdenshion");
		System.loadLibrary("box2d");
		System.loadLibrary("cocos2d");
		System.loadLibrary("madparking");
	}
	
	private static final String URL = "http://game.example:9395/";
	/**
	 * Builds the checksum sent as "cs". Input is ftn, then key+value for each field in keySet
	 * order, then apiKey, e.g. "put_score" + "score120" + "map_id3" + apiKey. invokeWebService
	 * sends the fields in that same keySet order. A null bundle hashes just ftn+apiKey.
	 */
	public static final String get_md5(String ftn, Bundle params, String apiKey) {
		
		// checksum input: function name followed by each key and its value
		String checksumInput = ftn;
		Set<String> keys = params == null ? null : params.keySet();
		if(keys != null)
			for(String key : keys) {
				String value = params.getString(key);
				// A missing key contributes the text "null" through string concatenation, so the
				// server must hash it the same way.
				checksumInput += key + value;
			}
			
		// add api key
		checksumInput += apiKey;
		return md5(checksumInput);
	}
	/**
	 * Returns 32 lowercase hex characters, two for each of the 16 digest bytes, or an empty string
	 * if MD5 is unavailable. The bytes come from the platform default charset, so non-ASCII user
	 * names hash as that charset encodes them.
	 */
	public static final String md5(String str) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
		md.update(str.getBytes());
		byte byteData[] = md.digest();
 
		//convert the bytes to hex format
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < byteData.length; i++) {
			String hex = Integer.toHexString(0xFF & byteData[i]);
			// Integer.toHexString drops the leading zero, so a byte of 0x0a becomes "a" and is
			// padded here to "0a", keeping the width fixed.
			while(hex.length() < 2) {
				hex = "0" + hex;
			}
			sb.append(hex);
		}
		return sb.toString();
	}
		
		// hex string without leading zero digits
		private static String byteArrayToHexString(byte[] arr) {
			StringBuilder sb = new StringBuilder();
			// isFirst stays true until the first nonzero nibble, so zero nibbles are skipped only
			// before it. For the bytes 00 0a ff, the first byte adds nothing, 0a adds "a" and ff
			// adds "ff", giving "aff". Zeros after the first digit are kept, so 0a 00 gives "a00".
			boolean isFirst = true;
			for (byte b : arr) {
				switch ((b & 0xf0) >> 4) {
					case 0: if (!isFirst) sb.append('0');
							break;
					case 1: sb.append('1'); isFirst = false; break;
					case 2: sb.append('2'); isFirst = false; break;
					case 3: sb.append('3'); isFirst = false; break;
					case 4: sb.append('4'); isFirst = false; break;
					case 5: sb.append('5'); isFirst = false; break;
					case 6: sb.append('6'); isFirst = false; break;
					case 7: sb.append('7'); isFirst = false; break;
					case 8: sb.append('8'); isFirst = false; break;
					case 9: sb.append('9'); isFirst = false; break;
					case 10: sb.append('a'); isFirst = false; break;
					case 11: sb.append('b'); isFirst = false; break;
					case 12: sb.append('c'); isFirst = false; break;
					case 13: sb.append('d'); isFirst = false; break;
					case 14: sb.append('e'); isFirst = false; break;
					case 15: sb.append('f'); isFirst = false; break;
					default: throw new RuntimeException();
				}
				switch (b & 0x0f) {
					case 0: if (!isFirst) sb.append('0');
							break;
					case 1: sb.append('1'); isFirst = false; break;
					case 2: sb.append('2'); isFirst = false; break;
					case 3: sb.append('3'); isFirst = false; break;
					case 4: sb.append('4'); isFirst = false; break;
					case 5: sb.append('5'); isFirst = false; break;
					case 6: sb.append('6'); isFirst = false; break;
					case 7: sb.append('7'); isFirst = false; break;
					case 8: sb.append('8'); isFirst = false; break;
					case 9: sb.append('9'); isFirst = false; break;
					case 10: sb.append('a'); isFirst = false; break;
					case 11: sb.append('b'); isFirst = false; break;
					case 12: sb.append('c'); isFirst = false; break;
					case 13: sb.append('d'); isFirst = false; break;
					case 14: sb.append('e'); isFirst = false; break;
					case 15: sb.append('f'); isFirst = false; break;
					default: throw new RuntimeException(); 
				}
			}
		    return sb.toString();
		}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The newest instance is kept, because the static entry points called from native code
        // all go through it.
        singleton = this;
        
        String packageName = getApplication().getPackageName();
        // The package name is passed to the Cocos2dxActivity base before the layout and GL view
        // are set up.
        super.setPackageName(packageName);
        
        setContentView(R.layout.main);
        // DO OTHER INITIALIZATION BELOW
        vwMain = this.findViewById(R.id.vwMain);
        vwMain.setTextField(this.findViewById(R.id.txtDummy));
        
        // ad key is assembled from the product of the native values
        byte[] b1 = new BigInteger(String.valueOf(A())).multiply(new BigInteger(String.valueOf(B()))).multiply(new BigInteger(String.valueOf(C()))).multiply(new BigInteger(String.valueOf(D()))).multiply(new BigInteger(String.valueOf(E()))).multiply(new BigInteger(String.valueOf(F()))).multiply(new BigInteger(String.valueOf(G()))).multiply(new BigInteger(String.valueOf(H()))).multiply(new BigInteger(String.valueOf(I()))).toByteArray();
        ad = new AdMogoLayout(this, byteArrayToHexString(b1));
        
        RelativeLayout ml = findViewById(R.id.mainlayout);
        RelativeLayout.LayoutParams al = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        al.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        ml.addView(ad, al);
        // The ad starts hidden. It becomes visible only when message 0 reaches the handler.
        ad.setVisibility(View.INVISIBLE);
        // Posting defers the size read until the view has been laid out. Reading it directly in
        // onCreate would give zero.
        vwMain.post(new Runnable() {
        	public void run() {
        		MadParkingActivity.screenHeight = vwMain.getHeight();
        		MadParkingActivity.screenWidth = vwMain.getWidth();
        	}
        });
        // The handler is created on the UI thread, so the messages sent by the static methods run
        // there whatever thread sends them. Message 0 shows the ad, message 1 only logs, and
        // message 2 runs the native initButton.
        handler = new Handler() {
            @Override
        	public void handleMessage(Message msg) {
            	switch(msg.what) {
            	case 0:
            		Log.d(TAG, "Hide Ad View");
            		ad.setVisibility(View.VISIBLE);
            		break;
            	case 1:
            		Log.d(TAG, "Show Ad View");
            		break;
            	case 2:
            		Log.d(TAG, "init button");
            		initButton();
            		break;
            	default:
            		break;
            	}
            }
        };
    }
    
	public static void setAdVisible(int status)
	{
        Log.d(TAG, "Call setAdVisible at java pos");
		// A nonzero status sends message 0 and zero sends message 1. The call fails with a
		// NullPointerException if no instance has run onCreate.
		if (status != 0) {
			singleton.handler.sendEmptyMessage(0);
		} else {
			singleton.handler.sendEmptyMessage(1);
		}
	}
	
	public static void playStartVideo()
	{
        Log.d(TAG, "start videw activity in java code");
		// VideoActivity calls postInitButton when the video completes, which leads to message 2
		// and the native initButton.
		Intent intent = new Intent(singleton, VideoActivity.class);
		singleton.startActivity(intent);
	}
	
	public static void postInitButton()
	{
		singleton.handler.sendEmptyMessage(2);
	}
	
    @Override
    protected void onPause() {
        super.onPause();
        vwMain.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        vwMain.onResume();
    }
    
	/**
	 * Blocks until the whole response body has been read, so only the worker threads below call
	 * it. A null bundle sends an empty form. Network and protocol errors come back as
	 * RuntimeException.
	 */
	private static final String invokeWebService(
			final String ftn,
			final Bundle params
	)
	{
		Set<String> keys = params == null ? null : params.keySet();
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		if(keys != null)
			for(String key : keys) {
				String value = params.getString(key);
				nvps.add(new BasicNameValuePair(key, value));
			}
		HttpPost httppost = new HttpPost(URL + ftn);
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nvps));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
        try {
    		HttpClient httpclient = new DefaultHttpClient();  
    	    HttpResponse response = httpclient.execute(httppost);
    	    HttpEntity entity = response.getEntity();
    	    return EntityUtils.toString(entity);
        } catch (ClientProtocolException e) {
			throw new RuntimeException(e);
        } catch (IOException e) {
			throw new RuntimeException(e);
        }
	}
	
	private static final JSONObject invokeWebServiceAndReturnJSONObject(
			final String ftn,
			final Bundle params
	)
	{
		String r = null;
		try {
			r = invokeWebService(ftn, params);
			return new JSONObject(r);
		} catch (JSONException e) {
			// The raw body is logged before rethrowing, so a non-JSON reply from the server can be
			// seen in the log.
			Log.e(TAG, r);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The checksum is computed with the API key before "cs" is added to the bundle, so it never
	 * hashes itself. Any failure in the thread is logged and the native callback is not called.
	 */
	public static final void putScore(final String userName, final int mapId, final int score, String apiKey)
	{
		Log.e(TAG, "java put score with username");
		try {
			final Bundle params = new Bundle();
			params.putString("username", userName);
			params.putString("map_id", String.valueOf(mapId));
			params.putString("score", String.valueOf(score));
			String cs = get_md5("put_score", params, apiKey);
			params.putString("cs", cs);
			Log.e(TAG, cs);
			(new Thread(new Runnable(){
	
				@Override
				public void run() {
					try {
						JSONObject o = invokeWebServiceAndReturnJSONObject("put_score", params);
						Log.e(TAG, "AS");
						String percentile = String.valueOf(o.getInt("percentile"));
						String rank = String.valueOf(o.getInt("rank"));
						String nextRank = String.valueOf(o.getInt("next_rank"));
						String nextTarget = String.valueOf(o.getInt("next_target"));
						String userId = o.getString("user_id");
						Log.e(TAG, rank);
						if(percentile.equals("") || rank.equals("")) {
							Log.e(TAG, "put score1 No Result");
							return;
						} else {
							returnPutScoreResult(percentile, rank, nextRank, nextTarget, userId);
							Log.e(TAG, "AI");
						}
					} catch(Exception e) {
						Log.e(TAG, "AB");
					}
				}}
			)).start();
		} catch(Exception e) {}
	}
	
	/**
	 * Works like putScore but sends user_id in place of username, so the checksum covers user_id,
	 * map_id and score. The callback omits the user id.
	 */
	public static final void putFinalScore(final int userId, final int mapId, final int score, String apiKey)
	{
		Log.e(TAG, "java put score with id");
		try {
			final Bundle params = new Bundle();
			params.putString("user_id", String.valueOf(userId));
			params.putString("map_id", String.valueOf(mapId));
			params.putString("score", String.valueOf(score));
			String cs = get_md5("put_score", params, apiKey);
			params.putString("cs", cs);
			Log.e(TAG, cs);
			(new Thread(new Runnable(){
	
				@Override
				public void run() {
					try {
						JSONObject o = invokeWebServiceAndReturnJSONObject("put_score", params);
						String percentile = String.valueOf(o.getInt("percentile"));
						String rank = String.valueOf(o.getInt("rank"));
						String nextRank = String.valueOf(o.getInt("next_rank"));
						String nextTarget = String.valueOf(o.getInt("next_target"));
						if(percentile.equals("") || rank.equals("")) {
							Log.e(TAG, "put score2 No Result");
							return;
						} else
							PutScoreResult(percentile, rank, nextRank, nextTarget);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}}
			)).start();
		} catch(Exception e) {}
	}
		
	private static native void PutScoreResult(String percentile, String rank, String nextRank, String nextTarget);
	private static native void returnPutScoreResult(String percentile, String rank, 
									String nextRank, String nextTarget, String userId);
	/**
	 * The argument uses the [3][10][4] layout built in getLeaderBoard.
	 */
	private static native void GetLeaderBoard(String[][][] attrs);
	private static native void advertisingClick();
	private static native void initButton();
	
	@Override
	public void onDismissScreen(Ad arg0) {
		// The native advertisingClick is run through vwMain.post rather than directly inside the
		// ad listener callback.
		vwMain.post(new Runnable() {
			@Override
			public void run() {
				advertisingClick();
			}
		});
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		
	}

	@Override
	public void onLeaveApplication(Ad arg0) {
		
	}

	@Override
	public void onPresentScreen(Ad arg0) {
		
	}

	@Override
	public void onReceiveAd(Ad arg0) {
		
	}
	
	/**
	 * Returns 0 once the worker thread has started and 1 only if building the request threw. The
	 * leaderboard itself arrives later through the native GetLeaderBoard.
	 */
	public static final int getLeaderBoard(int userId, final int mapId, String apiKey)
	{
		int r = 0;
		try {
			final Bundle params = new Bundle();
			Log.d(TAG, "getleaderboard java");
			params.putString("user_id", String.valueOf(userId));
			params.putString("map_id", String.valueOf(mapId));
			String cs = get_md5("get_leader_board", params, apiKey);
			params.putString("cs", cs);
			Thread t = new Thread(new Runnable(){
	
				@Override
				public void run() {
					try {
						JSONObject o = invokeWebServiceAndReturnJSONObject("get_leader_board", params);

						// Slot 0 holds only the player's rank, in [0][0][0]. Slot 1 holds the
						// "latest" records and slot 2 the "highest", each row being date, time,
						// username and score. Rows with no record stay null. More than 10 records
						// overflow the array, and the exception skips the callback.
						String returnValue[][][] = new String[3][10][4];
						returnValue[0][0][0] = o.getString("rank");
						if(returnValue[0][0][0].equals("")) {
							Log.e(TAG, "getLeaderBoard No Result");
							return;
						}
						
						JSONArray records = o.getJSONArray("latest");
						for (int i = 0, l = records.length(); i<l; ++i) {
							JSONObject rec = records.getJSONObject(i);
							int timestamp = rec.getInt("time");
							GregorianCalendar cal = new GregorianCalendar();
							
							// The time field is in seconds. The 1000L literal makes the multiply
							// long, so a value of 1,000,000,000 gives 1,000,000,000,000 ms instead
							// of overflowing int.
							cal.setTimeInMillis(timestamp * 1000L);
							// Uses the default time zone. March 7 at 09:05 becomes "03-07" and
							// "09:05".
							String date = String.format("%1$tm-%1$td", cal);
							String time = String.format("%1$tH:%1$tM", cal);
							returnValue[1][i][0] = date;
							returnValue[1][i][1] = time;
							returnValue[1][i][2] = rec.getString("username");
							returnValue[1][i][3] = String.valueOf(rec.getInt("score"));
							Log.d(TAG,
								returnValue[1][i][0] +
								returnValue[1][i][1] +
								returnValue[1][i][2] +
								returnValue[1][i][3]
							);
						}
						
						
						records = o.getJSONArray("highest");
						Log.d(TAG, "highest");
						for (int i = 0, l = records.length(); i<l; ++i) {
							JSONObject rec = records.getJSONObject(i);
							int timestamp = rec.getInt("time");
							GregorianCalendar cal = new GregorianCalendar();
							
							cal.setTimeInMillis(timestamp * 1000L);
							String date = String.format("%1$tm-%1$td", cal);
							String time = String.format("%1$tH:%1$tM", cal);
							returnValue[2][i][0] = date;
							returnValue[2][i][1] = time;
							returnValue[2][i][2] = rec.getString("username");
							returnValue[2][i][3] = String.valueOf(rec.getInt("score"));
							Log.d(TAG,
								returnValue[2][i][0] +
								returnValue[2][i][1] +
								returnValue[2][i][2] +
								returnValue[2][i][3]
							);
						}
						// pack result
						GetLeaderBoard(returnValue);
						Log.d(TAG, "getleaderboard java end");
					} catch(Exception e) {
						Log.e(TAG, "Got Exception");
						return;
					}
				}}
			);
			t.start();
		} catch(Exception e) {
			r = 1;
		}
		return r;
	}
	private static native long A();
	private static native long B();
	private static native long C();
	private static native long D();
	private static native long E();
	private static native long F();
	private static native long G();
	private static native long H();
	private static native long I();
	@Override
	protected void onDestroy() {
		// The ad manager is cleared before the base activity tears down.
		AdMogoManager.clear();
		super.onDestroy();
	}
}
