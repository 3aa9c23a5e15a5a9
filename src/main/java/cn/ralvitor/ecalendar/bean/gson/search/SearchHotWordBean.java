/*
 * A type that declares no fields or methods of its own.
 */
package cn.ralvitor.ecalendar.bean.gson.search;

public class SearchHotWordBean {
}
