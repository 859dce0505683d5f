package com.brivirio.data;

/**
 * A store purchase, sent to the server by HttpProtocol.setCoinChargeGoogle.
 */
public class GoogleProductData {
	public String strProductId;
	public String strOriginalJson;
	public String strSignature;
	public String strOrderId;
	/** purchase time in ms */
	public long longTime;
}
