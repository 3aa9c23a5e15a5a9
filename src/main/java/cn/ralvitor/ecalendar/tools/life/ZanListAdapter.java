/*
 * Fills a ListView with people rows: a circular avatar, nickname, time text, a gender icon, and
 * expert and VIP badges. Each inflated row keeps its child views in a ViewHolder stored as its
 * tag, and getView rebinds every field on each call so recycled rows show no stale state.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.tools.life.bean.pure.PeopleItemBean;
import cn.ralvitor.eloader.image.ETImageView;

import java.util.ArrayList;

import pl.droidsonroids.gif.GifImageView;

public class ZanListAdapter extends BaseAdapter{
    private Activity activity;
    /**
     * Held by reference. setItems only swaps the list, so the caller must call
     * notifyDataSetChanged afterwards.
     */
    private ArrayList<PeopleItemBean> items=new ArrayList<>();
    /**
     * Index 0 is used for sex 0 and index 1 for sex 1.
     */
    private int[] sexIconIds={R.drawable.icon_sex_female,R.drawable.icon_sex_male};

    public ZanListAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setItems(ArrayList<PeopleItemBean> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // A new row is inflated only when there is no recycled view. Otherwise the holder is read
        // back from the tag.
        if(null==convertView){
            convertView = LayoutInflater.from(activity).inflate(R.layout.adapter_zan_list,null);
            holder=new ViewHolder();
            holder.avatarView= (ETNetworkImageView) convertView.findViewById(R.id.iv_avatar);
            holder.avatarView.setDisplayMode(ETImageView.DisplayMode.CIRCLE);
            holder.nameView= (TextView) convertView.findViewById(R.id.tv_name);
            holder.timeView= (TextView) convertView.findViewById(R.id.tv_time);
            holder.genderView= (ImageView) convertView.findViewById(R.id.iv_gender);
            holder.expertView= (ImageView) convertView.findViewById(R.id.iv_daren);
            holder.vipView= (GifImageView) convertView.findViewById(R.id.iv_vip);
            convertView.setTag(holder);
        }else{
            holder= (ViewHolder) convertView.getTag();
        }
        PeopleItemBean item=items.get(i);
        holder.avatarView.setImageUrl(item.avatar, R.drawable.person_default);
        holder.nameView.setText(item.nick);
        holder.timeView.setText(item.timeString);
        // Values other than 0 or 1 hide the icon, which also clears an icon left on a recycled
        // row.
        if(item.sex==0){
            holder.genderView.setVisibility(View.VISIBLE);
            holder.genderView.setImageResource(sexIconIds[0]);
        }else if(item.sex==1){
            holder.genderView.setVisibility(View.VISIBLE);
            holder.genderView.setImageResource(sexIconIds[1]);
        }else{
            holder.genderView.setVisibility(View.GONE);
        }
        // Each badge shows only when its status is exactly 1, and it is set on every bind.
        holder.expertView.setVisibility(item.expertStatus==1?View.VISIBLE:View.GONE);
        holder.vipView.setVisibility(item.vipStatus==1?View.VISIBLE:View.GONE);
        return convertView;
    }

    /**
     * Holds the six child views that are looked up once per inflated row.
     */
    public class ViewHolder{
        public ETNetworkImageView avatarView;
        public TextView nameView;
        public TextView timeView;
        public ImageView genderView;
        public ImageView expertView;
        public GifImageView vipView;
    }

    /** The who-liked page's name for setItems. */
    public void setData(ArrayList<PeopleItemBean> items) {
        setItems(items);
    }
}
