package cn.ralvitor.ecalendar.tools.notice;

import cn.ralvitor.ecalendar.bean.ExtraEvent;

import java.util.Comparator;

/**
 * This is a raw Comparator. compare casts both arguments to ExtraEvent, so any other element type
 * throws ClassCastException.
 */
public class EventOrderComparator implements Comparator {
	private int targetType = 0;

	@Override
	public int compare(Object oa, Object ob) {
		return compareItems((ExtraEvent) oa, (ExtraEvent) ob);
	}

	public EventOrderComparator(int type) {
		targetType = type;
	}

	/**
	 * Sort order: targetType events first, then not-done before done, then non-negative times
	 * before negative ones. Equal times fall back to sortIndex, then subIndex.
	 */
	public int compareItems(ExtraEvent ea, ExtraEvent eb) {
		int ret = -1;
		if (ea.type == targetType) {
			ret = -1;
		} else if (eb.type == targetType) {
			ret = 1;
		} else {
			if (ea.isDone || eb.isDone) {
				if (ea.isDone && !eb.isDone) {
					ret = 1;
					return ret;
				} else if (eb.isDone && !ea.isDone) {
					ret = -1;
					return ret;
				}
			}
			if ((ea.time < 0 && eb.time >= 0) || (ea.time >= 0 && eb.time < 0)) {
				if (ea.time < 0) {
					ret = 1;
				} else {
					ret = -1;
				}
			} else {// both ea.time and eb.time >=0 or both < 0
				if (ea.time == eb.time) {
					if (ea.sortIndex > eb.sortIndex) {
						ret = 1;
					} else if (ea.sortIndex < eb.sortIndex) {
						ret = -1;
					} else {
						if (ea.subIndex > eb.subIndex) {
							ret = 1;
						} else if (ea.subIndex < eb.subIndex) {
							ret = -1;
						} else {
							ret = 0;
						}
					}
				} else if (ea.time < 0 || eb.time < 0) {
					// Both times are negative here, since mixed signs were handled above. The
					// larger value comes first, so -5 sorts before -10.
					if (ea.time < eb.time) {
						ret = 1;
					} else {
						ret = -1;
					}
				} else {// ea.time and eb.time both >= 0
					if (ea.time < eb.time) {
						ret = -1;
					} else {
						ret = 1;
					}
				}
			}
		}
		return ret;
	}
}
