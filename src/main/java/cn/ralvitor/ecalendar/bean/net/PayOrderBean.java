/*
 * Response for a created order: a payment_info string plus an Order with ids, pay method, amounts,
 * status and timestamps. Data and Order are both created eagerly, so nested reads do not hit null
 * on a fresh bean.
 */
package cn.ralvitor.ecalendar.bean.net;

import cn.ralvitor.ecalendar.common.net.ApiResponse;

public class PayOrderBean extends ApiResponse {
	
	public Data data = new Data();
	
	public static class Data
	{
		public String payment_info = "";
		public Order order = new Order();
	}
	
	public static class Order
	{
		public long order_id;
		public String pay_method = "";
		/**
		 * Amounts are doubles, and a missing value reads as 0.0.
		 */
		public double total_amount;
		public long uid;
		public int status;
		public double pay_amout;
		public long create_time;
		public long update_time;
	}
	
	
}
