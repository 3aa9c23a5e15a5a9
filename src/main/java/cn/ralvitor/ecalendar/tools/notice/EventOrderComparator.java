package cn.ralvitor.ecalendar.tools.notice;

import cn.ralvitor.ecalendar.bean.ExtraEvent;

import java.util.Comparator;

/**
 * This is a raw Comparator. compare casts both arguments to ExtraEvent, so any other element type
 * throws ClassCastException.
 */
public class EventOrderComparator implements Comparator {
	private int topFestivalId = 0;

	@Override
	public int compare(Object oa, Object ob) {
		return compareItems((ExtraEvent) oa, (ExtraEvent) ob);
	}

	public EventOrderComparator(int id) {
		topFestivalId = id;
	}

	/**
	 * Sort order: the topFestivalId event first, then not-done before done, then non-negative times
	 * before negative ones. Equal times fall back to sortIndex, then subIndex.
	 */
	public int compareItems(ExtraEvent ea, ExtraEvent eb) {
		int ret = -1;
		if (ea.id == topFestivalId && eb.id != topFestivalId) {
			ret = -1;
		} else if (eb.id == topFestivalId && ea.id != topFestivalId) {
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
			if ((ea.daysLeft < 0 && eb.daysLeft >= 0) || (ea.daysLeft >= 0 && eb.daysLeft < 0)) {
				if (ea.daysLeft < 0) {
					ret = 1;
				} else {
					ret = -1;
				}
			} else {// both ea.daysLeft and eb.daysLeft >=0 or both < 0
				if (ea.daysLeft == eb.daysLeft) {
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
				} else if (ea.daysLeft < 0 || eb.daysLeft < 0) {
					// Both times are negative here, since mixed signs were handled above. The
					// larger value comes first, so -5 sorts before -10.
					if (ea.daysLeft < eb.daysLeft) {
						ret = 1;
					} else {
						ret = -1;
					}
				} else {// ea.daysLeft and eb.daysLeft both >= 0
					if (ea.daysLeft < eb.daysLeft) {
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
