package tszserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** System messages the server leaves for a user (SystemMsgModel fields): list, delete, the unread count. */
public class SysMessages {

    public static class Msg {
        public final long id, userId;
        public final String title, contact, link, createTime = RedPackets.now();
        /** Listed to the user at least once. */
        public boolean open;

        Msg(long id, long userId, String title, String contact, String link) {
            this.id = id;
            this.userId = userId;
            this.title = title;
            this.contact = contact;
            this.link = link;
        }
    }

    /** Every user's messages, oldest first. */
    public final List<Msg> msgs = new ArrayList<>();
    private long nextId = 1;

    SysMessages(TszServer s) {
        // SYSTEM_MESSAGE: newest first; a page shows each row as it was, then counts it as read
        s.on("WebBusi/business/2.1/getSysMessages.do", r -> {
            Accounts.User u = r.user();
            List<Msg> mine = new ArrayList<>();
            for (int i = msgs.size() - 1; i >= 0; i--) if (msgs.get(i).userId == u.id) mine.add(msgs.get(i));
            List<Object> rows = new ArrayList<>();
            for (Msg m : mine) {
                rows.add(Json.obj("id", m.id, "title", m.title, "contact", m.contact, "createTime", m.createTime,
                        "isOpen", m.open ? 1 : 0, "link", m.link));
            }
            Map<String, Object> page = TszServer.page(rows, r, 20);
            for (Object row : (List<?>) page.get("dataList")) {
                long id = ((Number) ((Map<?, ?>) row).get("id")).longValue();
                for (Msg m : mine) if (m.id == id) m.open = true;
            }
            return page;
        });
        // DELETE_SYSTEM_MESSAGE
        s.on("WebBusi/business/2.1/delSysMessages.do", r -> {
            Accounts.User u = r.user();
            long id = r.l("messageId", 0);
            if (!msgs.removeIf(m -> m.id == id && m.userId == u.id)) throw new TszServer.Fail(100100, "消息不存在");
            return null;
        });
    }

    /** Leaves a message for userId. */
    public Msg add(long userId, String title, String contact, String link) {
        Msg m = new Msg(nextId++, userId, title, contact, link);
        msgs.add(m);
        return m;
    }

    public int unread(long userId) {
        int n = 0;
        for (Msg m : msgs) if (m.userId == userId && !m.open) n++;
        return n;
    }
}
