package cn.ralvitor.ecalendar.tools.pubnotice.model;

import java.util.ArrayList;

/** The notices a user follows, as DBManager.saveNoticeList replaces them. */
public class PublicNoticeList {
    public ArrayList<PublicNoticeItem> items = new ArrayList<PublicNoticeItem>();
    public ArrayList<PublicNoticeItem> moreItems = new ArrayList<PublicNoticeItem>();
}
