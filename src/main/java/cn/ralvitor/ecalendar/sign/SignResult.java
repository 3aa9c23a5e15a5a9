package cn.ralvitor.ecalendar.sign;

/** The answer of a daily check-in: the coins it gave, days in a row, and the server's text. */
public class SignResult {
    public int status;
    public int coins;
    public int continuousDays;
    public String desc = "";
}
