/*
 * Binds each Chat to a send or receive row, picking the layout by direction, and wires its taps.
 * Most actions are not done here but sent to the screen's handler as a Message. Playback and the
 * photo view are the exceptions. One MediaPlayer serves the whole list: playingChat marks the chat
 * it plays, and every start or stop redraws so the voice icons follow. For received chats still
 * arriving, the row's progress bar and percent text are stored on the Chat itself.
 */
package com.tornenex.tracker.model;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miretec.tracker.R;
import com.tornenex.tracker.datastorage.Chat;
import com.tornenex.tracker.utils.TrackerLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The chat rows: sent messages on the right, received ones on the left. A tap plays a voice or
 * shows a photo (or, while it is only on the server, asks the screen to download it); a long press
 * offers delete, copy (text) and resend (failed sends). The screen's handler gets what = 1 delete,
 * 2 copy, 3 resend, 5 download, with the row position as an Integer in obj.
 */
public class ChatCellAdapter extends BaseAdapter
{
	private static final int TYPE_TEXT = 1;
	private static final int TYPE_VOICE = 2;
	private static final int TYPE_IMAGE = 3;
	/**
	 * Any other direction value is treated as received.
	 */
	private static final int DIRECTION_SEND = 1;

	private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
	private final Context context;
	private final DataBaseAdapter dataBase;
	private final Handler handler;
	private List<Chat> chats;
	private MediaPlayer player;
	private Chat playingChat;

	public ChatCellAdapter(Context context, List<Chat> chats, DataBaseAdapter dataBase, String userId, Handler handler)
	{
		this.context = context;
		this.chats = chats;
		this.dataBase = dataBase;
		this.handler = handler;
	}

	public void update(List<Chat> chats)
	{
		// The list is kept by reference, not copied.
		this.chats = chats;
		notifyDataSetChanged();
	}

	/** Stops a voice that plays. */
	public void Clear()
	{
		stopPlaying();
	}

	@Override
	public int getCount()
	{
		return chats == null ? 0 : chats.size();
	}

	@Override
	public Object getItem(int position)
	{
		return chats.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getViewTypeCount()
	{
		// Two types so a recycled row always comes from the right layout; the layout is chosen
		// only when a row is inflated.
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		return chats.get(position).direction == DIRECTION_SEND ? 0 : 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final Chat chat = chats.get(position);
		boolean sent = chat.direction == DIRECTION_SEND;
		View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(
				sent ? R.layout.chat_cell_send : R.layout.chat_cell_receive, parent, false);

		((TextView) row.findViewById(R.id.tv_sendtime)).setText(timeFormat.format(new Date(chat.dateInterval)));
		View bubble = row.findViewById(R.id.rl_talk_content);
		TextView contentTv = (TextView) row.findViewById(R.id.tv_chatcontent);
		ImageView voiceIv = (ImageView) row.findViewById(R.id.iv_voice);
		voiceIv.setVisibility(chat.type == TYPE_VOICE ? View.VISIBLE : View.GONE);
		// The selected state marks the voice that is playing now.
		voiceIv.setSelected(chat == playingChat);
		if (chat.type == TYPE_TEXT)
		{
			contentTv.setText(chat.content.text);
		}
		else if (chat.type == TYPE_VOICE)
		{
			if (chat.content.duration == 0)
			{
				// A voice sent from here has its length read from its file.
				chat.content.GetAmrDuration();
			}
			// The duration is shown with a trailing double quote, e.g. 7 becomes 7".
			contentTv.setText(chat.content.duration + "\"");
		}
		else
		{
			contentTv.setText("");
		}

		if (sent)
		{
			bubble.setBackgroundResource(chat.isGroup == 1 ? R.drawable.chatto_bg_selector : R.drawable.chatto_single_bg_selector);
			// State codes as used here: 0 shows the sending spinner, 1 the failure icon, 5 the
			// offline icon; both icons resend on tap.
			row.findViewById(R.id.pb_sending).setVisibility(chat.state == 0 ? View.VISIBLE : View.GONE);
			bindResend(row.findViewById(R.id.iv_send_fail), chat.state == 1, position);
			bindResend(row.findViewById(R.id.send_offline_iv), chat.state == 5, position);
		}
		else
		{
			ImageView pictureIv = (ImageView) row.findViewById(R.id.iv_picture);
			pictureIv.setVisibility(chat.type == TYPE_IMAGE ? View.VISIBLE : View.GONE);
			if (chat.type == TYPE_IMAGE)
			{
				// The thumbnail is decoded from file on every bind; while that file is missing the
				// get-image icon shows instead.
				Bitmap nail = BitmapFactory.decodeFile(chat.GetNailImageFilePath());
				if (nail != null)
				{
					pictureIv.setImageBitmap(nail);
				}
				else
				{
					pictureIv.setImageResource(R.drawable.get_image_icon);
				}
			}
			// State 3 is a chat still being received: taps do nothing and progress shows instead.
			boolean receiving = chat.state == 3;
			// The unread dot is only for received voices not yet played.
			row.findViewById(R.id.iv_unread).setVisibility(chat.type == TYPE_VOICE && chat.hasRead == 0 && !receiving ? View.VISIBLE : View.GONE);
			View downloadIv = row.findViewById(R.id.download_iv);
			downloadIv.setVisibility(!receiving && needsDownload(chat) ? View.VISIBLE : View.GONE);
			downloadIv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					send(5, position);
				}
			});
			ProgressBar progressBar = (ProgressBar) row.findViewById(R.id.progress);
			TextView percentTv = (TextView) row.findViewById(R.id.percent_tv);
			progressBar.setVisibility(receiving ? View.VISIBLE : View.GONE);
			percentTv.setVisibility(receiving ? View.VISIBLE : View.GONE);
			// Each bind scans the whole list to unhook this progress bar from whichever chat held
			// it before.
			for (Chat c : chats)
			{
				// A recycled row belongs only to the chat shown in it now.
				if (c.receivingProgressBar == progressBar)
				{
					c.receivingProgressBar = null;
					c.receivingPersentTv = null;
				}
			}
			if (receiving)
			{
				chat.receivingProgressBar = progressBar;
				chat.receivingPersentTv = percentTv;
				// A zero total counts as one so the division cannot fail; e.g. 3 of 8 segments
				// shows 37%, capped at 100.
				int total = chat.totalSegment == 0 ? 1 : chat.totalSegment;
				progressBar.setMax(total);
				progressBar.setProgress(chat.currentSegment);
				percentTv.setText(Math.min(100, chat.currentSegment * 100 / total) + "%");
			}
		}

		bubble.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				open(chat, position);
			}
		});
		bubble.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				showMenu(chat, position);
				return true;
			}
		});
		return row;
	}

	private void bindResend(View v, boolean shown, final int position)
	{
		v.setVisibility(shown ? View.VISIBLE : View.GONE);
		v.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				send(3, position);
			}
		});
	}

	private void send(int what, int position)
	{
		// The position is boxed into obj, from which the handler finds the chat.
		handler.obtainMessage(what, Integer.valueOf(position)).sendToTarget();
	}

	private static String localPath(Chat chat)
	{
		return chat.type == TYPE_VOICE ? chat.content.voicePath : chat.type == TYPE_IMAGE ? chat.content.imagePath : null;
	}

	private static boolean needsDownload(Chat chat)
	{
		String path = localPath(chat);
		// True only for voices and photos whose local file is absent while a server path is known;
		// text has no local path and gives false.
		return path != null && !new File(path).isFile() && chat.servicePath != null && chat.servicePath.length() > 0;
	}

	/** Plays a voice or shows a photo kept here; one kept on the server is downloaded first. */
	private void open(Chat chat, int position)
	{
		// Taps on text and on chats still arriving do nothing.
		if (chat.type == TYPE_TEXT || chat.state == 3)
		{
			return;
		}
		if (needsDownload(chat))
		{
			send(5, position);
		}
		else if (chat.type == TYPE_VOICE)
		{
			play(chat);
		}
		else if (chat.type == TYPE_IMAGE)
		{
			// A photo that cannot be decoded opens nothing.
			Bitmap bitmap = BitmapFactory.decodeFile(chat.content.imagePath);
			if (bitmap == null)
			{
				return;
			}
			// Full-screen dialog; a tap on the picture closes it.
			final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			ImageView imageView = new ImageView(context);
			imageView.setImageBitmap(bitmap);
			imageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
			dialog.setContentView(imageView);
			dialog.show();
		}
	}

	private void play(Chat chat)
	{
		// Tapping the voice that plays stops it; tapping another stops the first and starts this
		// one.
		boolean same = chat == playingChat;
		stopPlaying();
		if (!same)
		{
			player = new MediaPlayer();
			try
			{
				player.setDataSource(chat.content.voicePath);
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mp)
					{
						stopPlaying();
					}
				});
				player.prepare();
				player.start();
				// Set only after start succeeds, so a file that fails leaves nothing marked as
				// playing.
				playingChat = chat;
			}
			catch (Exception e)
			{
				TrackerLog.e(TrackerLog.getFileLineMethod(), "play failed: " + e);
				stopPlaying();
			}
			// The voice is marked read even when it failed to play; AddChat replaces the stored
			// row with the same key.
			if (chat.hasRead == 0)
			{
				chat.hasRead = 1;
				dataBase.AddChat(chat);
			}
		}
		// Redraws so the selected icon and the unread dot follow the new state.
		notifyDataSetChanged();
	}

	private void stopPlaying()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		if (playingChat != null)
		{
			// The redraw runs only when a chat was marked playing.
			playingChat = null;
			notifyDataSetChanged();
		}
	}

	private void showMenu(final Chat chat, final int position)
	{
		// whats runs parallel to items, so the tapped index picks the message code; delete is
		// always offered first.
		final List<Integer> whats = new ArrayList<Integer>();
		List<String> items = new ArrayList<String>();
		whats.add(1);
		items.add(context.getString(R.string.delete_string));
		if (chat.type == TYPE_TEXT)
		{
			whats.add(2);
			items.add(context.getString(R.string.copy));
		}
		// Resend matches the row icons: sent chats in state 1 or 5.
		if (chat.direction == DIRECTION_SEND && (chat.state == 1 || chat.state == 5))
		{
			whats.add(3);
			items.add(context.getString(R.string.resend));
		}
		new AlertDialog.Builder(context).setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				send(whats.get(which), position);
			}
		}).show();
	}
}
