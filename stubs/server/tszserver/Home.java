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

/**
 * The home tab: the timed city grab from the platform pool (RedPackets.pool), counters, the hot
 * goods rank, the lottery carousel and the lottery platform.
 */
public class Home {

    /** Length of one grab round after each shoot time. */
    public static final long ROUND_MS = 30 * 60 * 1000;
    /** Grab.channel of a share taken from the platform pool (the share platform code of "App"). */
    public static final int PLATFORM = 8;

    /** Rounds already grabbed: "cityId@roundStart" -> users. */
    private final Map<String, Set<Long>> grabbed = new HashMap<>();
    /** Hot goods rows (TszHotModel fields) with "saleNum"; filled by the shop endpoints. */
    public final List<Map<String, Object>> goods = new ArrayList<>();
    private final TszServer server;

    Home(TszServer s) {
        server = s;
        // USER_HOME_PAGE: unread system messages
        s.on("WebBusi/personal/2.1/my_home_page.do", r -> Json.obj("messageCount", server.sysMessages.unread(r.user().id)));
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
        // GET_SEND_RED_COUNT: shares paid for in all packets sent on the platform
        s.on("WebBusi/redpacket/2.5/get_sendRed_count.do", r -> {
            long n = 0;
            for (RedPackets.Packet p : server.redPackets.packets.values()) if (p.paid) n += p.count;
            return n;
        });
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
        // GET_TOP_LOTTERY_LIST: the ten running lotteries most joined
        s.on("WebBusi/lottery/2.5/get_topLottery_list.do", r -> {
            List<RedPackets.Lottery> running = lotteries(false);
            running.sort((a, b) -> b.partakers.size() - a.partakers.size());
            List<Object> out = new ArrayList<>();
            for (RedPackets.Lottery l : running.subList(0, Math.min(10, running.size()))) {
                out.add(server.sendRed.lotteryJson(l, r.userOrNull()));
            }
            return out;
        });
        // GET_ALL_LOTTERY_LIST: orderType 0 most joined, 1 drawn soonest, 2 newest (running ones), 3 drawn
        s.on("WebBusi/lottery/2.5/get_allLottery_list.do", r -> {
            int order = r.i("orderType", 0);
            List<RedPackets.Lottery> list = lotteries(order == 3);
            if (order == 0) list.sort((a, b) -> b.partakers.size() - a.partakers.size());
            else if (order == 1) list.sort((a, b) -> Long.compare(a.endTime, b.endTime));
            else if (order == 2) list.sort((a, b) -> Long.compare(b.id, a.id));
            else list.sort((a, b) -> Long.compare(b.endTime, a.endTime));
            List<Object> rows = new ArrayList<>();
            for (RedPackets.Lottery l : list) rows.add(server.sendRed.lotteryJson(l, r.userOrNull()));
            return TszServer.page(rows, r, 10);
        });
    }

    static long num(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v instanceof Number n ? n.longValue() : 0;
    }

    /** Lotteries drawn (true) or still running (false), drawing those whose time has come. */
    private List<RedPackets.Lottery> lotteries(boolean drawn) {
        List<RedPackets.Lottery> out = new ArrayList<>();
        for (RedPackets.Lottery l : server.redPackets.lotteries.values()) {
            server.redPackets.drawIfDue(l);
            if (l.drawn == drawn) out.add(l);
        }
        return out;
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

    /** Users who got a share in this city's rounds today. */
    private int grabbersToday(long cityId) {
        long today = at(LocalDate.now(), "00:00:00");
        int n = 0;
        for (Map.Entry<String, Set<Long>> e : grabbed.entrySet()) {
            String[] k = e.getKey().split("@");
            if (Long.parseLong(k[0]) == cityId && Long.parseLong(k[1]) >= today) n += e.getValue().size();
        }
        return n;
    }

    /** countdown: ms to the next round (0 while one is open); longTime: ms left in the open round. */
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
                "redPacketCount", grabbersToday(cityId));
    }

    /**
     * One share from a pool packet of the city, credited to the balance. isGrab: 0 got a share,
     * 1 already got one this round, 2 none left.
     */
    private Object grab(Req r) {
        Accounts.User u = r.user();
        long cityId = r.l("cityId", 0);
        long round = openRound(System.currentTimeMillis());
        if (round < 0) throw new TszServer.Fail(100040, "抢红包还没开始");
        Set<Long> who = grabbed.computeIfAbsent(cityId + "@" + round, k -> new HashSet<>());
        if (who.contains(u.id)) return Json.obj("isGrab", 1);
        for (RedPackets.Packet p : server.redPackets.pool(cityId)) {
            if (p.senderId == u.id) continue;
            RedPackets.Grab g = server.redPackets.grab(p, u.id, PLATFORM);
            if (g == null) continue;
            p.poolCount--;
            p.views++;
            who.add(u.id);
            Accounts.User sender = server.accounts.users.get(p.senderId);
            if (p.leftCount == 0) {
                server.sysMessages.add(p.senderId, "红包已抢完",
                        "你发出的红包「" + p.brandContent + "」已被抢完，共" + p.count + "个", "");
            }
            Map<String, Object> out = new LinkedHashMap<>(GroupGrabs.detail(p));
            out.put("isGrab", 0);
            out.put("redAmount", RedPackets.yuan(g.amount));
            out.put("nickName", sender == null ? "" : sender.nickName);
            out.put("headPic", sender == null ? "" : sender.headPic);
            out.put("extensionPicList", p.pics);
            out.put("isFav", server.favourites.isFav(u.id, p.id) ? 1 : 0);
            return out;
        }
        return Json.obj("isGrab", 2);
    }
}
