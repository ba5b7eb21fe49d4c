/*
 * Serializable result adding a single find_pass_status string to BaseResponse.
 */
package com.baidu.android.pay.model;

import java.io.Serializable;

public class FindPassResult extends BaseResponse implements Serializable {

	private static final long serialVersionUID = -435838417454393708L;

	public String find_pass_status;

}
