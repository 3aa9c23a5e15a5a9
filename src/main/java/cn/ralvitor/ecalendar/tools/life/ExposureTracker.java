/*
 * Walks a view hierarchy and calls reportView(position, id) on each visible ETADLayout it reaches,
 * and keeps three lazily created static Hashtable maps with Long values for callers to read and
 * clear. The wrapper entry points delegate to the synchronized trackExposure(ViewGroup, int, int),
 * so walks from different threads run one at a time under the class lock. clearAll drops the maps
 * so the next getter builds fresh ones, while clearNamedTimes empties the named map in place.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.view.View;
import android.view.ViewGroup;

import java.util.Hashtable;

public class ExposureTracker {
	private static Hashtable<String, Long> strs;
	private static Hashtable<Integer, Long> ints;
	private static Hashtable<String, Long> nms;

	public static Hashtable<String, Long> getStringTimes(){
		if(strs == null){
			strs = new Hashtable<String, Long>();
		}
		
		return strs;
	}
	
	public static Hashtable<Integer, Long> getIntTimes(){
		if(ints == null){
			ints = new Hashtable<Integer, Long>();
		}
		
		return ints;
	}
	
	public static Hashtable<String, Long> getNamedTimes(){
		if(nms == null){
			nms = new Hashtable<String, Long>();
		}
		
		return nms;
	}
	
	public static void clearAll(){
		if(strs != null){
			strs.clear();
			// After clear and null, a table a caller still holds stays empty and detached; the
			// next getter returns a new one.
			strs = null;
		}
		
		if(ints != null){
			ints.clear();
			ints = null;
		}
		
		if(nms != null){
			nms.clear();
			nms = null;
		}
	}
	
	public static void clearNamedTimes(){
		if(nms != null){
			nms.clear();
		}
	}
	
	public static void checkExposure(ViewGroup parent, int position, int id){
		trackExposure(parent, position, id);
	}

	public static void trackExposure(View view, int position, int id){
		if(view instanceof ViewGroup){
			// The cast selects the ViewGroup overload; a view that is not a ViewGroup is ignored.
			trackExposure((ViewGroup) view, position, id);
		}
	}

	public static void trackVisibleItems(ViewGroup parent, int position, int id){
		trackExposure(parent, position, id);
	}

	public static void reportExposure(ETADLayout layout, int position, int id){
		trackExposure(layout, position, id);
	}

	public synchronized static void trackExposure(ViewGroup parent, int position, int id){
		if(parent == null){
			return;
		}

        try {
            // A visible ETADLayout parent reports itself and its children are not visited; any
            // other parent, including a hidden ETADLayout, has its children scanned, each
            // qualifying child being reported directly or recursed into.
            if (parent.getVisibility() == View.VISIBLE && parent instanceof ETADLayout) {
                ((ETADLayout) parent).reportView(position, id);
            } else {
                int n = parent.getChildCount();
                int i = 0;
                for (; i < n; ++i) {
                    View child = parent.getChildAt(i);

                    if (child.getVisibility() == View.VISIBLE
                            && child instanceof ViewGroup) {
                        // views tagged "none" are skipped
                        if (child.getTag() == null || !(child.getTag() instanceof String) || !((String) child.getTag()).equals("none")) {
                            if (child instanceof ETADLayout) {
                                ((ETADLayout) child).reportView(position, id);
                            } else {
                                trackExposure((ViewGroup) child, position, id);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception ends the rest of the walk, so children after the failing one are not
            // reported.
            e.printStackTrace();
        }
	}

	/** The life circle header's name for trackExposure. */
	public static void reportVisibleItems(ViewGroup parent, int position, int id){
		trackExposure(parent, position, id);
	}
}
