/*
 * Parses guide JSON through convert2DataBean and reads back the nested top and pic_content
 * objects, the preload list in the order given, and what empty input leaves behind.
 */
package cn.ralvitor.ecalendar.refactoring.gson.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordGuideNetBeanTest {

    @Test
    public void parsesNestedGuideAndKeepsPreloadOrder() {
        RecordGuideNetBean bean = new RecordGuideNetBean();
        bean.convert2DataBean("{\"layout\":\"card\",\"top\":{\"title\":\"Plan\"},\"pic_content\":{\"item_id\":7,"
                + "\"preload_data\":[{\"title\":\"a\",\"advance\":15},{\"title\":\"b\",\"is_normal\":true}]}}");
        assertEquals("card", bean.guideDataBean.layout);
        assertEquals("Plan", bean.guideDataBean.top.title);
        assertEquals(7, bean.guideDataBean.pic_content.item_id);
        assertEquals(2, bean.guideDataBean.pic_content.preload_data.size());
        assertEquals("b", bean.guideDataBean.pic_content.preload_data.get(1).title);
        // advance arrives as the number 15 and is_normal as the boolean true, yet the bean holds
        // both as strings.
        assertEquals("15", bean.guideDataBean.pic_content.preload_data.get(0).advance);
        assertEquals("true", bean.guideDataBean.pic_content.preload_data.get(1).is_normal);
    }

    @Test
    public void emptyInputLeavesNoBean() {
        RecordGuideNetBean bean = new RecordGuideNetBean();
        // Empty input leaves guideDataBean at null rather than an empty bean, so callers must
        // check it before use.
        bean.convert2DataBean("");
        assertNull(bean.guideDataBean);
    }
}
