/*
 * Builds the rows of a contact profile screen in a RecyclerView from a list of ProfileItemBean.
 * Each bean's type picks one of three row kinds: a header with photo, name and presence (type 0),
 * detail rows with a title, a value and an action icon (type 3), and a bar of shortcut buttons
 * (type 4). onBindViewHolder fills each kind from the bean, the display mode, app-wide flags in
 * AppUtils and the calling, presence and room managers. The adapter remembers the last bound
 * holder of each kind in fields, and setQuickLaunchVisibility and setupActionButton act on those
 * remembered holders. Clicks go to the listeners passed in, with the bean stored as the clicked
 * view's tag.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.tconnect.R;

import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.calling.CallingModuleManager;
import org.belrito.iris.contacts.CallRoomManager;
import org.belrito.iris.contacts.ConnectionManager;
import org.belrito.iris.contacts.PresenceManager;
import org.belrito.iris.customviews.AvatarDrawable;
import org.belrito.iris.customviews.AvatarDrawableFactory;
import org.belrito.iris.datamodel.ProfileItemBean;
import org.belrito.iris.http.ConfigManager;
import org.belrito.iris.images.ImageLoader;
import org.belrito.iris.text.TextFormatter;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ColorUtils;

/**
 * This class is responsible for getting all the inflated rows for the "User Profile" For Eg : Picture,Name,DN,
 * Mobile,Pager,Email,Add to Groups ,Add To Contacts and call layout
 */
public class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Backing list, shared with the caller; getItemCount and getItem treat null as an empty list.
	 */
	private ArrayList<ProfileItemBean> items;
	private int viewTypeCount;
	private View.OnClickListener clickListener;
	private View.OnLongClickListener longClickListener;
	// display mode of the profile: 2 is the default, 1 and 3 limit the actions shown
	private int displayMode;
	/**
	 * Visibility requested for the room shortcuts through setQuickLaunchVisibility; -1 means
	 * nothing has been requested, so binding leaves those shortcuts as they are.
	 */
	private int quickLaunchVisibility = -1;
	/**
	 * The three holder fields always point at the holder of that kind that was bound most
	 * recently; setQuickLaunchVisibility and setupActionButton work on these instead of taking a
	 * holder argument.
	 */
	private HeaderHolder headerHolder;
	private QuickLaunchHolder quickLaunchHolder;
	private DetailRowHolder detailHolder;
	private AvatarDrawableFactory avatarFactory;

	/**
	 * The listeners are stored before any holder exists because each holder constructor attaches
	 * them to its views. In restricted mode the room shortcuts are set up to be hidden from the
	 * first bind of the shortcut row.
	 */
	public ProfileAdapter(final Context context, final ArrayList<ProfileItemBean> objects, final int size, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
		this.context = context;
		items = objects;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		viewTypeCount = size;
		this.clickListener = clickListener;
		this.longClickListener = longClickListener;
		avatarFactory = new AvatarDrawableFactory(context);
		displayMode = 2;
		if (AppUtils.isRestrictedMode()) {
			quickLaunchVisibility = View.GONE;
		}
	}

	/**
	 * @param mode
	 * Sets the display mode.
	 */
	public void setDisplayMode(final int mode) {
		// Only stores the mode. Rows already on screen keep their look until they are bound again.
		displayMode = mode;
	}

	/**
	 * The id is the position itself, so a row's id changes whenever rows before it are added or
	 * removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Maps the bean type to a layout: 0 for the header, 3 for a detail row and 4 for the shortcut
	 * bar. The header layout has a presence variant when presence is enabled, which has to match
	 * the choice made in the null-holder path of onBindViewHolder.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder profileHolder = null;
		switch (viewType) {
		    case 0:
			    View headerView;
			    if (AppUtils.isPresenceEnabled())
				    headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_profile_header_presence_view, parent, false);
			    else
				    headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_profile_header, parent, false);
			    profileHolder = new HeaderHolder(headerView);
			    break;
		    case 3:
			    View profileView = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_profile_list_item, parent, false);
			    profileHolder = new DetailRowHolder(profileView);
			    break;
		    case 4:
			    View quickLaunchView = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_profile_shortcuts, parent, false);
			    profileHolder = new QuickLaunchHolder(quickLaunchView);
			    break;
		}
		return profileHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		// Both the type and the bean come from the same position, so the holder cast below matches
		// the layout made for that type.
		int type = getItemViewType(position);
		ProfileItemBean bean = (ProfileItemBean) getItem(position);
		boolean isRestrictedMode = AppUtils.isRestrictedMode();

		// When no holder is passed, one is inflated here for the type, with no parent, and kept in
		// the matching field.
		if (holder == null) {
			if (type == 0) {
				View convertView;
				if (AppUtils.isPresenceEnabled())
					convertView = inflater.inflate(R.layout.user_profile_header_presence_view, null);
				else
					convertView = inflater.inflate(R.layout.user_profile_header, null);
				headerHolder = new HeaderHolder(convertView);
				holder = headerHolder;
			} else if (type == 4) {
				View convertView = inflater.inflate(R.layout.contact_profile_shortcuts, null);
				quickLaunchHolder = new QuickLaunchHolder(convertView);
				holder = quickLaunchHolder;
			} else if (type == 3) {
				View convertView = inflater.inflate(R.layout.user_profile_list_item, null);
				detailHolder = new DetailRowHolder(convertView);
				holder = detailHolder;
			}
		}
		// Header row. In modes 1 and 3 presence, location and mood are hidden; mode 3 also hides
		// the whole presence area, while mode 1 keeps it for the local contact label set further
		// down.
		if (type == 0) {
			headerHolder = (HeaderHolder) holder;
			ColorUtils.applyGradient(context, headerHolder.headerPart, R.color.SecondaryGradient, R.color.SecondaryBackground, 0.5f, 0.4f);
			if (displayMode == 1 || displayMode == 3) {
				if (displayMode == 3) {
					headerHolder.getPresenceRoot().setVisibility(View.GONE);
				} else {
					headerHolder.getPresenceRoot().setVisibility(View.VISIBLE);
				}
				headerHolder.getPresenceIcon().setVisibility(View.GONE);
				headerHolder.getLocationText().setVisibility(View.INVISIBLE);
				headerHolder.getMoodText().setVisibility(View.GONE);
				headerHolder.getMoodPanel().setVisibility(View.GONE);
			} else {
				// The mood panel is looked up with findViewById and may be missing from the
				// inflated layout, so it is checked before it is tinted.
				if (headerHolder.getMoodPanel() != null) {
					Drawable moodDrawable = AppUtils.getTintedDrawable(R.drawable.mood_bg, R.color.SecondaryBackground);
					headerHolder.getMoodPanel().setBackground(moodDrawable);
				}
			}
			// Mode 3 shows the public display name; every other mode shows the name built by
			// AppUtils.buildDisplayName.
			if (displayMode == 3) {
				headerHolder.getNameText().setText(AppUtils.getPublicDisplayName(bean.getContact()));
			} else {
				headerHolder.getNameText().setText(AppUtils.buildDisplayName(bean.getContact()));
			}

			// The generated avatar is the fallback image: ImageLoader gets it as the placeholder,
			// and it is set directly when there is no photo to load.
			AvatarDrawable drawable = avatarFactory.createAvatar(context.getResources().getDimensionPixelSize(R.dimen.FixedXLargeStyle), AppUtils.getAvatarText(bean.getContact()), Color.WHITE, 2);
			// Mode 2 loads the photo by user id. Other modes load by the contact's photo URI, and
			// a contact with no URI gets the generated avatar with the non-avatar frame.
			if (displayMode == 2) {
				ImageLoader.getInstance(context.getApplicationContext()).load(bean.getContact().getUserId(), drawable, headerHolder.getPhotoImage(), R.drawable.profile_avatar_frame, R.drawable.profile_non_avatar_frame);
			} else {
				if (!TextUtils.isEmpty(bean.getContact().getPhotoUri()))
					ImageLoader.getInstance(context.getApplicationContext()).load(bean.getContact().getPhotoUri(), drawable, headerHolder.getPhotoImage(), R.drawable.profile_avatar_frame, R.drawable.profile_non_avatar_frame);
				else {
					headerHolder.getPhotoImage().setImageDrawable(drawable);
					headerHolder.getPhotoImage().setBackgroundResource(R.drawable.profile_non_avatar_frame);
				}
			}

			// Presence is filled in only for mode 2. Mode 1 puts a local contact label in the
			// presence text instead, and mode 3 changes nothing here because its presence area is
			// already hidden.
			if (2 == displayMode) {
				headerHolder.getPresenceText().setVisibility(View.VISIBLE);
				PresenceBean userPresence = bean.getPresence();
				boolean showPresence = AppUtils.isPresenceEnabled();
				if (userPresence != null && showPresence) {
					// While the app is not connected, the stored presence is turned into an
					// offline one, so an old status is not shown as current.
					if (!ConnectionManager.getInstance().isConnected(context))
						userPresence = AppUtils.toOfflinePresence(userPresence);
					// An empty show value means the presence has not arrived yet, so a presence
					// made from the pending label is shown, and its text is drawn with false
					// instead of true for the third argument.
					if (!TextUtils.isEmpty(userPresence.getShowValue())) {
						PresenceManager.getInstance().showPresenceText(headerHolder.getPresenceText(), userPresence, true);
						PresenceManager.getInstance().showPresenceIcon(headerHolder.getPresenceIcon(), userPresence, 2);
					} else {
						String pendingLabel = PresenceManager.presenceLabel(PresenceBean.PresenceType.PRESENCE_PENDING);
						PresenceBean presenceBean = new PresenceBean(pendingLabel);
						PresenceManager.getInstance().showPresenceText(headerHolder.getPresenceText(), presenceBean, false);
						PresenceManager.getInstance().showPresenceIcon(headerHolder.getPresenceIcon(), presenceBean, 2);
					}
					// Location and mood come from the stored presence even when the show value was
					// empty. The location icon is shown only when there is location text, and is
					// removed otherwise so a recycled header does not keep it.
					String location = PresenceManager.getInstance().fullLocationText(userPresence);
					if (!TextUtils.isEmpty(location)) {
						headerHolder.getLocationText().setVisibility(View.VISIBLE);
						headerHolder.getLocationText().setText(location);
						Drawable locationDrawable = AppUtils.getTintedDrawable(R.drawable.location_icon, R.color.ContentBackground);
						// mutate gives this drawable its own state, so the tint does not spread to
						// other users of the same icon resource.
						locationDrawable.mutate();
						headerHolder.getLocationText().setCompoundDrawablesWithIntrinsicBounds(locationDrawable, null, null, null);
					} else {
						headerHolder.getLocationText().setVisibility(View.GONE);
						headerHolder.getLocationText().setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					}
					if (!TextUtils.isEmpty(userPresence.getStatus())) {
						headerHolder.getMoodPanel().setVisibility(View.VISIBLE);
						headerHolder.getMoodText().setVisibility(View.VISIBLE);
						// The status may hold HTML: Html.fromHtml reduces it to plain text before
						// TextFormatter formats it, and the text is then disabled.
						headerHolder.getMoodText().setText(TextFormatter.format(Html.fromHtml(userPresence.getStatus()).toString()));
						headerHolder.getMoodText().setEnabled(false);
					} else {
						headerHolder.getMoodText().setVisibility(View.GONE);
						headerHolder.getMoodPanel().setVisibility(View.GONE);
					}

				} else {
					// No presence bean, or presence turned off. With presence off the text and
					// icon are hidden; with it on but no data yet, the pending presence is shown.
					// Location and mood are cleared in both cases.
					if (!showPresence) {
						headerHolder.getPresenceText().setVisibility(View.GONE);
						headerHolder.getPresenceIcon().setVisibility(View.GONE);
					} else {
						String pendingLabel = PresenceManager.presenceLabel(PresenceBean.PresenceType.PRESENCE_PENDING);
						PresenceBean presenceBean = new PresenceBean(pendingLabel);
						PresenceManager.getInstance().showPresenceText(headerHolder.getPresenceText(), presenceBean, false);
						PresenceManager.getInstance().showPresenceIcon(headerHolder.getPresenceIcon(), presenceBean, 2);
					}
					headerHolder.getLocationText().setVisibility(View.INVISIBLE);
					headerHolder.getLocationText().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					headerHolder.getMoodText().setVisibility(View.GONE);
					headerHolder.getMoodPanel().setVisibility(View.GONE);
				}
			} else if (1 == displayMode) {
				// Mode 1 only: the presence line shows the Android contact label with a small
				// tinted local contact icon.
				headerHolder.getPresenceText().setText(R.string.android_contact);
				Drawable localContactDrawable = AppUtils.getTintedDrawable(R.drawable.profile_local_contact_small, R.color.ContentBackground);
				headerHolder.getPresenceText().setCompoundDrawablesWithIntrinsicBounds(localContactDrawable, null, null, null);
			}
		} else if (type == 4) {
			// Shortcut row. The stored room visibility is applied first, so the per-contact rules
			// below can still hide or show room and call shortcuts after it.
			quickLaunchHolder = (QuickLaunchHolder) holder;
			if (quickLaunchVisibility != -1)
				setQuickLaunchVisibility(quickLaunchVisibility);
			// Modes 1 and 3 hide chat and both room shortcuts. The SMS and call root views get the
			// bean as their tag there; in mode 2 only the SMS view gets it.
			if (displayMode == 1 || displayMode == 3) {
				quickLaunchHolder.getChatRootLayout().setVisibility(View.GONE);
				quickLaunchHolder.getCallRoomRootLayout().setVisibility(View.GONE);
				quickLaunchHolder.getJoinRoomRootLayout().setVisibility(View.GONE);
				if (quickLaunchHolder.getSmsRootLayout() != null) {
					quickLaunchHolder.getSmsRootLayout().setTag(bean);
					AppUtils.tintImageView((ImageView) quickLaunchHolder.getSmsRootLayout().findViewById(R.id.new_sms_imgview), R.color.PrimaryBackground);
				}
				if (quickLaunchHolder.getCallLayout() != null)
					AppUtils.tintImageView((ImageView) quickLaunchHolder.getCallLayout().findViewById(R.id.call), R.color.PrimaryBackground);
				// getCallRootLayout is not null-checked here, unlike the call and SMS views above.
				quickLaunchHolder.getCallRootLayout().setTag(bean);
			} else {
				if (quickLaunchHolder.getCallLayout() != null)
					AppUtils.tintImageView((ImageView) quickLaunchHolder.getCallLayout().findViewById(R.id.call), R.color.PrimaryBackground);
				if (quickLaunchHolder.getCallRoomLayout() != null)
					AppUtils.tintImageView((ImageView) quickLaunchHolder.getCallRoomLayout().findViewById(R.id.call_room), R.color.PrimaryBackground);
				if (quickLaunchHolder.getChatLayout() != null)
					AppUtils.tintImageView((ImageView) quickLaunchHolder.getChatLayout().findViewById(R.id.chat), R.color.PrimaryBackground);
				// The join shortcut switches between join and leave. The room id comes from the
				// contact's conference id and user id, and CallRoomManager says whether that room
				// is already joined.
				if (quickLaunchHolder.getJoinRoomLayout() != null) {
					AppUtils.tintImageView((ImageView) quickLaunchHolder.getJoinRoomLayout().findViewById(R.id.join_room), R.color.PrimaryBackground);
					String roomId = AppUtils.getRoomId(bean.getContact().getConferenceId(), bean.getContact().getUserId());
					if (CallRoomManager.getInstance().isRoomJoined(roomId)) {
						quickLaunchHolder.joinMyRoomText.setText(R.string.menu_leave_room);
						quickLaunchHolder.joinRoomIcon.setImageResource(R.drawable.side_menu_leave_my_room);
					} else {
						quickLaunchHolder.joinMyRoomText.setText(R.string.join_room);
						quickLaunchHolder.joinRoomIcon.setImageResource(R.drawable.side_menu_join_my_room);
					}
				}
				if (quickLaunchHolder.getSmsRootLayout() != null) {
					quickLaunchHolder.getSmsRootLayout().setTag(bean);
					AppUtils.tintImageView((ImageView) quickLaunchHolder.getSmsRootLayout().findViewById(R.id.new_sms_imgview), R.color.PrimaryBackground);
				}
			}

			// Without a user id the chat and room shortcuts are hidden; the call shortcut follows
			// the numbers below.
			if (bean.getContact() != null && TextUtils.isEmpty(bean.getContact().getUserId())) {
				// For example, a contact with an empty user id and only an extension ends up with
				// the call shortcut visible: it is hidden here and shown again by the number check
				// below.
				quickLaunchHolder.getCallRootLayout().setVisibility(View.GONE);
				quickLaunchHolder.getChatRootLayout().setVisibility(View.GONE);
				quickLaunchHolder.getCallRoomRootLayout().setVisibility(View.GONE);
				quickLaunchHolder.getJoinRoomRootLayout().setVisibility(View.GONE);
			}
			// The call-room shortcut is hidden when the user cannot join any room and the contact
			// has neither a conference number nor a work phone.
			if (bean.getContact() != null && !AppUtils.canJoinAnyRoom() && TextUtils.isEmpty(bean.getContact().getConferenceNumber()) && TextUtils
					.isEmpty(bean.getContact().getWorkPhone())) {
				quickLaunchHolder.getCallRoomRootLayout().setVisibility(View.GONE);
			}
			// SMS is shown when SMS is enabled and the contact has a mobile or personal phone.
			// Nothing here hides it again, so the holder constructor's hiding when SMS is off is
			// the only other rule.
			if (AppUtils.isSmsEnabled() && bean.getContact() != null && (!TextUtils.isEmpty(bean.getContact().getMobilePhone()) || !TextUtils
					.isEmpty(bean.getContact().getPersonalPhone()))) {
				quickLaunchHolder.smsRootLayout.setVisibility(View.VISIBLE);
			}
			// The call shortcut needs at least one of mobile, personal, work phone or extension.
			// With all four empty it is hidden; otherwise it is shown, overriding the
			// empty-user-id rule above.
			if (bean.getContact() != null && TextUtils.isEmpty(bean.getContact().getMobilePhone()) && TextUtils.isEmpty(bean.getContact().getPersonalPhone()) && TextUtils.isEmpty(bean.getContact().getWorkPhone()) && TextUtils
					.isEmpty(bean.getContact().getExtension())) {
				quickLaunchHolder.callRootLayout.setVisibility(View.GONE);
			} else {
				quickLaunchHolder.callRootLayout.setVisibility(View.VISIBLE);
			}

			// The chat shortcut is hidden only when the profile sits in HomeScreenActivity and
			// messaging is off.
			if (context != null && context instanceof HomeScreenActivity && !AppUtils.isMessagingEnabled()) {
				quickLaunchHolder.chatRootLayout.setVisibility(View.GONE);
			}
		} else if (type == 3) {
			// Detail row. Holders are reused for different beans, so every property that a later
			// branch may change is reset first: text, colors, enabled state, visibility,
			// listeners, the icon's view id and the title layout.
			detailHolder = (DetailRowHolder) holder;
			AppUtils.tintImageView(detailHolder.getCommonImage(), R.color.PrimaryBackground);
			AppUtils.tintImageView(detailHolder.getCallButton(), R.color.PrimaryBackground);
			detailHolder.getTitleText().setText(bean.getTitle());
			detailHolder.getTitleText().setTextColor(ColorUtils.getColor(context, R.color.AccentText));
			detailHolder.getValueText().setText(bean.getValue());
			detailHolder.getTitleText().setEnabled(true);
			detailHolder.getValueText().setEnabled(true);
			detailHolder.getValueText().setVisibility(View.VISIBLE);
			detailHolder.getCallButton().setVisibility(View.GONE);
			detailHolder.getVideoCallButton().setVisibility(View.GONE);
			detailHolder.getCommonImage().setVisibility(View.GONE);
			detailHolder.getCallButton().setOnClickListener(clickListener);
			detailHolder.getCommonImage().setOnClickListener(clickListener);
			// The action icon's view id is changed below to 11 through 16 depending on the row;
			// resetting it here stops a recycled row from keeping the id of its previous bean.
			detailHolder.getCommonImage().setId(R.id.commonImage);
			detailHolder.getValueText().setTextColor(ColorUtils.getColor(context, R.color.PrimaryContentText));
			// Undoes the centered, match-parent layout given to the add-to-contacts rows further
			// down.
			detailHolder.getTitleText().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// getTitle returns a string resource id, and the rows are told apart by comparing it
			// with R.string constants. In modes 1 and 3 the groups icon stays visible but is
			// greyed with a color filter, and the title and value are disabled.
			if (bean.getTitle() == R.string.groups) {
				detailHolder.getCommonImage().setImageResource(R.drawable.add_group);
				// Outside restricted mode the add-to-groups block below also matches groups rows
				// and replaces this image with the add-to-group icon.
				detailHolder.getCommonImage().setId(15);
				AppUtils.tintImageView(detailHolder.getCommonImage(), R.color.PrimaryBackground);
				if (displayMode != 1 && displayMode != 3) {
					if (TextUtils.isEmpty(bean.getValue())) {
						detailHolder.getValueText().setVisibility(View.GONE);
					} else {
						detailHolder.getValueText().setVisibility(View.VISIBLE);
						detailHolder.getValueText().setSingleLine();
						detailHolder.getValueText().setEllipsize(TextUtils.TruncateAt.END);
					}
					detailHolder.getCommonImage().setVisibility(View.VISIBLE);
					detailHolder.getCommonImage().setTag(bean);
				} else {
					detailHolder.getCommonImage().setVisibility(View.VISIBLE);
					detailHolder.getTitleText().setEnabled(false);
					detailHolder.getValueText().setEnabled(false);
					detailHolder.getCommonImage().getDrawable().setColorFilter(ColorUtils.getColor(context, R.color.DimmedText), PorterDuff.Mode.SRC_ATOP);
				}
			} else if (bean.getTitle() == R.string.profile_work_phone || bean.getTitle() == R.string
					.profile_extension || bean.getTitle() == R.string.profile_dial_in || bean.getTitle() == R.string
					.profile_mobile || bean.getTitle() == R.string.profile_personal_phone || bean.getTitle() == R.string.pager_number) {
				// A dial-in value equal to the unavailable string, ignoring case, greys the call
				// and video icons and removes the call click listener. The reset above sets that
				// listener again on the next bind.
				if (bean.getTitle() == R.string.profile_dial_in) {
					// The value is dereferenced without a null check, so dial-in beans have to
					// carry a value.
					if (bean.getValue().equalsIgnoreCase(context.getString(R.string.unavailable))) {
						if (detailHolder.getCallButton() != null) {
							Drawable drawable = detailHolder.getCallButton().getDrawable();
							if (drawable != null) {
								drawable.mutate();
								AppUtils.tintDrawable(drawable, R.color.DimmedText);
							}
							drawable = detailHolder.getVideoCallButton().getDrawable();
							if (drawable != null) {
								drawable.mutate();
								AppUtils.tintDrawable(drawable, R.color.DimmedText);
							}
						}
						detailHolder.getCallButton().setOnClickListener(null);
						detailHolder.getValueText().setTextColor(ColorUtils.getColor(context, R.color.DimmedText));
					} else {
						AppUtils.tintImageView(detailHolder.getCallButton(), R.color.PrimaryBackground);
						detailHolder.getValueText().setTextColor(ColorUtils.getColor(context, R.color.PrimaryContentText));
					}
				}
				// Every phone-type row shows the call button with the bean as its tag, including
				// an unavailable dial-in, which is only greyed.
				detailHolder.getCallButton().setVisibility(View.VISIBLE);
				detailHolder.getCallButton().setTag(bean);
				if (displayMode != 1 && displayMode != 3) {
					boolean isVoipActive;
					// Video calling is offered only in mode 2, with VoIP enabled, outgoing call
					// option 3 and a video licence.
					if (CallingModuleManager.getInstance().isVoipMode() && CallSettings.getInstance().getOutgoingCallOption() == 3) {
						// Example: VoIP mode on and outgoing call option 3 make this true; without
						// a video licence the video button still stays hidden.
						isVoipActive = true;
					} else {
						isVoipActive = false;
					}
					if (!isVoipActive || !CallingModuleManager.getInstance().isVideoLicensed()) {
						detailHolder.getVideoCallButton().setVisibility(View.GONE);
					} else {
						detailHolder.getVideoCallButton().setVisibility(View.VISIBLE);
						detailHolder.getVideoCallButton().setTag(bean);
						AppUtils.tintImageView(detailHolder.getVideoCallButton(), R.color.PrimaryBackground);
					}
				} else {
					detailHolder.getVideoCallButton().setVisibility(View.GONE);
				}
			}
			// The following rows share one action icon through setupActionButton, each with its
			// own view id: address 11, instant message and SMS 12, email 13, shared content 14.
			if (bean.getTitle() == R.string.profile_email) {
				setupActionButton(R.drawable.profile_mail, 13, View.VISIBLE, bean);
			}
			if (bean.getTitle() == R.string.profile_im && AppUtils.isMessagingEnabled()) {
				setupActionButton(R.drawable.profile_chat, 12, View.VISIBLE, bean);
			}
			// Outside restricted mode, groups and add-to-groups rows get the add-to-group icon. In
			// modes 1 and 3 it is greyed and loses its click listener.
			if (!isRestrictedMode && (bean.getTitle() == R.string.add_to_groups || bean.getTitle() == R.string.groups)) {
				detailHolder.getCommonImage().setImageResource(R.drawable.profile_add_to_group);
				AppUtils.tintImageView(detailHolder.getCommonImage(), R.color.PrimaryBackground);
				if (displayMode == 1 || displayMode == 3) {
					detailHolder.getCommonImage().setVisibility(View.VISIBLE);
					detailHolder.getTitleText().setEnabled(false);
					detailHolder.getValueText().setEnabled(false);
					detailHolder.getCommonImage().getDrawable().setColorFilter(ColorUtils.getColor(context, R.color.DimmedText), PorterDuff.Mode.SRC_ATOP);
					detailHolder.getCommonImage().setOnClickListener(null);
				}
			}

			// Favorite row, view id 16. The title is picked from isFavorite instead of the bean's
			// own title, so one bean can show either add or remove.
			if (!isRestrictedMode && (bean.getTitle() == R.string.add_to_favorite || bean.getTitle() == R.string.remove_favorite)) {
				detailHolder.getCommonImage().setId(16);
				if (TextUtils.isEmpty(bean.getValue()))
					detailHolder.getValueText().setVisibility(View.GONE);
				else
					detailHolder.getValueText().setVisibility(View.VISIBLE);
				if (bean.isFavorite()) {
					detailHolder.getCommonImage().setVisibility(View.VISIBLE);
					detailHolder.getTitleText().setText(R.string.remove_favorite);
					detailHolder.getCommonImage().setImageResource(R.drawable.remove_favorite_selector);
					AppUtils.tintImageView(detailHolder.getCommonImage(), R.color.PrimaryBackground);
				} else {
					detailHolder.getCommonImage().setVisibility(View.VISIBLE);
					detailHolder.getTitleText().setText(R.string.add_to_favorite);
					detailHolder.getCommonImage().setImageResource(R.drawable.add_favorite_selector);
					AppUtils.tintImageView(detailHolder.getCommonImage(), R.color.PrimaryBackground);
				}
				// Only modes other than 1 and 3 tag the icon with the bean; those two modes grey
				// the icon and drop its click listener.
				if (displayMode != 1 && displayMode != 3) {
					detailHolder.getCommonImage().setTag(bean);
				} else {
					detailHolder.getTitleText().setEnabled(false);
					detailHolder.getValueText().setEnabled(false);
					AppUtils.tintDrawable(detailHolder.getCommonImage().getDrawable(), R.color.DimmedText);
					detailHolder.getCommonImage().setOnClickListener(null);
				}
			}

			// This row's icon is shown but not clickable, and the value is hidden when it is
			// empty.
			if (bean.getTitle() == R.string.view_in_android_contacts) {
				detailHolder.getCommonImage().setImageResource(R.drawable.profile_local_contact);
				AppUtils.tintImageView(detailHolder.getCommonImage(), R.color.PrimaryBackground);
				detailHolder.getCommonImage().setVisibility(View.VISIBLE);
				detailHolder.getCommonImage().setClickable(false);
				if (TextUtils.isEmpty(bean.getValue()))
					detailHolder.getValueText().setVisibility(View.GONE);
				else
					detailHolder.getValueText().setVisibility(View.VISIBLE);
			}

			if (AppUtils.isMessagingEnabled() && bean.getTitle() == R.string.profile_send_sms) {
				setupActionButton(R.drawable.sms_profile_icon, 12, View.VISIBLE, bean);
			}
			if (bean.getTitle() == R.string.profile_address) {
				setupActionButton(R.drawable.location_icon, 11, View.VISIBLE, bean);
			}
			// Both add-to-contacts rows center the title across the whole row; the reset near the
			// top of this branch restores wrap_content for other beans.
			if (bean.getTitle() == R.string.add_to_phone_contacts || bean.getTitle() == R.string.add_to_existing_contact) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
				detailHolder.getTitleText().setLayoutParams(params);
			}

			// Shared content shows only its title and icon; the value is always hidden.
			if (bean.getTitle() == R.string.view_shared_content) {
				setupActionButton(R.drawable.icon_hub, 14, View.VISIBLE, bean);
				detailHolder.getValueText().setVisibility(View.GONE);
			}
		}
	}

	/**
	 * @param icon
	 * @param buttonID
	 * @param tag      Not all the icons setup here are visible, so based on the supplied value in "visibility" view will be made visible or not.
	 */
	public void setupActionButton(int icon, int buttonID, int visibility, ProfileItemBean tag) {
		// Works on detailHolder, the holder bound most recently, so it is only correct when called
		// during a type 3 bind after that field has been set.
		detailHolder.getCommonImage().setImageResource(icon);
		AppUtils.tintImageView(detailHolder.getCommonImage(), R.color.PrimaryBackground);
		detailHolder.getCommonImage().setId(buttonID);
		detailHolder.getCommonImage().setVisibility(visibility);
		detailHolder.getCommonImage().setTag(tag);
	}

	/**
	 * The view type is the type stored in the bean at that position, and onCreateViewHolder maps
	 * 0, 3 and 4 to layouts.
	 */
	@Override
	public int getItemViewType(final int position) {
		return ((ProfileItemBean) getItem(position)).getType();
	}

	/**
	 * A null list counts as zero rows.
	 */
	@Override
	public int getItemCount() {
		int retVal = 0;
		if (items != null) {
			retVal = items.size();
		}
		return retVal;
	}

	/**
	 * Returns null for a null list or a position outside 0 to size - 1; for example, position 5 in
	 * a five-item list gives null.
	 */
	public Object getItem(int position) {
		return (items != null && position > -1 && items.size() > position) ? items.get(position) : null;
	}

	/**
	 * The value is stored even when no shortcut row exists yet, and it is applied when that row is
	 * bound.
	 */
	public void setQuickLaunchVisibility(final int visible) {
		quickLaunchVisibility = visible;
		// The call-room shortcut takes the value as given. The join shortcut takes it too, except
		// that VISIBLE becomes GONE when config details exist and either messaging is off or my
		// room is disabled. For example, VISIBLE with messaging on but my room disabled shows
		// call-room and hides join-room; with no config details both are VISIBLE.
		if (quickLaunchHolder != null) {
			quickLaunchHolder.callRoomRootLayout.setVisibility(visible);
			ConfigDetailsBean configDetailsBean = ConfigManager.getInstance().getConfigDetails();
			int tempVisible = visible;
			if (configDetailsBean != null && tempVisible == View.VISIBLE) {
				if (AppUtils.isMessagingEnabled()) {
					if (configDetailsBean.isMyRoomEnabled())
						tempVisible = View.VISIBLE;
					else
						tempVisible = View.GONE;
				} else {
					tempVisible = View.GONE;
				}
			}
			quickLaunchHolder.joinRoomRootLayout.setVisibility(tempVisible);
		}
	}

	/**
	 * Holds the header views, each looked up once when the holder is made. Views missing from the
	 * chosen header layout come back null from findViewById.
	 */
	class HeaderHolder extends RecyclerView.ViewHolder {
		private ImageView photoImage;
		private TextView nameText;
		private TextView presenceText;
		private View presenceIcon;
		private TextView locationText;
		private View moodPanel, presenceRoot, headerPart;
		private TextView moodText;

		public HeaderHolder(View itemView) {
			super(itemView);
			photoImage = (ImageView) itemView.findViewById(R.id.userPhoto);
			nameText = (TextView) itemView.findViewById(R.id.userName);
			presenceText = (TextView) itemView.findViewById(R.id.presence);
			presenceIcon = itemView.findViewById(R.id.presence_icon);
			locationText = (TextView) itemView.findViewById(R.id.location);
			moodPanel = itemView.findViewById(R.id.mood_panel);
			moodText = (TextView) itemView.findViewById(R.id.mood);
			presenceRoot = itemView.findViewById(R.id.presence_root);
			headerPart = itemView.findViewById(R.id.list_header_part1);
		}

		public View getMoodPanel() {
			return moodPanel;
		}

		public TextView getMoodText() {
			return moodText;
		}

		public TextView getNameText() {
			return nameText;
		}

		public TextView getPresenceText() {
			return presenceText;
		}

		public TextView getLocationText() {
			return locationText;
		}

		public ImageView getPhotoImage() {
			return photoImage;
		}

		public View getPresenceIcon() {
			return presenceIcon;
		}

		public View getPresenceRoot() {
			return presenceRoot;
		}
	}

	/**
	 * Holds the shortcut views. Each shortcut has an inner view that takes the click listener and
	 * a root view whose visibility the adapter changes.
	 */
	class QuickLaunchHolder extends RecyclerView.ViewHolder {
		private View chatLayout;
		private View callLayout;
		private View callRoomLayout;
		private View joinRoomLayout;
		private View callRootLayout;
		private View chatRootLayout;
		private View callRoomRootLayout;
		private View joinRoomRootLayout;
		private View smsRootLayout;
		private TextView joinMyRoomText;
		private TextView callMyRoomText;
		private ImageView joinRoomIcon;

		public QuickLaunchHolder(View itemView) {
			super(itemView);
			callLayout = itemView.findViewById(R.id.shortcut_call_layout);
			chatLayout = itemView.findViewById(R.id.shortcut_chat_layout);
			callRootLayout = itemView.findViewById(R.id.shortcut_call_root_layout);
			chatRootLayout = itemView.findViewById(R.id.shortcut_chat_root_layout);
			callRoomLayout = itemView.findViewById(R.id.shortcut_callroom_layout);
			callMyRoomText = (TextView) itemView.findViewById(R.id.call_my_room);
			// The call-room label reads join room or call room depending on the app's join-room
			// mode, and is set once when the holder is made.
			callMyRoomText.setText(AppUtils.isJoinRoomMode() ? R.string.join_room : R.string.call_room);
			joinRoomLayout = itemView.findViewById(R.id.shortcut_joinroom_layout);
			callRoomRootLayout = itemView.findViewById(R.id.shortcut_callroom_root_layout);
			joinRoomRootLayout = itemView.findViewById(R.id.shortcut_joinroom_root_layout);
			smsRootLayout = itemView.findViewById(R.id.shortcut_sms_root_layout);
			joinMyRoomText = (TextView) itemView.findViewById(R.id.join_my_room);
			joinRoomIcon = (ImageView) itemView.findViewById(R.id.join_room);
			// Click and long-click handlers are the adapter's listener fields, so they must be set
			// before any holder is created, which the adapter constructor does.
			chatLayout.setOnClickListener(clickListener);
			callLayout.setOnClickListener(clickListener);
			callRoomLayout.setOnClickListener(clickListener);
			joinRoomLayout.setOnClickListener(clickListener);
			callLayout.setOnLongClickListener(longClickListener);
			smsRootLayout.setOnClickListener(clickListener);
			smsRootLayout.setOnLongClickListener(longClickListener);
			// SMS starts hidden when SMS is off; binding shows it only when SMS is on.
			if (!AppUtils.isSmsEnabled()) {
				smsRootLayout.setVisibility(View.GONE);
			}
		}

		public View getChatRootLayout() {
			return chatRootLayout;
		}

		public View getCallRootLayout() {
			return callRootLayout;
		}

		public View getCallRoomRootLayout() {
			return callRoomRootLayout;
		}

		public View getJoinRoomRootLayout() {
			return joinRoomRootLayout;
		}

		public View getSmsRootLayout() {
			return smsRootLayout;
		}

		public View getChatLayout() {
			return chatLayout;
		}

		public View getCallLayout() {
			return callLayout;
		}

		public View getCallRoomLayout() {
			return callRoomLayout;
		}

		public View getJoinRoomLayout() {
			return joinRoomLayout;
		}

	}

	/**
	 * Holds one detail row: title, value, call and video buttons and one shared action icon whose
	 * image, id and tag depend on the bound bean.
	 */
	class DetailRowHolder extends RecyclerView.ViewHolder {
		private TextView titleText;
		private TextView valueText;
		private ImageView callButton;
		private ImageView videoCallButton;
		private ImageView commonImage;
		private RelativeLayout userProfileLayout;

		public DetailRowHolder(View itemView) {
			super(itemView);
			titleText = (TextView) itemView.findViewById(R.id.title);
			valueText = (TextView) itemView.findViewById(R.id.value);
			callButton = (ImageView) itemView.findViewById(R.id.profile_call);
			videoCallButton = (ImageView) itemView.findViewById(R.id.profile_video_call);
			commonImage = (ImageView) itemView.findViewById(R.id.commonImage);
			userProfileLayout = (RelativeLayout) itemView.findViewById(R.id.user_profile_id);
			// Listeners are attached once here. Binding reattaches the click listener for the call
			// button and action icon, because some rows set them to null.
			callButton.setOnClickListener(clickListener);
			callButton.setOnLongClickListener(longClickListener);
			videoCallButton.setOnClickListener(clickListener);
			commonImage.setOnClickListener(clickListener);
		}

		public ImageView getCommonImage() {
			return commonImage;
		}

		public ImageView getCallButton() {
			return callButton;
		}

		public TextView getTitleText() {
			return titleText;
		}

		public TextView getValueText() {
			return valueText;
		}

		public ImageView getVideoCallButton() {
			return videoCallButton;
		}

	}
}
