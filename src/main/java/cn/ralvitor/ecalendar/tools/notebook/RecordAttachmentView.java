/*
 * Shows a note's image and audio attachments as a five-column grid that does not scroll vertically
 * by itself. setAttachments cleans and reorders the list the view keeps. setModifiabled toggles an
 * edit mode that puts an add cell first and shows delete buttons. The inner adapter maps each
 * position to an attachment and a layout, and each holder sizes its cell from the values init
 * computes once. Clicks go to the AttachmentListener given to setListener.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.R;
import cn.ralvitor.ecalendar.common.AppConfig;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.refactoring.bean.data.MediaItem;

import java.util.List;

public class RecordAttachmentView extends RecyclerView {

    /**
     * Kept for the adapter, which uses it to inflate cell layouts.
     */
    private Context context;

    /**
     * The same list object that was passed to setAttachments, which that method also edits in
     * place.
     */
    private List<MediaItem> attachments;
    private RecordAttachmentAdapter adapter;
    GridLayoutManager gridLayoutManager;
    private boolean modifiable;
    private AttachmentListener listener;

    private int itemSize;
    private int imageSize;
    private int deleteButtonSize;

    public RecordAttachmentView(Context context) {
        super(context);
        init(context);
    }

    public RecordAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecordAttachmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    private void init(Context context) {
        this.context = context;

        int leftRightPadding = CommonUtils.dip2px(context, 9f);
        setPadding(leftRightPadding, getPaddingTop(), leftRightPadding, getPaddingBottom());

        // Each cell is a fifth of the screen width minus the side padding. With screenWidth 1080
        // and dip2px scaling by 3, the padding is 27, so itemSize is (1080 - 54) / 5 = 205. Since
        // 205 is not below 180 (60dp), the delete button is 54 (18dp), and imageSize is 205 - 36 =
        // 169.
        itemSize = (AppConfig.screenWidth - leftRightPadding * 2) / 5;
        if (itemSize < CommonUtils.dip2px(context, 60f)) {
            deleteButtonSize = CommonUtils.dip2px(context, 16f);
        } else {
            deleteButtonSize = CommonUtils.dip2px(context, 18f);
        }
        imageSize = itemSize - CommonUtils.dip2px(context, 12f);

        // canScrollVertically returning false stops the grid from scrolling vertically on its own.
        gridLayoutManager = new GridLayoutManager(context, 5) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        setLayoutManager(gridLayoutManager);

        adapter = new RecordAttachmentAdapter();
        setAdapter(adapter);
    }


    /**
     * Accepts null as an empty list. It removes nulls and any type other than 1 or 2 from the
     * caller's list in place, then moves the last audio item found to the front. For example,
     * [image A, null, audio B, image C] becomes [A, B, C], audioIndex is 1, and the result is [B,
     * A, C].
     */
    public void setAttachments(List<MediaItem> attachments) {
        int audioIndex = -1;
        if (attachments != null) {
            // 遍历清理无效数据，并找到录音的位置
            for (int i = 0; i < attachments.size(); i++) {
                MediaItem item = attachments.get(i);
                if (item == null || (item.type != 1 && item.type != 2)) {
                    attachments.remove(i);
                    // Stepping back re-checks the index that the next element has just shifted
                    // into.
                    i--;
                } else if (item.type == 2) {
                    // Overwritten on each match, so only the last audio item is moved to the
                    // front.
                    audioIndex = i;
                }
            }
        }
        if (audioIndex != -1) {
            // 如果有录音，则需要将其放在列表最前方
            MediaItem item = attachments.get(audioIndex);
            attachments.remove(audioIndex);
            attachments.add(0, item);
        }
        this.attachments = attachments;
        adapter.notifyDataSetChanged();
    }

    /**
     * Only notifies on a real change; a change adds or removes the add cell and shows or hides
     * every delete button.
     */
    public void setModifiabled(boolean modifiable) {
        if (this.modifiable != modifiable) {
            this.modifiable = modifiable;
            adapter.notifyDataSetChanged();
        }
    }

    public void setListener(AttachmentListener listener) {
        this.listener = listener;
    }

    /**
     * View types are layout resource ids, so onCreateViewHolder inflates the view type directly.
     */
    private class RecordAttachmentAdapter extends RecyclerView.Adapter {

        RecordAttachmentAdapter() {
        }

        @Override
        public int getItemCount() {
            int count = attachments == null ? 0 : attachments.size();
            // Edit mode adds one cell for the add button: 3 attachments give 4 items.
            return modifiable ? count + 1 : count;
        }

        @Override
        public int getItemViewType(int position) {
            if (modifiable && position == 0) {
                return R.layout.item_attachment_add;
            } else {
                int index = modifiable ? position - 1 : position;
                // Only types 1 and 2 survive setAttachments, so every type other than 1 is shown
                // with the audio layout.
                switch (attachments.get(index).type) {
                    case 1:
                        return R.layout.item_attachment_image;
                    default:
                        return R.layout.item_attachment_audio;
                }
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            AttachmentHolder holder;
            switch (viewType) {
                case R.layout.item_attachment_add:
                    holder = new AddHolder(inflater.inflate(viewType, parent, false));
                    break;
                case R.layout.item_attachment_image:
                    holder = new ImageHolder(inflater.inflate(viewType, parent, false));
                    break;
                case R.layout.item_attachment_audio:
                    holder = new AudioHolder(inflater.inflate(viewType, parent, false));
                    break;
                default:
                    throw new IllegalArgumentException("没有与该布局对应的ViewHolder。layout: " + viewType);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            bindAttachment((AttachmentHolder) holder, position);
        }

        public void bindAttachment(AttachmentHolder holder, int position) {
            if (modifiable)
                //如果可以修改，则铺的是加号布局，故这里要纠正RecyclerView所传的position。
                position--;
            // Out-of-range positions bind null; in edit mode position 0 becomes -1, which reaches
            // only the AddHolder.
            holder.bind(position < 0 || position >= attachments.size() ? null : attachments.get(position));
        }

        abstract class AttachmentHolder extends ViewHolder {

            AttachmentHolder(View view) {
                super(view);
            }

            abstract void bind(MediaItem media);
        }

        /**
         * The constructor resizes the inflated layout params: the cell to itemSize square, the
         * image to imageSize, and the delete button to deleteButtonSize. One click handler serves
         * both the image and the delete button.
         */
        private class ImageHolder extends AttachmentHolder implements View.OnClickListener {

            private RelativeLayout container;
            private ETNetworkImageView image;
            private View deleteButton;
            /**
             * Replaced on every bind because holders are recycled, so clicks report the item
             * currently shown.
             */
            private MediaItem media;

            public ImageHolder(View view) {
                super(view);

                container = (RelativeLayout) view.findViewById(R.id.rl_root);
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) container.getLayoutParams();
                layoutParams.height = itemSize;
                layoutParams.width = itemSize;

                image = (ETNetworkImageView) view.findViewById(R.id.iv_image);
                RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) image.getLayoutParams();
                imageParams.height = imageSize;
                imageParams.width = imageSize;
                image.setOnClickListener(this);

                deleteButton = view.findViewById(R.id.btn_delete);
                RelativeLayout.LayoutParams deleteParams = (RelativeLayout.LayoutParams) deleteButton.getLayoutParams();
                deleteParams.height = deleteButtonSize;
                deleteParams.width = deleteButtonSize;
                deleteButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_delete:
                        if (listener != null) {
                            listener.onDelete(media);
                        }
                        break;
                    case R.id.iv_image:
                        if (listener != null) {
                            listener.onPreview(media);
                        }
                        break;
                }
            }

            @Override
            public void bind(MediaItem media) {
                this.media = media;

                image.loadImage(media.path, -1);
                // The delete button shows only in edit mode; setModifiabled's notify rebinds the
                // cells to refresh it.
                deleteButton.setVisibility(modifiable ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Sized the same way as ImageHolder, with an added duration label; bind does not load an
         * image here.
         */
        private class AudioHolder extends AttachmentHolder implements View.OnClickListener {

            private RelativeLayout container;
            private ETNetworkImageView image;
            private View deleteButton;
            private TextView durationView;
            private MediaItem media;

            public AudioHolder(View view) {
                super(view);

                container = (RelativeLayout) view.findViewById(R.id.rl_root);
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) container.getLayoutParams();
                layoutParams.height = itemSize;
                layoutParams.width = itemSize;

                image = (ETNetworkImageView) view.findViewById(R.id.iv_image);
                RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) image.getLayoutParams();
                imageParams.height = imageSize;
                imageParams.width = imageSize;
                image.setOnClickListener(this);

                deleteButton = view.findViewById(R.id.btn_delete);
                RelativeLayout.LayoutParams deleteParams = (RelativeLayout.LayoutParams) deleteButton.getLayoutParams();
                deleteParams.height = deleteButtonSize;
                deleteParams.width = deleteButtonSize;
                deleteButton.setOnClickListener(this);

                durationView = (TextView) view.findViewById(R.id.audio_duration_view);
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btn_delete:
                        if (listener != null) {
                            listener.onDelete(media);
                        }
                        break;
                    case R.id.iv_image:
                        if (listener != null) {
                            listener.onPreview(media);
                        }
                        break;
                }
            }

            @Override
            public void bind(MediaItem media) {
                this.media = media;
                deleteButton.setVisibility(modifiable ? View.VISIBLE : View.GONE);

                // Treats length as seconds and formats it as mm:ss; 125 gives 02:05.
                int second = media.length % 60;
                int min = media.length / 60;
                durationView.setText(String.format("%02d:%02d", min, second));
            }
        }

        /**
         * Only the image has a click listener; tapping it calls onAddClick.
         */
        private class AddHolder extends AttachmentHolder implements View.OnClickListener {

            private RelativeLayout container;
            private ETNetworkImageView image;

            public AddHolder(View view) {
                super(view);

                container = (RelativeLayout) view.findViewById(R.id.rl_root);
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) container.getLayoutParams();
                layoutParams.height = itemSize;
                layoutParams.width = itemSize;

                image = (ETNetworkImageView) view.findViewById(R.id.iv_image);
                RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) image.getLayoutParams();
                imageParams.height = imageSize;
                imageParams.width = imageSize;
                image.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAddClick();
                }
            }

            @Override
            public void bind(MediaItem media) {
                //加号布局不需要media。
            }
        }
    }

    /**
     * Called from click handlers on the UI thread; the media argument is the item bound to the
     * clicked cell.
     */
    public interface AttachmentListener {

        void onAddClick();

        void onDelete(MediaItem media);

        void onPreview(MediaItem media);
    }
}
