/*
 * Binds voicemail entries to swipeable rows, at most one of which is expanded into a playback
 * area. The adapter keeps the expanded position and the progress text, and builds one
 * VoicemailPlayer on the first bind from the audio manager, listener and click listener set before
 * that bind; each bind then hands the holder and its position to that player. Stop, pause, speaker
 * and playback-enabled calls forward to the player when it exists and do nothing before. Delete
 * and profile buttons share one click listener and carry the row's holder as their tag.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrito.android.utils.PhoneFormatter;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.tconnect.R;
import com.malinskiy.superrecyclerview.swipe.SwipeLayout;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.contacts.AudioController;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.listeners.PlaybackListener;
import org.belrito.iris.voicemail.VoicemailPlayer;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.DateFormatter;

/** voicemail screen adapter */
public class VoicemailAdapter extends RecyclerView.Adapter<VoicemailAdapter.VoicemailViewHolder> {

	public static final String TAG = VoicemailAdapter.class.getSimpleName();
	private Context context;
	/**
	 * Row index whose playback area is shown, or -1 for none; toggleExpanded sets it and every
	 * bind compares the row position against it.
	 */
	private int expandedPosition = -1;
	private AudioManager audioManager;
	/**
	 * Created on the first bind and shared by all rows; until then the forwarding methods below do
	 * nothing and getCurrentViewHolder returns null.
	 */
	private VoicemailPlayer audioPlayer;
	/**
	 * Passed to the player only when the player is created, so it must be set before the first
	 * bind.
	 */
	private PlaybackListener listener;
	/** activity class attached to */
	private FragmentActivity activity;
	private View.OnClickListener clickListener;
	/**
	 * Row whose swipe most recently started opening; the swipe listener closes it when another row
	 * starts opening.
	 */
	private SwipeLayout openSwipeLayout;
	private final int viewType = 1;
	private List<CallLogInfo> voiceMails;
	/**
	 * Expanded position seen at the last bind of an expanded row, used to drop seekbarTime when a
	 * different row becomes expanded.
	 */
	private int lastExpandedPosition = -1;
	private AudioController audioController;
	/**
	 * Progress text shown as the start time of the expanded row; null or empty shows "0:00".
	 */
	private String seekbarTime;

	public VoicemailAdapter(Context context, List<CallLogInfo> voiceMailList, FragmentActivity fragmentActivity,
			View.OnClickListener onClickListener) {

		this.context = context;
		this.voiceMails = voiceMailList;
		this.activity = fragmentActivity;
		this.clickListener = onClickListener;
	}

	/**
	 * Holds a voicemail row's views plus the call log it shows; click handlers can reach the entry
	 * through getCallLog because the buttons carry the holder as their tag.
	 */
	public static class VoicemailViewHolder extends RecyclerView.ViewHolder {

		private RelativeLayout markNewLayout;
		private RelativeLayout callbackLayout;
		private TextView usernameTextView, numberTextView, dateTextView, durationTextView, confidentialText, urgentText, usernameLabel;
		private Button deleteButton, profileButton;
		private View itemView, expandView;
		private ImageView urgentIcon, confidentialIcon, callButton, markNewButton;
		private SeekBar seekBar;
		private ImageView playPauseButton, deleteIcon, speakerImage;
		private RelativeLayout deleteLayout;
		private RelativeLayout speakerLayout;
		private TextView endDuration, startDuration;
		private TextView markNewText;
		private SwipeLayout swipeLayout;
		private CallLogInfo callLog;

		public SwipeLayout getSwipeLayout() {
			return swipeLayout;
		}

		public View getExpandView() {
			return expandView;
		}

		public VoicemailViewHolder(View itemView) {
			super(itemView);

			this.itemView = itemView;
			this.usernameTextView = (TextView) itemView.findViewById(R.id.voicemail_username_textView);
			this.numberTextView = (TextView) itemView.findViewById(R.id.voicemail_number_text_view);
			this.dateTextView = (TextView) itemView.findViewById(R.id.voicemail_date_text_view);
			this.durationTextView = (TextView) itemView.findViewById(R.id.voicemail_duration);
			this.deleteButton = (Button) itemView.findViewById(R.id.swipeDelete);
			this.profileButton = (Button) itemView.findViewById(R.id.swipeProfile);
			this.expandView = itemView.findViewById(R.id.expandItem);
			this.swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
			this.confidentialIcon = (ImageView) itemView.findViewById(R.id.confidential);
			this.urgentIcon = (ImageView) itemView.findViewById(R.id.urgent);
			bindItemViews(itemView);

		}

		/**
		 * Resets play/pause and speaker to unselected and tints the action icons with the primary
		 * background color; usernameLabel reads the same view as usernameTextView.
		 */
		public void bindItemViews(View view) {
			this.usernameLabel = (TextView) view.findViewById(R.id.voicemail_username_textView);
			this.playPauseButton = (ImageView) view.findViewById(R.id.voicemail_play_pause_button);
			this.playPauseButton.setSelected(false);
			this.seekBar = (SeekBar) view.findViewById(R.id.voicemail_seekBar);
			this.speakerImage = (ImageView) view.findViewById(R.id.voicemail_speaker);
			this.speakerImage.setSelected(false);
			this.deleteLayout = (RelativeLayout) view.findViewById(R.id.voicemail_delete_layout);
			this.callbackLayout = (RelativeLayout) view.findViewById(R.id.voicemail_callback_layout);
			this.markNewLayout = (RelativeLayout) view.findViewById(R.id.voicemail_mark_new_layout);
			this.markNewText = (TextView) view.findViewById(R.id.voicemail_mark_new_text);
			this.startDuration = (TextView) view.findViewById(R.id.start_duration);
			this.endDuration = (TextView) view.findViewById(R.id.end_duration);
			this.callButton = (ImageView) view.findViewById(R.id.voicemail_call);
			this.markNewButton = (ImageView) view.findViewById(R.id.voicemail_mark_new);
			this.deleteIcon = (ImageView) view.findViewById(R.id.voicemail_delete);
			this.speakerLayout = (RelativeLayout) view.findViewById(R.id.voicemail_speaker_layout);
			this.confidentialText = (TextView) view.findViewById(R.id.confidential_text);
			this.urgentText = (TextView) view.findViewById(R.id.urgent_text);
			
			AppUtils.tintImageView(speakerImage, R.color.PrimaryBackground);
			AppUtils.tintImageView(callButton, R.color.PrimaryBackground);
			AppUtils.tintImageView(markNewButton, R.color.PrimaryBackground);
			AppUtils.tintImageView(deleteIcon, R.color.PrimaryBackground);
			
			ColorUtils.tintSelectableImage(playPauseButton, R.color.PrimaryBackground);
		}

		public TextView getUsernameView() {
			return usernameTextView;
		}

		public TextView getNumberView() {
			return numberTextView;
		}

		public TextView getDateView() {
			return dateTextView;
		}

		public TextView getDurationView() {
			return durationTextView;
		}

		public Button getDeleteButton() {
			return deleteButton;
		}

		public Button getProfileButton() {
			return profileButton;
		}

		public ImageView getPlayPauseButton() {
			return playPauseButton;
		}

		public SeekBar getSeekBar() {
			return seekBar;
		}

		public RelativeLayout getDeleteLayout() {
			return deleteLayout;
		}

		public ImageView getSpeakerImage() {
			return speakerImage;
		}

		public RelativeLayout getCallbackLayout() {
			return callbackLayout;
		}

		public RelativeLayout getMarkNewLayout() {
			return markNewLayout;
		}

		public TextView getMarkNewText() {
			return markNewText;
		}

		public CallLogInfo getCallLog() {
			return callLog;
		}

		public TextView getStartDuration() {
			return startDuration;
		}

		public TextView getEndDuration() {
			return endDuration;
		}

		public void setCallLog(CallLogInfo mCurrentCallLogInfo) {
			this.callLog = mCurrentCallLogInfo;
		}

		public RelativeLayout getSpeakerLayout() {
			return speakerLayout;
		}
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, not tied to the voicemail entry, so they shift when the list changes.
		return position;
	}

	/** instantiates all views to be exhibited in view holders */
	@Override
	public VoicemailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		VoicemailViewHolder holder = null;

		// Only type 1 is handled; getItemViewType always returns 1, so the null holder is not
		// reached.
		switch (viewType) {
		case 1:
			// infalte view
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.voicemail_item, parent, false);
			Drawable drawable;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				drawable = context.getDrawable(R.drawable.list_selector);
			} else {
				drawable = ContextCompat.getDrawable(context, R.drawable.list_selector);
			}
			drawable = drawable.mutate();
			ColorUtils.tintSelector(context, drawable, R.color.PrimaryButton, R.color.PrimaryButtonReverse);
			holder = new VoicemailViewHolder(view);
			break;

		}
		return holder;
	}

	/** binds received data to corresponding views */
	@Override
	public void onBindViewHolder(final VoicemailViewHolder viewHolder, int position) {

		if (viewHolder != null) {
			SwipeLayout layout = viewHolder.getSwipeLayout();
			// The expanded row is closed without animation and cannot be swiped; other rows get
			// swiping switched back on, because holders are recycled between positions.
			if (expandedPosition == position) {
				layout.close(false);
				layout.setSwipeEnabled(false);
			} else {
				layout.setSwipeEnabled(true);
			}
			layout.addSwipeListener(new SwipeLayout.SwipeListener() {

				@Override
				public void onOpen(SwipeLayout swipeLayout) {

				}

				@Override
				public void onClose(SwipeLayout swipeLayout) {

				}

				@Override
				public void onStartClose(SwipeLayout swipeLayout) {

				}

				@Override
				public void onUpdate(SwipeLayout swipeLayout, int leftOffset, int topOffset) {

				}

				@Override
				public void onStartOpen(SwipeLayout swipeLayout) {
					// only one row may be swiped open at a time
					if (openSwipeLayout != null) {
						openSwipeLayout.close(true);
					}
					openSwipeLayout = swipeLayout;

				}

				@Override
				public void onHandRelease(SwipeLayout swipeLayout, float xVelocity, float yVelocity) {

				}
			});
		}

		final CallLogInfo voicemailData = voiceMails.get(position);

		if (position == expandedPosition) {
			audioPlayer.setExpandedViewHolder(viewHolder);
		}

		// The name comes from the entry and its matched contact; an empty result falls back to the
		// unknown-caller text.
		String logName = AppUtils.getDisplayName(voicemailData, lookupContact(voicemailData));

		if (TextUtils.isEmpty(logName)) {
			logName = context.getString(R.string.unknown_caller);
		}

		viewHolder.getUsernameView().setText(logName);

		if (voicemailData.isRead()) {
			viewHolder.getUsernameView().setTextColor(ContextCompat.getColor(context, R.color.PrimaryContentText));
		} else {
			viewHolder.getUsernameView().setTextColor(ContextCompat.getColor(context, R.color.AccentUnread));
		}

		String logNumber = AppUtils.getDisplayNumber(voicemailData, lookupContact(voicemailData));
		// A redirected voicemail shows the original number, a separator character and the redirect
		// target, then the whole text goes through phone formatting.
		if (voicemailData.isRedirected()) {
			logNumber = logNumber  + " \u21e2 " + voicemailData.getRedirectedNumber();
		}
		// An empty number hides the number line and clears its text so a recycled row shows
		// nothing stale.
		if (TextUtils.isEmpty(logNumber)) {
			viewHolder.getNumberView().setText("");
			viewHolder.getNumberView().setVisibility(View.GONE);
		} else {
			viewHolder.getNumberView().setText(PhoneFormatter.format(logNumber));
			viewHolder.getNumberView().setVisibility(View.VISIBLE);
		}

		long convertedTime = voicemailData.getDate().getTime();

		viewHolder.getDateView().setText(DateFormatter.formatDate(new Date(convertedTime)));

		String tempDuration = null;

		try {
			// Formats the duration in milliseconds as minutes:seconds: 95000 ms gives 1 minute and
			// 95 - 60 = 35 seconds, so "1:35". Minutes are not capped, so 3,600,000 ms gives
			// "60:00".
			tempDuration = String.format(Locale.ENGLISH, "%01d:%02d", TimeUnit.MILLISECONDS.toMinutes(voicemailData.getDuration()),
					TimeUnit.MILLISECONDS.toSeconds(voicemailData.getDuration())
							- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(voicemailData.getDuration())));
			viewHolder.getDurationView().setVisibility(View.VISIBLE);
			viewHolder.getStartDuration().setVisibility(View.VISIBLE);
			viewHolder.getEndDuration().setVisibility(View.VISIBLE);
		} catch (Exception exception) {
			viewHolder.getDurationView().setVisibility(View.INVISIBLE);
			viewHolder.getStartDuration().setVisibility(View.INVISIBLE);
			viewHolder.getEndDuration().setVisibility(View.INVISIBLE);
		}

		// Collapsed rows mark confidential and urgent entries with small icons; the expanded
		// branch below hides these icons and uses text labels instead.
		if (voicemailData.isConfidential()) {
			viewHolder.confidentialIcon.setVisibility(View.VISIBLE);
			AppUtils.tintImageView(viewHolder.confidentialIcon, R.color.TertiaryContentText);
		} else {
			viewHolder.confidentialIcon.setVisibility(View.GONE);
		}

		if (voicemailData.isUrgent()) {
			viewHolder.urgentIcon.setVisibility(View.VISIBLE);
			AppUtils.tintImageView(viewHolder.urgentIcon, R.color.AccentMissedCalls);
		} else {
			viewHolder.urgentIcon.setVisibility(View.GONE);
		}

		if (expandedPosition == position) {
			// Switching to another expanded row discards the old progress, e.g. last expanded 2,
			// now 4: seekbarTime is cleared and row 4 starts at "0:00". The first expansion (last
			// -1) keeps it.
			if (lastExpandedPosition != -1 && lastExpandedPosition != expandedPosition) {
				seekbarTime = null;
			}
			lastExpandedPosition = expandedPosition;
			if (!TextUtils.isEmpty(seekbarTime)) {
				viewHolder.getStartDuration().setText(seekbarTime);
			} else {
				viewHolder.getStartDuration().setText("0:00");
			}
			
			// A confidential entry takes the main label, with the urgent text added when it is
			// also urgent; an urgent-only entry reuses the main label with the urgent text and the
			// missed-call accent color.
			if (voicemailData.isConfidential()) {
				viewHolder.confidentialText.setVisibility(View.VISIBLE);
				viewHolder.confidentialText.setText(R.string.voicemail_confidential);
				viewHolder.confidentialText.setTextColor(ContextCompat.getColor(context, R.color.TertiaryContentText));
				if (voicemailData.isUrgent()) {
					viewHolder.urgentText.setVisibility(View.VISIBLE);
				} else {
					viewHolder.urgentText.setVisibility(View.GONE);
				}
			} else if (voicemailData.isUrgent()) {
				viewHolder.confidentialText.setVisibility(View.VISIBLE);
				viewHolder.confidentialText.setText(R.string.voicemail_urgent);
				viewHolder.confidentialText.setTextColor(ContextCompat.getColor(context, R.color.AccentMissedCalls));
				viewHolder.urgentText.setVisibility(View.GONE);
			} else {
				viewHolder.confidentialText.setVisibility(View.GONE);
				viewHolder.urgentText.setVisibility(View.GONE);
			}
			viewHolder.urgentIcon.setVisibility(View.GONE);
			viewHolder.confidentialIcon.setVisibility(View.GONE);
		} else {
			viewHolder.getStartDuration().setText("0:00");
			viewHolder.confidentialText.setVisibility(View.GONE);
			viewHolder.urgentText.setVisibility(View.GONE);
		}
		// The total duration fills both the collapsed duration and the player's end time.
		viewHolder.getEndDuration().setText(tempDuration);
		viewHolder.getDurationView().setText(tempDuration);

		// The buttons carry the holder rather than the entry, so the shared click listener gets
		// both the row's views and the call log set below.
		viewHolder.getDeleteButton().setTag(viewHolder);
		viewHolder.getDeleteButton().setOnClickListener(clickListener);

		viewHolder.getProfileButton().setTag(viewHolder);
		viewHolder.getProfileButton().setOnClickListener(clickListener);

		if (expandedPosition == position) {
			viewHolder.getExpandView().setVisibility(View.VISIBLE);
		} else {
			viewHolder.getExpandView().setVisibility(View.GONE);
		}

		// The player is built once, from the audio manager, listener and click listener held at
		// that moment; later setAudioManager or setListener calls do not reach it.
		if (audioPlayer == null) {
			audioPlayer = new VoicemailPlayer(context, this, activity, clickListener, listener, getAudioManager());
		}

		// Pushed on every bind, so a controller set before the player existed still reaches it.
		audioPlayer.setAudioController(audioController);

		// The speaker icon follows the player's speaker state, so recycled rows show the current
		// mode.
		if (audioPlayer.isSpeakerOn()) {
			viewHolder.getSpeakerImage().setImageResource(R.drawable.speaker_voicemail_active);
			AppUtils.tintImageView(viewHolder.getSpeakerImage(), R.color.PrimaryBackground);
		} else {
			viewHolder.getSpeakerImage().setImageResource(R.drawable.speaker_voicemail);
			AppUtils.tintImageView(viewHolder.getSpeakerImage(), R.color.PrimaryBackground);
		}

		// The entry is stored on the holder before the holder and position are handed to the
		// player.
		viewHolder.setCallLog(voicemailData);
		audioPlayer.bindViewHolder(viewHolder, position);
	}

	@Override
	public int getItemCount() {

		int retVal = 0;
		if (voiceMails != null) {
			retVal = voiceMails.size();
		}
		return retVal;
	}

	@Override
	public int getItemViewType(int position) {

		// TODO Actually handle more than 1 view type
		return viewType;
	}

	/** get view holder currently visible in UI */
	public VoicemailViewHolder getCurrentViewHolder() {

		// Null until the player exists.
		VoicemailViewHolder retVal = null;
		if (audioPlayer != null) {
			retVal = audioPlayer.getCurrentViewHolder();
		}
		return retVal;
	}

	/** set view for displaying audio play back */
	public void setPlayerView(View v) {

		if (audioPlayer != null) {
			audioPlayer.setPlayerView(v);
		}
	}

	/** stop audio */
	public void stopAudio() {

		if (audioPlayer != null) {
			audioPlayer.stop();
		}
	}

	/** pause audio */
	public void pause() {

		if (audioPlayer != null) {
			audioPlayer.pause();
		}
	}

	/** enable/disable speaker */
	public void setSpeakerState(boolean speakerState) {

		// Changes the player's speaker state and its icon; unlike setSpeakerOn, this method does
		// not call the audio manager itself.
		if (audioPlayer != null) {
			audioPlayer.setSpeakerState(speakerState);
			audioPlayer.updateSpeakerIcon(speakerState);
		}
	}

	/** get audio manager */
	public AudioManager getAudioManager() {

		return audioManager;
	}

	/** set audio manager */
	public void setAudioManager(AudioManager audioManager) {

		this.audioManager = audioManager;
	}

	/** turn speaker on/off */
	public void setSpeakerOn(final boolean speakerState) {

		// Icon updates are posted to the UI thread, so this can be called from other threads. The
		// speakerphone is switched only when an audio manager was set, and nothing happens before
		// the player exists.
		if (audioPlayer != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					audioPlayer.updateSpeakerIcon(speakerState);
				}
			});

			if (audioManager != null) {
				audioManager.setSpeakerphoneOn(speakerState);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						audioPlayer.updateSpeakerIcon(speakerState);
					}
				});
			}
		}
	}

	/** enable/disable playback */
	public void setPlaybackEnabled(final boolean enable) {

		if (audioPlayer != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					audioPlayer.setPlaybackEnabled(enable);
				}
			});
		}
	}

	/** set/replace voice mail list */
	public void setVoiceMails(List<CallLogInfo> voiceMailList) {

		// A null list empties the current list in place, which also empties that list object for
		// anyone else holding it; otherwise the reference is replaced. Neither case notifies the
		// adapter.
		if (voiceMailList == null) {
			voiceMails.clear();
		} else {
			this.voiceMails = voiceMailList;
		}
	}

	/** set seekbar time */
	public void setSeekbarTime(String seekbarTime) {

		this.seekbarTime = seekbarTime;
	}

	/** set expanded position to show sub views */
	public void toggleExpanded(int position) {

		// Toggling the expanded row collapses it: expanded 3, toggleExpanded(3) gives -1,
		// toggleExpanded(5) gives 5, so at most one row is expanded. Rows must be rebound to show
		// the change.
		if (expandedPosition == position) {
			expandedPosition = -1;
		} else {
			expandedPosition = position;
		}
	}

	/** get currently expanded position */
	public int getExpandedPosition() {

		return expandedPosition;
	}

	/** attach playback listener */
	public void setListener(PlaybackListener listener) {

		this.listener = listener;
	}

	/** clear voice mail list */
	public void clearVoiceMails() {

		if (voiceMails != null) {
			voiceMails.clear();
		}
	}

	public Contact lookupContact(CallLogInfo callLogInfo) {

		Contact contact = null;
		String number;
		// A stored contact id wins. Otherwise the caller number is the key, stripped of separators
		// when it is a phone number and used as is when it is not; no id and no number gives null.
		if (!TextUtils.isEmpty(callLogInfo.getContactId())) {
			contact = ContactsManager.getInstance().getContactById(callLogInfo.getContactId());
		} else {
			number = callLogInfo.getCallerNumber();
			if (!TextUtils.isEmpty(number)) {
				if (AppUtils.isPhoneNumber(number)) {
					contact = ContactsManager.getInstance().getContactById(PhoneNumberUtils.stripSeparators(number));
				} else {
					contact = ContactsManager.getInstance().getContactById(number);
				}
			}
		}
		return contact;
	}

	public boolean isPlaying() {

		boolean retVal = false;
		if (audioPlayer != null) {
			retVal = audioPlayer.isPlaying();
		}
		return retVal;
	}

	/** set audio controller */
	public void setAudioController(AudioController audioController) {

		this.audioController = audioController;
		if (audioPlayer != null) {
			audioPlayer.setAudioController(audioController);
		}
	}
}
