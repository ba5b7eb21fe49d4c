/*
 * A checked exception that carries only a message.
 */
package com.pelsanex.pay.mobile.message.respones;

/**
 * 应答的JSON无法解析
 */
public class ParseJsonException extends Exception {

	private static final long serialVersionUID = -1746032275130698416L;

	public ParseJsonException(String msg) {
		super(msg);
	}
}
