/*
 * Seeds the schedule database with built-in festival records read from the festivals.txt asset,
 * one slash-separated line per record. loadSysFestivals first calls deleteSpecialSchedules, then
 * parses and inserts lines only when queryFestivalSchedules finds no rows. Every inserted record
 * takes its time of day from the stored festival hour and minute. If that time is exactly 10:00,
 * setRandomTime picks a time between 9:56 and 10:05 instead. After loading, it stores the festival
 * version from a string resource in the "mySP" preferences and calls setSystemFestival(-1). A bad
 * line is logged and skipped, but any other failure ends the whole load before the version is
 * written.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.bean.CalendarEvent;
import cn.ralvitor.ecalendar.manager.DBManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Calendar;

public class FestivalLoader {
    private Context context;

    public FestivalLoader(Context c){
        this.context=c;
    }

    /**
     * A line with fewer than six slash-separated fields, or a non-numeric year, month or day,
     * throws. loadSysFestivals skips that line and goes on with the rest.
     */
    private int insertFestivalRecord(String s,int hour,int minit){
        //每行格式为“历法/年/月/日/描述/是否系统纪念日”
        DBManager dbManager=DBManager.getInstance(context);
        String[] mfestival=s.split("/");
        // A first field equal to 阳历 sets isNormal to 1; any other value sets it to 0.
        int nLunar=mfestival[0].equals("阳历")? 1 : 0;
        // A sixth field of "1" gives sub-category 999 with isRing 2. Anything else gives 998
        // with ringing off.
        int nCatid=mfestival[5].equals("1")? 999 : 998;

        CalendarEvent festival=new CalendarEvent();
        festival.sid="";
        festival.flag=5;
        festival.isSyn=1;
        festival.tx=0;
        festival.lineType=2;
        festival.title=mfestival[4];
        festival.note="";
        festival.subCatId=nCatid;
        if(nCatid==999){
         festival.isRing=2;
        }else{
            festival.isRing=0;
        }
        festival.ring="";
        festival.isNormal=nLunar;
        festival.syear=Integer.valueOf(mfestival[1]);
        festival.smonth=Integer.valueOf(mfestival[2]);
        festival.sdate=Integer.valueOf(mfestival[3]);
        // The "n" date and time fields repeat the "s" ones, so each festival starts and ends at
        // the same moment.
        festival.nyear=festival.syear;
        festival.nmonth=festival.smonth;
        festival.ndate=festival.sdate;

        // The preference value 10:00 is the one case that gets a random time; any other stored
        // time is used as is.
        if(hour==10&&minit==0){
            setRandomTime(festival);
        }else{
            festival.shour=hour;
            festival.sminute=minit;
            festival.nhour=festival.shour;
            festival.nminute=festival.sminute;
        }

        festival.advance=0;
        festival.cycle=1;
        festival.cycleWeek=0;
        festival.data="";
        festival.otherData="";
        festival.time=0;

        // The row id from insertSchedule is narrowed to int; loadSysFestivals ignores it.
        return (int)dbManager.insertSchedule(festival);
    }

    private void setRandomTime(CalendarEvent festival){
        // Math.random() is in [0,1), so ceil of ten times it is 1 to 10, except 0 for an exact
        // 0.0. For example, 0.34 gives ceil(3.4) = 4, so the time is 9:55 + 4 = 9:59.
        int nMinute=(int)Math.ceil(Math.random()*10);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 55);
        // Calendar.add carries across the hour, so 9:55 plus 7 minutes becomes 10:02.
        c.add(Calendar.MINUTE, nMinute);
        festival.shour=c.get(Calendar.HOUR_OF_DAY);
        festival.sminute=c.get(Calendar.MINUTE);
        festival.nhour=festival.shour;
        festival.nminute=festival.sminute;
    }

    public void loadSysFestivals(){
        try{
            DBManager dbManager=DBManager.getInstance(context);
            AppPreferences2 mAppPreferences=AppPreferences2.getInstance(context);
            int hour=mAppPreferences.getFestivalHour();
            int minit=mAppPreferences.getFestivalMinute();
            dbManager.deleteSpecialSchedules();
            Cursor cursor=dbManager.queryFestivalSchedules();
            // Festivals are inserted only when none are stored, so running this again does not
            // duplicate them unless deleteSpecialSchedules removed them.
            if(cursor==null||cursor.getCount()<1){
                if(cursor!=null){
                 cursor.close();
                }
                BufferedReader br=new BufferedReader(new InputStreamReader(context.getAssets().open("festivals.txt")));
                String line;
                while((line=br.readLine()) !=null){
                    try{
                        insertFestivalRecord(line,hour,minit);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                br.close();
            }
            if(cursor!=null){
             cursor.close();
            }
            SharedPreferences spf = context.getSharedPreferences("mySP", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = spf.edit();
            // A non-numeric version string throws here, and the outer catch then also skips the
            // setSystemFestival call below.
            edit.putInt("sysFestivalsVersion", Integer.parseInt(context.getString(R.string.sysFestivalVersion)));
            edit.apply();
            mAppPreferences.setSystemFestival(-1);
        }catch (Exception e){
           e.printStackTrace();
        }
    }
}
