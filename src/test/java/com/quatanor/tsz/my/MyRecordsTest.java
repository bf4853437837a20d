package com.quatanor.tsz.my;

import com.quatanor.tsz.AppTestBase;

import tszserver.RedPackets;

/** Lottery records, winning records and my collection. */
public class MyRecordsTest extends AppTestBase {

    /** A lottery by owner that the partakers joined, drawn after endsIn ms (negative: already over). */
    static RedPackets.Lottery lottery(String owner, String product, long endsIn, String... partakers) {
        synchronized (server) {
            RedPackets.Lottery l = server.redPackets.createLottery(server.accounts.byPhone(owner).id, 0);
            l.title = product;
            l.content = product + "一台";
            l.winNum = partakers.length;
            l.endTime = System.currentTimeMillis() + endsIn;
            l.lotteryTime = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(l.endTime));
            for (String p : partakers) l.partakers.put(server.accounts.byPhone(p).id, 0L);
            return l;
        }
    }
}
