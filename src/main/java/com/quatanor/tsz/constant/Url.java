/*
 * Holds the addresses of the server endpoints the app calls as string constants, with the server
 * chosen once per process when the class is first initialized. The static block reads an integer
 * ENVIRONMENT entry from the application's manifest meta-data and maps it to one of five fixed
 * base addresses or a catch-all fallback. It then lets a JVM system property replace that choice.
 * WEBBUSI, PAYMENT and GAME are then built from BASE_URL, and each endpoint declared after the
 * static block is one of those prefixes, or BASE_URL itself, followed by a relative path. Java
 * runs static field initializers and static blocks in textual order, so the static block has to
 * stay above the first field that reads BASE_URL; moved below it, WEBBUSI would be built from null
 * and start with the text "null".
 */
package com.quatanor.tsz.constant;

import android.content.pm.PackageManager;

import com.quatanor.tsz.application.TszApplication;

/**
 * 接口地址
 */

public class Url {

    // 校验微信授权凭证
    public static final String AUTH_WX_ACCESS_TOKEN = "https://api.weixin.qq.com/sns/auth";
    // 获取微信授权凭证
    public static final String GET_WX_ACCESS_TOKEN = "https://api.weixin.qq.com/sns/oauth2/access_token";
    // 获取微信用户信息
    public static final String GET_WX_USER_INFO = "https://api.weixin.qq.com/sns/userinfo";
    // 刷新微信授权凭证
    public static final String REFRESH_WX_ACCESS_TOKEN = "https://api.weixin.qq.com/sns/oauth2/refresh_token";
    // 微博短链接
    public static final String WEIBO_SHORT_URL = "https://api.weibo.com/2/short_url/shorten.json";

    /**
     * 字符集编码
     */
    public static final String ENCODING = "UTF-8";

    /**
     * Integer codes expected in the ENVIRONMENT meta-data entry; the static block compares the
     * manifest value against them, so a value of 0 selects the development base and a value of 2
     * selects production. They are compile-time constants, so the compiler inlines them into any
     * class that reads them, and changing one means recompiling those readers as well.
     */
    public static final int ENVIRONMENT_DEV = 0;
    /**
     * Code 1 is also the value the static block falls back to when the manifest lookup throws,
     * because the local variable starts at this constant and nothing else assigns it in that case.
     */
    public static final int ENVIRONMENT_SIT = 1;
    /**
     * Code 2 is never produced by either fallback path, so production is selected only by an
     * explicit ENVIRONMENT value of 2 in the manifest.
     */
    public static final int ENVIRONMENT_PRODUCE = 2;
    /**
     * UAT is 3 and SIT2 is 4, so the numbers do not follow the order of the if chain below; the
     * number stored in the manifest decides the branch, not the position of these declarations or
     * of the tests.
     */
    public static final int ENVIRONMENT_UAT = 3;
    /**
     * A manifest value outside 0 to 4, such as 5 or -1, matches none of these codes and reaches
     * the final else branch of the static block.
     */
    public static final int ENVIRONMENT_SIT2 = 4;

    /**
     * 获取全局的应用网址
     */

    public static String BASE_URL;

    static {

        // The two fallbacks differ. If the lookup below throws, this initial SIT value survives.
        // If the lookup succeeds but the bundle has no ENVIRONMENT key, getInt returns its own
        // default of DEV instead. So a failed lookup means code 1 and a missing key means code 0.
        int environment = ENVIRONMENT_SIT;

        // Any exception from the lookup is swallowed without logging, leaving environment at SIT.
        // When the manifest declares no meta-data at all, ApplicationInfo.metaData is null and the
        // chained getInt call throws NullPointerException, which also ends up in this catch.
        try {
            // Runs the first time code reads a non-constant field of Url, inside JVM class
            // initialization, which happens once per class loader. The package name of the running
            // app is looked up with GET_META_DATA because without that flag the metaData bundle is
            // not filled in. Bundle.getInt returns the supplied default when the key is absent or
            // holds a non-integer value. The result is whatever integer the manifest stores,
            // including values outside the five codes.
            environment = TszApplication.getInstance().getPackageManager()
                    .getApplicationInfo(TszApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA).metaData
                    .getInt("ENVIRONMENT", ENVIRONMENT_DEV);
        } catch (Exception e) {
        }

        // Reached for code 0, which covers both an explicit development setting and meta-data that
        // exists but lacks an ENVIRONMENT entry.
        if (environment == ENVIRONMENT_DEV) {//开发环境、
            // Every base address ends in a slash because WEBBUSI, PAYMENT, GAME and the two upload
            // endpoints append relative paths with no leading slash; for example, this base plus
            // "WebBusi/" gives a prefix that ends in "WebBusi/".
            BASE_URL = "http://dev.example/";
        } else if (environment == ENVIRONMENT_SIT) {//SIT1
            // Reached for code 1 and also whenever the meta-data lookup threw, since environment
            // then keeps its initial SIT value; this is the address used when the manifest cannot
            // be read.
            BASE_URL = "http://sit1.example/";
        } else if (environment == ENVIRONMENT_PRODUCE) {//生产环境
            // Only an explicit manifest value of 2 reaches this branch; neither the
            // swallowed-exception path nor the missing-key default leads here.
            BASE_URL = "http://prod.example/";
        } else if (environment == ENVIRONMENT_SIT2) {//SIT2
            // Code 4 is tested before code 3. The tests are exclusive equality checks on a single
            // int, so swapping their order would not change which base address is picked.
            BASE_URL = "http://sit2.example/";
        } else if (environment == ENVIRONMENT_UAT) {
            // Reached only for code 3; like the production branch, no fallback ever leads here.
            BASE_URL = "http://uat.example/";
        } else {//开发环境
            // Catches every integer outside 0 to 4, such as 5 or -1. Unlike the earlier branches,
            // it can be reached only through an explicit out-of-range manifest value, never
            // through either fallback. Its literal includes a host and port and ends in a slash
            // like the others.
            BASE_URL = "http://192.168.2.24:8888/";
        }
        // The system property tsz.baseUrl (the stand-in server, stubs/server) overrides the choice above.
        BASE_URL = System.getProperty("tsz.baseUrl", BASE_URL);
    }


    /**
     * Computed once during class initialization from BASE_URL as it stands after the system
     * property step. BASE_URL is not final, so this prefix is not a compile-time constant and is
     * not inlined into other classes. For the same reason, assigning BASE_URL later leaves WEBBUSI
     * and every endpoint built from it unchanged. Example: LOGIN becomes base + "WebBusi/" +
     * "personal/2.1/login.do". If the tsz.baseUrl property is given without a trailing slash, a
     * base ending in a port number would be glued directly to "WebBusi/".
     */
    public final static String WEBBUSI = BASE_URL + "WebBusi/";

    /**
     * Prefix for the order, share, person, template, pay* and privateOrder endpoints below. Like
     * WEBBUSI, it ends in a slash, so each relative path is appended as is; for example,
     * GET_SHARE_URL resolves to base + "payment/" + "share/1.0/get_share_url.do".
     */
    public final static String PAYMENT = BASE_URL + "payment/";
    /**
     * Only GAME_LIST in this class is built on this prefix, giving base + "game/" +
     * "login/1.0/gameMenu.do"; like the other prefixes, it follows whichever base the static block
     * settled on.
     */
    public final static String GAME = BASE_URL + "game/";

    //　用户登录
    public final static String LOGIN = WEBBUSI + "personal/2.1/login.do";
    //　发送短信验证码
    public final static String SEND_MOBILE_CODE = WEBBUSI + "personal/2.1/send_mobile_code.do";
    //　版本更新检测
    public final static String CHECK_VERSION_UPDATE = WEBBUSI + "mobile/version_info.do";
    // 上传异常日志
    public final static String UPLOAD_EXCEPTION = WEBBUSI + "other/2.1/save_app_exception_log.do";
    // 上传图片
    public final static String UPLOAD_FILE = BASE_URL + "Upload/web/upload_file.do";
    // 获取城市列表
    public static final String CITY_LIST = WEBBUSI + "other/2.1/city_list.do";
    // 获取内容
    public static final String GENERAL_CONTENT = WEBBUSI + "other/2.1/general_content.do";
    // 获取所有类别
    public static final String CATEGORIES = WEBBUSI + "other/2.1/all_categories.do";
    // 获取广告列表
    public static final String AD_LIST = WEBBUSI + "other/2.1/adlist.do";
    // 获取个人中心首页
    public static final String USER_HOME_PAGE = WEBBUSI + "personal/2.1/my_home_page.do";
    // 获取帮助项目
    public static final String HELP = WEBBUSI + "other/2.1/tutorials.do";
    // 获取用户状态
    public static final String USER_INFO = WEBBUSI + "personal/2.1/my_status.do";
    // 分享api
    public static final String GET_SHARE_URL = PAYMENT + "share/1.0/get_share_url.do";
    //设置头像
    public static final String SET_AVATAR = WEBBUSI + "personal/2.1/upload_avatar.do";
    //编辑个人信息
    public static final String EDIT_USER_INFO = WEBBUSI + "personal/2.1/edit_user_info.do";
    //修改好友备注
    public static final String UPDATE_FRIEND_REMARK = WEBBUSI + "personalHomePage/2.2/update_user_remarks.do";
    //反馈意见
    public static final String FEED_BACK = WEBBUSI + "other/2.1/feedback.do";
    //获取用户及金额
    public static final String GET_USER_AND_AMOUNT = WEBBUSI + "redpacket/2.1/userandAmount.do";
    // 充值请求
    public static final String APPRENTICE_GET_ORDER = PAYMENT + "order/1.0/apprenticeGetOrderNew.do";
    // 充值回调
    public static final String APPRENTICE_ORDER_RETURN = PAYMENT + "order/1.0/apprenticeOrderReturnNew.do";
    /**
     * Built on WEBBUSI with a personal/2.1 path like the login and profile endpoints around it, so
     * it moves to a different server together with them whenever the manifest value or the system
     * property changes the base.
     */
    public static final String MYWALLET = WEBBUSI + "personal/2.1/user_redpacket_page.do";
    //账单明细
    public static final String Immediate_Withdrawal = WEBBUSI + "redpacket/2.1/account_detail.do";
    //获取密保问题
    public static final String GET_SECURITY_QUESTION = WEBBUSI + "personal/2.1/get_user_security_question.do";
    //设置安全问题
    public static final String SECURITY_QUESTION = WEBBUSI + "personal/2.1/set_user_security_question.do";
    //设置支付密码
    public static final String SET_PASSWORD = WEBBUSI + "personal/2.1/set_security_pwd.do";
    //获取私信详情
    public static final String PRIVATE_MSG_DETAIL = WEBBUSI + "userPrivate/2.2/user_private_detail.do";
    //验证密保;
    public static final String VALIDATION_SECURITY_QUESTION = WEBBUSI + "personal/2.1/validation_security_question.do";
    //发送私信;
    public static final String SEND_PRIVATE_MSG = WEBBUSI + "userPrivate/2.5/save_user_private_info.do";
    //银行卡
    public final static String BACK_CARD = WEBBUSI + "personal/2.1/my_bankcard.do";
    //发送验证码
    public static final String VERIFICATIONCODE = WEBBUSI + "personal/2.1/send_mobile_code.do";
    //提现请求
    public static final String WITHDRAW = WEBBUSI + "personal/2.1/withdraw.do";

    //添加银行卡
    public static final String ADDBANKCARD = WEBBUSI + "personal/2.1/add_withdraw_bankcard.do";
    //删除银行卡
    public static final String DEL_BANKCARD = WEBBUSI + "personal/2.1/del_withdraw_bankcard.do";
    //银行列表
    public static final String BANKCARD_LIST = WEBBUSI + "other/2.1/get_bank_info.do";
    //红包个数
    public static final String RED_PACKET_COUNT = WEBBUSI + "redpacket/2.1/get_redPacket_count.do";
    //剩余时间
    public static final String FIGHT_RED_COUNTDOWN = WEBBUSI + "redpacket/2.1/grab_red_countdown.do";
    //红包帮助说明
    public static final String TUTORIALS_ONE = WEBBUSI + "other/2.1/tutorials_one.do";
    //判断是否可以抢红包
    public static final String FIGHT_OR_GET_PACKET = WEBBUSI + "newRedpacket/2.2/app_rob_radPacket_info.do";
    //批量上传图片
    public static final String UPLOAD_MORE_FILE = BASE_URL + "Upload/ticket_upload/batch_upload_file.do";

    //更新第三方用户信息
    public static final String UPDATE_USER_THIRD_INFO = PAYMENT + "person/1.0/updateUserThirdInfo.do";
    //查询用户第三方账号信息
    public final static String GET_USER_THIRD_INFO = PAYMENT + "person/1.0/getUserThirdInfo.do";
    //获取剩余红包金额
    public static final String USER_RESIDUE = WEBBUSI + "personal/2.1/user_residue.do";

    //获取他人红包信息
    public static final String EVERYONE_RED_LUCKY = WEBBUSI + "newRedpacket/2.2/query_everyone_luck.do";
    //获取所有群组的统计信息
    public static final String USER_GROUP_STATISTICS_INFO = WEBBUSI + "redGroupSta/2.2/user_group_statistics_info.do";
    //获取系统消息
    public static final String SYSTEM_MESSAGE = WEBBUSI + "business/2.1/getSysMessages.do";
    //系统消息删除
    public static final String DELETE_SYSTEM_MESSAGE = WEBBUSI + "business/2.1/delSysMessages.do";
    //添加红包发布（收藏）
    public static final String REDFAV = WEBBUSI + "personal/2.2/add_user_redfav_info.do";
    //删除红包发布（收藏）
    public static final String CANCLE_USER_REDFAV = WEBBUSI + "personal/2.2/cancel_user_redfav_info.do";
    //用户收藏红包列表
    public static final String USER_REDFAV_INFO = WEBBUSI + "personal/2.2/user_redfav_info_list.do";
    //删除收藏信息列表
    public static final String DELETE_COLLECTION_INFO = WEBBUSI + "personal/2.2/del_user_redfav_info.do";
    //用户红包广告统计信息
    public static final String USER_REDADVERT_STATISTICS = WEBBUSI + "redGroupSta/2.2/user_redAdvert_statistics.do";
    //用户红包广告页面
    public static final String USER_REDADVERT_PAGE = WEBBUSI + "redGroupSta/2.2/user_redAdvert_page.do";
    //红包消息列表-根据发布红包的人和时间返回红包列表
    public static final String NEW_RED_DETAILS = WEBBUSI + "redpacket/2.2/redpacketDetil.do";
    //个人私信列表
    public static final String USER_PRIVATES = WEBBUSI + "userPrivate/2.2/user_private_list.do";
    //个人私信列表
    public static final String USERPRIVATES = WEBBUSI + "userPrivate/2.2/my_userPrivate_list.do";
    //推送消息请求
    public static final String PUSH_MESSAGE = WEBBUSI + "userPrivate/2.2/newsPush_private_detail.do";
    //分享给我的小伙伴
    public static final String SHARE_TO_APP = PAYMENT + "order/1.0/channelShare.do";
    //二维码列表
    public static final String QR_LIST = PAYMENT + "order/1.0/qrlist.do";
    //获取私信的logo图
    public static final String CHAT_PRIVATE_LOGO = WEBBUSI + "userPrivate/2.5/userPrivate_logoPic.do";
    //个人状态信息
    public static final String PERSON_STATUS_ITEM = WEBBUSI + "personalHomePage/2.2/homePage_info.do";
    //获取拓展渠道信息
    public static final String GET_EXTENSION_CHANNEL_INFO = PAYMENT + "order/1.0/getExtensionChannelInfo.do";
    //他接受的红包
    public static final String TA_RECEIVE_RED = WEBBUSI + "personalHomePage/2.2/personal_leadRed.do";
    //他发的红包
    public static final String TA_SEND_RED = WEBBUSI + "personalHomePage/2.2/personal_sendRed.do";
    //私信红点
    public static final String PERSON_RED_DOT = WEBBUSI + "userPrivate/2.2/user_private_redDot.do";
    //群组信息
    public static final String MY_RED_PACKET_GROUP_INFO = WEBBUSI + "redGroupInfo/2.2/redGroup_baseInfo.do";
    //竞抢红包群组列表
    public static final String MY_FIGHT_RED_PACKET_GROUP_LIST = WEBBUSI + "redGroupInfo/2.2/my_redGroup_info.do";
    //我的群组消息
    public static final String ADD_REDGROUP_MESSAGE = WEBBUSI + "redGroupInfo/2.2/my_addRedMessages_info.do";
    // 更多竞抢红包群组
    public static final String MORE_RED_PACKET_GROUP = WEBBUSI + "redGroupInfo/2.2/all_redGroup.do";
    // 加入竞抢红包群组的广告预览
    public static final String JOIN_TO_RED_PACKET_GROUP_AD = WEBBUSI + "redGroupInfo/2.2/user_addRedGroup_advertInfo.do";
    // 加入竞抢红包群组
    public static final String JOIN_TO_RED_PACKET_GROUP = WEBBUSI + "redGroupInfo/2.2/add_user_redGroup.do";
    //我的红包群组消息
    public static final String MY_SEND_RED_PACKET_GROUP_MESSAGE_LIST = WEBBUSI + "redGroupInfo/2.2/my_redMessages_info.do";

    //抢到我发的红包红包个数接口
    public static final String REDGROUP_ROBBED = WEBBUSI + "redGroupRobRed/2.2/redGroup_robRed.do";
    //红包消息列表已领取红包接口
    public static final String REDGROUP_LEADRED = WEBBUSI + "redGroupRobRed/2.2/redGroup_leadRed.do";
    //拼手气红包接口
    public static final String REDGROUP_ROBLUCK = WEBBUSI + "redGroupRobRed/2.2/redGroup_robLuck.do";
    //群组详情中的 群成员列表
    public static final String RED_PACKET_GROUP_MEMBER_LIST = WEBBUSI + "redGroupInfo/2.2/redGroup_userInfo_list.do";
    //红包群组详情
    public static final String RED_GROUP_DETAIL = WEBBUSI + "redGroupInfo/2.2/redGroup_baseDetail.do";
    //删除群组
    public static final String DELETE_REDGROUP = WEBBUSI + "redGroupInfo/2.2/del_user_redGroup.do";
    //我的群组详情
    public static final String MY_RED_PACKET_GROUP_INFO_DETAIL = WEBBUSI + "redGroupInfo/2.2/redGroup_baseDetail.do";
    //修改群组的基本信息
    public static final String EDIT_GROUP_INFO = WEBBUSI + "redGroupInfo/2.2/update_redGroup_baseInfo.do";
    //红包群组红点
    public static final String RED_GROUP_REDDOT_ = WEBBUSI + "redGroupSta/2.2/red_group_redDot.do";

    //商户红包推广地址
    public static final String MERCHANT_RED_PROMOTE = WEBBUSI + "h5Merchant/get_merchant_red_promotion_url.do";

    //判断红包群组-批量红包是否结束结束接口
    public static final String BATCHRED_ISEND = WEBBUSI + "redGroupRobRed/2.2/redGroup_batchRed_isEnd.do";

    //注销ios push接收
    public static final String UNREGISTER_IOS_PUSH_RECEIVER = WEBBUSI + "personal/2.1/registDeviceToken.do";
    //判断是否是老用户
    public static final String IS_OLD_USER = WEBBUSI + "personal/2.1/isOldUser.do";
    //小游戏入口接口
    public static final String GAME_LIST = GAME + "login/1.0/gameMenu.do";

    //获取群组统计的信息
    public static final String SHARE_STATISTICS_INFO = WEBBUSI + "redGroupSta/2.2/share_statistics_info.do";

    //预支付接口
    public static final String GET_ACCOUNT_PRE_ORDER = PAYMENT + "order/1.0/accountPreOrder.do";
    //预支付回调接口
    public static final String ACCOUNT_ORDER_RETURN = PAYMENT + "order/1.0/accountOrderReturn.do";

    //获取所有的分群标签
    public static final String GET_ALL_GROUP_LABEL = WEBBUSI + "redGroupLabel/2.4/getAll_group_label.do";
    //保存群组通知
    public static final String SAVE_GROUP_MESSAGE = WEBBUSI + "redGroupMessage/2.4/save_redGroup_message.do";
    //获取红包群组通知
    public static final String MY_RED_GROUP_MESSAGE_LIST = WEBBUSI + "redGroupMessage/2.5/my_redGroupMessages_info.do";
    //群消息回调列表
    public static final String MY_RED_GROUP_MESSAGE_CALL_BACK = WEBBUSI + "redGroupMessage/2.4/get_myMessage_callback.do";

    //保存小铺链接
    public static final String SAVE_SHOP_LINK = WEBBUSI + "redGroupInfo/2.4/saveShopLink.do";

    //获取红包消息描述
    public static final String GET_RED_MSG_DESC = WEBBUSI + "h5Coupon/2.4/get_red_message_desc.do";
    //保存群组行业分类
    public static final String SAVE_GROUP_CATAGLORY = WEBBUSI + "redGroupInfo/2.4/saveRedGroupIndustry.do";

    //　撤回已通知的消息
    public static final String REVOKE_GROUP_MESSAGE = WEBBUSI + "redGroupMessage/2.4/revoke_redGroup_message.do";

    //　获取新成员
    public static final String GROUP_NEW_MEMBER_LIST = WEBBUSI + "redGroupMember/2.4/get_newUser_info.do";
    //获取所有群成员
    public static final String GET_ALL_RED_PACKET_GROUP_MEMBER = WEBBUSI + "redGroupMember/2.4/get_all_redGroup_member.do";
    //获取所有我的主群
    public static final String GET_MY_GROUP_MASTER = WEBBUSI + "redGroupAddressList/2.4/get_my_allGroupMain.do";

    //获取有效黑名单列表
    public static final String BLACK_LIST_MEMBER = WEBBUSI + "redGroupInfo/2.4/redGroup_black_userInfo_list.do";

    //删除群分组标签
    public static final String DEL_RED_PACKET_LABEL = WEBBUSI + "redGroupLabel/2.4/del_group_label.do";

    /**
     * Resolves to exactly the same address as GET_ALL_GROUP_LABEL and GET_DIVIDE_GROUP_ALL_LABEL,
     * since all three append "redGroupLabel/2.4/getAll_group_label.do" to WEBBUSI. A change to
     * that path made in only one of the three constants leaves the other two pointing at the old
     * address.
     */
    public static final String GET_RED_GROUP_ALL_TAG = WEBBUSI + "redGroupLabel/2.4/getAll_group_label.do";

    //黑名单的增加删除接口
    public static final String ADD_OR_REMOVE_BLACK_LIST = WEBBUSI + "redGroupMember/2.4/add_black.do";
    //群成员类别
    public static final String GROUP_MEMBER_CATEGLORY = WEBBUSI + "redGroupMember/2.4/get_group_member_category.do";
    //　修改群备注
    public static final String UPDATA_GROUP_NEW_NAME = WEBBUSI + "redGroupMember/2.4/update_group_remark.do";
    //更改人员的标签
    public static final String GAT_GROUP_MEMBER_ALL_TAG = WEBBUSI + "redGroupMember/2.4/update_groupMember_allLabel.do";
    //更新群组成员标签
    public static final String UPDATA_GROUP_MEMBER_LABEL = WEBBUSI + "redGroupMember/2.4/update_redGroup_memberLabel.do";
    //获取群组可分的标签
    public static final String GET_DIVIDE_GROUP_ALL_LABEL = WEBBUSI + "redGroupLabel/2.4/getAll_group_label.do";
    //　添加分群组标签
    public static final String ADD_DIVIDE_GROUP_LABEL = WEBBUSI + "redGroupLabel/2.4/add_group_label.do";
    //　更新群组备注和标签
    public static final String CHANGE_GROUP_MEMBER_REMARK = WEBBUSI + "redGroupMember/2.4/update_redGroup_member.do";
    //　获取所有群成员
    public static final String GET_ALL_REGDROUP_MEMBER = WEBBUSI + "redGroupMember/2.4/get_all_redGroup_member.do";
    //获取标签下的群成员
    public static final String GAT_GROUP_TAG_ALL_MEMBER = WEBBUSI + "redGroupMember/2.4/get_groupLabel_member.do";
    //获取关注群信息
    public static final String GAT_MY_ATTETION_GROUP_MESSAGE = WEBBUSI + "redGroupMessage/2.5/my_publicityRedGroupMessages_info.do";
    //确认关注活动后的消息处理
    public static final String MAKE_SURE_MY_ATTETION_GROUP_MESSAGE = WEBBUSI + "redGroupMessage/2.4/get_myPublicityMessage_callback.do";

    //增加或删除群成员标签
    public static final String ADD_OR_DELETE_GROUP_MEMBER_TO_TAG = WEBBUSI + "redGroupLabel/2.4/update_group_label_member.do";
    //获取私信红点信息
    public static final String GET_MY_PRIVATE_MSG_DOT = WEBBUSI + "redGroupSta/2.4/get_userChat_redDot.do";
    //更改群组标签的名字
    public static final String UPDATA_GROUP_LABEL_NAME = WEBBUSI + "redGroupLabel/2.4/update_group_label.do";
    //获取所有的群组分类
    public static final String GET_RED_GROUP_INDUSTRY_LIST = WEBBUSI + "redGroupInfo/2.4/getRedGroupIndustrylist.do";
    //获取我创建的群组分类
    public static final String GET_MY_GROUP_INDUSTRY_LIST = WEBBUSI + "redGroupInfo/2.4/getMyGroupIndustrylist.do";
    //举报群组信息
    public static final String REPORT_GROUP_MESSAGE_REQUEST = WEBBUSI + "redGroupMessage/2.4/report_redGroup_message.do";

    //抢分享红包获取红接口
    public static final String ROB_AND_RECEIVE_RED_REQUST = WEBBUSI + "redGroupRobRed/2.4/redGroup_robRed_receive.do";

    //　分享红包领取后回调接口
    public static final String ROB_RED_CALL_BACK_REQUST = WEBBUSI + "redGroupRobRed/2.4/redGroup_robRed_callback.do";

    //　分享奖励列表
    public static final String LOOK_SHARE_LIST_REQUST = WEBBUSI + "redGroupRobRed/2.4/redGroup_shareAward_list.do";

    // 分享奖励个数
    public static final String LOOK_SHARE_COUNT_REQUST = WEBBUSI + "redGroupRobRed/2.4/redGroup_shareAward_count.do";
    //　撤回自己的群组消息

    public static final String REVOKE_REDGROUP_MESSAGE = WEBBUSI + "redGroupMessage/2.4/revoke_redGroup_message.do";
    //获取群组标签

    public static final String GET_GROUP_LABELS = WEBBUSI + "redGroupLabel/2.4/get_group_labels.do";
    //获取所有群情况
    public static final String JUST_GET_GROUP_ID_REQUEST = WEBBUSI + "redGroupSta/2.2/user_group_statistics_info.do";
    //第三方登录接口
    public static final String THIRD_ACCOUNT_LOGIN_REQUEST = WEBBUSI + "personal/2.5/login.do";
    // 保存支付密码
    public static final String SAVE_WITHDRAW_PWD = WEBBUSI + "withdraw/2.5/save_withdraw_pwd.do";
    // 更新支付密码
    public static final String UPDATE_WITHDRAW_PWD = WEBBUSI + "withdraw/2.5/update_withdraw_pwd.do";
    // 绑定第三方账号信息
    public static final String BIND_USER_THIRD_INFO = WEBBUSI + "personal/2.5/bindUserThirdInfo.do";
    // 抢红包回调接口
    public static final String RED_PACKET_CALL_BACK = PAYMENT + "order/1.0/redpackCallBack.do";
    // 获取红包类型列表
    public static final String GET_RED_PACKET_TYPE_LIST = PAYMENT + "template/2.5/getRedPacketTypeList.do";
    // 私信页面地址
    public static final String GET_RED_PACKET_GROUP_PRIVATE_MSG_INFO = WEBBUSI + "userPrivate/2.2/user_private_detail.do";
    // 小二地址页面
    public static final String GET_WAITER_ADDRESS_LIST = WEBBUSI + "redGroupWaiter/2.5/get_waiter_address_list.do";
    // 小二私信详情
    public static final String GET_WAITER_PRIVATE_DETAIL = WEBBUSI + "redGroupWaiter/2.5/get_waiter_private_detail.do";
    // 发红包
    public static final String SEND_COMMON_RED = PAYMENT + "payCommonRed/2.5/send_commonRed.do";
    // 发拼手气红包
    public static final String SEND_FIGHT_LUCK_RED = PAYMENT + "payFightLuckRed/2.5/send_fightLuckRed.do";
    // 保存模板信息
    public static final String SAVE_TEMPLATE_INFO = PAYMENT + "template/2.5/saveTemplateInfo.do";
    // 获取用户的模板列表
    public static final String GET_TEMPLATE_LIST = PAYMENT + "template/2.5/getTemplateList.do";
    // 删除模板信息
    public static final String DEL_TEMPLATE_INFO = PAYMENT + "template/2.5/delTemplateInfo.do";
    // 拼手气红包授权
    public static final String SEND_FIGHT_LUCK_AUTH = PAYMENT + "payFightLuckRed/2.5/send_fightLuck_auth.do";
    // 普通红包授权
    public static final String SEND_COMMON_RED_AUTH = PAYMENT + "payCommonRed/2.5/send_commonRed_auth.do";
    // 取消发红包
    public static final String CANCEL_FIGHT_LUCK_RED = PAYMENT + "payFightLuckRed/2.5/cancel_fightLuckRed.do";
    // 取消发红包
    public static final String CANCEL_SEND_COMMON_RED = PAYMENT + "payCommonRed/2.5/cancel_send_commonRed.do";
    // 抢广告红包
    public static final String ROB_ADVERTRED_REQUEST = WEBBUSI + "robAdvertRed/2.5/rob_advertRed.do";
    // 私信红包内容列表
    public static final String PRIVATE_MSG_REDPACKET_GET_CONTEXTLIST = WEBBUSI + "userPrivateRed/2.5/user_private_content_list.do";
    // 发送私信红包
    public static final String PRIVATE_MSG_REDPACKET_SEND = PAYMENT + "privateOrder/2.5/save_user_private_red.do";
    // 获取广告红包说明地址
    public static final String GET_AD_RED_PACKET_HELP = WEBBUSI + "appDesc/2.5/get_ad_red_url.do";
    // 获取私信红包初始金额
    public static final String GET_SEND_PRIVATE_REDPACKET_INFO = WEBBUSI + "userPrivateRed/2.5/user_private_init_amount.do";
    // 广告红包充值
    public static final String CONTINUED_TO_RECHARED = PAYMENT + "order/1.0/advertApprentice.do";
    // 抢拼手气红包
    public static final String FIGHT_LUCKY_RED_PACKET = WEBBUSI + "robFightLuckRed/2.5/rob_fightLuck_Red.do";
    // 获取私信红包领取信息
    public static final String GET_SEND_PRIVATE_REDPACKET_RECEIVEINFO = WEBBUSI + "userPrivateRed/2.5/user_private_lead_info.do";
    // 快速红包的抢红包接口
    public static final String FIGHT_NORMAL_RED_PARCKET = WEBBUSI + "robCommonRed/2.5/rob_commonRed.do";
    // 广告红包的请求
    public static final String GET_ADVER_RED_PACKET = WEBBUSI + "robAdvertRed/2.5/redGroup_robRed_receive.do";
    // 广告红包的抢到后的回调
    public static final String AVDER_RED_CALL_BACK = WEBBUSI + "robAdvertRed/2.5/redGroup_robRed_callback.do";
    // 红包是否抢完
    public static final String RED_PACKET_IS_END = WEBBUSI + "robFightLuckRed/2.5/is_red.do";
    // 私信转账
    public static final String SAVE_USER_PRIVATE_TRANSFER = PAYMENT + "privateOrder/2.5/save_user_private_transfer.do";
    // 领取快速私信红包
    public static final String LEAD_PRAVITE_RED_PACKET = WEBBUSI + "userPrivateRed/2.5/user_private_lead_red.do";
    // 转账详情
    public static final String USER_PRIVATE_TRANSFER_DETAIL = WEBBUSI + "userPrivateRed/2.5/user_private_transfer_detail.do";
    // 转账重新发送
    public static final String USER_PRIVATE_TRANSFER_RESEND = WEBBUSI + "userPrivateRed/2.5/user_private_transfer_resend.do";
    //　转账退款
    public static final String USER_PRIVATE_TRANSFER_RETURN = WEBBUSI + "userPrivateRed/2.5/user_private_transfer_return.do";
    // 领取私信转账
    public static final String USER_PRIVATE_LEAD_TRANSFER = WEBBUSI + "userPrivateRed/2.5/user_private_lead_transfer.do";
    //　私信红包详情
    public static final String PRIVATE_RED_PACKET_DETAIL = WEBBUSI + "userPrivateRed/2.5/user_private_red_detail.do";
    // 私信红包普通消息列表
    public static final String PRIVATE_MSG_RED_NORMAL_MESSAGE = WEBBUSI + "userPrivateRed/2.5/user_private_content_list.do";
    // 商城热销商品列表
    public static final String HOT_GOODS_LIST = WEBBUSI + "explosionInfo/2.5/get_explosion_list.do";
    // 获取爆款下的订单列表
    public static final String GET_EXPLOSION_ORDER = WEBBUSI + "explosionOrder/2.5/get_explosionOrder_list.do";
    // 我的订单列表
    public static final String MY_ORDER_LIST = WEBBUSI + "myOrderInfo/2.5/get_myOrder_List.do";
    // 保存爆款
    public static final String SAVE_EXPLOSION = WEBBUSI + "explosionInfo/2.5/save_explosion.do";
    // 获取爆款列表
    public static final String GET_EXPLOSION_LIST = WEBBUSI + "explosionInfo/2.5/get_explosion_list.do";
    // 上下架产品
    public static final String SHELVES_EXPLOSION = WEBBUSI + "explosionInfo/2.5/shelves_explosion.do";
    // 获取爆款详情
    public static final String GET_EXPLOSION = WEBBUSI + "explosionInfo/2.5/get_explosion.do";
    // 获取下架的爆款列表
    public static final String GET_EXPLOSION_OLDLIST = WEBBUSI + "explosionInfo/2.5/get_explosion_oldlist.do";
    // 删除爆款
    public static final String DEL_EXPLOSION = WEBBUSI + "explosionInfo/2.5/del_explosion.do";
    // 编辑修改爆款
    public static final String UPDATE_EXPLOSION = WEBBUSI + "explosionInfo/2.5/update_explosion.do";
    //　支付爆款
    public static final String HOT_GOODS_PAY = PAYMENT + "payExplosion/2.5/pay_explosion.do";
    // 确认订单
    public static final String CONFIRM_EXPLOSION_ORDER = WEBBUSI + "explosionOrder/2.5/confirm_explosionOrder.do";
    // 卖家同意订单退款的请求
    public static final String CONFIRM_REFUND = WEBBUSI + "explosionOrder/2.5/confirm_refund.do";
    // 买家确认
    public static final String SURE_SIGN = WEBBUSI + "myOrderInfo/2.5/confirm_order.do";
    // 申请退款
    public static final String APPLY_REFUND = WEBBUSI + "myOrderInfo/2.5/apply_refund.do";
    //　删除订单
    public static final String DELETE_ORDER = WEBBUSI + "myOrderInfo/2.5/del_order.do";
    // 取消退款
    public static final String CANCEL_REFUND = WEBBUSI + "myOrderInfo/2.5/cancel_refund.do";
    //　群组的小二列表
    public static final String GET_REDGROUP_WAITER_LIST = WEBBUSI + "redGroupWaiter/2.5/get_redGroup_waiter_list.do";
    //　添加小二
    public static final String ADD_WAITER = WEBBUSI + "redGroupWaiter/2.5/add_redGroup_waiter.do";
    //　小二信息
    public static final String WAITER_INFO = WEBBUSI + "redGroupWaiter/2.5/get_redGroup_waiter_info.do";
    // 群主开关小二接口
    public static final String SWITCH_WAITER = WEBBUSI + "redGroupWaiter/2.5/switch_redGroup_isWaiter.do";
    // 编辑小二信息
    public static final String EDIT_WAITER_INFO = WEBBUSI + "redGroupWaiter/2.5/edit_redGroup_waiter_info.do";
    // 删除小二
    public static final String DELETE_WAITER = WEBBUSI + "redGroupWaiter/2.5/del_redGroup_waiter.do";
    // 发布抽奖
    public static final String SEND_LOTTERY = WEBBUSI + "lottery/2.5/send_lottery.do";
    // 我的群组中合并小二群
    public static final String MY_WAITER_RED_GROUP = WEBBUSI + "redGroupInfo/2.5/my_waiter_redGroup_info.do";
    //　实体店认证列表
    public static final String GET_CERTIFICATION_LIST = WEBBUSI + "certification/2.5/getCertificationList.do";
    //  实体店认证列表详情
    public static final String GET_CERTIFICATION_SHOP_INFO = WEBBUSI + "certification/2.5/getStoreInfo.do";
    // 保存熟人认证接口
    public static final String SAVE_PERSONCERTIFICATION_INFO = WEBBUSI + "certification/2.5/savePersonCertificationInfo.do";
    // 审核列表
    public static final String GET_REVIEW_LIST = WEBBUSI + "explosionReview/2.5/get_review_list.do";
    // 晒单详情
    public static final String GET_REVIEW_DETAIL = WEBBUSI + "myOrderInfo/2.5/get_review_detail.do";
    // 晒单
    public static final String REVIEW_ORDER = WEBBUSI + "myOrderInfo/2.5/review_order.do";
    //熟人认证列表详情
    public static final String GET_PERSONCERTIFICATION_INFO = WEBBUSI + "certification/2.5/getPersonCertificationInfo.do";
    //　获取抽奖列表
    public static final String GET_LOTTERY_LIST = WEBBUSI + "lottery/2.5/get_lottery_list.do";
    // 获取地区字典
    public static final String GET_DICTREGION = WEBBUSI + "certification/2.5/getDictRegion.do";
    // 邀请小二
    public static final String USER_PRIVATE_LIKE_WAITER = WEBBUSI + "userPrivate/2.5/user_private_likeWaiter.do";
    // 打赏红包
    public static final String SEND_REWARD_RED = PAYMENT + "rewardOrder/2.5/send_rewardRed.do";
    // 获取某个群的小二列表
    public static final String WAITER_LIST = WEBBUSI + "myOrderInfo/2.5/waiter_list.do";
    // 获取转账列表
    public static final String PRIVATE_TRANSFER_LIST = PAYMENT + "privateOrder/2.5/getPrivateTransferList.do";
    // 获取中奖列表
    public static final String GET_WINNER_LIST = WEBBUSI + "lottery/2.5/get_winner_list.do";
    // 私信列表
    public static final String PRIVATE_INFO_LIST = PAYMENT + "privateOrder/2.5/getPrivateInfoList.do";
    // 向群组转账
    public static final String PAY_ACCOUNT_TRANSFER_GROUP = PAYMENT + "payAccount/2.5/payAccountTransferGroup.do";
    //　保存实体店认证
    public static final String SAVE_STORE_CERTIFICATION_INFO = WEBBUSI + "certification/2.5/saveStoreCertificationInfo.do";
    //　服务器取出实体店认证
    public static final String GET_STORE_CERTIFICATION_INFO = WEBBUSI + "certification/2.5/getStoreCertificationInfo.do";
    //　群组消息提示
    public static final String SEND_GROUP_MESSAGE_ALERT = WEBBUSI + "redGroupMessage/2.5/sendGroupMessagesAlert.do";
    //　获取红包消息的更多描述
    public static final String GET_RED_MESSAGE_DESC = WEBBUSI + "h5Coupon/2.4/get_red_message_desc.do";
    //　获取最近的支付账户
    public static final String GET_LAST_PAY_ACCOUNT = PAYMENT + "payAccount/2.5/getLastPayAccount.do";
    // 私信的列表
    public static final String GET_PRIVATE_INFO_LIST = PAYMENT + "payAccount/2.5/getPrivateInfoList.do";
    // 中奖的信息
    public static final String GET_LOTTERY_INFO = WEBBUSI + "lottery/2.5/get_lotteryInfo.do";
    // 更新中奖状态
    public static final String UPDATE_WINNER_STATUS = WEBBUSI + "lottery/2.5/update_winnerStatus.do";
    //　二维码收款
    public static final String QR_ORDER = PAYMENT + "order/2.5/qrOrder.do";
    //　各个群组账户直接转账接口
    public static final String PAY_AND_TRANSFER_MONEY = PAYMENT + "payAccount/2.5/payAccount.do";
    // 获取置顶的爆款信息
    public static final String GET_EXPLOSIONTOP_LIST = WEBBUSI + "explosionInfo/2.5/get_explosionTop_list.do";
    //　审核爆款
    public static final String EXPLOSION_REVIEW_AUDIT = WEBBUSI + "explosionReview/2.5/explosion_review_audit.do";
    //　商家的详细信息
    public static final String GET_RED_GROUP_INFO = WEBBUSI + "certification/2.5/get_redGroupInfo.do";
    //　获取正在抽奖活动
    public static final String GET_ALL_LOTTERY_LIST = WEBBUSI + "lottery/2.5/get_allLottery_list.do";
    // 获取置顶的抽奖活动
    public static final String GET_TOP_LOTTERY_LIST = WEBBUSI + "lottery/2.5/get_topLottery_list.do";
    // 向群组里的用户发送私信红包
    public static final String SEND_PRIVATE_RED_TO_USER = PAYMENT + "privateOrder/2.5/send_privateRed_toUser.do";
    // 更新店铺信息
    public static final String UPDATE_STORE_INFO = WEBBUSI + "certification/2.5/updateStoreInfo.do";
    // 更新实体店信息
    public static final String UPDATE_ENTITY_STORE_INFO = WEBBUSI + "certification/2.5/updateEntityStoreInfo.do";
    // 评论红包预览信息
    public static final String REVIEWRED_PREVIEW_INFO = PAYMENT + "reviewOrder/2.5/reviewRed_preview_info.do";
    // 发送评论红包
    public static final String SEND_REVIEW_RED = PAYMENT + "reviewOrder/2.5/send_reviewRed.do";
    // 群组中是否有成员发红包
    public static final String GET_USER_IS_SEND = WEBBUSI + "redGroupInfo/2.5/get_user_isSendRed.do";
    // 用户分享抽奖活动的回调
    public static final String SHARE_LOTTERY_CALLBACK = WEBBUSI + "lottery/2.5/share_lottery_callback.do";
    // 获取发红包个数
    public static final String GET_SEND_RED_COUNT = WEBBUSI + "redpacket/2.5/get_sendRed_count.do";
    // 群组置顶接口
    public static final String UPDATE_RED_GROUP = WEBBUSI + "redGroupMember/2.5/update_redGroup_top.do";
    // 绑定用户手机号接口
    public static final String BIND_USER_MOBILE = WEBBUSI + "personal/2.5/bindUserMobile.do";
    //群组转个人
    public static final String PAY_GROUP_TRANSFER_ACCOUNT = PAYMENT + "payAccount/2.5/payGroupTransferAccount.do";
    //群组转群组转账接口
    public static final String PAY_GROUP_TRANSFER_GROUP = PAYMENT + "payAccount/2.5/payGroupTransferGroup.do";
    // 更改二维码的模板信息
    public static final String UPDATE_QR_TEMPLATE_INFO = PAYMENT + "template/2.5/updateQrTemplateInfo.do";
    // 领取评论红包
    public static final String USER_REVIEWRED_LEAD = WEBBUSI + "reviewRed/2.5/user_reviewRed_lead.do";
    //添加商家群基础信息
    public static final String SAVE_BUSI_GROUP_BASE = WEBBUSI + "redGroupInfo/2.5/saveBusiGroupBase.do";
    //领取分享评论红包后的回调
    public static final String SHARE_REVIEWRED_CALLBACK = WEBBUSI + "reviewRed/2.5/share_reviewRed_callBack.do";
    //授权
    public static final String SEND_REVIEWRED_AUTH = WEBBUSI + "reviewRed/2.5/send_reviewRed_auth.do";
    //抢评论红包
    public static final String ROB_REVIEWRED = WEBBUSI + "robReviewRed/2.5/rob_reviewRed.do";
    //获取我的抽奖列表
    public static final String GET_MYLOTTERY_LIST = WEBBUSI + "myLottery/2.5/get_myLottery_list.do";
    //删除抽奖活动
    public static final String DEL_MYLOTTERY = WEBBUSI + "myLottery/2.5/del_myLottery.do";
    //　用户申诉活动
    public static final String USER_COMPLAIN_LOTTERY = WEBBUSI + "myLottery/2.5/user_complain_lottery.do";
    //参与抽奖活动
    public static final String LOTTERY_PARTAKE = WEBBUSI + "lotteryPartake/2.5/lottery_partake.do";
    //提交授权信息
    public static final String PAST_AUTH = WEBBUSI + "redGroupInfo/2.5/past_auth.do";
    // 评论红包抢到后的回调
    public static final String ROB_RED_CALL_BACK = WEBBUSI + "robReviewRed/2.5/redGroup_robRed_callback.do";
    // 我的爆款订单红点
    public static final String GET_EXPLOSIONORDER_REDDOT = WEBBUSI + "explosionOrder/2.5/get_explosionOrder_redDot.do";
    // 我的抽奖红点
    public static final String MY_REDDOT = WEBBUSI + "myLottery/2.5/my_redDot.do";
    // 我的小二群组列表
    public static final String GET_MY_WAITER_LIST = WEBBUSI + "redGroupWaiter/2.5/get_my_waiter_list.do";
    // 普通红包授权
    public static final String SEND_COMMON_RED1 = PAYMENT + "payCommonRed/2.5/send_commonRed_auth.do";
    // 拼手气红包授权
    public static final String SEND_FIGHT_LUCK_RED1 = PAYMENT + "payFightLuckRed/2.5/send_fightLuck_auth.do";
    // 我的订单红点
    public static final String GET_MYORDER_REDDOT = WEBBUSI + "myOrderInfo/2.5/get_myOrder_redDot.do";
    //预状态群对群支付
    public static final String ACCOUNT_PRE_GROUP_ACCOUNT = PAYMENT + "order/2.5/accountPreGroupAccount.do";
    // 根据用户获取群组基本信息
    public static final String GET_RED_GROUP_BASE_INFO = WEBBUSI + "redGroupInfo/2.5/getRedGroupBaseInfoByUserId.do";
    // 获取群组状态
    public static final String GET_RED_GROUP_STATE = WEBBUSI + "redGroupInfo/2.5/get_redGroup_state.do";

    /**
     * Private and empty, so no code outside this class can create an instance, and every member is
     * reached through the class name. Reading a non-constant field such as BASE_URL, WEBBUSI or
     * LOGIN triggers class initialization and with it the manifest lookup. Reading a compile-time
     * constant such as ENCODING, an ENVIRONMENT_ code or one of the absolute third-party addresses
     * does not, because the compiler copies those values into the reading class.
     */
    private Url() {
    }

}
