/*
 * Supplies a grid or list with one image per entry of a fixed table of twelve head logo drawables,
 * and marks at most one entry with a flag image. getView recycles rows through a tagged holder and
 * sets the logo for the position. It shows the flag only when the position equals the index last
 * passed to setSelected.
 */
package cn.ralvitor.ecalendar.tools.astro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.ralvitor.ecalendar.R;

public class AstroHeadAdapter extends BaseAdapter {

    private int[]          logos         = {R.drawable.astro_head_logo_baiyang,
            R.drawable.astro_head_logo_jinniu, R.drawable.astro_head_logo_shuangzi,
            R.drawable.astro_head_logo_juxie, R.drawable.astro_head_logo_shizi, R.drawable.astro_head_logo_chunv,
            R.drawable.astro_head_logo_tianping, R.drawable.astro_head_logo_tianxie,
            R.drawable.astro_head_logo_sheshou, R.drawable.astro_head_logo_mojie, R.drawable.astro_head_logo_shuiping,
            R.drawable.astro_head_logo_shuangyu };
    private LayoutInflater inflater;
    /**
     * -1 matches no position, so no flag is shown until setSelected is called.
     */
    private int            selectedIndex = -1;

    public AstroHeadAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setSelected(int position) {
        // Only stored here; rows pick it up the next time getView builds or rebinds them.
        selectedIndex = position;
    }

    @Override
    public int getCount() {
        return logos.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the drawable resource id as a boxed Integer, not a view or model object.
        return logos[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HeadViewHolder hholder;
        if (convertView == null) {
            hholder = new HeadViewHolder();
            // On a row's first use, the row is inflated and both image views are cached in a
            // holder kept as the tag, so recycled rows skip findViewById.
            convertView = inflater.inflate(R.layout.astro_head_switch_item, null);
            hholder.logoView = (ImageView) convertView.findViewById(R.id.imageView);
            hholder.flagView = (ImageView) convertView.findViewById(R.id.img_flag);
            convertView.setTag(hholder);
        } else {
            hholder = (HeadViewHolder) convertView.getTag();
        }
        hholder.logoView.setImageResource(logos[position]);
        if (selectedIndex == position) {
            hholder.flagView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the flag's space, so selected and unselected rows
            // keep the same layout size.
            hholder.flagView.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    private class HeadViewHolder {
        public ImageView logoView;
        public ImageView flagView;
    }
}
