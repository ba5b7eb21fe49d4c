package com.pelsanex.statistics;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common part of the statistics messages (AppInfo, TransInfo, EventInfo): message type, terminal
 * and charge point. Each message builds its own upload payload.
 */
public abstract class BaseInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public int msgtype;// 消息类型
	public String terminalid;// 终端ID
	public String waresid;// 计费点ID

	public abstract JSONObject getJSONObject() throws JSONException;
}
