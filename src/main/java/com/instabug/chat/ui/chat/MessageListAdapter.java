package com.instabug.chat.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.instabug.chat.R;
import com.instabug.chat.model.Action;
import com.instabug.chat.model.Message;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.internal.media.AudioPlayer;
import com.instabug.library.util.BitmapUtils;
import com.instabug.library.util.Colorizer;
import com.instabug.library.util.InstabugDateFormatter;
import com.instabug.library.util.OnVideoFrameReady;
import com.instabug.library.util.VideoManipulationUtils;
import com.instabug.library.util.threading.PoolProvider;
import com.instabug.library.view.ViewUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MessageListAdapter extends BaseAdapter {

    private List messages;
    Context context;
    ListView listView;
    MessageListCallback callback;

    /**
     * One player serves all audio rows of this adapter.
     */
    final AudioPlayer audioPlayer;
    private ColorFilter colorFilter;
    boolean scrollToEndPending = true;

    public MessageListAdapter(List messages, Context context, ListView listView, MessageListCallback callback) {
        this.messages = messages;
        this.listView = listView;
        this.context = context;
        this.callback = callback;
        audioPlayer = new AudioPlayer();
        int primaryColor = InstabugCore.getPrimaryColor();
        // SRC_IN keeps the icon's alpha and replaces its color with the primary color. The color
        // is read once here, so a later change to the primary color does not reach this filter.
        colorFilter = new PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }


    private void bindImageMessage(final Message message, MessageViewHolder viewHolder) {
        // The local file is preferred over the remote URL. Remote images are loaded as message images,
        // while avatars are not. The click listener is attached whatever the source, even when no
        // image was loaded.
        if (message.getLocalPath() != null && viewHolder.messageImage != null) {
            BitmapUtils.loadBitmap(message.getLocalPath(), viewHolder.messageImage);
        } else if (message.getRemoteUrl() != null && viewHolder.messageImage != null) {
            loadImage(message.getRemoteUrl(), viewHolder.messageImage, true);
        }
        if (viewHolder.messageImage != null) {

            viewHolder.messageImage.setOnClickListener(new ImageMessageClickListener(this, message));

        }

    }

    private void loadImage(final String uri, final ImageView imageView, final boolean isMessageImage) {

        // Runs on the IO pool, so the network or disk read stays off the UI thread.
        PoolProvider.postIOTask(new ImageLoadTask(this, uri, imageView, isMessageImage));
    }

    private void bindItemView(MessageViewHolder viewHolder, final Message message) {
        // A convertView without a MessageViewHolder tag gives null here, and the row is left as it
        // was.
        if (viewHolder == null) {
            return;
        }

        // Untyped messages are skipped here, since the constructor stores the list without the
        // filtering that setMessages applies.
        if (message.getType() != null) {
            switch (message.getType()) {
                case MESSAGE:
                    // tint the bubble of the user's own messages with the primary color
                    if (message.isMine()) {
                        if (viewHolder.messageText != null) {
                            Drawable background = Colorizer.getPrimaryColorTintedDrawable(viewHolder.messageText.getBackground());
                            viewHolder.messageText.setBackgroundDrawable(background);
                        }
                    } else {
                        // Recycled rows still hold the buttons of the message they showed before.
                        // Clearing them first keeps buttons from piling up across binds.
                        if (viewHolder.actionsLayout != null) {
                            viewHolder.actionsLayout.removeAllViews();
                        }

                        if (message.hasActions()) {
                            addActionButtons(message, viewHolder);
                        }
                    }

                    if (viewHolder.messageDate != null) {
                        viewHolder.messageDate.setText(InstabugDateFormatter.formatMessageDate(context, message.getDate()));
                    }

                    if (message.getText() != null && viewHolder.messageText != null) {
                        viewHolder.messageText.setText(message.getText());
                    }

                    if (viewHolder.avatar != null && message.getUrl() != null) {
                        loadImage(message.getUrl(), viewHolder.avatar, false);
                    }
                    break;

                case IMAGE:
                    if (message.isMine()) {
                        if (viewHolder.messageImage != null) {
                            Drawable background = Colorizer.getPrimaryColorTintedDrawable(viewHolder.messageImage.getBackground());
                            viewHolder.messageImage.setBackgroundDrawable(background);

                        }
                    }
                    if (viewHolder.messageDate != null) {
                        viewHolder.messageDate.setText(InstabugDateFormatter.formatMessageDate(context, message.getDate()));
                    }
                    bindImageMessage(message, viewHolder);
                    if (viewHolder.avatar != null && message.getUrl() != null) {
                        loadImage(message.getUrl(), viewHolder.avatar, false);
                    }
                    break;
                case AUDIO:
                    if (message.isMine()) {
                        if (viewHolder.audioContainer != null) {
                            Drawable background = Colorizer.getPrimaryColorTintedDrawable(viewHolder.audioContainer.getBackground());
                            viewHolder.audioContainer.setBackgroundDrawable(background);
                        }
                        if (viewHolder.audioPlayIcon != null) {
                            viewHolder.audioPlayIcon.setColorFilter(colorFilter);
                        }

                    }

                    if (viewHolder.messageDate != null) {
                        viewHolder.messageDate.setText(InstabugDateFormatter.formatMessageDate(context, message.getDate()));
                    }

                    bindAudio(message, viewHolder);

                    if (viewHolder.avatar != null && message.getUrl() != null) {
                        loadImage(message.getUrl(), viewHolder.avatar, false);
                    }

                    break;

                case VIDEO:
                    if (message.isMine()) {
                        if (viewHolder.videoFrame != null) {
                            Drawable background = Colorizer.getPrimaryColorTintedDrawable(viewHolder.videoFrame.getBackground());
                            viewHolder.videoFrame.setBackgroundDrawable(background);
                        }

                        if (viewHolder.videoPlayIcon != null) {
                            viewHolder.videoPlayIcon.setColorFilter(colorFilter);
                        }

                    }

                    if (viewHolder.messageDate != null) {
                        viewHolder.messageDate.setText(InstabugDateFormatter.formatMessageDate(context, message.getDate()));
                    }

                    bindVideoContent(message, viewHolder);

                    if (viewHolder.avatar != null && message.getUrl() != null) {
                        loadImage(message.getUrl(), viewHolder.avatar, false);
                    }
                    break;
            }
        }

    }

    private void bindVideo(final Message message, final MessageViewHolder viewHolder){
        // Resets progress and play-icon visibility left over from a recycled row.
        if (viewHolder.videoProgress != null) {
            viewHolder.videoProgress.setVisibility(View.GONE);
        }
        if (viewHolder.videoPlayIcon != null) {
            viewHolder.videoPlayIcon.setVisibility(View.VISIBLE);
        }
        if (viewHolder.videoContainer != null) {
            viewHolder.videoContainer.setOnClickListener(new VideoMessageClickListener(this, message));
        }

        // Only a local file gets its first frame extracted here. Remote videos go through
        // loadVideoThumbnail instead.
        if (message.getLocalPath() != null) {
            VideoManipulationUtils.extractFirstVideoFrame(message.getLocalPath(), new VideoFrameListener(this, viewHolder));
        }
    }

    private void addActionButtons(final Message message, MessageViewHolder viewHolder) {

        ArrayList<Action> actions = message.getActions();

        if (actions != null && actions.size() > 0) {
            for (int i = 0; i < actions.size(); i++) {

                final Action action = actions.get(i);
                Button actionItem = new Button(context);

                ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                actionItem.setLayoutParams(layout);
                // Adds 8dp of horizontal padding and no vertical padding. The label is capped at
                // 30 ems on one line, so long titles are cut off.
                actionItem.setPadding(ViewUtils.convertDpToPx(context, 8), 0, ViewUtils.convertDpToPx(context, 8), 0);
                actionItem.setText(action.getTitle());
                actionItem.setTextColor(ContextCompat.getColor(context, android.R.color.white));
                actionItem.setBackgroundColor(InstabugCore.getPrimaryColor());
                actionItem.setMaxEms(30);
                actionItem.setMaxLines(1);

                // The id is the action's index, so rows with several actions reuse ids 0, 1, 2 and
                // so on. It does not identify a button across the whole list.
                actionItem.setId(i);

                actionItem.setOnClickListener(new ActionClickListener(this, action));

                if (viewHolder.actionsLayout != null) {
                    viewHolder.actionsLayout.addView(actionItem);
                }

            }
        }
    }

    private void loadVideoThumbnail(final Message message, final MessageViewHolder viewHolder){
        if (message.getRemoteUrl() != null) {
            PoolProvider.postIOTask(new VideoThumbnailTask(this, message, viewHolder));
        }
    }

    private void bindVideoContent(final Message message, MessageViewHolder viewHolder) {

        // A local path takes priority. With neither a local path nor a remote URL, no preview is
        // loaded.
        if (message.getLocalPath() != null) {
            bindVideo(message, viewHolder);
        } else {
            loadVideoThumbnail(message, viewHolder);
        }

    }

    private void bindAudio(final Message message, MessageViewHolder viewHolder) {

        String audioUrl;
        // Prefers the remote URL and falls back to the local path. The same string goes to both
        // the click listener and the stop listener, so both refer to the same clip.
        if (message.getRemoteUrl() != null) {
            audioUrl = message.getRemoteUrl();
        } else {
            audioUrl = message.getLocalPath();
        }
        // A recycled row may still show the loading state of an earlier clip. This resets the row
        // to idle before binding.
        if (viewHolder.audioProgress != null && viewHolder.audioProgress.getVisibility() == View.VISIBLE) {
            viewHolder.audioProgress.setVisibility(View.GONE);
        }
        if (viewHolder.audioPlayIcon != null && viewHolder.audioPlayIcon.getVisibility() == View.GONE) {
            viewHolder.audioPlayIcon.setVisibility(View.VISIBLE);
        }

        if (viewHolder.audioContainer != null) {
            viewHolder.audioContainer.setOnClickListener(new AudioMessageClickListener(this, message, audioUrl, viewHolder));
        }

        // The player is shared by every row of the adapter, and each bind registers one more stop
        // listener on it.
        audioPlayer.addOnStopListener(new AudioStopListener(this, audioUrl, message, viewHolder));
    }

    @Override
    public Message getItem(int position) {
        // An unchecked cast. Every element of the list must be a Message.
        return (Message) messages.get(position);
    }

    @Override
    public int getViewTypeCount() {
        return 8;
    }

    public void setMessages(List messages) {
        // Filters the list in place. The caller's own list loses its untyped messages, so it must
        // support Iterator.remove. The adapter then keeps that same list, not a copy.
        Iterator iter = messages.iterator();
        while (iter.hasNext()) {
            Message message = (Message) iter.next();
            if (message.getType() == null) {
                iter.remove();
            }
        }

        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when messages are inserted or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        Message item = getItem(position);
        if (item.getType() != null) {
            // even types are the user's own messages, odd types are incoming ones
            switch (item.getType()) {
                case MESSAGE:
                    return item.isMine() ? 0 : 1;
                case IMAGE:
                    return item.isMine() ? 2 : 3;
                case AUDIO:
                    return item.isMine() ? 4 : 5;
                case VIDEO:
                    return item.isMine() ? 6 : 7;
                default:
                    return -1;
            }
        } else {
            return -1;
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        MessageViewHolder holder;

        // With no parent to inflate against, the view is returned unchanged, which may be null.
        if (parent == null) {
            return convertView;
        }

        int type = getItemViewType(position);
        View view = convertView;
        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the view supplied by ListView is null.
        if (convertView == null) {
            LayoutInflater inflater;
            // Type 0, the user's own text message, has no case of its own and takes the default
            // layout, as does -1.
            switch (type) {
                case 1:
                    inflater = LayoutInflater.from(parent.getContext());
                    view = inflater.inflate(R.layout.instabug_message_list_item, parent, false);
                    break;
                case 2:
                    inflater = LayoutInflater.from(parent.getContext());
                    view = inflater.inflate(R.layout.instabug_message_list_item_img_me, parent, false);
                    break;
                case 3:
                    inflater = LayoutInflater.from(parent.getContext());
                    view = inflater.inflate(R.layout.instabug_message_list_item_img, parent, false);
                    break;
                case 4:
                    inflater = LayoutInflater.from(parent.getContext());
                    view = inflater.inflate(R.layout.instabug_message_list_item_voice_me, parent, false);
                    break;
                case 5:
                    inflater = LayoutInflater.from(parent.getContext());
                    view = inflater.inflate(R.layout.instabug_message_list_item_voice, parent, false);
                    break;
                case 6:
                    inflater = LayoutInflater.from(parent.getContext());
                    view = inflater.inflate(R.layout.instabug_message_list_item_video_me, parent, false);
                    break;
                case 7:
                    inflater = LayoutInflater.from(parent.getContext());
                    view = inflater.inflate(R.layout.instabug_message_list_item_video, parent, false);
                    break;
                default:
                    inflater = LayoutInflater.from(parent.getContext());
                    view = inflater.inflate(R.layout.instabug_message_list_item_me, parent, false);
                    break;
            }
            holder = new MessageViewHolder(view);
            // The holder stored as the tag is read back when ListView passes this view in again as
            // convertView.
            view.setTag(holder);
        } else {
            holder = (MessageViewHolder) convertView.getTag();
        }

        // Any exception while binding is dropped. The view is still returned, possibly only partly
        // filled.
        try {
            Message item = getItem(position);
            bindItemView(holder, item);
        } catch (Exception e) {
        }
        return view;
    }

    public interface MessageListCallback {
        void onImageClicked(String url);

        void onVideoClicked(String url);

        void onMessageActionClicked(String url);
    }

    static class MessageViewHolder {
        final ImageView avatar;
        final TextView messageDate;
        final TextView messageText;
        final ImageView messageImage;
        final ImageView audioPlayIcon;
        final View audioContainer;
        final ProgressBar audioProgress;
        final ImageView videoFrame;
        final ImageView videoPlayIcon;
        final View videoContainer;
        final ProgressBar videoProgress;
        final LinearLayout actionsLayout;

        MessageViewHolder(View view) {
            avatar = view.findViewById(R.id.instabug_img_message_sender);
            messageDate = view.findViewById(R.id.instabug_txt_message_time);
            messageText = view.findViewById(R.id.instabug_txt_message_body);
            messageImage = view.findViewById(R.id.instabug_img_attachment);
            audioPlayIcon = view.findViewById(R.id.instabug_btn_play_audio);
            audioContainer = view.findViewById(R.id.instabug_audio_attachment);
            audioProgress = view.findViewById(R.id.instabug_audio_attachment_progress_bar);
            videoFrame = view.findViewById(R.id.instabug_img_video_attachment);
            videoPlayIcon = view.findViewById(R.id.instabug_btn_play_video);
            videoContainer = view.findViewById(R.id.instabug_video_attachment);
            videoProgress = view.findViewById(R.id.instabug_video_attachment_progress_bar);
            actionsLayout = view.findViewById(R.id.instabug_message_actions_container);
        }
    }

    static class ImageMessageClickListener implements View.OnClickListener {
        private final MessageListAdapter adapter;
        private final Message message;

        ImageMessageClickListener(MessageListAdapter adapter, Message message) {
            this.adapter = adapter;
            this.message = message;
        }

        @Override
        public void onClick(View v) {
            if (adapter.callback != null) {
                adapter.callback.onImageClicked(message.getLocalPath() != null ? message.getLocalPath() : message.getRemoteUrl());
            }
        }
    }

    /**
     * Reads the image off the UI thread and shows it; the first message image loaded scrolls the
     * list to its end.
     */
    static class ImageLoadTask implements Runnable {
        private final MessageListAdapter adapter;
        private final String uri;
        private final ImageView imageView;
        private final boolean isMessageImage;

        ImageLoadTask(MessageListAdapter adapter, String uri, ImageView imageView, boolean isMessageImage) {
            this.adapter = adapter;
            this.uri = uri;
            this.imageView = imageView;
            this.isMessageImage = isMessageImage;
        }

        @Override
        public void run() {
            final Bitmap bitmap;
            try (InputStream in = new URL(uri).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                return;
            }
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(bitmap);
                    if (isMessageImage && adapter.scrollToEndPending) {
                        adapter.listView.setSelection(adapter.getCount() - 1);
                        adapter.scrollToEndPending = false;
                    }
                }
            });
        }
    }

    static class VideoMessageClickListener implements View.OnClickListener {
        private final MessageListAdapter adapter;
        private final Message message;

        VideoMessageClickListener(MessageListAdapter adapter, Message message) {
            this.adapter = adapter;
            this.message = message;
        }

        @Override
        public void onClick(View v) {
            if (adapter.callback != null) {
                adapter.callback.onVideoClicked(message.getLocalPath());
            }
        }
    }

    static class VideoFrameListener implements OnVideoFrameReady {
        private final MessageViewHolder viewHolder;

        VideoFrameListener(MessageListAdapter adapter, MessageViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }

        @Override
        public void onReady(final Bitmap bitmap) {
            if (bitmap != null && viewHolder.videoFrame != null) {
                viewHolder.videoFrame.post(new Runnable() {
                    @Override
                    public void run() {
                        viewHolder.videoFrame.setImageBitmap(bitmap);
                    }
                });
            }
        }
    }

    /**
     * Takes the first frame of a remote video; once it is there the row shows it with its play
     * icon and a click opens the video.
     */
    static class VideoThumbnailTask implements Runnable {
        private final MessageListAdapter adapter;
        private final Message message;
        private final MessageViewHolder viewHolder;

        VideoThumbnailTask(MessageListAdapter adapter, Message message, MessageViewHolder viewHolder) {
            this.adapter = adapter;
            this.message = message;
            this.viewHolder = viewHolder;
        }

        @Override
        public void run() {
            final Bitmap frame;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(message.getRemoteUrl(), new HashMap<String, String>());
                frame = retriever.getFrameAtTime();
            } catch (Exception e) {
                return;
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
            if (viewHolder.videoContainer == null) {
                return;
            }
            viewHolder.videoContainer.post(new Runnable() {
                @Override
                public void run() {
                    if (viewHolder.videoProgress != null) {
                        viewHolder.videoProgress.setVisibility(View.GONE);
                    }
                    if (viewHolder.videoPlayIcon != null) {
                        viewHolder.videoPlayIcon.setVisibility(View.VISIBLE);
                    }
                    if (viewHolder.videoFrame != null && frame != null) {
                        viewHolder.videoFrame.setImageBitmap(frame);
                    }
                    viewHolder.videoContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (adapter.callback != null) {
                                adapter.callback.onVideoClicked(message.getRemoteUrl());
                            }
                        }
                    });
                }
            });
        }
    }

    static class ActionClickListener implements View.OnClickListener {
        private final MessageListAdapter adapter;
        private final Action action;

        ActionClickListener(MessageListAdapter adapter, Action action) {
            this.adapter = adapter;
            this.action = action;
        }

        @Override
        public void onClick(View v) {
            adapter.callback.onMessageActionClicked(action.getUrl());
        }
    }

    /**
     * Plays the clip, or pauses it when it is playing, and shows the matching icon.
     */
    static class AudioMessageClickListener implements View.OnClickListener {
        private final MessageListAdapter adapter;
        private final Message message;
        private final String url;
        private final MessageViewHolder viewHolder;

        AudioMessageClickListener(MessageListAdapter adapter, Message message, String url, MessageViewHolder viewHolder) {
            this.adapter = adapter;
            this.message = message;
            this.url = url;
            this.viewHolder = viewHolder;
        }

        @Override
        public void onClick(View v) {
            if (message.getAudioPlayingState() == Message.AudioPlayingState.NONE) {
                adapter.audioPlayer.start(url);
                message.setAudioPlayingState(Message.AudioPlayingState.PLAYING);
                viewHolder.audioPlayIcon.setImageResource(R.drawable.instabug_ic_pause);
            } else {
                adapter.audioPlayer.pause();
                message.setAudioPlayingState(Message.AudioPlayingState.NONE);
                viewHolder.audioPlayIcon.setImageResource(R.drawable.instabug_ic_play);
            }
        }
    }

    static class AudioStopListener extends AudioPlayer.OnStopListener {
        private final Message message;
        private final MessageViewHolder viewHolder;

        AudioStopListener(MessageListAdapter adapter, String url, Message message, MessageViewHolder viewHolder) {
            super(url);
            this.message = message;
            this.viewHolder = viewHolder;
        }

        @Override
        public void onStop() {
            message.setAudioPlayingState(Message.AudioPlayingState.NONE);
            viewHolder.audioPlayIcon.setImageResource(R.drawable.instabug_ic_play);
        }
    }
}
