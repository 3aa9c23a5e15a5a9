/*
 * Holds a card's id, its module id and its LifeItemBean items, with no parsing of its own.
 */
package cn.ralvitor.ecalendar.tools.life.bean;

import java.util.ArrayList;

public class LifeData {
    public int cardId;
    public ArrayList<LifeItemBean> items = new ArrayList<>();
    public int moduleId;

}
