package cn.ralvitor.ecalendar.tools.read.model;

import cn.ralvitor.ecalendar.tools.life.CardAdapterItem;

import java.util.ArrayList;

/**
 * The rows of a collect or read-history list (CardAdapterItem holding a LifeItemBean) and whether
 * the server has another page (hasMore 1). The list object is kept and changed in place, because
 * the adapter shares it.
 */
public class ReadDataModel {
    public final ArrayList<CardAdapterItem> items = new ArrayList<>();
    public int hasMore = 0;
}
