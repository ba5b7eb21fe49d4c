package com.pelsanex.statistics;

/**
 * One stored event of an EventInfo batch.
 */
public class EventRecord {

	public String optime;// 操作时间 (记录时的毫秒时间)
	public int eventId;// 操作ID
	public String eventDetail;// 操作额外信息, 可为空
	public int count;
}
