/*
 * Binds call log entries to list rows, showing for each a name, number, time, avatar and an
 * outgoing-call icon, with missed calls in an accent color. The name and avatar come from a chain
 * of lookups: the contacts by stripped number, then again without the local country code, then a
 * caller-ID cache entry that can override both, with the raw number as the last fallback. Whether
 * the selected entry is highlighted depends on tablet mode or on the recent-calls target read at
 * construction. Every row sends taps to one shared click listener.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.tconnect.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.contacts.CallerIdCache;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.customviews.AvatarDrawable;
import org.belrito.iris.customviews.AvatarDrawableFactory;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.images.ImageLoader;
import org.belrito.iris.http.ConfigManager;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.DateFormatter;

import com.belrito.android.xsilibrary.core.CallLogInfo;

/** Adapter class responsible for populating views and binding user data */
public class CallHistoryAdapter extends RecyclerView.Adapter<CallHistoryAdapter.CallHistoryViewHolder> {

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<CallLogInfo> callLogs;
	private View.OnClickListener clickListener;
	/**
	 * Compared by reference in isSelected, so only the exact object passed to setSelectedCallLog
	 * is highlighted; an equal copy is not.
	 */
	private CallLogInfo selectedCallLog;
	private AvatarDrawableFactory avatarFactory;
	/**
	 * Fixed at construction; together with tablet mode it decides whether the selected row gets a
	 * highlight.
	 */
	private boolean isRecentCalls;
	private final int viewType = 1;

	public CallHistoryAdapter(Context context, ArrayList<CallLogInfo> objects, View.OnClickListener onClickListener) {

		this.context = context;
		this.callLogs = objects;
		this.clickListener = onClickListener;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		avatarFactory = new AvatarDrawableFactory(context);
		// Casts the context to HomeScreenActivity, so the adapter can only be built with that
		// activity as context; any other context throws ClassCastException.
		isRecentCalls = ((HomeScreenActivity) context).getTargetType() == DeploymentModel.TargetType.RECENT_CALLS;
	}

	/** hold reference to views for approset call log */
	class CallHistoryViewHolder extends RecyclerView.ViewHolder {

		private LinearLayout rootLayout;
		private TextView fullNameText, numberText, lastCallTimeText;
		private ImageView callTypeIcon;
		private ImageView userPhoto;

		public CallHistoryViewHolder(View itemView) {

			super(itemView);

			this.rootLayout = (LinearLayout) itemView.findViewById(R.id.root);
			this.fullNameText = (TextView) itemView.findViewById(R.id.full_name);
			this.userPhoto = (ImageView) itemView.findViewById(R.id.userPhoto);
			this.callTypeIcon = (ImageView) itemView.findViewById(R.id.callTypeIcon);
			this.numberText = (TextView) itemView.findViewById(R.id.number);
			this.lastCallTimeText = (TextView) itemView.findViewById(R.id.lastCallTime);
		}

		public ImageView getCallTypeIcon() {

			return callTypeIcon;
		}

		public ImageView getUserPhoto() {

			return userPhoto;
		}

		public TextView getFullNameText() {

			return fullNameText;
		}

		public TextView getNumberText() {

			return numberText;
		}

		public TextView getLastCallTimeText() {

			return lastCallTimeText;
		}

		public LinearLayout getRootLayout() {

			return rootLayout;
		}
	}

	/** create CallHistoryViewHolder which encapsulates text and image views for a call log entry */
	@Override
	public CallHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		CallHistoryViewHolder holder = null;
		// Only type 1 is inflated; getItemViewType always returns 1, so the null holder is not
		// reached.
		switch (viewType) {
		case 1:

			View callHistoryView = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_list_item, parent, false);
			holder = new CallHistoryViewHolder(callHistoryView);
			break;
		}

		return holder;
	}

	/** is the passed argument currently selected in UI */
	public boolean isSelected(CallLogInfo callLogInfo) {

		return callLogInfo == selectedCallLog;
	}

	/** populate and style textviews and set selected state */
	@Override
	public void onBindViewHolder(CallHistoryViewHolder holder, int position) {

		CallLogInfo info = callLogs.get(position);

		if (holder == null) {
			View callHistoryView = inflater.inflate(R.layout.call_list_item, null, false);
			holder = new CallHistoryViewHolder(callHistoryView);
		}

		// The selection is shown only on tablets or in the recent-calls target. Both branches set
		// a color because a recycled row keeps its previous background.
		if (isSelected(info) && (AppUtils.isTablet() || isRecentCalls)) {
			holder.getRootLayout().setBackgroundColor(ColorUtils.getColor(context, R.color.Separators));
		} else {
			holder.getRootLayout().setBackgroundColor(Color.TRANSPARENT);
		}

		// Hidden first so a recycled row that showed the outgoing icon loses it; only non-missed
		// outgoing calls show it again.
		holder.getCallTypeIcon().setVisibility(View.GONE);

		if (info.isMissed()) {
			holder.getFullNameText().setTextColor(ColorUtils.getColor(holder.getFullNameText().getContext(), R.color.AccentMissedCalls));
		} else {
			holder.getFullNameText().setTextColor(ColorUtils.getColor(holder.getFullNameText().getContext(), R.color.PrimaryContentText));
			if (info.isOutgoing()) {
				holder.getCallTypeIcon().setVisibility(View.VISIBLE);
				holder.getCallTypeIcon().setImageResource(R.drawable.outgoing_call);
			}
		}

		String nativeDisplayName = info.getName();
		holder.getNumberText().setText(info.getNumber());

		Contact tempContact = ContactsManager.getInstance().getContactByNumber(PhoneNumberUtils.stripSeparators(info.getNumber()));

		if (tempContact == null) {
			String countryCode = AppUtils.getCountryCode(context);
			// Retries without the country code prefix: if the code were "44" and the number
			// "4420...", the lookup runs on "20..."; an empty code skips the retry.
			if (!TextUtils.isEmpty(countryCode) && info.getNumber().startsWith(countryCode)) {
				tempContact = ContactsManager.getInstance().getContactByNumber(
						PhoneNumberUtils.stripSeparators(info.getNumber().substring(countryCode.length())));
			}
		}
		String imageUri = (tempContact != null) ? tempContact.getImageUri() : null;

		CallerIdCache.CallerIdEntry entry = CallerIdCache.getInstance().getEntry(info.getNumber());
		// A caller-ID cache entry with an id replaces both name and image, but only for numbers
		// longer than four characters, so a four-digit number keeps its own name.
		if (info.getNumber().length() > 4 && entry != null && entry.getId() != null) {
			nativeDisplayName = entry.getName();
			imageUri = entry.getImageUri();
		}

		String displayName;
		String displayLetter;
		// Name priority: a usable log name (non-null and not the unavailable or unknown text,
		// compared ignoring case), then the matched contact's name, then the raw number, whose
		// initials still come from the log name.
		if (nativeDisplayName != null && !context.getString(R.string.unavailable).equalsIgnoreCase(nativeDisplayName)
				&& !context.getString(R.string.unknown).equalsIgnoreCase(nativeDisplayName)) {
			displayName = nativeDisplayName;
			displayLetter = AppUtils.getInitials(displayName, null);
		} else if (tempContact != null) {
			displayName = AppUtils.getContactDisplayName(tempContact);
			displayLetter = AppUtils.getContactInitials(tempContact);
		} else {
			displayName = info.getNumber();
			displayLetter = AppUtils.getInitials(info.getName(), null);
		}
		holder.getFullNameText().setText(displayName);
		holder.getLastCallTimeText().setText(DateFormatter.formatDate(info.getDate()));
		// If either the shown name or the log name is the unavailable text, a generic tinted icon
		// replaces the initials avatar.
		if (context.getString(R.string.unavailable).equalsIgnoreCase(displayName)
				|| context.getString(R.string.unavailable).equalsIgnoreCase(nativeDisplayName)) {
			holder.getUserPhoto().setImageResource(R.drawable.native_user_icon);
			AppUtils.tintImageView(holder.getUserPhoto(), R.color.PrimaryBackground);
		} else {
			AvatarDrawable drawable = avatarFactory.createAvatar(
					context.getResources().getDimensionPixelSize(R.dimen.FixedLargeStyle), displayLetter, 0, 1);
			if (imageUri != null) {
				// fetch the image when it is not available locally
				if (ImageLoader.getInstance(context).load(imageUri, drawable, holder.getUserPhoto(), 0, 0) == null) {
					ConfigManager.getInstance().requestImage(imageUri);
				}
			} else {
				holder.getUserPhoto().setImageDrawable(drawable);
			}
		}
		// a row tap goes to the click listener, with the row's call log as the tag
		holder.itemView.setTag(info);
		holder.itemView.setOnClickListener(clickListener);
	}

	@Override
	public long getItemId(int position) {

		// Ids are row positions, so they shift when entries are inserted or removed.
		return position;
	}

	@Override
	public int getItemCount() {

		int retVal = 0;
		if (callLogs != null) {
			retVal = callLogs.size();
		}
		return retVal;
	}

	public Object getItem(int position) {

		return callLogs.get(position);
	}

	@Override
	public int getItemViewType(int position) {

		return viewType;
	}

	/**
	 * Does not notify the adapter; the highlight changes only when rows are bound again.
	 */
	public void setSelectedCallLog(CallLogInfo selectedCallLog) {

		this.selectedCallLog = selectedCallLog;
	}
}
