/*
 * Static helpers that find a resource id by name through reflection and guess an image's format,
 * from a file path or a resource id, as one of jpg, png, gif, bmp or tif. The format helpers that
 * open a stream pass it to getStreamType, which matches its first bytes, and then close it
 * themselves. Any failure falls back to jpg.
 */
package cn.ralvitor.eloader.image;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

public class ImageUtils {
	// Looks up a resource id by reflection on the app's R class
	public static int getResourceId(Context context, String resourceName, String imageName) {
		int resId = 0;
		try {
			String context_packageName = context.getPackageName();
			// Builds a nested class name such as "<package>.R$drawable".
			String param = context_packageName + ".R$" + resourceName;
			Class<?> drawable = Class.forName(param);
			Field field = drawable.getField(imageName);
			// For a static field the argument to get is ignored; the value is parsed from its
			// string form, and any failure leaves 0.
			resId = Integer.parseInt(field.get(field.getName()).toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resId;
	}

	public static String getFileType(String imagePath) {
		String type = "jpg";
		FileInputStream is = null;
		try {
			is = new FileInputStream(imagePath);
			type = getStreamType(is);
		} catch (Exception e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return type;
	}

	public static String getResourceType(Context context, int resId) {
		String type = "jpg";
		InputStream is = null;
		try {
			// A known extension on the lower-cased resource name decides the type; otherwise the
			// raw resource's first bytes decide. Any exception, such as an unknown id, leaves
			// "jpg".
			String imageName = context.getResources().getResourceName(resId).toLowerCase();
			if (imageName.endsWith(".gif")) {
				type = "gif";
			} else if (imageName.endsWith(".png")) {
				type = "png";
			} else if (imageName.endsWith(".jpg") || imageName.endsWith(".jpeg")) {
				type = "jpg";
			} else if (imageName.endsWith(".bmp")) {
				type = "bmp";
			} else if (imageName.endsWith(".tif")) {
				type = "tif";
			} else {
				is = context.getResources().openRawResource(resId);
				type = getStreamType(is);
			}
		} catch (Exception e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return type;
	}

	// Detects the image type from the first three bytes of the stream
	private static String getStreamType(InputStream is) {
		String type = "";
		try {
			byte[] b = new byte[3];
			// read may fill fewer than three bytes and the rest stay zero: an empty stream gives
			// "000000", which falls to "jpg".
			is.read(b, 0, b.length);
			type = bytesToHex(b);
		} catch (Exception e) {
		}
		if (type.equals("FFD8FF")) {
			type = "jpg";
		} else if (type.equals("89504E")) {
			type = "png";
		} else if (type.equals("474946")) {
			type = "gif";
		} else if (type.equals("49492A")) {
			type = "tif";
		} else if (type.startsWith("424D")) {
			type = "bmp";
		} else {
			type = "jpg";
		}
		return type;
	}

	private static String bytesToHex(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder();
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			// The mask turns the signed byte into 0..255, so -1 becomes 255 and then "FF"; values
			// below 16 get a leading zero, so 10 becomes "0A".
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v).toUpperCase();
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		return stringBuilder.toString();
	}
}
