/*
 * Response carrying a single has_collect flag in a Data object that is created eagerly.
 */
package cn.ralvitor.ecalendar.bean.net;

import cn.ralvitor.ecalendar.common.net.ApiResponse;

public class NovelCollectStatusBean extends ApiResponse {
	
	public Data data = new Data();
	
	public static class Data
	{
		public int has_collect;
	}
}
