package cn.ralvitor.ecalendar.settings;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * A list of options in a dialog; the current one (checked index, -1 for none) is marked. The
 * caller's listener gets the tapped position and closes the dialog itself.
 */
public class ChoiceDialog extends Dialog {
    private final ListView listView;

    public ChoiceDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        listView = new ListView(context);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setContentView(listView);
        setCanceledOnTouchOutside(true);
    }

    public void setItems(String[] items, final AdapterView.OnItemClickListener listener, int checkedIndex) {
        listView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice, items));
        if (checkedIndex >= 0 && checkedIndex < items.length) {
            listView.setItemChecked(checkedIndex, true);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listView.setItemChecked(position, true);
                if (listener != null) {
                    listener.onItemClick(parent, view, position, id);
                }
            }
        });
    }

    public void setSingleChoiceItems(String[] items, AdapterView.OnItemClickListener listener, int checkedIndex) {
        setItems(items, listener, checkedIndex);
    }
}
