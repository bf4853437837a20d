package tszserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The game tab: the game catalogue from games.tsv (H5 addresses relative to the server). */
public class Games {

    private final StartData.Table games;

    Games(TszServer s) {
        games = new StartData.Table(s.dataDir.resolve("games.tsv"));
        // GAME_LIST
        s.on("game/login/1.0/gameMenu.do", r -> {
            r.user();
            List<Object> rows = new ArrayList<>();
            for (Map<String, Object> g : games.rows) {
                Map<String, Object> j = new LinkedHashMap<>(g);
                String address = (String) g.get("address");
                if (!address.isEmpty() && !address.startsWith("http")) j.put("address", s.baseUrl() + address);
                rows.add(j);
            }
            return TszServer.page(rows, r, 10);
        });
    }
}
