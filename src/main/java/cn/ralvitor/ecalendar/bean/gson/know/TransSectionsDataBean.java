package cn.ralvitor.ecalendar.bean.gson.know;

/**
 * A lesson of a topic: its id and section type.
 */
public class TransSectionsDataBean {
    public long id;
    public int section_type;

    public TransSectionsDataBean() {
    }

    public TransSectionsDataBean(long id, int sectionType) {
        this.id = id;
        this.section_type = sectionType;
    }
}
