package cn.ralvitor.ecalendar.tools.almanac;

import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;

/**
 * The almanac items that follow from the day's (and month's) ganzhi alone, by the traditional
 * rules: 冲煞, 纳音五行, 彭祖百忌, 胎神, 星宿, the directions of the gods (财神/喜神/福神/阳贵/阴贵),
 * 值神 (黄道/黑道) and 建除十二神. Indexes are ganzhi indexes, 0 = 甲子 ... 59 = 癸亥, as
 * CnNongLiManager.calGongliToNongli gives them ([4] month, [5] day).
 */
public class AlmanacDataProvider {
    private static AlmanacDataProvider instance;

    private final CnNongLiManager nongLiManager = new CnNongLiManager();

    /** Direction names, by the trigram order used below. */
    private static final String KAN = "正北", GEN = "东北", ZHEN = "正东", XUN = "东南",
            LI = "正南", KUN = "西南", DUI = "正西", QIAN = "西北";
    /** 喜神, 财神, 福神, 阳贵, 阴贵 by the day stem 甲..癸. */
    private static final String[] XI_SHEN = {GEN, QIAN, KUN, LI, XUN, GEN, QIAN, KUN, LI, XUN};
    private static final String[] CAI_SHEN = {GEN, GEN, KUN, KUN, KAN, KAN, ZHEN, ZHEN, LI, LI};
    private static final String[] FU_SHEN = {XUN, XUN, ZHEN, ZHEN, KAN, LI, KUN, KUN, QIAN, DUI};
    private static final String[] YANG_GUI = {KUN, KUN, DUI, QIAN, GEN, KAN, LI, GEN, ZHEN, XUN};
    private static final String[] YIN_GUI = {GEN, KAN, QIAN, DUI, KUN, KUN, GEN, LI, XUN, ZHEN};

    /** 纳音五行, one name per pair of ganzhi (甲子乙丑 海中金 ...). */
    private static final String[] NA_YIN = {"海中金", "炉中火", "大林木", "路旁土", "剑锋金", "山头火",
            "涧下水", "城头土", "白蜡金", "杨柳木", "泉中水", "屋上土", "霹雳火", "松柏木", "长流水",
            "砂石金", "山下火", "平地木", "壁上土", "金箔金", "覆灯火", "天河水", "大驿土", "钗钏金",
            "桑柘木", "大溪水", "沙中土", "天上火", "石榴木", "大海水"};

    private static final String[] PENG_ZU_GAN = {"甲不开仓财物耗散", "乙不栽植千株不长", "丙不修灶必见灾殃",
            "丁不剃头头必生疮", "戊不受田田主不祥", "己不破券二比并亡", "庚不经络织机虚张", "辛不合酱主人不尝",
            "壬不汲水更难提防", "癸不词讼理弱敌强"};
    private static final String[] PENG_ZU_ZHI = {"子不问卜自惹祸殃", "丑不冠带主不还乡", "寅不祭祀神鬼不尝",
            "卯不穿井水泉不香", "辰不哭泣必主重丧", "巳不远行财物伏藏", "午不苫盖屋主更张", "未不服药毒气入肠",
            "申不安床鬼祟入房", "酉不会客醉坐颠狂", "戌不吃犬作怪上床", "亥不嫁娶不利新郎"};

    /** 日胎神占方, 甲子 ... 癸亥. */
    private static final String[] TAI_SHEN = {
            "占门碓外东南", "碓磨厕外东南", "厨灶炉外正南", "仓库门外正南", "房床栖外正南", "占门床外正南", "占碓磨外正南", "厨灶厕外西南",
            "仓库炉外西南", "房床门外西南", "门鸡栖外西南", "碓磨床外西南", "厨灶碓外西南", "仓库厕外正西", "房床炉外正西", "占大门外正西",
            "碓磨栖外正西", "厨灶床外正西", "仓库碓外西北", "房床厕外西北", "占门炉外西北", "碓磨门外西北", "厨灶栖外西北", "仓库床外西北",
            "房床碓外正北", "占门厕外正北", "碓磨炉外正北", "厨灶门外正北", "仓库栖外正北", "占房床房内北", "占门碓房内北", "碓磨厕房内北",
            "厨灶炉房内北", "仓库门房内北", "房床栖房内中", "占门床房内中", "占碓磨房内南", "厨灶厕房内南", "仓库炉房内南", "房床门房内南",
            "门鸡栖房内东", "碓磨床房内东", "厨灶碓房内东", "仓库厕房内东", "房床炉房内东", "占大门外东北", "碓磨栖外东北", "厨灶床外东北",
            "仓库碓外东北", "房床厕外东北", "占门炉外东北", "碓磨门外正东", "厨灶栖外正东", "仓库床外正东", "房床碓外正东", "占门厕外正东",
            "碓磨炉外东南", "厨灶门外东南", "仓库栖外东南", "占房床外东南"};

    /** 二十八宿 with its animal, from 角. */
    private static final String[] XING_XIU = {"角木蛟", "亢金龙", "氐土貉", "房日兔", "心月狐", "尾火虎",
            "箕水豹", "斗木獬", "牛金牛", "女土蝠", "虚日鼠", "危月燕", "室火猪", "壁水貐", "奎木狼", "娄金狗",
            "胃土雉", "昴日鸡", "毕月乌", "觜火猴", "参水猿", "井木犴", "鬼金羊", "柳土獐", "星日马", "张月鹿",
            "翼火蛇", "轸水蚓"};
    /** 28宿 whose days are lucky (吉) in the almanac; the others are 凶. */
    private static final String XIU_LUCKY = "角房尾箕斗室壁娄胃毕参井张";

    private static final String[] ZHI_SHEN = {"青龙", "明堂", "天刑", "朱雀", "金匮", "天德", "白虎",
            "玉堂", "天牢", "玄武", "司命", "勾陈"};
    private static final String HUANG_DAO = "青龙明堂金匮天德玉堂司命";
    private static final String[] SHI_ER_SHEN = {"建", "除", "满", "平", "定", "执", "破", "危", "成", "收",
            "开", "闭"};
    private static final String[] SHI_ER_SHEN_LUCK = {"小吉", "吉", "吉", "凶", "吉", "小吉", "凶", "凶",
            "大吉", "吉", "大吉", "凶"};

    public static synchronized AlmanacDataProvider getInstance() {
        if (instance == null) {
            instance = new AlmanacDataProvider();
        }
        return instance;
    }

    private static int mod(int n, int m) {
        return ((n % m) + m) % m;
    }

    /** e.g. 甲子 gives "冲马(戊午)煞南". */
    public String getChongSha(int dayIndex) {
        return nongLiManager.calChongSha(dayIndex);
    }

    /**
     * "纳音 建除" of the day, e.g. "海中金 建执位"; callers show the first word.
     */
    public String getWuXing(int monthIndex, int dayIndex) {
        dayIndex = mod(dayIndex, 60);
        return NA_YIN[dayIndex / 2] + " " + SHI_ER_SHEN[officer(monthIndex, dayIndex)] + "执位";
    }

    /** The two taboos of the day, stem then branch, separated by a space. */
    public String getPengZu(int dayIndex) {
        dayIndex = mod(dayIndex, 60);
        return PENG_ZU_GAN[dayIndex % 10] + " " + PENG_ZU_ZHI[dayIndex % 12];
    }

    /** Where the fetus god sits on that day, e.g. "占门碓外东南". */
    public String getTaiShen(int dayIndex) {
        return TAI_SHEN[mod(dayIndex, 60)];
    }

    /**
     * The lunar mansion of the day with its luck, e.g. "虚日鼠(凶)". The 28 mansions turn through
     * seven 60-day cycles (七元); the day's ganzhi alone gives the mansion of the first cycle, whose
     * 甲子 day falls on 虚.
     */
    public String getXingXiu(int dayIndex) {
        String xiu = XING_XIU[mod(10 + mod(dayIndex, 60), 28)];
        return xiu + (XIU_LUCKY.indexOf(xiu.charAt(0)) >= 0 ? "(吉)" : "(凶)");
    }

    /** Same as getXingXiu (the name its list caller uses). */
    public String getLunarDayText(int dayIndex) {
        return getXingXiu(dayIndex);
    }

    /**
     * "财神—dir&喜神—dir&福神—dir&阳贵—dir&阴贵—dir" by the day stem.
     */
    public String getZhuShen(int dayIndex) {
        int stem = mod(dayIndex, 60) % 10;
        return "财神—" + CAI_SHEN[stem] + "&喜神—" + XI_SHEN[stem] + "&福神—" + FU_SHEN[stem]
                + "&阳贵—" + YANG_GUI[stem] + "&阴贵—" + YIN_GUI[stem];
    }

    /**
     * 值神 of the day with 黄道/黑道, e.g. "青龙(黄道)". 青龙 starts on 子 in 寅申 months, on 寅 in
     * 卯酉 months ... on 戌 in 丑未 months.
     */
    public String getZhiShen(int monthIndex, int dayIndex) {
        int monthBranch = mod(monthIndex, 60) % 12;
        int start = mod(monthBranch - 2, 6) * 2;
        String god = ZHI_SHEN[mod(mod(dayIndex, 60) % 12 - start, 12)];
        return god + (HUANG_DAO.contains(god) ? "(黄道)" : "(黑道)");
    }

    /** Same as getZhiShen (the name its list caller uses). */
    public String getJiXiong(int monthIndex, int dayIndex) {
        return getZhiShen(monthIndex, dayIndex);
    }

    /** 建除十二神 of the day with its luck, e.g. "成日(大吉)". */
    public String getShiErShen(int monthIndex, int dayIndex) {
        int o = officer(monthIndex, dayIndex);
        return SHI_ER_SHEN[o] + "日(" + SHI_ER_SHEN_LUCK[o] + ")";
    }

    /** Same as getShiErShen (the name its list caller uses). */
    public String getShiChen(int monthIndex, int dayIndex) {
        return getShiErShen(monthIndex, dayIndex);
    }

    /**
     * The gods' directions of a double hour by its stem: "喜神dir&财神dir&福神dir&阳贵dir&阴贵dir".
     */
    public String getJiXiongText(int hourIndex) {
        int stem = mod(hourIndex, 60) % 10;
        return "喜神" + XI_SHEN[stem] + "&财神" + CAI_SHEN[stem] + "&福神" + FU_SHEN[stem]
                + "&阳贵" + YANG_GUI[stem] + "&阴贵" + YIN_GUI[stem];
    }

    /** 建除 officer 0 (建) .. 11 (闭): the day branch counted from the month branch. */
    private static int officer(int monthIndex, int dayIndex) {
        return mod(mod(dayIndex, 60) % 12 - mod(monthIndex, 60) % 12, 12);
    }
}
