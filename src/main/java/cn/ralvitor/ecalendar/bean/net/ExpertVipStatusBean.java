/*
 * Response holding a user's vip and expert status codes plus vip start and expiry timestamps, in a
 * Data object that is created eagerly.
 */
package cn.ralvitor.ecalendar.bean.net;

import cn.ralvitor.ecalendar.common.net.ApiResponse;

public class ExpertVipStatusBean extends ApiResponse {

	public Data data = new Data();

	public static class Data
	{
		public String uid = "";
		public int vip_status;
		public int expert_status;
		public long vip_expire_date;
		public long vip_start_date;
	}

}
