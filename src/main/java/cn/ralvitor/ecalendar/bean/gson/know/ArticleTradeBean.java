package cn.ralvitor.ecalendar.bean.gson.know;

/**
 * Price state of an article: price and origin price in cents, buy_status 0 not bought,
 * trade_status 2 on sale.
 */
public class ArticleTradeBean {
    public long trade_id;
    public int price;
    public int origin_price;
    public int buy_status;
    public int trade_status;
}
