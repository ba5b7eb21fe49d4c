/*
 * An empty serializable type whose only member is its fixed serialVersionUID.
 */
package com.pelsanex.pay.mobile.message.respones;

import java.io.Serializable;

/**
 * 计费点列表应答；MyApplication 只保存它，SDK 内没有读取的成员。
 */
public class GetChargeListMsgResponse implements Serializable {

	private static final long serialVersionUID = -6052330964721736812L;
}
