/*
 * Copies two bundled raw images to files on external storage for sharing, and does nothing when
 * storage is not mounted. The icon is copied only when its file is missing, while the share
 * thumbnail is rewritten on every call.
 */
package cn.ralvitor.ecalendar.manager;

import android.content.Context;
import android.os.Environment;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ShareImageManager {
	
	 /**检测SDCard是否存在**/
    public static boolean hasSdCard() { return isExternalStorageMounted(); }

    public static boolean isExternalStorageMounted(){
    	return Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
    }
    
    /**拷贝分享图标**/
    public static void copyShareIcon(Context context) throws Exception{
    	File file = new File(AppConfig.shareIconPath);
    	// An existing file is kept, so a changed resource will not replace an icon already copied.
    	if(isExternalStorageMounted() && !file.exists()){
    		InputStream inStream = context.getResources().openRawResource(R.raw.icon_share);
    		try {
            FileOutputStream fileOutput = new FileOutputStream(file);
    		boolean copied = false;
    		try {
    		byte buffer[] = new byte[8192];
    		int count = 0;
    		// read returns -1 at end of stream, which ends the loop.
    		while ((count = inStream.read(buffer)) > 0) {
    			fileOutput.write(buffer, 0, count);
    		}
    		copied = true;
    		} finally {
    			try {
    				fileOutput.close();
    			} finally {
    				// If the copy fails, the partial file is deleted so the exists check does not
    				// keep a truncated icon on later calls.
    				if (!copied) {
    					file.delete();
    				}
    			}
    		}
    		} finally {
    		inStream.close();
    		}
    	}
    }
	
	/**拷贝分享图，已存在时覆盖**/
    public static void createShareThumb(Context context) throws Exception{
    	// Unlike copyShareIcon, this method does not check whether the file exists, so it
    	// overwrites any earlier thumbnail.
    	File file = new File(AppConfig.pyqSharePath);
    	if(isExternalStorageMounted()){
    		InputStream inStream = context.getResources().openRawResource(R.raw.img_share_pyq);
    		try {
            FileOutputStream fileOutput = new FileOutputStream(file);
    		try {
    		byte buffer[] = new byte[8192];
    		int count = 0;
    		while ((count = inStream.read(buffer)) > 0) {
    			fileOutput.write(buffer, 0, count);
    		}
    		} finally {
    		// No partial-file cleanup is done here, because the next call overwrites the file
    		// anyway.
    		fileOutput.close();
    		}
    		} finally {
    		inStream.close();
    		}
    	}
    }

}
