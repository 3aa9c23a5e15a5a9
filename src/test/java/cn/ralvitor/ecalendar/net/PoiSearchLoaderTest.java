package cn.ralvitor.ecalendar.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.ralvitor.ecalendar.bean.PoiResult;
import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;

import java.util.Hashtable;

/** T15: the place search around a point lists the nearest city first, then places with their position. */
@RunWith(RobolectricTestRunner.class)
public class PoiSearchLoaderTest {

    @Rule
    public StandInServerRule server = new StandInServerRule();

    @Test
    public void placesAroundAPointComeNearestFirst() throws Exception {
        Hashtable<String, String> params = new Hashtable<>();
        params.put("location", "113.3,23.1");
        PoiResult result = new PoiSearchLoader(RuntimeEnvironment.getApplication()).requestPois(null, ApiUrls.poiAroundUrl, params);
        assertTrue(result.total > 0);
        // the city the point lies in, then its places
        assertEquals("广州", result.items.get(0).name);
        assertEquals("广州市中心", result.items.get(1).name);
        assertEquals(23.13, result.items.get(1).latitude, 0.001);
        assertEquals(113.26, result.items.get(1).longitude, 0.001);
    }
}
