/*
 * Stand-in endpoints of the night-talk radio (ApiUrls' wlhx host). Part of the local web
 * stand-in (WebStandIn); the programmes come from stubs/data/night.json, each placed relative to
 * today: days_ago 0 is on air now (started ten minutes ago, ends in fifty), 1, 2... aired on the
 * days before, -1 starts tomorrow (a herald, surplus_start_time counts down to it).
 *
 *  - radiosUrl: data:[radio], newest first. radiosPrefixUrl{id}: data:radio, 4010 for an
 *    unknown id. A radio: {id, audio, author, cover, duration (s), start_time, end_time (ms),
 *    ready_program, author_introduce, issue, ready_topic, surplus_start_time (s), title,
 *    share_link, have_prise, proclamation, play_tips, prises, comment_count, player_count,
 *    post_id, motto, content_model:{radio_id}}.
 *  - wlhxBaseUrl/media/night/{id}.wav: the programme's audio, a short generated tone (Wav).
 */
package cn.ralvitor.standin;

import cn.ralvitor.ecalendar.common.ApiUrls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import static cn.ralvitor.standin.WebStandIn.obj;
import static cn.ralvitor.standin.WebStandIn.ok;
import static cn.ralvitor.standin.WebStandIn.status;
import static cn.ralvitor.standin.WebStandIn.str;

public class NightRoutes implements WebStandIn.Routes {

    /** Seconds of generated audio per programme. */
    public static final int AUDIO_SECONDS = 6;

    private final List<JsonObject> radios = new ArrayList<JsonObject>();

    @Override
    public void register(WebStandIn s) {
        for (JsonElement e : WebStandIn.data("night.json").getAsJsonObject().getAsJsonArray("radios")) {
            radios.add(e.getAsJsonObject());
        }
        s.get(ApiUrls.radiosUrl, new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                long now = System.currentTimeMillis();
                JsonArray list = new JsonArray();
                for (JsonObject radio : radios) {
                    list.add(radio(radio, now));
                }
                return ok(list);
            }
        });
        s.get(ApiUrls.radiosPrefixUrl + "{id}", new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                long id = Long.parseLong(r.pathParam("id"));
                for (JsonObject radio : radios) {
                    if (radio.get("id").getAsLong() == id) {
                        return ok(radio(radio, System.currentTimeMillis()));
                    }
                }
                return status(4010, "no such radio");
            }
        });
        s.get(ApiUrls.wlhxBaseUrl + "/media/night/{name}", new WebStandIn.Handler() {
            public Object handle(WebStandIn.Request r) {
                return new WebStandIn.Reply(200, "audio/wav", Wav.tone(AUDIO_SECONDS, 330));
            }
        });
    }

    private static JsonObject radio(JsonObject seed, long now) {
        long id = seed.get("id").getAsLong();
        int daysAgo = seed.get("days_ago").getAsInt();
        long start = now - 10 * 60 * 1000L - daysAgo * 24L * 3600 * 1000;
        long end = start + 60 * 60 * 1000L;
        String base = ApiUrls.wlhxBaseUrl;
        return obj("id", id, "audio", base + "/media/night/" + id + ".wav",
                "author", str(seed, "author", ""), "cover", base + "/img/night/" + id + ".png",
                "duration", AUDIO_SECONDS, "start_time", start, "end_time", end,
                "ready_program", str(seed, "ready_program", ""),
                "author_introduce", str(seed, "author_introduce", ""), "issue", str(seed, "issue", ""),
                "ready_topic", str(seed, "ready_topic", ""),
                "surplus_start_time", start > now ? (start - now) / 1000 : 0,
                "title", str(seed, "title", ""), "share_link", base + "/share/radio/" + id,
                "have_prise", false, "proclamation", str(seed, "proclamation", ""),
                "play_tips", str(seed, "play_tips", ""), "prises", seed.get("prises").getAsLong(),
                "comment_count", seed.get("comment_count").getAsLong(),
                "player_count", seed.get("player_count").getAsLong(),
                "post_id", seed.get("post_id").getAsLong(), "motto", str(seed, "motto", ""),
                "content_model", obj("radio_id", id));
    }
}
