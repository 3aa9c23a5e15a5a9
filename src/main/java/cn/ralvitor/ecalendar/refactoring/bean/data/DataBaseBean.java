package cn.ralvitor.ecalendar.refactoring.bean.data;

/**
 * Base of the JSON payloads kept in the data column of ecalendarTableData. getDataStr and
 * json2DataBean use the same keys.
 */
public abstract class DataBaseBean {

    /**
     * @return the bean as its JSON string
     */
    public abstract String getDataStr();

    /**
     * Reads the fields from a JSON string; empty or unreadable text leaves them unchanged.
     */
    public abstract void json2DataBean(String jsonStr);
}
