/*
 * Runs comment delete, report and praise requests on a shared cached thread pool and reports each
 * outcome through a callback. Each method posts one task that calls LifeApiManager, reads the
 * "status" field of the returned JSON and calls the callback on the pool thread, so callers that
 * touch views must switch to the UI thread themselves. One process-wide instance comes from
 * getInstance, and praise lets only one request run at a time across it.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.content.Context;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.net.CommentBean;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class LifeNetHelper {
	
	private static LifeNetHelper instance = null;
	private Executor executor;
	/**
	 * Guarded by this instance's monitor; true while a praise request is running.
	 */
	private boolean busy = false;
	
	private LifeNetHelper(){
		executor = Executors.newCachedThreadPool();
	}
	
	public static LifeNetHelper getInstance(){
		// Synchronizing on the class makes concurrent first calls share one instance.
		synchronized (LifeNetHelper.class) {
			if(instance == null){
				instance = new LifeNetHelper();
			}
		}
		return instance;
	}

	/**
	 * Success means status 1000 only; an empty response, a missing status (read as 0) or an
	 * exception gives false, and a non-null callback is always called.
	 */
	public void delete(final Context context, final int id, final DeleteCallback callback){
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				boolean succeed = false;
				try {
					String result = LifeApiManager.getInstance().deleteComment(context, id+"");
					if(!TextUtils.isEmpty(result)){
						JSONObject obj = new JSONObject(result);
						if(obj.optInt("status", 0) == 1000){
							succeed = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(callback != null){
					callback.onResult(succeed);
				}
			}
		});
	}
	
	public void report(final Context context, final String commentId, final ReportCallback callback){
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				// Stays 0 when the request fails or returns nothing, which falls to the default
				// jubao_failed message.
				int status = 0;
				try {
					String result = LifeApiManager.getInstance().reportComment(context, commentId, 6);
					if(!TextUtils.isEmpty(result)){
						JSONObject obj = new JSONObject(result);
						status = obj.optInt("status", 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				String msg = "";
				switch (status) {
				case 1000:
					msg = context.getString(R.string.jubao_success);
					break;
				case 1005:
					msg = context.getString(R.string.jubao_exist);
					break;
				case 4010:
					msg = context.getString(R.string.jubao_thread_delete);
					break;
				default:
					msg = context.getString(R.string.jubao_failed);
					break;
				}
				if(callback != null){
					callback.onResult(msg);
				}
			}
		});
	}
	
	public void praise(final Context context, final CommentBean comment, final PraiseCallback callback){
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				boolean claimed;
				// Test and set happen under one lock, so only one task claims the flag; a task
				// that finds it taken returns without calling its callback.
				synchronized (LifeNetHelper.this) {
					claimed = !busy;
					busy = true;
				}
				if(claimed){
					// The direction is read from has_praised when the task runs, with 0 meaning
					// add praise, and is passed back so the caller knows which way to update.
					boolean toPraise = comment.has_praised == 0;
					boolean succeed = true;
					try {
						String result = LifeApiManager.getInstance().praiseComment(context, comment.id + "", toPraise);
						if (!TextUtils.isEmpty(result)) {
							JSONObject jsonObject = new JSONObject(result);
							int status = jsonObject.optInt("status", 0);
							switch (status) {
								case 1000:
									succeed = true;
									break;
								default:
									succeed = false;
									break;
							}
						} else {
							succeed = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
						succeed = false;
					}
					if(callback != null){
						callback.onResult(succeed, toPraise);
					}
					// Cleared only after the callback, so the next praise is accepted from then
					// on.
					synchronized (LifeNetHelper.this) {
						busy = false;
					}
				}
			}
		});
	}
	
	public interface PraiseCallback{
		void onResult(boolean succeed, boolean praise);
	}

	public interface ReportCallback{
		void onResult(String tip);
	}
	
	public interface DeleteCallback{
		void onResult(boolean succeed);
	}
	
}
