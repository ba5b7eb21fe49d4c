/*
 * Public mutable holder of a TYPE string and four int counters.
 */
package com.pelsanex.statistics;

public class UsageCounters {
	
	/** 接口类型 */
	public String TYPE;
	public int countA;
	public int countB;
	public int countC;
	public int countD;
	
}
