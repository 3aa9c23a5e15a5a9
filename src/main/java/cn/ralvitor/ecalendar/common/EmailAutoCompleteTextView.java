/*
 * Suggests full email addresses as the user types. Once the text holds an '@' after at least one
 * character, the part after it is matched against a fixed list of domain suffixes. Each matching
 * suffix is joined to the part before the '@'. afterTextChanged rebuilds the adapter's suggestion
 * list in place and shows the drop-down, and the adapter's filter returns that same list
 * unchanged. setupDropDown must run before enableSuggestions, since the watcher writes into the
 * adapter it creates.
 */
package cn.ralvitor.ecalendar.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class EmailAutoCompleteTextView extends AutoCompleteTextView implements TextWatcher {
    private SuggestionAdapter adapter;
    private Context context;

    private static final String[] EMAIL_SUFFIXES={"@qq.com", "@163.com", "@126.com",
            "@gmail.com", "@sina.com", "@hotmail.com",
            "@yahoo.cn", "@sohu.com", "@foxmail.com",
            "@139.com", "@yeah.net", "@vip.qq.com","@vip.sina.com"};

    private AfterTextChangeListener textChangeListener;

    public interface AfterTextChangeListener{
        void onTextUpdated(String text);
    }


    public EmailAutoCompleteTextView(Context context) {
        this(context, null);
    }

    public EmailAutoCompleteTextView(Context context, AttributeSet set) {
        super(context, set);
        this.context = context;
    }

    @TargetApi(5)
    public void setupDropDown(){
        // Threshold 1 lets the drop-down appear from the first character.
        adapter=new SuggestionAdapter(context);
        setAdapter(adapter);
        setThreshold(1);
        setDropDownBackgroundDrawable(getResources().getDrawable(R.drawable.edit_text_shape));
    }

    public void enableSuggestions(){
        // Registers this view as its own TextWatcher; without this call, afterTextChanged never
        // runs and no suggestions appear.
        this.addTextChangedListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void afterTextChanged(Editable s) {
        String input = s.toString();
        // Empty text leaves the drop-down as it is but still reaches the listener.
        if(!TextUtils.isEmpty(input)){
            // indexOf above 0 needs at least one character before the first '@'; text with '@' at
            // the start, or with none, closes the drop-down.
            if(input.indexOf("@") > 0){
                CommonUtils.log("字符串里有@。。。。。。");
                // Cleared and refilled in place because the adapter and its filter both read this
                // same list object.
                adapter.suggestions.clear();
                updateSuggestions(input);
                adapter.notifyDataSetChanged();
                showDropDown();
            }else{
                dismissDropDown();
            }
        }
        // Called for every change, whether or not suggestions were shown.
        if(textChangeListener != null) {
            textChangeListener.onTextUpdated(input);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    private void updateSuggestions(String input) {
        if (input.length() > 0) {
            for (int i = 0; i < EMAIL_SUFFIXES.length; i++) {
                if(input.contains("@")){
                    String domain = input.substring(input.indexOf("@")+1,input.length());
                    if(EMAIL_SUFFIXES[i].contains(domain)){
                        String suggestion = input.substring(0, input.indexOf("@")) + EMAIL_SUFFIXES[i];
                        adapter.suggestions.add(suggestion);
                    }
                }else{
                    String suggestion = input + EMAIL_SUFFIXES[i];
                    adapter.suggestions.add(suggestion);
                }
            }
        }
    }

    public void setAutoCompleteAfterTextChange(AfterTextChangeListener listener){
        this.textChangeListener = listener;
    }

     /***************************    Adapter for suggestion     ***************************/

    class SuggestionViewHolder{
        TextView selectText;
        TextView editText;
    }

    /**
     * Holds the strings the outer view writes directly into suggestions and shows them as
     * drop-down rows.
     */
    class SuggestionAdapter extends BaseAdapter implements Filterable {

        private Context context;
        public List<String> suggestions;
        private SuggestionFilter suggestionFilter;

        public SuggestionAdapter(Context context) {
            super();
            this.context = context;
            suggestions = new ArrayList<String>();
        }

        public int getCount() {
            return suggestions == null ? 0 : suggestions.size();
        }

        public Object getItem(int index) {
            return suggestions == null ? null : suggestions.get(index);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            SuggestionViewHolder holder;
            // Each row is inflated once and then reused through the holder stored as its tag.
            if (convertView == null) {
                holder = new SuggestionViewHolder();
                convertView = LayoutInflater.from(EmailAutoCompleteTextView.this.context).inflate(R.layout.touxiang_listview, null);
                holder.selectText = (TextView) convertView.findViewById(R.id.text_select);
                holder.editText = (TextView) convertView.findViewById(R.id.text_select_edit);
                convertView.setTag(holder);
            } else {
                holder = (SuggestionViewHolder) convertView.getTag();
            }
            // The row layout has two text views; only the second one shows the suggestion.
            holder.selectText.setVisibility(View.GONE);
            holder.editText.setVisibility(View.VISIBLE);
            holder.editText.setText(suggestions.get(position));
            return convertView;
        }

        public Filter getFilter() {
            if (suggestionFilter == null) {
                suggestionFilter = new SuggestionFilter();
            }
            return suggestionFilter;
        }

        private class SuggestionFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence input) {
                FilterResults filterResults = new FilterResults();
                // Replacing a null list keeps the count read below from failing.
                if (suggestions == null) {
                    suggestions = new ArrayList<String>();
                }
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            }

            protected void publishResults(CharSequence input, FilterResults filterResuts) {
                // An empty result invalidates the data instead of reporting a change.
                if (filterResuts.count > 0) {
                    EmailAutoCompleteTextView.SuggestionAdapter.this.notifyDataSetChanged();
                } else {
                    EmailAutoCompleteTextView.SuggestionAdapter.this.notifyDataSetInvalidated();
                }
            }
        }
    }

}
