package tszserver;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Start data: version check, and the city, category and general-content tables read from data files. */
public class StartData {

    /** A table from a tab-separated file (first line: column names) and the time it last changed. */
    public static class Table {
        public final List<Map<String, Object>> rows = new ArrayList<>();
        public final long updated;

        Table(Path file) {
            try {
                List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
                String[] cols = lines.get(0).split("\t");
                for (String line : lines.subList(1, lines.size())) {
                    if (line.isBlank()) continue;
                    String[] v = line.split("\t", -1);
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 0; i < cols.length; i++) {
                        String s = i < v.length ? v[i].replace("\\n", "\n") : "";
                        row.put(cols[i], s.matches("-?[0-9]{1,9}") ? (Object) Long.parseLong(s) : s);
                    }
                    rows.add(row);
                }
                updated = Files.getLastModifiedTime(file).toMillis();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public final Table cities, categories, generalContent;
    /** The newest versionCode offered (tsz.latestVersion) and whether it must be taken (tsz.forceUpdate). */
    public int latestVersion;
    public int forceUpdate = Integer.getInteger("tsz.forceUpdate", 0);
    /** Crash reports the app sent (UPLOAD_EXCEPTION), oldest first. */
    public final List<Map<String, Object>> crashes = new ArrayList<>();
    private final TszServer server;

    StartData(TszServer s) {
        server = s;
        latestVersion = s.latestVersion;
        cities = new Table(s.dataDir.resolve("cities.tsv"));
        categories = new Table(s.dataDir.resolve("categories.tsv"));
        generalContent = new Table(s.dataDir.resolve("general_content.tsv"));
        // CHECK_VERSION_UPDATE
        s.on("WebBusi/mobile/version_info.do", this::version);
        // CITY_LIST, CATEGORIES, GENERAL_CONTENT
        s.on("WebBusi/other/2.1/city_list.do", r -> sync(cities, r));
        s.on("WebBusi/other/2.1/all_categories.do", r -> sync(categories, r));
        s.on("WebBusi/other/2.1/general_content.do", r -> sync(generalContent, r));
        // UPLOAD_EXCEPTION
        s.on("WebBusi/other/2.1/save_app_exception_log.do", r -> {
            String trace = r.str("exceptionContent");
            if (trace == null) throw new TszServer.Fail(100030, "异常内容为空");
            crashes.add(Json.obj("userId", r.l("userId", 0), "model", r.str("model", ""),
                    "appVersion", r.i("appVersion", 0), "exceptionContent", trace));
            return null;
        });
    }

    /** data only when the server holds a newer version than the one the app runs; its APK is served from data/www/tsz.apk. */
    private Object version(Req r) {
        int app = r.i("version", 0);
        if (latestVersion <= app) return null;
        return Json.obj("curVersion", latestVersion,
                "forceUpdate", forceUpdate,
                "title", "发现新版本",
                "content", "新版本 " + latestVersion + " 已发布（当前 " + app + "）",
                "url", server.baseUrl() + "www/tsz.apk");
    }

    /** The rows changed since the app's lastUpdated ("yyyy-MM-dd HH:mm:ss"): all or none, as the file changes whole. */
    private Object sync(Table t, Req r) {
        long since = 0;
        try {
            since = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(r.str("lastUpdated", "1970-01-01 00:00:00")).getTime();
        } catch (ParseException ignore) {
        }
        return Json.obj("dataList", t.updated > since ? t.rows : List.of());
    }

    /** A city row by its id, or null. */
    public Map<String, Object> city(long id) {
        for (Map<String, Object> c : cities.rows) {
            if (((Number) c.get("id")).longValue() == id) return c;
        }
        return null;
    }
}
