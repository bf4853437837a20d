package tszserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The wallet: the ledger behind the account details (every balance movement), withdrawals, bank
 * cards, recharges (WeChat orders, never paid by the stand-in), payments to groups, and group
 * accounts with their transfers. Money in cents; balances in Accounts.User.balance.
 * Other areas moving a user's money call debit/credit (or record, when they moved it themselves).
 */
public class Wallet {

    /** moneyType codes as AccountDetailAdapter shows them. */
    public static final int WITHDRAW = 9, RED_REFUND = 26, PRIVATE_RED = 27, QR_TOP_UP = 33, BUY_GOODS = 30, GOODS_REFUND = 31,
            TO_GROUP = 36, FROM_GROUP = 37, GOODS_INCOME = 38, PAY_SHOP = 40, GOT_PAID = 41,
            TRANSFER_OUT = 59, TRANSFER_BACK = 60, TRANSFER_IN = 61, GROUP_ACCOUNT = 64, RECHARGE = 75,
            GROUP_OUT = 89;
    /** Types that count as earnings (the wallet's accumulated income). */
    private static final List<Integer> EARNINGS = List.of(18, 39, 45, 58, 77, 78, 82, 83, 85, GOODS_INCOME, GOT_PAID);
    /** Pay results as the pay screens read data.code: 0 paid, 4 wrong password (show msg, ask again). */
    public static final int PAID = 0, WRONG_PWD = 4;
    public static final String[] BANKS = {"中国工商银行", "中国农业银行", "中国银行", "中国建设银行", "交通银行", "招商银行"};

    /** One line of the account details. */
    public static class Entry {
        public final long id, cents;
        public final int moneyType;
        /** The other side (user), or 0. */
        public final long otherId;
        public final String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        /** Withdrawals: 0 applied for. */
        public int withdrawStatus;

        Entry(long id, long cents, int moneyType, long otherId) {
            this.id = id;
            this.cents = cents;
            this.moneyType = moneyType;
            this.otherId = otherId;
        }
    }

    public static class Card {
        public final long id, userId;
        public int bankId, isDefault;
        public String cardNum, name;

        Card(long id, long userId) {
            this.id = id;
            this.userId = userId;
        }
    }

    /** A WeChat recharge order (personal, or into groupId); it stays unpaid. */
    public static class PreOrder {
        public final long id, userId, cents, groupId;
        public final String verifCode;
        public boolean paid;

        PreOrder(long id, long userId, long cents, long groupId, String verifCode) {
            this.id = id;
            this.userId = userId;
            this.cents = cents;
            this.groupId = groupId;
            this.verifCode = verifCode;
        }
    }

    /** userId -> entries, oldest first. */
    public final Map<Long, List<Entry>> ledger = new LinkedHashMap<>();
    /** groupId -> the group account's entries, oldest first. */
    public final Map<Long, List<Entry>> groupLedger = new LinkedHashMap<>();
    /** groupId -> group account balance in cents. */
    public final Map<Long, Long> groupBalance = new LinkedHashMap<>();
    public final Map<Long, Card> cards = new LinkedHashMap<>();
    public final Map<Long, PreOrder> preOrders = new LinkedHashMap<>();
    /** payer -> the group last paid (GET_LAST_PAY_ACCOUNT). */
    private final Map<Long, Long> lastPaid = new LinkedHashMap<>();
    private long nextEntry = 1, nextCard = 1, nextOrder = 9001;
    private final TszServer server;

    Wallet(TszServer s) {
        server = s;
        // MYWALLET
        s.on("WebBusi/personal/2.1/user_redpacket_page.do", r -> {
            Accounts.User u = r.user();
            long earned = 0;
            for (Entry e : entries(u.id)) if (EARNINGS.contains(e.moneyType)) earned += e.cents;
            return Json.obj("headPic", u.headPic, "nickName", u.nickName, "purse", yuan(u.balance),
                    "commissionWithdraw", 0, "commissionCount", yuan(earned), "tszCardAmount", 0,
                    "gameAmount", 0, "feeRate", 0);
        });
        // USER_RESIDUE: what can be withdrawn
        s.on("WebBusi/personal/2.1/user_residue.do", r -> Json.obj("userResidue", yuan(r.user().balance),
                "experienceAmount", 0));
        // USER_INFO
        s.on("WebBusi/personal/2.1/my_status.do", r -> {
            Accounts.User u = r.user();
            return Json.obj("hasSetSecurityPwd", u.payPwd == null ? 0 : 1, "isSecurityPwd", u.payPwd == null ? 0 : 1);
        });
        // Immediate_Withdrawal: the account details, personal or (groupId) of an owned group account
        s.on("WebBusi/redpacket/2.1/account_detail.do", this::details);
        // WITHDRAW: to one of the user's cards, with payment password and SMS code (type 2)
        s.on("WebBusi/personal/2.1/withdraw.do", this::withdraw);
        // BACK_CARD: the user's cards, default first
        s.on("WebBusi/personal/2.1/my_bankcard.do", r -> {
            Accounts.User u = r.user();
            List<Object> rows = new ArrayList<>();
            for (Card c : cardsOf(u.id)) rows.add(json(c));
            return Json.obj("dataList", rows);
        });
        // BANKCARD_LIST: banks to choose from
        s.on("WebBusi/other/2.1/get_bank_info.do", r -> {
            List<Object> rows = new ArrayList<>();
            for (int i = 0; i < BANKS.length; i++) rows.add(Json.obj("id", i + 1, "bankName", BANKS[i]));
            return Json.obj("dataList", rows);
        });
        // ADDBANKCARD: add, or with bankcardId edit (also how a card is made the default)
        s.on("WebBusi/personal/2.1/add_withdraw_bankcard.do", this::saveCard);
        // DEL_BANKCARD
        s.on("WebBusi/personal/2.1/del_withdraw_bankcard.do", r -> {
            Card c = card(r.user(), r.l("bankcardId", 0));
            cards.remove(c.id);
            List<Card> left = cardsOf(c.userId);
            if (c.isDefault == 1 && !left.isEmpty()) left.get(0).isDefault = 1;
            return null;
        });
        // GET_ACCOUNT_PRE_ORDER: a WeChat order to recharge the balance
        s.on("payment/order/1.0/accountPreOrder.do", r -> {
            Accounts.User u = r.user();
            PreOrder o = preOrder(u, amount(r), 0);
            return Json.obj("orderId", o.id, "orderVerifCode", o.verifCode, "partnerId", "stand-in",
                    "prepayId", "wx" + o.id);
        });
        // ACCOUNT_ORDER_RETURN: the app reports a WeChat order paid; only a paid order counts
        s.on("payment/order/1.0/accountOrderReturn.do", r -> {
            Accounts.User u = r.user();
            PreOrder o = preOrders.get(r.l("payOrderId", 0));
            if (o == null || o.userId != u.id) throw new TszServer.Fail(100210, "订单不存在");
            if (!o.paid) throw new TszServer.Fail(100211, "订单未支付");
            return Json.obj("code", 0, "userAmount", u.balance);
        });
        // ACCOUNT_PRE_GROUP_ACCOUNT: put money into an owned group account, from the balance (3) or WeChat (1)
        s.on("payment/order/2.5/accountPreGroupAccount.do", r -> {
            Accounts.User u = r.user();
            Groups.Group g = ownedGroup(u, r.l("groupId", 0));
            long cents = amount(r);
            if (r.i("payType", 0) != 3) {
                PreOrder o = preOrder(u, cents, g.id);
                return Json.obj("code", 0, "amount", yuan(cents), "orderId", o.id, "partnerId", "stand-in",
                        "prepayId", "wx" + o.id, "msg", "");
            }
            if (!pwdOk(u, r.str("payPwd"))) return wrongPwd();
            debit(u, cents, GROUP_ACCOUNT, 0);
            groupMove(g.id, cents, GROUP_ACCOUNT, u.id);
            return Json.obj("code", 0, "amount", yuan(cents), "msg", "");
        });
        // PAY_AND_TRANSFER_MONEY: pay a group's owner from the balance (3); WeChat (1) stays an unpaid order
        s.on("payment/payAccount/2.5/payAccount.do", this::payGroup);
        // GET_LAST_PAY_ACCOUNT: the group the user paid last
        s.on("payment/payAccount/2.5/getLastPayAccount.do", r -> {
            Accounts.User u = r.user();
            Groups.Group g = server.groups.groups.get(lastPaid.getOrDefault(u.id, 0L));
            return g == null ? null : Json.obj("id", g.id, "logoURl", g.logoUrl, "brandContent", g.brandContent);
        });
        // GET_PRIVATE_INFO_LIST: groups the user can pay (joined ones with an owner; id is the owner, groupId the group)
        s.on("payment/payAccount/2.5/getPrivateInfoList.do", r -> {
            Accounts.User u = r.user();
            List<Object> rows = new ArrayList<>();
            for (Groups.Group g : server.groups.groups.values()) {
                if (!g.members.containsKey(u.id) || g.ownerId == 0) continue; // nobody to pay
                rows.add(Json.obj("id", g.ownerId, "groupId", g.id, "groupUserId", g.ownerId,
                        "logoURl", g.logoUrl, "brandContent", g.brandContent));
            }
            return TszServer.page(rows, r, 10);
        });
        // GET_MY_GROUP_MASTER: owners of the authenticated groups the user joined
        s.on("WebBusi/redGroupAddressList/2.4/get_my_allGroupMain.do", r -> {
            Accounts.User u = r.user();
            List<Object> rows = new ArrayList<>();
            for (Groups.Group g : server.groups.groups.values()) {
                if (!g.members.containsKey(u.id) || r.i("isAuth", 0) == 1 && !g.isAuth) continue;
                Accounts.User o = server.accounts.users.get(g.ownerId);
                rows.add(Json.obj("groupId", g.id, "userId", g.ownerId, "nickname", o.nickName, "headPic", o.headPic,
                        "brandContent", g.brandContent, "logoURl", g.logoUrl));
            }
            return rows;
        });
        // PRIVATE_TRANSFER_LIST: the person the user last transferred to
        s.on("payment/privateOrder/2.5/getPrivateTransferList.do", r -> {
            Accounts.User u = r.user();
            List<Entry> mine = entries(u.id);
            for (int i = mine.size() - 1; i >= 0; i--) {
                Accounts.User o = server.accounts.users.get(mine.get(i).otherId);
                if (mine.get(i).moneyType != TRANSFER_OUT || o == null) continue;
                return Json.obj("id", o.id, "groupId", sharedGroup(u.id, o.id), "nickname", o.nickName, "head_pic", o.headPic);
            }
            return null;
        });
        // PRIVATE_INFO_LIST: people the user shares a group with (members of owned groups, owners of joined ones)
        s.on("payment/privateOrder/2.5/getPrivateInfoList.do", r -> {
            Accounts.User u = r.user();
            List<Object> rows = new ArrayList<>();
            for (Groups.Group g : server.groups.groups.values()) {
                List<Long> people = new ArrayList<>();
                if (g.ownerId == u.id) people.addAll(g.members.keySet());
                else if (g.members.containsKey(u.id) && g.ownerId != 0) people.add(g.ownerId);
                for (long id : people) {
                    Accounts.User o = server.accounts.users.get(id);
                    rows.add(Json.obj("id", o.id, "groupId", g.id, "groupUserId", g.ownerId,
                            "nickname", o.nickName, "head_pic", o.headPic));
                }
            }
            return TszServer.page(rows, r, 10);
        });
        // BIND_USER_MOBILE: a code sent (type 6) to the number; the user's number must be that one or none
        s.on("WebBusi/personal/2.5/bindUserMobile.do", r -> {
            Accounts.User u = r.user();
            String phone = r.str("mobileNum", "");
            if (!server.accounts.checkCode("6", phone, r.str("code"))) throw new TszServer.Fail(100011, "验证码错误");
            Accounts.User other = server.accounts.byPhone(phone);
            if (other != null && other != u) throw new TszServer.Fail(100220, "该手机号已绑定其他账号");
            if (!phone.equals(u.phone)) throw new TszServer.Fail(100221, "账号已绑定手机号" + u.phone);
            return null;
        });
        // PAY_ACCOUNT_TRANSFER_GROUP: balance -> own group account
        s.on("payment/payAccount/2.5/payAccountTransferGroup.do", r -> {
            Accounts.User u = r.user();
            Groups.Group g = ownedGroup(u, r.l("groupId", 0));
            long cents = amount(r);
            debit(u, cents, TO_GROUP, 0);
            groupMove(g.id, cents, GROUP_ACCOUNT, u.id);
            return null;
        });
        // PAY_GROUP_TRANSFER_ACCOUNT: own group account -> balance
        s.on("payment/payAccount/2.5/payGroupTransferAccount.do", r -> {
            Accounts.User u = r.user();
            Groups.Group g = ownedGroup(u, r.l("groupId", 0));
            long cents = amount(r);
            groupMove(g.id, -cents, GROUP_OUT, u.id);
            credit(u, cents, FROM_GROUP, 0);
            return null;
        });
        // PAY_GROUP_TRANSFER_GROUP: own group account -> another own group account
        s.on("payment/payAccount/2.5/payGroupTransferGroup.do", r -> {
            Accounts.User u = r.user();
            Groups.Group from = ownedGroup(u, r.l("groupId", 0)), to = ownedGroup(u, r.l("toGroupId", 0));
            if (from == to) throw new TszServer.Fail(100222, "不能转给同一个群账户");
            long cents = amount(r);
            groupMove(from.id, -cents, TO_GROUP, u.id);
            groupMove(to.id, cents, GROUP_ACCOUNT, u.id);
            return null;
        });
        // QR_LIST: the user's QR-code red packets, to top up
        s.on("payment/order/1.0/qrlist.do", r -> {
            Accounts.User u = r.user();
            List<Object> rows = new ArrayList<>();
            for (RedPackets.Packet p : server.redPackets.sentBy(u.id)) {
                if (p.type != RedPackets.QR) continue;
                rows.add(Json.obj("id", p.id, "templateId", p.templateId, "brandContent", p.brandContent,
                        "extensionSub", p.content, "firstPicUrl", p.pics.isEmpty() ? "" : p.pics.get(0),
                        "groupPicUrl", u.headPic, "surplusAmountShow", yuan(p.left), "qrChannelId", p.channelId,
                        "qrUrl", p.qrUrl));
            }
            return TszServer.page(rows, r, 20);
        });
    }

    static double yuan(long cents) {
        return cents / 100.0;
    }

    /** The request's "amount" in yuan as cents; must be positive. */
    static long amount(Req r) {
        long cents = RedPackets.cents(r.str("amount", ""));
        if (cents <= 0) throw new TszServer.Fail(100200, "请输入正确的金额");
        return cents;
    }

    public List<Entry> entries(long userId) {
        return ledger.computeIfAbsent(userId, k -> new ArrayList<>());
    }

    /** The account-detail type of paying for a red packet of RedPackets type t. */
    public static int sendType(int t) {
        return switch (t) {
            case RedPackets.AD -> 25;
            case RedPackets.QR -> QR_TOP_UP;
            case RedPackets.NORMAL -> 42;
            case RedPackets.LUCKY -> 43;
            case RedPackets.REVIEW -> 32;
            case RedPackets.PRIVATE -> PRIVATE_RED;
            default -> 17;
        };
    }

    /** The account-detail type of a share grabbed from a red packet of RedPackets type t. */
    public static int grabType(int t) {
        return switch (t) {
            case RedPackets.AD -> 78;
            case RedPackets.NORMAL, RedPackets.LUCKY -> 45;
            case RedPackets.REVIEW -> 39;
            case RedPackets.PRIVATE -> 82;
            default -> 18;
        };
    }

    /** Notes a movement already applied to u's balance (cents > 0 either way; the type tells the sign). */
    public Entry record(long userId, long cents, int moneyType, long otherId) {
        Entry e = new Entry(nextEntry++, cents, moneyType, otherId);
        entries(userId).add(e);
        return e;
    }

    /** Takes cents from u's balance, refused with errorstr when it is not there. */
    public Entry debit(Accounts.User u, long cents, int moneyType, long otherId) {
        if (u.balance < cents) throw new TszServer.Fail(100201, "账户余额不足");
        u.balance -= cents;
        return record(u.id, cents, moneyType, otherId);
    }

    public Entry credit(Accounts.User u, long cents, int moneyType, long otherId) {
        u.balance += cents;
        return record(u.id, cents, moneyType, otherId);
    }

    /** The payment password check of balance payments. */
    public boolean pwdOk(Accounts.User u, String pwd) {
        return u.payPwd != null && u.payPwd.equals(pwd);
    }

    public static Map<String, Object> wrongPwd() {
        return Json.obj("code", WRONG_PWD, "msg", "支付密码错误，请重新输入");
    }

    public long groupBalance(long groupId) {
        return groupBalance.getOrDefault(groupId, 0L);
    }

    /** All group accounts of the groups owner has, in cents. */
    public long groupSumOf(long owner) {
        long sum = 0;
        for (Groups.Group g : server.groups.groups.values()) if (g.ownerId == owner) sum += groupBalance(g.id);
        return sum;
    }

    /** Adds (or, negative, takes) cents to a group account, refused when it would go below zero. */
    public void groupMove(long groupId, long cents, int moneyType, long otherId) {
        long b = groupBalance(groupId) + cents;
        if (b < 0) throw new TszServer.Fail(100202, "群账户余额不足");
        groupBalance.put(groupId, b);
        groupLedger.computeIfAbsent(groupId, k -> new ArrayList<>())
                .add(new Entry(nextEntry++, Math.abs(cents), moneyType, otherId));
    }

    Groups.Group ownedGroup(Accounts.User u, long groupId) {
        Groups.Group g = server.groups.group(groupId);
        if (g.ownerId != u.id) throw new TszServer.Fail(100203, "不是你的群账户");
        return g;
    }

    private long sharedGroup(long a, long b) {
        for (Groups.Group g : server.groups.groups.values()) {
            if (g.ownerId == a && g.members.containsKey(b) || g.ownerId == b && g.members.containsKey(a)) return g.id;
        }
        return 0;
    }

    private PreOrder preOrder(Accounts.User u, long cents, long groupId) {
        PreOrder o = new PreOrder(nextOrder++, u.id, cents, groupId, Long.toHexString(System.nanoTime()));
        preOrders.put(o.id, o);
        return o;
    }

    private Object details(Req r) {
        Accounts.User u = r.user();
        long groupId = r.l("groupId", 0);
        List<Entry> list;
        if (groupId != 0) {
            ownedGroup(u, groupId);
            list = new ArrayList<>(groupLedger.getOrDefault(groupId, List.of()));
        } else {
            list = new ArrayList<>(entries(u.id));
        }
        Collections.reverse(list);
        List<Object> rows = new ArrayList<>();
        for (Entry e : list) {
            Accounts.User o = server.accounts.users.get(e.otherId);
            rows.add(Json.obj("id", e.id, "amount", yuan(e.cents), "moneyType", e.moneyType, "moneyDate", e.date,
                    "withdrawStatus", e.withdrawStatus, "nick", o == null ? "" : o.nickName,
                    "thumb", o == null ? u.headPic : o.headPic));
        }
        return TszServer.page(rows, r, 20);
    }

    private Object withdraw(Req r) {
        Accounts.User u = r.user();
        Card c = card(u, r.l("bankcardId", 0));
        long cents = amount(r);
        if (cents < 1000) throw new TszServer.Fail(100204, "提现金额不能少于10元");
        if (!pwdOk(u, r.str("pwd"))) throw new TszServer.Fail(100205, "支付密码错误");
        if (!server.accounts.checkCode("2", u.phone, r.str("mobileCode"))) throw new TszServer.Fail(100011, "验证码错误");
        debit(u, cents, WITHDRAW, 0).withdrawStatus = 0;
        TszServer.log("withdraw " + cents + " cents of user " + u.id + " to card " + c.cardNum);
        return null;
    }

    List<Card> cardsOf(long userId) {
        List<Card> out = new ArrayList<>();
        for (Card c : cards.values()) if (c.userId == userId) out.add(c);
        out.sort((a, b) -> b.isDefault - a.isDefault);
        return out;
    }

    private Card card(Accounts.User u, long id) {
        Card c = cards.get(id);
        if (c == null || c.userId != u.id) throw new TszServer.Fail(100206, "银行卡不存在");
        return c;
    }

    private Map<String, Object> json(Card c) {
        return Json.obj("id", c.id, "bankId", c.bankId, "title", BANKS[c.bankId - 1], "thumb", "",
                "cardNum", c.cardNum, "name", c.name, "isDefault", c.isDefault);
    }

    private Object saveCard(Req r) {
        Accounts.User u = r.user();
        String num = r.str("cardNum", "").replace(" ", ""), name = r.str("name", "").trim();
        int bank = r.i("depositBankId", 0);
        if (!num.matches("[0-9]{16}|[0-9]{19}")) throw new TszServer.Fail(100207, "银行卡号格式不正确");
        if (name.isEmpty()) throw new TszServer.Fail(100208, "请输入持卡人姓名");
        if (bank < 1 || bank > BANKS.length) throw new TszServer.Fail(100209, "请选择开户银行");
        long id = r.l("bankcardId", 0);
        Card c = id == 0 ? null : card(u, id);
        for (Card o : cardsOf(u.id)) {
            if (o != c && o.cardNum.equals(num)) throw new TszServer.Fail(100212, "该银行卡已添加");
        }
        if (c == null) {
            c = new Card(nextCard++, u.id);
            cards.put(c.id, c);
        }
        c.cardNum = num;
        c.name = name;
        c.bankId = bank;
        if (r.i("isDefault", 0) == 1) {
            for (Card o : cardsOf(u.id)) o.isDefault = 0;
            c.isDefault = 1;
        }
        return null;
    }

    private Object payGroup(Req r) {
        Accounts.User u = r.user();
        Groups.Group g = server.groups.group(r.l("groupId", 0));
        if (g.ownerId == u.id) throw new TszServer.Fail(100213, "不能给自己付款");
        long cents = amount(r);
        int payType = r.i("payType", 0);
        if (payType == 1) {
            PreOrder o = preOrder(u, cents, 0);
            return Json.obj("code", 0, "orderId", o.id, "partnerId", "stand-in", "prepayId", "wx" + o.id, "msg", "");
        }
        if (payType != 3) throw new TszServer.Fail(100214, "同商卡余额不足");
        if (!pwdOk(u, r.str("payPwd"))) return wrongPwd();
        debit(u, cents, PAY_SHOP, g.ownerId);
        credit(server.accounts.users.get(g.ownerId), cents, GOT_PAID, u.id);
        lastPaid.put(u.id, g.id);
        return Json.obj("code", PAID, "msg", "");
    }
}
