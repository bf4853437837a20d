package tszserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The home tab: timed city grab, counters, hot goods and lottery carousel, system message badge. */
public class Home {

    /** A red packet put into a city's timed-grab pool: its shares are handed out one per user. */
    public static class PoolPacket {
        public long batchId, ownerId, cityId;
        public String brandContent = "", extensionSub = "", extensionUrl = "";
        public final List<String> pics = new ArrayList<>();
        /** Remaining shares in cents. */
        public final List<Long> shares = new ArrayList<>();
        public int adTime = 5;
        public final Set<Long> grabbedBy = new HashSet<>();
    }

    /** Length of one grab round after each shoot time. */
    public static final long ROUND_MS = 30 * 60 * 1000;

    public final List<PoolPacket> pool = new ArrayList<>();
    /** Rounds already grabbed: "cityId@roundStart" -> users. */
    private final Map<String, Set<Long>> grabbed = new HashMap<>();
    /** Hot goods rows (TszHotModel fields) with "saleNum"; filled by the shop endpoints. */
    public final List<Map<String, Object>> goods = new ArrayList<>();
    /** Lottery rows (DrawRedPacketModel fields) with "endTime" (ms) and "partakeNum". */
    public final List<Map<String, Object>> lotteries = new ArrayList<>();
    /** System messages per user (SystemMsgModel fields, "isOpen" 1 once read). */
    public final Map<Long, List<Map<String, Object>>> sysMessages = new LinkedHashMap<>();
    /** Red packets sent on the platform so far. */
    public long redPacketsSent;
    private final TszServer server;

    Home(TszServer s) {
        server = s;
        // USER_HOME_PAGE: unread system messages
        s.on("WebBusi/personal/2.1/my_home_page.do", r -> {
            Accounts.User u = r.user();
            int unread = 0;
            for (Map<String, Object> m : sysMessages.getOrDefault(u.id, List.of())) {
                if (!Integer.valueOf(1).equals(m.get("isOpen"))) unread++;
            }
            return Json.obj("messageCount", unread);
        });
        // USER_GROUP_STATISTICS_INFO, JUST_GET_GROUP_ID_REQUEST: the user's own group and its size
        s.on("WebBusi/redGroupSta/2.2/user_group_statistics_info.do", r -> {
            Accounts.User u = r.user();
            long groupId = 0;
            int groups = 0, members = 0;
            for (Groups.Group g : server.groups.groups.values()) {
                if (g.ownerId != u.id) continue;
                if (groupId == 0) groupId = g.id;
                groups++;
                members += g.members.size();
            }
            return Json.obj("groupId", groupId, "groupCount", groups, "memberCount", members);
        });
        // GET_SEND_RED_COUNT
        s.on("WebBusi/redpacket/2.5/get_sendRed_count.do", r -> redPacketsSent);
        // FIGHT_RED_COUNTDOWN
        s.on("WebBusi/redpacket/2.1/grab_red_countdown.do", this::countdown);
        // FIGHT_OR_GET_PACKET
        s.on("WebBusi/newRedpacket/2.2/app_rob_radPacket_info.do", this::grab);
        // GET_EXPLOSIONTOP_LIST: best seller as champion, then the next nine
        s.on("WebBusi/explosionInfo/2.5/get_explosionTop_list.do", r -> {
            List<Map<String, Object>> sorted = new ArrayList<>(goods);
            sorted.removeIf(g -> !Integer.valueOf(0).equals(g.get("status")));
            sorted.sort((a, b) -> Long.compare(num(b, "saleNum"), num(a, "saleNum")));
            Object champion = sorted.isEmpty() ? Json.obj() : sorted.get(0);
            List<Object> rest = new ArrayList<>(sorted.subList(Math.min(1, sorted.size()), Math.min(10, sorted.size())));
            return Json.obj("variableMap", Json.obj("explosionChampion", champion), "dataList", rest);
        });
        // GET_TOP_LOTTERY_LIST: running lotteries, most joined first, with the time left
        s.on("WebBusi/lottery/2.5/get_topLottery_list.do", r -> {
            long now = System.currentTimeMillis();
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> l : lotteries) {
                if (num(l, "endTime") <= now) continue;
                Map<String, Object> j = new LinkedHashMap<>(l);
                j.put("overTime", num(l, "endTime") - now);
                out.add(j);
            }
            out.sort((a, b) -> Long.compare(num(b, "partakeNum"), num(a, "partakeNum")));
            return out.subList(0, Math.min(5, out.size()));
        });
    }

    static long num(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v instanceof Number n ? n.longValue() : 0;
    }

    /** Today's grab start times: setting tsz.shootTimes, "HH:mm:ss" comma separated. */
    static List<String> shootTimes() {
        return List.of(System.getProperty("tsz.shootTimes", "10:00:00,14:00:00,20:00:00").split(","));
    }

    /** Start (ms) of the round open now, or -1. */
    private static long openRound(long now) {
        for (String t : shootTimes()) {
            long start = at(LocalDate.now(), t);
            if (now >= start && now < start + ROUND_MS) return start;
        }
        return -1;
    }

    private static long at(LocalDate day, String time) {
        return LocalDateTime.of(day, LocalTime.parse(time)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private int left(long cityId) {
        int n = 0;
        for (PoolPacket p : pool) if (p.cityId == cityId) n += p.shares.size();
        return n;
    }

    private Object countdown(Req r) {
        long now = System.currentTimeMillis();
        long cityId = r.l("cityId", 0);
        long round = openRound(now);
        long countdown = 0, longTime = 0;
        if (round >= 0) {
            longTime = (round + ROUND_MS - now) / 1000 * 1000;
        } else {
            long next = Long.MAX_VALUE;
            for (String t : shootTimes()) {
                long start = at(LocalDate.now(), t);
                if (start <= now) start = at(LocalDate.now().plusDays(1), t);
                next = Math.min(next, start);
            }
            countdown = ((next - now) + 999) / 1000 * 1000;
        }
        return Json.obj("countdown", countdown, "longTime", longTime, "shootTimes", shootTimes(),
                "redPacketCount", left(cityId));
    }

    /** isGrab: 0 got a share (credited to the balance), 1 already grabbed this round, 2 none left. */
    private Object grab(Req r) {
        Accounts.User u = r.user();
        long cityId = r.l("cityId", 0);
        long round = openRound(System.currentTimeMillis());
        if (round < 0) throw new TszServer.Fail(100040, "抢红包还没开始");
        Set<Long> who = grabbed.computeIfAbsent(cityId + "@" + round, k -> new HashSet<>());
        if (who.contains(u.id)) return Json.obj("isGrab", 1);
        for (PoolPacket p : pool) {
            if (p.cityId != cityId || p.shares.isEmpty() || p.grabbedBy.contains(u.id)) continue;
            long cents = p.shares.remove(0);
            p.grabbedBy.add(u.id);
            who.add(u.id);
            u.balance += cents;
            Accounts.User owner = server.accounts.users.get(p.ownerId);
            return Json.obj("isGrab", 0, "batchId", p.batchId, "redAmount", cents / 100.0,
                    "nickName", owner == null ? "" : owner.nickName, "headPic", owner == null ? "" : owner.headPic,
                    "brandContent", p.brandContent, "extensionSub", p.extensionSub, "extensionUrl", p.extensionUrl,
                    "extensionPicList", p.pics, "adTime", p.adTime);
        }
        return Json.obj("isGrab", 2);
    }
}
