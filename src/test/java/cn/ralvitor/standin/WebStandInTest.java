/*
 * Sends HttpURLConnection requests to the app's own URL constants and parses each answer as a JSON
 * object. Both get and post hand their connection to read, which asserts HTTP 200 and decodes the
 * body as UTF-8. The single test checks three routes in turn: daily cards per date, a client
 * config stored by one POST and read back by uid, and the holiday URL. The holiday version is
 * compared with the server's CoreRoutes. The request log is expected to begin with the test's
 * first plain-http GET.
 */
package cn.ralvitor.standin;

import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.testutil.StandInServerRule;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The web stand-in answers the app's own URLs through the JVM proxy settings: the day page's
 * cards for the requested date, and a per-user client config that is stored and read back.
 */
public class WebStandInTest {

    /**
     * JUnit applies the rule around each test method; the server, its routes and its request log
     * are reached through standIn.server().
     */
    @Rule
    public StandInServerRule standIn = new StandInServerRule();

    @Test
    public void dailyCardsForTheRequestedDateAndConfigRoundTrip() throws Exception {
        // Status 1000 is the success code; the uid is left empty and app_sign is a placeholder.
        JsonObject day = get(ApiUrls.dailyUrl + "date=20250501&uid=&app_sign=x");
        assertEquals(1000, day.get("status").getAsInt());
        JsonObject data = day.getAsJsonObject("data");
        assertEquals("20250501", data.get("date").getAsString());
        JsonArray cards = data.getAsJsonArray("cards");
        JsonObject first = cards.get(0).getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals(9, cards.get(0).getAsJsonObject().get("cardType").getAsInt());
        assertEquals(202505011L, first.get("itemId").getAsLong());
        // 0501 has an extra card in stubs/data/daily.json; the next day has not.
        assertEquals("5月1日：国际劳动节", cards.get(1).getAsJsonObject().getAsJsonArray("items")
                .get(0).getAsJsonObject().get("subtitle").getAsString());
        // This request omits uid and app_sign, and the next day is expected to have exactly one
        // card fewer than the first.
        int nextDayCards = get(ApiUrls.dailyUrl + "date=20250502").getAsJsonObject("data")
                .getAsJsonArray("cards").size();
        assertEquals(cards.size() - 1, nextDayCards);

        // Stored per uid: user 7 gets back what it posted, user 8 does not see it.
        post(ApiUrls.clientConfigSetUrl, "uid=7&acctk=t7&key=huangli&configValue="
                + URLEncoder.encode("{\"name\":\"张三\"}", "UTF-8"));
        // The stored value comes back under its key as a parsed JSON object, not as the encoded
        // string that was sent.
        JsonObject config7 = post(ApiUrls.clientConfigGetUrl, "uid=7&acctk=t7")
                .getAsJsonObject("data").getAsJsonObject("config");
        assertEquals("张三", config7.getAsJsonObject("huangli").get("name").getAsString());
        // Uid 8 sends no access token and gets an empty config object, which shows that configs
        // are kept per uid.
        JsonObject config8 = post(ApiUrls.clientConfigGetUrl, "uid=8")
                .getAsJsonObject("data").getAsJsonObject("config");
        assertEquals(0, config8.size());

        // The https holiday URL of HolidayManager reaches the same server.
        JsonObject holidays = get(CoreRoutes.HOLIDAY_URL + "?date=20250501");
        assertEquals(standIn.server().routes(CoreRoutes.class).holidayVersion(), holidays.get("update").getAsLong());
        assertTrue(holidays.getAsJsonObject("holidays").getAsJsonArray("cn").size() > 0);
        assertTrue(standIn.server().requests().get(0).startsWith("GET http://feed.example/"));
    }

    private static JsonObject get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        return read(c);
    }

    /**
     * setDoOutput must be set before getOutputStream, and the form is written as UTF-8 to match
     * the charset in the header.
     */
    private static JsonObject post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        OutputStream out = c.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        // The body is closed before read() asks for the response code.
        out.close();
        return read(c);
    }

    private static JsonObject read(HttpURLConnection c) throws Exception {
        assertEquals(200, c.getResponseCode());
        InputStream in = c.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // The body is read in 4 KB chunks and decoded only at the end, so multibyte characters
        // split across chunks stay intact.
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        // getAsJsonObject throws IllegalStateException when the body is valid JSON but not an
        // object.
        return JsonParser.parseString(bytes.toString("UTF-8")).getAsJsonObject();
    }
}
