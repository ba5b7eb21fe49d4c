package com.pelsanex.mpay.ifmgr;

/**
 * 支付结果回调
 */
public interface IPayResultCallback
{
	/**
	 * @param resultCode SDKApi.PAY_SUCCESS / PAY_FAIL / PAY_HANDLING / PAY_CANCEL
	 * @param signValue 服务端对resultInfo的签名, 用 PayRequest.isLegalSign 校验
	 * @param resultInfo 服务端返回的支付结果
	 */
	void onPayResult(int resultCode, String signValue, String resultInfo);
}
