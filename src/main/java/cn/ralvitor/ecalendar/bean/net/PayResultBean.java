/*
 * Response carrying a single pay_status code in a Data object that is created eagerly.
 */
package cn.ralvitor.ecalendar.bean.net;

import cn.ralvitor.ecalendar.common.net.ApiResponse;

public class PayResultBean extends ApiResponse {
	
	public Data data = new Data();
	
	public static class Data
	{
		public int pay_status;
	}
}
