/*
 * Turns a batch of EventRecords into the upload JSON. msgtype, eventnum and eventlist are always
 * written, while terminalid, transseq, waresid and each eventdetail are left out when null or
 * empty.
 */
package com.pelsanex.statistics;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The batch of stored events that EventReporter.flushEvents posts (msgtype 4).
 */
public class EventInfo extends BaseInfo {

	private static final long serialVersionUID = 1L;

	public String transseq;// 交易流水号
	public int eventnum;
	public ArrayList<EventRecord> eventlist;

	@Override
	public JSONObject getJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("msgtype", msgtype);
		if (!TextUtils.isEmpty(terminalid)) {
			json.put("terminalid", terminalid);
		}
		if (!TextUtils.isEmpty(transseq)) {
			json.put("transseq", transseq);
		}
		if (!TextUtils.isEmpty(waresid)) {
			json.put("waresid", waresid);
		}
		// eventnum is written as set and is not counted from eventlist, so the caller must keep
		// the two in step.
		json.put("eventnum", eventnum);
		JSONArray list = new JSONArray();
		// A null list is sent as an empty array.
		if (eventlist != null) {
			for (EventRecord record : eventlist) {
				JSONObject item = new JSONObject();
				item.put("optime", record.optime);
				item.put("eventid", record.eventId);
				if (!TextUtils.isEmpty(record.eventDetail)) {
					item.put("eventdetail", record.eventDetail);
				}
				item.put("count", record.count);
				list.put(item);
			}
		}
		json.put("eventlist", list);
		return json;
	}
}
