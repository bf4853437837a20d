package tszserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Red packets users keep in "my collection": add, cancel, list (with a keyword), delete. */
public class Favourites {

    public static class Fav {
        public final long id, userId, batchId;
        public final String time = RedPackets.now();

        Fav(long id, long userId, long batchId) {
            this.id = id;
            this.userId = userId;
            this.batchId = batchId;
        }
    }

    /** Every user's favourites, oldest first. */
    public final List<Fav> favs = new ArrayList<>();
    private final TszServer server;
    private long nextId = 1;

    Favourites(TszServer s) {
        server = s;
        // REDFAV: keep a red packet
        s.on("WebBusi/personal/2.2/add_user_redfav_info.do", r -> {
            Accounts.User u = r.user();
            long batchId = server.redPackets.packet(r.l("batchId", 0)).id;
            if (find(u.id, batchId) == null) favs.add(new Fav(nextId++, u.id, batchId));
            return null;
        });
        // CANCLE_USER_REDFAV: drop it again by the packet
        s.on("WebBusi/personal/2.2/cancel_user_redfav_info.do", r -> {
            Fav f = find(r.user().id, r.l("batchId", 0));
            if (f == null) throw new TszServer.Fail(100070, "没有收藏这个红包");
            favs.remove(f);
            return null;
        });
        // USER_REDFAV_INFO: newest first; kwd matches the sender's nickname or the brand
        s.on("WebBusi/personal/2.2/user_redfav_info_list.do", this::list);
        // DELETE_COLLECTION_INFO: drop one by its own id
        s.on("WebBusi/personal/2.2/del_user_redfav_info.do", r -> {
            Accounts.User u = r.user();
            long id = r.l("id", 0);
            if (!favs.removeIf(f -> f.id == id && f.userId == u.id)) {
                throw new TszServer.Fail(100071, "收藏不存在");
            }
            return null;
        });
    }

    /** Whether userId keeps batchId (the packet detail's isFav). */
    public boolean isFav(long userId, long batchId) {
        return find(userId, batchId) != null;
    }

    private Fav find(long userId, long batchId) {
        for (Fav f : favs) if (f.userId == userId && f.batchId == batchId) return f;
        return null;
    }

    private Object list(Req r) {
        Accounts.User u = r.user();
        String kwd = r.str("kwd", "").trim();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = favs.size() - 1; i >= 0; i--) {
            Fav f = favs.get(i);
            if (f.userId != u.id) continue;
            RedPackets.Packet p = server.redPackets.packets.get(f.batchId);
            if (p == null) continue;
            Accounts.User sender = server.accounts.users.get(p.senderId);
            String nick = sender == null ? "" : sender.nickName;
            if (!kwd.isEmpty() && !nick.contains(kwd) && !p.brand().contains(kwd)) continue;
            rows.add(Json.obj("id", f.id, "userId", p.senderId, "nickName", nick,
                    "headPic", sender == null ? "" : sender.headPic, "batchId", p.id,
                    "brandContent", p.brand(), "extensionSub", p.content, "extensionUrl", p.extensionUrl,
                    "updateTime", f.time, "picUrl", p.pics.isEmpty() ? "" : p.pics.get(0)));
        }
        return TszServer.page(rows, r, 20);
    }
}
