/*
 * Stand-in endpoints of the settings part (web stand-in, see WebStandIn): the online skins list
 * (ApiUrls.skinsUrl) and each skin's zip package, the app's version check
 * (UpdateChecker.UPDATE_URL) and its package, the cover stories (ApiUrls.coverStoryUrl) and the
 * interest tags (ApiUrls.cusTagsUrl: GET lists them with the caller's chosen ones marked
 * "selected", POST "tags"=ids saves the caller's choice).
 * Seeded from stubs/data/settings.json. Each skin package is a real zip built at start with the
 * skin's pictures (solid PNGs in the skin's colour); the list's "size" is that zip's length.
 */
package cn.ralvitor.standin;

import cn.ralvitor.ecalendar.common.ApiUrls;
import cn.ralvitor.ecalendar.update.UpdateChecker;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static cn.ralvitor.standin.WebStandIn.ok;
import static cn.ralvitor.standin.WebStandIn.status;

/**
 * Answers the settings endpoints from settings.json and a fixed byte string, so the update
 * download is always the same few bytes for every version and request.
 */
public class SettingsRoutes implements WebStandIn.Routes {
    public static final String SKIN_PACKAGE_URL = ApiUrls.skinsUrl + "/{id}/package.zip";
    public static final String UPDATE_PACKAGE_URL = UpdateChecker.UPDATE_URL + "/package.apk";
    private static final byte[] APK_BYTES = "stand-in package".getBytes(WebStandIn.UTF_8);

    private JsonObject data;
    private final Map<String, byte[]> skinPackages = new HashMap<String, byte[]>();
    private final List<JsonObject> skins = new ArrayList<JsonObject>();

    @Override
    public void register(WebStandIn server) {
        data = WebStandIn.data("settings.json").getAsJsonObject();
        for (int i = 0; i < data.getAsJsonArray("skins").size(); i++) {
            JsonObject skin = data.getAsJsonArray("skins").get(i).getAsJsonObject();
            String id = skin.get("id").getAsString();
            byte[] zip = skinZip(id);
            skinPackages.put(id, zip);
            skin.addProperty("preview", CoreRoutes.STATIC_IMAGE_URL + "skin_preview_" + id + ".png");
            skin.addProperty("url", SKIN_PACKAGE_URL.replace("{id}", id));
            skin.addProperty("size", zip.length);
            skins.add(skin);
        }
        server.get(ApiUrls.skinsUrl, new WebStandIn.Handler() {
            @Override
            public Object handle(WebStandIn.Request request) {
                JsonObject reply = new JsonObject();
                JsonArray list = new JsonArray();
                for (JsonObject skin : skins) {
                    list.add(WebStandIn.copy(skin));
                }
                reply.add("skins", list);
                return ok(reply);
            }
        });
        server.get(SKIN_PACKAGE_URL, new WebStandIn.Handler() {
            @Override
            public Object handle(WebStandIn.Request request) {
                byte[] zip = skinPackages.get(request.pathParam("id"));
                if (zip == null) {
                    return new WebStandIn.Reply(404, "application/json", status(404, "no such skin").toString());
                }
                return new WebStandIn.Reply(200, "application/zip", zip);
            }
        });
        server.any(UpdateChecker.UPDATE_URL, new WebStandIn.Handler() {
            @Override
            public Object handle(WebStandIn.Request request) {
                JsonObject latest = WebStandIn.copy(data.getAsJsonObject("latestVersion"));
                latest.addProperty("url", UPDATE_PACKAGE_URL);
                latest.addProperty("size", APK_BYTES.length);
                return ok(latest);
            }
        });
        server.get(UPDATE_PACKAGE_URL, new WebStandIn.Handler() {
            @Override
            public Object handle(WebStandIn.Request request) {
                return new WebStandIn.Reply(200, "application/vnd.android.package-archive", APK_BYTES);
            }
        });
        server.any(ApiUrls.coverStoryUrl, new WebStandIn.Handler() {
            @Override
            public Object handle(WebStandIn.Request request) {
                JsonArray all = data.getAsJsonArray("coverStories");
                List<JsonObject> items = new ArrayList<JsonObject>();
                for (int i = 0; i < all.size(); i++) {
                    items.add(all.get(i).getAsJsonObject());
                }
                WebStandIn.Page<JsonObject> page = WebStandIn.Page.of(items, request.intParam("page", 1),
                        request.intParam("size", 20));
                JsonObject reply = new JsonObject();
                reply.add("list", WebStandIn.array(page.items));
                reply.addProperty("hasMore", page.hasMore);
                return ok(reply);
            }
        });
        server.get(ApiUrls.cusTagsUrl, new WebStandIn.Handler() {
            @Override
            public Object handle(WebStandIn.Request request) {
                JsonObject tags = WebStandIn.copy(data.getAsJsonObject("tags"));
                JsonObject mine = request.user().object("tags");
                for (String group : new String[]{"properties", "likes"}) {
                    JsonArray list = tags.getAsJsonArray(group);
                    for (int i = 0; i < list.size(); i++) {
                        JsonObject tag = list.get(i).getAsJsonObject();
                        tag.addProperty("selected", mine.has(tag.get("id").getAsString()));
                    }
                }
                return ok(tags);
            }
        });
        server.post(ApiUrls.cusTagsUrl, new WebStandIn.Handler() {
            @Override
            public Object handle(WebStandIn.Request request) {
                String ids = request.param("tags", "");
                if (ids.length() == 0) {
                    return status(1001, "no tags");
                }
                JsonObject mine = request.user().object("tags");
                synchronized (mine) {
                    for (String key : new ArrayList<String>(mine.keySet())) {
                        mine.remove(key);
                    }
                    for (String id : ids.split(",")) {
                        mine.addProperty(id.trim(), true);
                    }
                }
                return status(1000, "ok");
            }
        });
    }

    /** The skin's pictures as the app reads them from the skin folder. */
    private static byte[] skinZip(String id) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            String[] names = {"skin_img_calendar_bg.jpg", "skin_img_titlebar_bg.jpg", "skin_img_avatar_bg.jpg"};
            for (String name : names) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(CoreRoutes.solidPng("skin_" + id + "_" + name));
                zip.closeEntry();
            }
            zip.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
