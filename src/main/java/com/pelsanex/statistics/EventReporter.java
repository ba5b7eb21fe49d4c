/*
 * Queues numbered events in a private preferences file and posts them in batches as gzipped JSON,
 * like the other reporter in this package and on the same file and counter key, but with a send
 * limit. initEnabled turns reporting on or off from ConfigHelper's switch and maximum and from the
 * stored count; without that call enabled stays true and no limit applies. flushEvents reads every
 * queued event on a new thread and posts them as one EventInfo of msgtype 4. Each post adds one to
 * the counter whether it succeeds or not, but only a success deletes the sent events.
 */
package com.pelsanex.statistics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.android.pay.util.LogUtil;
import com.pelsanex.pay.mobile.iapppaysecservice.utils.ConfigHelper;
import com.pelsanex.pay.mobile.iapppaysecservice.utils.DeviceInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class EventReporter {

	private static EventReporter instance = null;
	private Context context;
	
	private SharedPreferences prefs;   
	private SharedPreferences.Editor prefsEditor;   
	
	private String waresid;
	private String transseq;
	
	private static boolean enabled = true;
	private static int sendTimes = 0;
	
	private static String maxSendTimesKey="max_event_send_times";
	private static String sendTimesKey="event_send_times";
	private static String switchKey="event_info_switch";
	
	private static final String eventPrefsName = "event_flag_35";
	
	/**
	 * Example: switch 'true', maximum '5' and stored count '5' give 5 <= 5, so reporting turns
	 * off; a count of '4' keeps it on. A switch other than 'true' in any case also turns it off,
	 * and a non-numeric maximum or count throws NumberFormatException to the caller.
	 */
	public static void initEnabled(Context context){
		// Reset first so each call decides afresh from the current config and count.
		enabled = true;
		ConfigHelper stringGetter = new ConfigHelper(context);
		String status = stringGetter.getString(switchKey, "true");
		if("true".equalsIgnoreCase(status)){
			String maxSendTimesString = stringGetter.getString(maxSendTimesKey, "5");
			int maxSendtimes = Integer.parseInt(maxSendTimesString);
			SharedPreferences pref = context.getSharedPreferences(eventPrefsName, Context.MODE_PRIVATE);
			String currentTiemsString = pref.getString(sendTimesKey, "0");
			// Loads the stored count into static sendTimes, so later increments continue from it
			// rather than from 0.
			sendTimes = Integer.parseInt(currentTiemsString);
			if(maxSendtimes <= sendTimes){
				enabled = false;
			}
		}else{
			enabled = false;
		}
	}
	
	
	public String getWaresid() {
		return waresid;
	}


	public void setWaresid(String waresid) {
		this.waresid = waresid;
	}


	public String getTransseq() {
		return transseq;
	}


	public void setTransseq(String transseq) {
		this.transseq = transseq;
	}


	private static final String URL = "http://stats.example:5182/useractive";
	
	
	/**
	 * Gives true only on status 200; failures of any kind are logged and return false, never
	 * thrown. Runs the request on the calling thread.
	 */
	public boolean postEvent(JSONObject json){
		boolean succ = false;
		try{
			HttpPost post = new HttpPost(URL);
			String jsonString = json.toString();
			LogUtil.errord("EVENTINFO: "+jsonString);
			byte[] gzipped = DeviceInfo.gzip(jsonString);
			ByteArrayEntity be = new ByteArrayEntity(gzipped);
			
			be.setContentEncoding("UTF-8");
			post.setEntity(be);
			
			post.addHeader("Content-Encoding", "gzip");  
			post.addHeader("Content-Type", "application/x-gzip");  
			HttpResponse response = new DefaultHttpClient().execute(post);
			
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK){
				LogUtil.errord("EVENTINFO:  success");
				succ = true;
			}else{
				LogUtil.errord("EVENTINFO: fail status: "+statusCode);
			}
		} catch(Exception e1){
			LogUtil.errord(e1.toString());
		}
		
		return succ;
	}
	
	private EventReporter(Context context){
		this.context = context;
		prefs = context.getSharedPreferences(eventPrefsName, Context.MODE_PRIVATE);   
		prefsEditor = prefs.edit(); 
	}

	private EventReporter() {
	}
	
	public static synchronized EventReporter getInstance(Context context) {
		if (instance == null){
			instance = new EventReporter(context);
		}
		return instance;
	}
	
	public void setContext(Activity context){
		this.context = context;
	}
	
	/**
	 * enabled is checked only here, before the thread starts; the counter writes below check it
	 * again.
	 */
	public void flushEvents() {
		if (!enabled){
			return;
		}

		new Thread(){
			public void run(){
				EventInfo eventInfo = new EventInfo();
				eventInfo.msgtype=4;
				eventInfo.terminalid= DeviceInfo.getTerminalId(context);
				eventInfo.transseq = getTransseq();
				eventInfo.waresid = getWaresid();

				ArrayList<EventRecord> records=new ArrayList<EventRecord>();
				
				Map<String, String> map=(Map<String, String>) prefs.getAll();
				
				for(String dateLongkey:map.keySet()){
					if(dateLongkey.startsWith(sendTimesKey)){
						continue;
					}
					EventRecord record=new EventRecord();
					record.optime=dateLongkey;
					/* 形式是:操作ID _ (操作额外信息)，如果没有后面部分，则缺省只有第一部分
					   这里在发送前再做重新解析
					 */
					String value=map.get(dateLongkey);
					// Stored as "id_detail". An empty detail leaves "7_", so no eventDetail is set.
					// A detail may itself contain "_".
					String[] items= value.split("_", 2);
					// A value whose part before the first '_' is not a number throws
					// NumberFormatException, uncaught here, ending the thread without a post.
					record.eventId = Integer.parseInt(items[0]);
					if(items.length==2 && items[1].length() > 0){
						// 如果有额外信息，才输出
						record.eventDetail = items[1];
					}
					record.count = 1;
					records.add(record);
				}
				eventInfo.eventnum = records.size();
				eventInfo.eventlist = records;
				
				if(eventInfo.eventnum > 0 && !eventInfo.eventlist.isEmpty()){
					try {
						boolean result = postEvent(eventInfo.getJSONObject());
						if(result){
							onSendSuccess(records);
						}else{
							// A failed post still counts; this thread never changes enabled, so
							// reaching the maximum stops reporting only at the next initEnabled
							// call.
							if (enabled){
								++sendTimes;
								// Save current send times
								prefsEditor.putString(sendTimesKey, "" + sendTimes);
								prefsEditor.commit();
							}
						}
					} catch (JSONException e) {
						LogUtil.errord(e.toString());
					}
				}
			}
		}.start();
	}
	
	/**
	 * Removes the events that were sent (events recorded meanwhile stay for the next flush), then
	 * writes the incremented counter.
	 */
	private void onSendSuccess(ArrayList<EventRecord> sent){
		if (enabled){
			for (EventRecord record : sent) {
				prefsEditor.remove(record.optime);
			}
			prefsEditor.commit();
			
			++sendTimes;
			// Save current send times
			prefsEditor.putString(sendTimesKey, "" + sendTimes);
			prefsEditor.commit();
		}
	}
	
	public void recordEvent(int eventId,String eventDetail) {
		if (enabled){
			// A later event in the same millisecond takes the next free key.
			long time = new Date().getTime();
			while (prefs.contains(time + "")) {
				time++;
			}
			prefsEditor.putString(time+"", eventId+"_"+eventDetail);   
			prefsEditor.commit();  
		}
	}
	
	public void recordEvent(int eventId) {
		recordEvent(eventId, "");
	}
	
	
}
