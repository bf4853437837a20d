package tszserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The My tab's lottery records: lotteries a user joined (status 0 running, 1 drawn) and won (2),
 * records a user deleted from the list, complaints about a prize, and unseen wins (the red dot).
 */
public class LotteryRecords {

    public record Complaint(long userId, long lotteryId, String text, String time) {
    }

    /** userId -> lottery ids deleted from that user's records. */
    private final Map<Long, Set<Long>> hidden = new HashMap<>();
    /** userId -> won lottery ids already listed to that user. */
    private final Map<Long, Set<Long>> seenWins = new HashMap<>();
    public final List<Complaint> complaints = new ArrayList<>();
    private final TszServer server;

    LotteryRecords(TszServer s) {
        server = s;
        // GET_MYLOTTERY_LIST{status, startIndex}
        s.on("WebBusi/myLottery/2.5/get_myLottery_list.do", this::list);
        // DEL_MYLOTTERY{lotteryId}: only a drawn lottery leaves the records
        s.on("WebBusi/myLottery/2.5/del_myLottery.do", r -> {
            Accounts.User u = r.user();
            RedPackets.Lottery l = joined(u, r.l("lotteryId", 0));
            if (!l.drawn) throw new TszServer.Fail(100081, "抽奖还未开奖");
            hidden.computeIfAbsent(u.id, k -> new HashSet<>()).add(l.id);
            return null;
        });
        // USER_COMPLAIN_LOTTERY{lotteryId, complainSub}: a winner complains about the prize
        s.on("WebBusi/myLottery/2.5/user_complain_lottery.do", r -> {
            Accounts.User u = r.user();
            RedPackets.Lottery l = joined(u, r.l("lotteryId", 0));
            String text = r.str("complainSub", "").trim();
            if (!l.winners.contains(u.id)) throw new TszServer.Fail(100082, "只有中奖者可以投诉");
            if (text.isEmpty()) throw new TszServer.Fail(100083, "投诉内容不能为空");
            complaints.add(new Complaint(u.id, l.id, text, RedPackets.now()));
            return null;
        });
    }

    /** Wins of u not yet seen in the winning records. */
    public int unseenWins(Accounts.User u) {
        int n = 0;
        for (RedPackets.Lottery l : server.redPackets.lotteries.values()) {
            server.redPackets.drawIfDue(l);
            if (l.winners.contains(u.id) && !seenWins.getOrDefault(u.id, Set.of()).contains(l.id)) n++;
        }
        return n;
    }

    private RedPackets.Lottery joined(Accounts.User u, long id) {
        RedPackets.Lottery l = server.redPackets.lottery(id);
        if (!l.partakers.containsKey(u.id) || hidden.getOrDefault(u.id, Set.of()).contains(id)) {
            throw new TszServer.Fail(100080, "没有这条抽奖记录");
        }
        server.redPackets.drawIfDue(l);
        return l;
    }

    private Object list(Req r) {
        Accounts.User u = r.user();
        int status = r.i("status", 0);
        List<Map<String, Object>> rows = new ArrayList<>();
        List<RedPackets.Lottery> all = new ArrayList<>(server.redPackets.lotteries.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            RedPackets.Lottery l = all.get(i);
            if (!l.partakers.containsKey(u.id) || hidden.getOrDefault(u.id, Set.of()).contains(l.id)) continue;
            server.redPackets.drawIfDue(l);
            boolean won = l.winners.contains(u.id);
            if (status == 0 ? l.drawn : status == 1 ? !l.drawn : !won) continue;
            if (status == 2) seenWins.computeIfAbsent(u.id, k -> new HashSet<>()).add(l.id);
            // as the lottery screens read it, plus whether this user won and who to contact about it
            Map<String, Object> row = server.sendRed.lotteryJson(l, u);
            Accounts.User owner = server.accounts.users.get(l.ownerId);
            row.put("isLottery", won ? 1 : 0);
            row.put("groupUserId", l.ownerId);
            row.put("groupNickname", owner.nickName);
            row.put("groupUserPic", owner.headPic);
            rows.add(row);
        }
        return TszServer.page(rows, r, 20);
    }
}
