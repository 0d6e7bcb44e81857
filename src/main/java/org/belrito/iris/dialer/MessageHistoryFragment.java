/*
 * Shows the user's conversation list and keeps it in step with the message store. onCreate
 * registers a ContentObserver with MessageCountManager, and its change callbacks force the loader
 * with id 9001 to run again. onViewCreated binds views, builds the adapters on a background thread
 * through loadConversations, and then starts the loader. onLoadFinished drops results until that
 * adapter exists. After that, each result refills the adapter, hands the rows to MessageProcessor
 * for contact lookups and unread counts, and restores or picks a selection. Swipe buttons, context
 * menus and toolbar actions all report back to this fragment, which routes them to calls, rooms,
 * profiles, deletion and read marking.
 */
package org.belrito.iris.dialer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.directory.ContactInfo;
import com.belrito.tconnect.R;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.MessageAdapter;
import org.belrito.iris.adapters.SecondaryAdapter;
import org.belrito.iris.analytics.Analytics;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.calling.CallingModuleManager;
import org.belrito.iris.contacts.CallManager;
import org.belrito.iris.contacts.CallRoomManager;
import org.belrito.iris.contacts.ConnectionManager;
import org.belrito.iris.contacts.ContactsManager;
import org.belrito.iris.contacts.MessageCountManager;
import org.belrito.iris.customviews.DecorationBuilder;
import org.belrito.iris.customviews.DecorationManager;
import org.belrito.iris.customviews.SpacingDecoration;
import org.belrito.iris.datamodel.db.Contact;
import org.belrito.iris.datamodel.db.ContactNumber;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.http.ConfigManager;
import org.belrito.iris.loaders.MessageLoader;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceStore;

/**
 * Serves as its own loader callback, pull-to-refresh listener, popup-menu item listener and view
 * click listener, so every list button and menu entry is handled by a method of this class.
 */
public class MessageHistoryFragment extends BaseFragment
		implements LoaderManager.LoaderCallbacks<List<MessageBean>>, SwipeRefreshLayout.OnRefreshListener,
		MenuItem.OnMenuItemClickListener, View.OnClickListener {

	public static final String TAG = MessageHistoryFragment.class.getSimpleName();
	/**
	 * Created lazily by ensureThreadPool and shut down by stopThreadPool. Once shut down it is
	 * replaced on the next ensureThreadPool call, so a reference held across a reload may point to
	 * a dead pool.
	 */
	protected ExecutorService threadPool;
	/**
	 * Static, so the value is shared by every instance. The observer sets it on message updates,
	 * and while it is true onLoadFinished dismisses the global progress dialog.
	 */
	private static boolean notifyPending = false;
	/**
	 * Created on the thread that constructs the fragment. The observer built on it therefore
	 * delivers onChange on that thread's looper.
	 */
	private Handler handler = new Handler();
	private ConversationObserver observer = null;
	/**
	 * Last badge count read from MessageCountManager, refreshed before each call to
	 * updateUnreadBadge.
	 */
	private int totalUnread = 0;
	/**
	 * Starts as an empty list and is replaced only by the result of getConversations on a
	 * background thread. The adapters built in loadConversations share this same list object.
	 */
	private List<MessageBean> messages = new ArrayList<>();
	/**
	 * Adapter index of the highlighted row, or -1 when nothing is selected. Every reload resets
	 * it, and restoreSelection may set it again.
	 */
	private int selectedPosition = -1;
	private TextView unreadBadge;
	private View rootView;
	private MessageAdapter messageAdapter;
	private SuperRecyclerView messageList;
	/**
	 * Assigned only when the swipe hint starts and never cleared afterwards, so the hint runs at
	 * most once per fragment instance.
	 */
	private Thread animationThread;
	private MessageCountManager messageManager;
	private DecorationManager decorationManager;
	private SecondaryAdapter secondaryAdapter;
	private TextView emptyTextView;
	private View emptyView;
	private TextView newChatView;
	private Toolbar toolbar;
	private ImageButton fabButton;
	/**
	 * Row whose More or Call menu is open. It is set from the clicked view's tag in
	 * onCreateContextMenu and read later in onMenuItemClick.
	 */
	private MessageBean selectedMessage;
	/**
	 * Created on the first non-empty load and reused by later loads, which first stop its previous
	 * worker.
	 */
	private MessageProcessor processor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The options menu is used only on phones when messaging is not the activity's landing
		// target; see shouldShowOptionsMenu.
		setHasOptionsMenu(shouldShowOptionsMenu());

		observer = new ConversationObserver(handler);

		messageManager = MessageCountManager.getInstance();
		if (messageManager != null) {
			// Registered under the class simple name. onDestroy unregisters with the same key, so
			// the two strings must stay identical.
			messageManager.registerObserver(MessageHistoryFragment.class.getSimpleName(), observer);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(inflater.getContext(),
				R.style.MessgeSummaryTheme);
		// Inflates through a theme-wrapped inflater so the layout resolves attributes from the
		// message summary theme. It passes a null parent and attachToRoot false, and the framework
		// attaches the returned view.
		rootView = inflater.cloneInContext(contextThemeWrapper).inflate(R.layout.fragment_messages, null, false);
		Analytics.getInstance().trackScreen("Conversation Summary");
		if (getResources().getBoolean(R.bool.isTablet)) {
			// Added only on tablets. onDestroyView removes it under the same resource check, so
			// the two conditions must match.
			rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The order matters. bindViews creates messageList before loadConversations posts work
		// that uses it. Because the adapter is built asynchronously, the loader may deliver before
		// it exists, and onLoadFinished then returns early.
		bindViews(view);
		onPrepareViews();
		onPrepareData();
		loadConversations();
		initLoader();
	}

	private void initLoader() {
		// Uses the same id that reloadMessages looks up. initLoader reuses an existing loader with
		// this id instead of creating a new one.
		getLoaderManager().initLoader(9001, null, this);
	}

	public void bindViews(View root) {
		setupToolbar();

		// Read again here because onDestroy nulls the field. The null checks elsewhere assume this
		// reassignment happened.
		messageManager = MessageCountManager.getInstance();

		messageList = (SuperRecyclerView) root.findViewById(R.id.mesgHistoryListView);
		// Pull-to-refresh calls onRefresh on this fragment.
		messageList.setRefreshListener(this);

		emptyView = root.findViewById(R.id.nothingView);
		emptyTextView = (TextView) root.findViewById(R.id.emptyText);
		emptyTextView.setTextColor(ColorUtils.getColor(getContext(), R.color.PrimaryButton));

		ImageView chat_Big = (ImageView) root.findViewById(R.id.chat_big);
		AppUtils.tintImageView(chat_Big, R.color.ControlBackground);

		newChatView = (TextView) root.findViewById(R.id.newChat);
		Drawable newChatDrawable = AppUtils.getTintedDrawable(R.drawable.edit_icon, R.color.ControlBackground);
		if (newChatDrawable != null) {
			newChatView.setCompoundDrawablesWithIntrinsicBounds(newChatDrawable, null, null, null);
		}
		// The new-chat label and the floating button share one click case in onClick.
		newChatView.setOnClickListener(this);

		fabButton = (ImageButton) root.findViewById(R.id.fab_image_button);
		ViewCompat.setBackgroundTintList(fabButton,
				ColorStateList.valueOf(ColorUtils.getColor(getAppContext(), R.color.PrimaryBackground)));
		fabButton.setOnClickListener(this);

		// Sets the floating button to match the current connection state; onConnectionChanged
		// repeats this on later connectivity changes.
		updateFabState();
	}

	/**
	 * When offline the button is dimmed to 60% opacity and disabled. When connected it is fully
	 * opaque and clickable.
	 */
	private void updateFabState() {
		if (ConnectionManager.getInstance().isConnected(getActivity())) {
			fabButton.setAlpha(1.0f);
			fabButton.setEnabled(true);
		} else {
			fabButton.setAlpha(0.6f);
			fabButton.setEnabled(false);
		}
	}

	private void setupToolbar() {
		Bundle bundle = getArguments();
		Bundle lToolBundle = new Bundle();
		lToolBundle.putSerializable("target", DeploymentModel.TargetType.MESSAGING);
		lToolBundle.putBoolean("leftMenu", true);
		// Split is true only when the options menu is hidden and the arguments carry a fragmentId.
		// A missing key defaults to -1, which counts as no split.
		lToolBundle.putBoolean("split", !shouldShowOptionsMenu() && bundle != null && bundle.getInt("fragmentId", -1) != -1);
		toolbar = createToolbar(lToolBundle);
		// Looked up after createToolbar because the badge lives inside the toolbar it builds.
		unreadBadge = findUnreadBadge();
		refreshToolbar();
	}

	/**
	 * Collapses any expanded action view, such as search, sets the title, clears the back and
	 * action items and hides the badge container. It does nothing before the toolbar exists.
	 */
	public void refreshToolbar() {
		if (toolbar != null) {
			toolbar.collapseActionView();
			setToolbarItem(getTitleView(), getString(R.string.messages));
			setToolbarItem(getBackButton(), null);
			setToolbarItem(getActionView(), null);
			getBadgeContainer().setVisibility(View.GONE);
		}
	}

	/**
	 * Empty hook that onViewCreated calls after bindViews and before loading.
	 */
	public void onPrepareViews() {
	}

	/**
	 * Empty hook that onViewCreated calls after onPrepareViews and before loadConversations.
	 */
	public void onPrepareData() {
	}

	/**
	 * Reads conversations off the main thread, then builds the adapter, layout manager,
	 * decorations and row click handling on the UI thread. Until this finishes, messageAdapter is
	 * null and loader results are ignored.
	 */
	public void loadConversations() {
		new Thread(() -> {
			messages = messageManager.getConversations();
			runOnUiThread(() -> {
				try {
					messageAdapter = new MessageAdapter(getActivity(), 0, messages, this);
					messageAdapter.setSwipeEnabled(true);

					messageList.setAdapter(messageAdapter);

					RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getAppContext());
					messageList.setLayoutManager(mLayoutManager);

					DecorationBuilder cBuilder = new DecorationBuilder();
					cBuilder.setAdapter(messageAdapter);
					cBuilder.setRecyclerView(messageList.getRecyclerView());

					// The secondary adapter receives the same list and the same selection-state
					// object, so both adapters reflect a single selection.
					secondaryAdapter = new SecondaryAdapter(getContext(), messages);
					secondaryAdapter.setSelectionState(messageAdapter.getSelectionState());
					messageAdapter.setSecondaryAdapter(secondaryAdapter);
					cBuilder.setSecondaryAdapter(secondaryAdapter);

					// The spacing decoration takes its layout info from the decoration manager, so
					// the manager must be built first. rebuildDecoration later swaps only the
					// manager.
					decorationManager = cBuilder.build();
					messageList.addItemDecoration(decorationManager);
					messageList.addItemDecoration(
							new SpacingDecoration(getActivity(), R.color.transparent, R.dimen.left_right_margin,
									decorationManager.getLayoutInfo()));

					ItemClickSupport itemClickSupport = ItemClickSupport.addTo(messageList.getRecyclerView());
					itemClickSupport.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
						@Override
						public void onItemClick(RecyclerView recyclerView, int position, View v) {
							MessageBean detail = messageAdapter.getMessage(position);
							// Ignores the placeholder row (message id "1000", appended in
							// onLoadFinished). In dual-pane mode it also ignores a tap on the row
							// that is already open. A null row passes this test, and selectMessage
							// then does nothing.
							if ((detail == null || !detail.getMsgId().equalsIgnoreCase("1000")) &&
									!(AppUtils.isDualPane() && selectedPosition == position)) {
								selectMessage(position);
							}
						}
					});
				} catch (Exception e1) {
					// If building the adapter fails, messageAdapter stays null and later loader
					// results are dropped.
					Logger.error(TAG, e1.getMessage(), e1);
				}
			});
		}).start();
	}

	@Override
	public void onConnectionChanged(boolean online) {
		// The menu is refreshed because getOptionMenuIds offers different actions online and
		// offline.
		refreshOptionsMenu();
		updateFabState();
		if (online) {
			// On reconnect, asks the manager to refresh. Any resulting store change comes back
			// through the observer and reloads the list.
			MessageCountManager.getInstance().refreshConversations();
		}
	}

	/**
	 * Clears the old highlight without redrawing, flags the new row, logs its message count, opens
	 * the conversation, marks it read, records the position and redraws once at the end.
	 */
	private void selectMessage(int position) {
		MessageBean detail = messageAdapter.getMessage(position);
		if (detail != null) {
			if (selectedPosition != position) {
				// Tapping the already selected position keeps its flag rather than clearing and
				// setting it again.
				clearSelection(false);
			}
			detail.setSelected(true);

			int totalCount = messageManager.getMessageCount(detail.getWindowId());
			Analytics.getInstance().getEvents().logConversationEvent(detail.getType(), totalCount);
			((HomeScreenActivity) getActivity()).openConversation(detail);

			// May call reloadMessages. The later onLoadFinished resets selectedPosition and
			// rebuilds it through restoreSelection.
			markConversationRead(detail);
			selectedPosition = position;
			messageAdapter.notifyDataSetChanged();
		}
	}

	public void clearSelection(boolean notify) {
		// The bounds check skips a position that is stale after the list shrank. For example, with
		// position 5 and 3 rows no bean is touched, but the position is still reset to -1.
		if (selectedPosition != -1 && messageAdapter != null && messageAdapter.getItemCount() > selectedPosition) {
			MessageBean detail = messageAdapter.getMessage(selectedPosition);
			if (detail != null) {
				detail.setSelected(false);
				if (notify) {
					messageAdapter.notifyDataSetChanged();
				}
			}
		}
		selectedPosition = -1;
	}

	/**
	 * Redraws even when nothing was selected, and always asks the activity to hide the details
	 * pane.
	 */
	public void deselectAll() {
		if (messageAdapter != null) {
			clearSelection(false);
			messageAdapter.notifyDataSetChanged();
			((HomeScreenActivity) getActivity()).showConversationDetails(false);
		}
	}

	@Override
	public Loader<List<MessageBean>> onCreateLoader(int id, Bundle args) {
		// Called by LoaderManager only when no loader with this id exists yet.
		return new MessageLoader(getActivity());
	}

	/**
	 * A fixed pool of 4 threads that handles per-row contact lookups. A shut-down pool is replaced
	 * rather than reused.
	 */
	protected void ensureThreadPool() {
		if (threadPool == null || threadPool.isShutdown()) {
			Logger.debug(TAG, "Create thread pool executor");
			threadPool = Executors.newFixedThreadPool(4);
		}
	}

	public void stopThreadPool() {
		if (threadPool != null) {
			// shutdownNow interrupts running lookups and drops queued ones. The next
			// ensureThreadPool call creates a fresh pool.
			threadPool.shutdownNow();
		}
	}

	@Override
	public void onLoadFinished(Loader<List<MessageBean>> loader, List<MessageBean> data) {
		Activity activity = getActivity();
		// Skips delivery while the fragment is leaving or the activity is gone or finishing.
		if (isRemoving() || activity == null || activity.isFinishing())
			return;

		// The loader can finish before loadConversations has built the adapter. Such results are
		// dropped, and the next forced load delivers again.
		if (messageAdapter == null)
			return;

		// An empty result first tries to open a pending details bundle, then shows the empty view
		// and clears the list.
		if (data == null || data.size() <= 0) {
			openPendingDetails();
			emptyView.setVisibility(View.VISIBLE);
			messageAdapter.clear();
			messageAdapter.notifyDataSetChanged();
		} else {
			// A later load interrupts the previous worker and shuts down its pool so stale lookups
			// stop. startProcessing then gets a new pool through ensureThreadPool.
			if (processor == null) {
				processor = new MessageProcessor();
			} else {
				processor.stopProcessing();
				stopThreadPool();
			}

			// addMessages copies the list here, before the placeholder row is appended, so the
			// processor never sees the placeholder.
			processor.addMessages(data);
			processor.startProcessing();

			selectedPosition = -1;
			emptyView.setVisibility(View.GONE);
			messageAdapter.clear();

			int recyclerHeight = messageList.getRecyclerView().getHeight();
			int itemHeight = (int)getResources().getDimension(R.dimen.message_list_item_height);

			// Add a placeholder row when the list fills the screen
			if (data.size() > 1 && ((data.size() * itemHeight) >= (recyclerHeight - itemHeight))) {
				// Example: with itemHeight 72 and recyclerHeight 600, 8 rows give 576 ≥ 528, so
				// the placeholder is added, while 7 rows give 504 < 528, so it is not. A single
				// row never gets it, and a zero height before layout makes every list of two or
				// more rows qualify.
				MessageBean messageBean = new MessageBean();
				messageBean.setMsgId("1000");
				data.add(messageBean);
			}

			// Runs before setMessages so the selected flag is already on the bean when the adapter
			// binds. The placeholder sits at the end, so earlier indices are unchanged.
			restoreSelection(data);
			messageAdapter.setMessages(data);
			messageAdapter.notifyDataSetChanged();

			setHasOptionsMenu(shouldShowOptionsMenu());

			// The badge is refreshed only when the messages tab is visible or on tablets.
			if (messageManager != null && (((HomeScreenActivity) getActivity()).isMessagesTabVisible() || getResources().getBoolean(R.bool.isTablet))) {
				totalUnread = messageManager.getUnreadBadgeCount();
				updateUnreadBadge(totalUnread);
			}

			// Computed here, and finding a match clears the pending room id, so only the first
			// load containing that conversation selects it.
			final int roomPosition = findRoomPosition(data);

			// Posted to run after the adapter has been notified, so selection and the swipe hint
			// act on the refreshed rows.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A pending room conversation takes priority. Otherwise, in dual-pane mode
					// with no selection, a pending details bundle is opened, and only if there is
					// none is the first row selected.
					if (roomPosition != -1) {
						clearSelection(false);
						selectMessage(roomPosition);
					} else if (selectedPosition == -1 && AppUtils.isDualPane()
							&& !openPendingDetails()) {
						selectMessage(0);
					}

					startSwipeAnimation();
					refreshOptionsMenu();
					rebuildDecoration();
				}
			});
		}
		if (notifyPending) {
			AppUtils.dismissProgressDialog();
		}
	}

	/**
	 * Removes the old manager before adding the new one so it is not drawn twice. The spacing
	 * decoration added in loadConversations stays as it is.
	 */
	private void rebuildDecoration() {
		if (decorationManager != null) {
			messageList.removeItemDecoration(decorationManager);
		}

		DecorationBuilder cBuilder = new DecorationBuilder();
		cBuilder.setAdapter(messageAdapter);
		cBuilder.setRecyclerView(messageList.getRecyclerView());
		cBuilder.setSecondaryAdapter(secondaryAdapter);
		decorationManager = cBuilder.build();
		messageList.addItemDecoration(decorationManager);
	}

	/**
	 * When the options menu is not used, the toolbar's own menu is re-prepared directly. Otherwise
	 * the activity rebuilds its menu.
	 */
	private void refreshOptionsMenu() {
		if (getActivity() != null) {
			if (!shouldShowOptionsMenu()) {
				onPrepareOptionsMenu(toolbar.getMenu());
			} else {
				getActivity().invalidateOptionsMenu();
			}
		}
	}

	/**
	 * Consumes the "details" argument once by overwriting it with null, so later loads do not
	 * reopen it. Returns true only when a conversation was opened, and only in dual-pane mode.
	 */
	private boolean openPendingDetails() {
		if (AppUtils.isDualPane()) {
			Bundle bundle = getArguments();
			if (bundle != null && bundle.getBundle("details") != null) {
				Bundle details = bundle.getBundle("details");
				((HomeScreenActivity) getActivity()).openConversationDetails(details, null);
				bundle.putBundle("details", null);
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans rows in order and stops at the first view type 1 (result false) or type 2 (result
	 * true). For example, types [0,0,2,1] give true and [0,1,2] give false. getOptionMenuIds uses
	 * the result to offer leaving all rooms.
	 */
	private boolean hasSpecialRows() {
		boolean found = false;
		if (messageAdapter != null) {
			int size = messageAdapter.getItemCount();
			for (int index = 0; index < size; index++) {
				if (messageAdapter.getMessage(index).getMessageViewType() == 1) {
					break;
				} else if (messageAdapter.getMessage(index).getMessageViewType() == 2) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	public void leaveAllRooms() {
		// Acts only after the adapter exists; the room manager does the actual leaving.
		if (messageAdapter != null) {
			CallRoomManager.getInstance().leaveAllRooms();
		}
	}

	@Override
	public void onLoaderReset(Loader<List<MessageBean>> loader) {
		try {
			if (messageAdapter != null) {
				messageAdapter.clear();
				messageAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void onDestroyView() {
		// Hides the toolbar badge before the view goes away.
		unreadBadge.setVisibility(View.GONE);
		if (getResources().getBoolean(R.bool.isTablet)) {
			// Removed under the same tablet check used when it was added in onCreateView.
			rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppUtils.dismissProgressDialog();
		if (messageManager != null) {
			// Uses the same key as onCreate. The field is then nulled, so null-guarded code such
			// as onStart and the observer's badge check skips its work after this.
			messageManager.unregisterObserver(MessageHistoryFragment.class.getSimpleName());
			messageManager = null;
		}
		// Resets the home action only when the activity is still alive and this fragment had set
		// up the options menu.
		if (getActivity() != null && !getActivity().isFinishing() && shouldShowOptionsMenu()) {
			((HomeScreenActivity) getActivity()).setToolbarHomeAction(false, null, -1);
		}
		// Interrupting the hint thread makes its sleep throw, which ends the animation without
		// tagging the list.
		if (animationThread != null) {
			animationThread.interrupt();
		}
		if (processor != null) {
			processor.stopProcessing();
		}
		stopThreadPool();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reloads on every start. The progress dialog appears only if getConversations produced
		// null, since the field otherwise holds a list.
		if (messageManager != null) {
			if (messages == null) {
				AppUtils.showProgressDialog(getActivity(), "");
			}
			reloadMessages();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Any progress dialog shown by this screen is closed when it leaves the foreground.
		AppUtils.dismissProgressDialog();
	}

	public void filterMessages(String query) {
		if (messageAdapter != null) {
			// Filtering is delegated to the adapter's Filter, which runs asynchronously.
			messageAdapter.getFilter().filter(query);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		final MenuInflater inflater = getActivity().getMenuInflater();
		if (view.getTag() != null && view.getTag() instanceof MessageBean) {
			selectedMessage = (MessageBean) view.getTag();
		}
		if (view.getId() == R.id.swipeMore) {
			inflater.inflate(R.menu.message_history_menu, menu);
			// In join-room mode the call-room entry is relabelled to read as joining a room.
			if (AppUtils.isJoinRoomMode()) {
				MenuItem menuItem = menu.findItem(R.id.call_room);
				if (menuItem != null) {
					menuItem.setTitle(R.string.join_room);
				}
			}

			String type = null;
			if (selectedMessage != null) {
				type = selectedMessage.getType();
			}
			if (type != null) {
				// For one-to-one chat the room belongs to the other party: the "to" address when
				// this user sent, otherwise "from". join_room shows only when my-room is enabled,
				// titled leave or join by current state.
				if (type.equalsIgnoreCase("chat")) {
					String impId;
					if (selectedMessage.isSender()) {
						impId = selectedMessage.getTo();
					} else {
						impId = selectedMessage.getFrom();
					}
					String roomId = AppUtils.getRoomId(null, impId);
					ConfigDetailsBean configDetailsBean = ConfigManager.getInstance().getConfigDetails();
					if (configDetailsBean != null && configDetailsBean.isMyRoomEnabled()) {
						menu.findItem(R.id.join_room).setVisible(true);
						if (CallRoomManager.getInstance().isRoomJoined(roomId)) {
							menu.findItem(R.id.join_room).setTitle(R.string.menu_leave_room);
						} else {
							menu.findItem(R.id.join_room).setTitle(R.string.join_room);
						}
					} else {
						menu.findItem(R.id.join_room).setVisible(false);
					}
				} else if (type.equalsIgnoreCase("groupalias")) {
					// Alias groups get no profile, call room or join room entries.
					menu.removeItem(R.id.viewProfile);
					menu.removeItem(R.id.call_room);
					menu.removeItem(R.id.join_room);
				} else if (type.equalsIgnoreCase("groupbroadcast")
						|| type.equalsIgnoreCase("groupalert")) {
					// The sender of a broadcast or alert gets join or leave for the room keyed on
					// its own "from" address and no profile or call room. A recipient gets
					// profile, mark-read only when unread, and no room entries.
					if (selectedMessage.isSender()) {
						menu.removeItem(R.id.mark_read);
						ConfigDetailsBean configDetailsBean = ConfigManager.getInstance().getConfigDetails();
						if (configDetailsBean != null && configDetailsBean.isMyRoomEnabled()) {
							String roomId = AppUtils.getRoomId(null, selectedMessage.getFrom());
							menu.findItem(R.id.join_room).setVisible(true);
							if (CallRoomManager.getInstance().isRoomJoined(roomId)) {
								menu.findItem(R.id.join_room).setTitle(R.string.menu_leave_room);
							} else {
								menu.findItem(R.id.join_room).setTitle(R.string.join_room);
							}
						} else {
							menu.findItem(R.id.join_room).setVisible(false);
						}
						menu.removeItem(R.id.viewProfile);
						menu.removeItem(R.id.call_room);
					} else {
						menu.findItem(R.id.viewProfile).setVisible(true);
						int unreadCount = MessageCountManager.getInstance().getUnreadCount(selectedMessage.getWindowId());
						if (unreadCount > 0) {
							menu.findItem(R.id.mark_read).setVisible(true);
						}
						menu.removeItem(R.id.call_room);
						menu.removeItem(R.id.join_room);
					}
				} else if (type.equalsIgnoreCase("groupchat")) {
					((IrisApp) getActivity().getApplicationContext()).getDatabaseManager();
					String impId;
					if (selectedMessage.isSender()) {
						impId = selectedMessage.getTo();
					} else {
						impId = selectedMessage.getFrom();
					}
					String roomId = AppUtils.getRoomId(null, impId);
					// Hides the profile when the other party is the user's own JID. join_room is
					// hidden once joined and shown as join otherwise, and call room is always
					// removed.
					if (ConfigManager.getInstance().getOwnJid().equalsIgnoreCase(selectedMessage.isSender() ? selectedMessage.getTo()
							: selectedMessage.getFrom())) {
						menu.removeItem(R.id.viewProfile);
					}
					ConfigDetailsBean configDetailsBean = ConfigManager.getInstance().getConfigDetails();
					if (configDetailsBean != null && configDetailsBean.isMyRoomEnabled()) {
						if (CallRoomManager.getInstance().isRoomJoined(roomId)) {
							menu.findItem(R.id.join_room).setVisible(false);
						} else {
							menu.findItem(R.id.join_room).setVisible(true);
							menu.findItem(R.id.join_room).setTitle(R.string.join_room);
						}
					} else {
						menu.findItem(R.id.join_room).setVisible(false);
					}
					menu.removeItem(R.id.call_room);
				} else if (type.equalsIgnoreCase("SMS")) {
					// SMS rows get no room entries. Any other type loses only join_room.
					menu.removeItem(R.id.call_room);
					menu.removeItem(R.id.join_room);
				} else {
					menu.removeItem(R.id.join_room);
				}
			}

			// Remove the call room option when call rooms are not configured
			// or the contact has neither a bridge nor a room.
			boolean callRoomInfo = CallingModuleManager.getInstance().isCallAvailable();
			if (!callRoomInfo) {
				menu.removeItem(R.id.call_room);
			} else if (!AppUtils.isCallRoomCheckSkipped()) {
				String bridgeId = null;
				String roomId = null;
				String contactKey;
				// Group chat looks up the contact by the other party's address; other types use
				// the contact id. The bridge and room ids come from the contact number of type 3.
				if (selectedMessage.getType().equalsIgnoreCase("groupchat")) {
					contactKey = selectedMessage.isSender() ? selectedMessage.getTo() : selectedMessage.getFrom();
				} else {
					contactKey = selectedMessage.getContactId();
				}
				Contact contact = ContactsManager.getInstance().getContactById(contactKey);
				if (contact != null) {
					ContactNumber contactNumber = ContactsManager.getInstance().getNumberByType(contact, 3);
					if (contactNumber != null) {
						bridgeId = contactNumber.getBridgeId();
						roomId = contactNumber.getRoomId();
					}
				}
				// The call-room entry survives only if that number carries a bridge id or a room
				// id.
				if (TextUtils.isEmpty(bridgeId) && TextUtils.isEmpty(roomId)) {
					menu.removeItem(R.id.call_room);
				}
			}
			// mark_read is removed whenever the conversation has no unread messages, overriding
			// the visibility set above.
			int unreadCount = MessageCountManager.getInstance().getUnreadCount(selectedMessage.getWindowId());
			if (unreadCount == 0) {
				menu.removeItem(R.id.mark_read);
			}
		}
		Bundle rootBundleData = null;
		// The dialing menu carries an optional data bundle stored on the view under R.id.data.
		if (view == rootView || view.getId() == R.id.swipeCall) {
			inflater.inflate(R.menu.dialing_service_menu, menu);
			rootBundleData = (Bundle) view.getTag(R.id.data);
		}

		// Every item routes to onMenuItemClick. When a data bundle exists, it rides in each item's
		// intent under "menuItemView" so the click can read the dialRoom flag.
		final int itemCount = menu.size();
		for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
			if (rootBundleData != null) {
				Intent intent = new Intent();
				intent.putExtra("menuItemView", rootBundleData);
				menu.getItem(itemIndex).setIntent(intent);
			}
			menu.getItem(itemIndex).setOnMenuItemClickListener(this);
		}
	}

	/**
	 * Acts only when the conversation has unread messages. It then sets status 2 for that window,
	 * logs the count and forces a reload so rows and badges update.
	 */
	private void markConversationRead(MessageBean detail) {
		int unreadCount = MessageCountManager.getInstance().getUnreadCount(detail.getWindowId());
		if (detail != null && unreadCount > 0) {
			messageManager.setConversationStatus(detail.getWindowId(), 2);
			Analytics.getInstance().getEvents().logMarkReadEvent("conversation", unreadCount);
			reloadMessages();
		}
	}

	private void reloadMessages() {
		// Does nothing while the activity is missing or finishing, or before initLoader has
		// created loader 9001.
		if (getActivity() == null || getActivity().isFinishing())
			return;

		Loader<Object> loader = getLoaderManager().getLoader(
				9001);
		if (loader != null) {
			Logger.info(TAG, "Force load in reloadMessageHistory()");
			loader.forceLoad();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.newChat:
			case R.id.fab_image_button:
				((HomeScreenActivity) getActivity()).openNewMessage(true, null, 2);
				break;
			case R.id.joinRoom:
				Logger.debug(TAG, "Onclick of Join Room Button");
				((IrisApp) getActivity().getApplicationContext()).getDatabaseManager();
				// The room id is derived from the other party's address. When none can be derived,
				// a toast is shown instead of joining.
				MessageBean msgBean = (MessageBean) view.getTag();
				if (msgBean != null) {
					String impId;
					if (msgBean.isSender()) {
						impId = msgBean.getTo();
					} else {
						impId = msgBean.getFrom();
					}
					String roomId = AppUtils.getRoomId(null, impId);
					if (roomId != null) {
						((HomeScreenActivity) getActivity()).joinRoom(roomId, impId);
					} else {
						Logger.debug(TAG, "RoomId is null failed to Join Room");
						Toast.makeText(
								getActivity(),
								getString(R.string.room_info_not_available),
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.leaveRoom:
				Logger.debug(TAG, "Onclick of Leave Room");
				MessageBean bean = (MessageBean) view.getTag();
				String lRoomId = AppUtils.getRoomId(null, bean.isSender() ? bean.getTo() : bean.getFrom());
				// The progress dialog stays until onLoadFinished (with notifyPending set), onStop
				// or onDestroy dismisses it.
				AppUtils.showProgressDialog(getActivity(), "");
				CallRoomManager.getInstance().leaveRoom(lRoomId, false);
				break;
			case R.id.unreadcount:
				// Asks for confirmation first. Only the positive button marks every conversation
				// with status 2 and reloads; any other button just dismisses.
				AppUtils.showConfirmDialog(getActivity(), "",
						getString(R.string.title_mark_all_messages_read),
						getString(R.string.action_mark),
						getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									int totalUnreadCount = messageManager
											.getTotalUnreadCount();

									Analytics.getInstance().getEvents()
											.logMarkReadEvent("all", totalUnreadCount);

									messageManager.setAllConversationsStatus(2);
									reloadMessages();
								} else
									dialog.dismiss();
							}
						});
				break;
			case R.id.swipeDelete:
				MessageBean messageBean = (MessageBean) view.getTag();
				int totalCount = messageManager
						.getMessageCount(messageBean.getWindowId());

				// The analytics event is logged before deletion. The row leaves the adapter and
				// the app badge refreshes only when the manager reports success.
				Analytics.getInstance().getEvents().logConversationEvent(messageBean.getType(),
						totalCount);

				boolean removed = MessageCountManager.getInstance().deleteConversation(messageBean.getWindowId());
				if (removed) {
					messageAdapter.removeMessage(messageBean);
					((IrisApp) getActivity().getApplicationContext()).refreshUnreadBadge();
				}
				break;
			case R.id.swipeProfile:
				MessageBean messageBeen = (MessageBean) view.getTag();
				// Opens the profile only when the row has a contact id; otherwise a generic error
				// toast is shown.
				if (messageBeen != null && !TextUtils.isEmpty(messageBeen.getContactId())) {
					Bundle bundle = new Bundle();
					bundle.putString("contactId", messageBeen.getContactId());
					((HomeScreenActivity) getActivity()).openContactProfile(bundle);
				} else {
					Logger.debug(TAG, "either messageBeen is null or contactId");
					Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.swipeMore:
				// Opens the row menu, which onCreateContextMenu builds for the swipeMore id.
				AppUtils.showContextMenu(this, view);
				break;
			case R.id.swipeCall:
				String label;
				if (AppUtils.isJoinRoomMode()) {
					// The button text is compared with the expected label stripped of HTML. A
					// match means the button currently offers the call room.
					label = Html.fromHtml(getString(R.string.btn_join_room)).toString();
				} else {
					label = Html.fromHtml(getString(R.string.call_room_swipe_btn)).toString();
				}
				boolean callRoom = ((Button) view).getText().toString().equalsIgnoreCase(label);
				if (callRoom) {
					// The room path shows the dialing menu with dialRoom set when the user has a
					// choice to make, otherwise it places a voice room call directly. The contact
					// path does the same without the flag.
					if (CallManager.getInstance().isRoomDialChoiceAvailable()) {
						Bundle bundle = new Bundle();
						bundle.putBoolean("dialRoom", true);
						AppUtils.showContextMenuWithData(this, view, bundle);
					} else {
						startCall((MessageBean) view.getTag(), true, 1);
					}
				} else {
					if (CallManager.getInstance().isDialChoiceAvailable()) {
						AppUtils.showContextMenu(this, view);
					} else {
						startCall((MessageBean) view.getTag(), false, 1);
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public int[] getOptionMenuIds() {

		int[] optionMenuArray;

		if (ConnectionManager.getInstance().isConnected(getActivity())) {
			if (hasSpecialRows() && AppUtils.canLeaveRooms(ConfigManager.getInstance().getOwnJid()))
				optionMenuArray = new int[]{R.id.action_mark, R.id.action_new_broadcast,
						R.id.action_leave_all_joined_rooms, R.id.action_search};
			else
				optionMenuArray = new int[]{R.id.action_mark,
						R.id.action_new_broadcast, R.id.action_search};
		} else {
			if (hasSpecialRows() && AppUtils.canLeaveRooms(ConfigManager.getInstance().getOwnJid()))
				optionMenuArray = new int[]{R.id.action_mark, R.id.action_leave_all_joined_rooms, R.id.action_search};
			else
				optionMenuArray = new int[]{R.id.action_mark, R.id.action_search};
		}

		int[] optionMenuIds;

		// Insert the new SMS action at the third position when SMS is enabled
		if (AppUtils.isSmsEnabled()) {
			// Inserts new SMS at index 2. For example, [mark, broadcast, search] becomes [mark,
			// broadcast, new_sms, search], and offline [mark, search] becomes [mark, search,
			// new_sms]. Every branch yields at least two ids, so both copies stay in range.
			optionMenuIds = new int[optionMenuArray.length + 1];
			System.arraycopy(optionMenuArray, 0, optionMenuIds, 0, 2);
			optionMenuIds[2] = R.id.action_new_sms;
			System.arraycopy(optionMenuArray, 2, optionMenuIds, 3, optionMenuArray.length - 2);
		} else {
			optionMenuIds = optionMenuArray;
		}
		return optionMenuIds;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int totalUnreadCount;
		boolean handled;
		switch (item.getItemId()) {
			case R.id.action_mark:
				Logger.info(TAG, "Marking all the messages to read status");
				totalUnreadCount = messageManager.getTotalUnreadCount();
				Analytics.getInstance().getEvents().logMarkReadEvent("all", totalUnreadCount);

				messageManager.setAllConversationsStatus(2);
				reloadMessages();
				handled = true;
				break;
			case R.id.action_new_broadcast:
				((HomeScreenActivity) getActivity()).openNewMessage(false, null, 4);
				handled = false;
				break;
			case R.id.action_new_sms:
				Logger.debug(TAG, "Launching New SMS Screen.");
				((HomeScreenActivity) getActivity()).openNewMessage(false, null, 16);
				handled = false;
				break;
			case R.id.action_leave_all_joined_rooms:
				Logger.debug(TAG, "Onclick of Leave All the Joined Rooms");
				// Rooms are left only after the positive button is pressed.
				AppUtils.showConfirmDialog(getActivity(),
						getString(R.string.leave_all_rooms_dialog_title),
						getString(R.string.leave_all_room_message),
						getString(R.string.leave_rooms),
						getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									Logger.debug(TAG, "Onclick of Leave Room");
									leaveAllRooms();
								} else
									dialog.dismiss();
							}
						});
				handled = false;
				break;
			case R.id.action_broadcast_all:
				((HomeScreenActivity) getActivity()).openNewMessage(false, null, 8);
				handled = false;
				break;
			case R.id.action_search:
				handled = false;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		Bundle rootBundle;
		Intent intent = item.getIntent();
		boolean dialToCallRoom = false;
		// The dialRoom flag is present only when the dialing menu was opened with a data bundle.
		if (intent != null && (rootBundle = intent.getBundleExtra("menuItemView")) != null) {
			dialToCallRoom = rootBundle.getBoolean("dialRoom");
		}
		String contactId;
		// Same contact-id rule as startCall: group chats use the other party's address, other
		// types the stored contact id.
		if (selectedMessage.getType().equalsIgnoreCase("groupchat")) {
			contactId = selectedMessage.isSender() ? selectedMessage.getTo() : selectedMessage.getFrom();
		} else {
			contactId = selectedMessage.getContactId();
		}
		switch (item.getItemId()) {
			case R.id.call_room:
				if (CallManager.getInstance().isRoomDialChoiceAvailable()) {
					(new Handler()).postDelayed(new Runnable() {
						@Override
						public void run() {
							Bundle bundle = new Bundle();
							bundle.putBoolean("dialRoom", true);
							AppUtils.showContextMenuWithData(MessageHistoryFragment.this, rootView, bundle);
						}
					}, 100);
				} else {
					Contact contact = ContactsManager.getInstance().getContactById(contactId);
					CallManager.getInstance().dialCallRoom(getActivity(), contact, 1);
				}
				break;
			case R.id.join_room:
				Logger.debug(TAG, "Onclick of Join Room from swipe options More button");
				((IrisApp) getActivity().getApplicationContext()).getDatabaseManager();
				String impId;
				if (selectedMessage.isSender()) {
					impId = selectedMessage.getTo();
				} else {
					impId = selectedMessage.getFrom();
				}
				// Broadcasts and alerts flip the address rule, taking "from" when this user sent.
				// This matches the room id checked when the menu was built.
				if (selectedMessage.getType().equalsIgnoreCase("groupbroadcast") || selectedMessage
						.getType().equalsIgnoreCase("groupalert")) {
					impId = selectedMessage.isSender() ? selectedMessage.getFrom() : selectedMessage.getTo();
				}
				String roomId = AppUtils.getRoomId(null, impId);
				if (roomId != null) {
					// The single join_room entry toggles: it leaves a joined room and joins one
					// that is not.
					if (CallRoomManager.getInstance().isRoomJoined(roomId)) {
						CallRoomManager.getInstance().leaveRoom(roomId, false);
					} else {
						((HomeScreenActivity) getActivity()).joinRoom(roomId, impId);
					}
				} else {
					Logger.debug(TAG, "RoomId is null failed to Join Room");
					Toast.makeText(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.voice_call:
				Logger.debug(TAG, "Initiating voice call");
				// Call type 1 is voice here and 2 is video below. Group chats always dial the
				// room.
				if (dialToCallRoom || "groupchat".equalsIgnoreCase(selectedMessage.getType())) {
					startCall(selectedMessage, true, 1);
				} else {
					startCall(selectedMessage, false, 1);
				}
				break;
			case R.id.video_call:
				Logger.debug(TAG, "Initiating video call");
				if (dialToCallRoom || "groupchat".equalsIgnoreCase(selectedMessage.getType())) {
					startCall(selectedMessage, true, 2);
				} else {
					startCall(selectedMessage, false, 2);
				}
				break;
			case R.id.viewProfile:
				if (!TextUtils.isEmpty(contactId)) {
					Bundle bundle = new Bundle();
					bundle.putString("contactId", contactId);
					((HomeScreenActivity) getActivity()).openContactProfile(bundle);
				} else {
					Logger.debug(TAG, "contactId is null");
					Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.mark_read:
				Logger.info(TAG, "Marking all the message to read status for the current conversation");
				// Uses the same unread check and reload as a row tap.
				markConversationRead(selectedMessage);
				break;
			default:
				break;
		}
		// Every item is reported as handled, including unknown ids.
		return true;
	}

	@Override
	public void onRefresh() {
		if (toolbar != null) {
			toolbar.collapseActionView();
		}
		// Pull-to-refresh collapses search and asks ConfigManager to refresh; no reload is started
		// here.
		ConfigManager.getInstance().refresh();
	}

	/**
	 * Counts above 99 show "99+" in 10sp text. For example, 150 shows "99+", 42 shows "42", and 0
	 * or less hides the badge.
	 */
	private void updateUnreadBadge(int unreadCount) {
		if (unreadCount > 0) {
			unreadBadge.setVisibility(View.VISIBLE);
			if (unreadCount > 99) {
				unreadBadge.setTextSize(10);
				unreadBadge.setText(String.valueOf(99) + "+");
			} else {
				unreadBadge.setText(String.valueOf(unreadCount));
			}
		} else {
			unreadBadge.setVisibility(View.GONE);
		}
	}

	/**
	 * Ignored before bindViews has found the button.
	 */
	public void setFabVisible(boolean isVisible) {
		if (fabButton != null) {
			if (isVisible) {
				fabButton.setVisibility(View.VISIBLE);
			} else {
				fabButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Resolves the contact id by the group-chat rule. A null id places no call. The room dial
	 * passes the contact even if lookup failed, while a direct call falls back to dialing by id.
	 */
	private void startCall(MessageBean detail, boolean dialCallRoom, int callType) {
		if (detail != null) {
			String contactId;
			if (detail.getType().equalsIgnoreCase("groupchat")) {
				contactId = detail.isSender() ? detail.getTo() : detail.getFrom();
			} else {
				contactId = detail.getContactId();
			}
			if (contactId != null) {
				Logger.info(TAG, "Initiate a call to the contact-" + contactId);
				Contact contact = ContactsManager.getInstance().getContactById(contactId);
				if (dialCallRoom) {
					CallManager.getInstance().dialCallRoom(getActivity(), contact, callType);
				} else {
					if (contact != null)
						CallManager.getInstance().callContact(getActivity(), contact, callType);
					else
						CallManager.getInstance().callContactId(getActivity(), contactId, callType);
				}
			}
		}
	}

	/**
	 * Builds the toolbar only if it does not exist yet, then refreshes it and the unread badge.
	 */
	public void resetToolbar() {
		if (toolbar == null) {
			Logger.debug(TAG, "reset toolbar");
			setupToolbar();
		}
		refreshToolbar();

		if (messageManager != null) {
			totalUnread = messageManager.getUnreadBadgeCount();
			updateUnreadBadge(totalUnread);
		}
	}

	/**
	 * Updates the matching row's status in place. On tablets it also refreshes the badge, whether
	 * or not a row matched.
	 */
	public void updateMessageStatus(String windowId, int msgStatus) {
		if (messageAdapter != null && !TextUtils.isEmpty(windowId)) {
			MessageBean messageBean = messageAdapter.findByWindowId(windowId);
			if (messageBean != null) {
				messageBean.setMsgStatus(msgStatus);
				messageAdapter.notifyDataSetChanged();
			}
			if (getResources().getBoolean(R.bool.isTablet)) {
				if (messageManager != null) {
					totalUnread = messageManager.getUnreadBadgeCount();
					updateUnreadBadge(totalUnread);
				}
			}
		}
	}

	/**
	 * Selects the row whose window id matches the message shown in the details fragment. The
	 * position counts rows in the data list, for example a match at the third row gives 2.
	 */
	public void restoreSelection(List<MessageBean> data) {
		if (data != null && data.size() > 0) {
			clearSelection(false);
			MessageDetailsFragment messageDetailsFragment = (MessageDetailsFragment)
					getActivity().getSupportFragmentManager().findFragmentByTag(MessageDetailsFragment.TAG);
			if (messageDetailsFragment != null) {
				MessageBean selectedBean = messageDetailsFragment.getSelectedMessage();
				if (messageAdapter != null && selectedBean != null && !TextUtils.isEmpty(selectedBean.getWindowId())) {
					int count = 0;
					for (MessageBean messageBean : data) {
						if (selectedBean.getWindowId().equals(messageBean.getWindowId())) {
							messageBean.setSelected(true);
							selectedPosition = count;
							break;
						}
						count++;
					}
				}
			}
		}
	}

	/**
	 * Navigation lock is delegated to the hosting activity.
	 */
	@Override
	protected void lockNavigation() {
		((HomeScreenActivity) getActivity()).setNavigationEnabled(false);
	}

	@Override
	protected void unlockNavigation() {
		((HomeScreenActivity) getActivity()).setNavigationEnabled(true);
	}

	@Override
	protected void setupToolbarMenu(Toolbar toolbar, BaseDialogFragment baseDialogFragment, Toolbar.OnMenuItemClickListener
			listener) {
		// Cleared before inflating so repeated setup does not duplicate menu items.
		if (toolbar.getMenu() != null) {
			toolbar.getMenu().clear();
		}

		toolbar.inflateMenu(R.menu.main_menu);
		toolbar.setOnMenuItemClickListener(listener);

		// Prepared before the activity is told about the menu, so it sees the final items.
		onPrepareOptionsMenu(toolbar.getMenu());
		((HomeScreenActivity) getActivity()).onToolbarMenuCreated(toolbar.getMenu());

		// Inside a navigation dialog the close icon is set. Otherwise the activity's home action
		// is reset.
		if (baseDialogFragment != null) {
			((NavigationDialogFragment) baseDialogFragment).setCloseIcon(
					AppUtils.getTintedDrawable(R.drawable.action_top_nav_close_icon, R.color.ContentBackground), null, false);

		} else {
			((HomeScreenActivity) getActivity()).setToolbarHomeAction(false, null, -1);
		}
	}

	@Override
	protected boolean handleMenuAction(MenuItem item) {
		// Toolbar actions take the same path as options menu selections.
		return onOptionsItemSelected(item);
	}

	@Override
	protected void setHomeAction(boolean handlingMenu, int icon, View.OnClickListener listener) {
		((HomeScreenActivity) getActivity()).setToolbarHomeAction(handlingMenu, listener, icon);
	}

	private boolean shouldShowOptionsMenu() {
		// Casts the activity, so this must only run while attached to a HomeScreenActivity;
		// onCreate already calls it.
		boolean isLandingPage = ((HomeScreenActivity) getActivity()).getTargetType() == DeploymentModel.TargetType.MESSAGING;
		return !isLandingPage && !getResources().getBoolean(R.bool.isTablet);
	}

	/**
	 * Skips empty lists, lists where the "SwipeCount" preference is set, lists already tagged
	 * done, and lists whose hint already started. It runs two show/hide cycles, each a one-second
	 * wait and one second of visible hint, for about four seconds in total.
	 */
	public void startSwipeAnimation() {
		if (messageAdapter == null || messageAdapter.getItemCount() == 0) {
			return;
		}
		if (!PreferenceStore.getBoolean("SwipeCount", false) && animationThread == null &&
				!"animationDone".equals(messageList.getTag())) {
			animationThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						for (int i = 0; i < 2; i++) {
							Thread.sleep(1000);

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									messageAdapter.showSwipeHint(messageList.getRecyclerView());
								}
							});

							Thread.sleep(1000);

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									messageAdapter.hideSwipeHint(messageList.getRecyclerView());
								}
							});
						}

						// Tagged only after both cycles finish. An interrupt leaves the tag unset,
						// but the non-null animationThread still blocks another run in this
						// instance.
						messageList.setTag("animationDone");
					} catch (InterruptedException e) {
						Logger.error(TAG, e.getLocalizedMessage(), e);
					}
				}
			});
			animationThread.start();
		}
	}

	/**
	 * Only when my-room is enabled, returns the index of the row whose window id matches the
	 * pending room id and clears that pending id. Returns -1 otherwise.
	 */
	private int findRoomPosition(List<MessageBean> data) {
		ConfigDetailsBean configDetailsBean = ConfigManager.getInstance().getConfigDetails();
		if (configDetailsBean != null && configDetailsBean.isMyRoomEnabled()) {
			String windowId = CallRoomManager.getInstance().getPendingRoomWindowId();
			if (!TextUtils.isEmpty(windowId)) {
				int index = 0;
				for (MessageBean messageBean : data) {
					if (windowId.equals(messageBean.getWindowId())) {
						CallRoomManager.getInstance().setPendingRoomWindowId(null);
						return index;
					}
					index++;
				}
			}
		}

		return -1;
	}

	public void refreshList() {
		if (messageAdapter != null) {
			messageAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Dispatches store-change URIs by comparing them with string resources. Message or MUC-list
	 * updates flag notifyPending, may play a sound and reload. vCard updates refresh contacts and
	 * redraw. Status and send updates reload, and anything else redraws. Exceptions are logged so
	 * one bad update does not escape the handler.
	 */
	class ConversationObserver extends ContentObserver {

		public ConversationObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			try {
				super.onChange(selfChange, uri);
				Activity activity = getActivity();
				if (activity != null) {
					Logger.info(TAG, "Updating the Message screen " + uri.toString());
					if (uri.toString().startsWith(getString(R.string.messageupdate)) ||
							uri.toString().equals(getString(R.string.mucroomlistupdate))) {

						notifyPending = true;
						// The sound flag is cleared after each update, so one sound plays until
						// something sets the flag again.
						if (AppUtils.playMessageSound) {
							AppUtils.playSound(R.raw.newtext);
						}
						AppUtils.playMessageSound = false;

						reloadMessages();
						// For the "/server" variant, a badge count of zero tells the manager that
						// everything has been read.
						if (uri.toString().equals((getString(R.string.messageupdate))
								+ "/server") && messageManager != null) {
							int totalUnreadCount = messageManager.getUnreadBadgeCount();
							Logger.debug(TAG, "totalUnreadCount " + totalUnreadCount);

							if (totalUnreadCount == 0) {
								messageManager.onAllMessagesRead();
							}
						}
					} else if (uri.toString().equals((getString(R.string.vcardupdate)))) {
						((HomeScreenActivity) getActivity()).refreshContacts();
						messageAdapter.notifyDataSetChanged();
					} else if (uri.toString().equals((getString(R.string.messagestatusupdate)))) {
						reloadMessages();
					} else if (uri.toString().equals((getString(R.string.messageupdate_send)))) {
						reloadMessages();
					} else {
						messageAdapter.notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
				Logger.error(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * A worker thread walks a snapshot of the rows, sends one contact lookup per row to the pool
	 * and builds a comma-separated list of conversation ids. It then fetches all unread counts in
	 * one call, stores them on the adapter and redraws on the UI thread.
	 */
	private class MessageProcessor implements Runnable {

		private Thread workerThread;
		List<MessageBean> messages;

		public void addMessages(List<MessageBean> data) {
			// Old counts are cleared first so rows from a previous list do not show stale numbers
			// while the new counts load.
			messageAdapter.clearUnreadCounts();
			messages = new ArrayList<>(data);
		}

		/**
		 * Each start creates a new thread. The pool is ensured before the thread starts because
		 * run submits tasks to threadPool.
		 */
		public void startProcessing() {
			workerThread = new Thread(this);
			Logger.debug(TAG, "Start message bean processing");
			ensureThreadPool();
			workerThread.start();
		}

		/**
		 * Only interrupts the thread. run checks the flag once per row, so it stops between rows,
		 * and pool tasks stop only through stopThreadPool.
		 */
		public void stopProcessing() {
			try {
				if (workerThread != null && workerThread.getState() != Thread.State.TERMINATED) {
					Logger.debug(TAG, "Stop message bean processing");
					workerThread.interrupt();
				}
			} catch (Exception e) {
				Logger.error(TAG, "Error while interrupt the thread", e);
			}
		}

		@Override
		public void run() {

			List<MessageBean> list = new ArrayList<>(messages);

			if (list != null) {
				StringBuilder conversationIds = new StringBuilder();
				DatabaseManager databaseManager = ((IrisApp) getAppContext()).getDatabaseManager();
				int count = 0;

				for (final MessageBean detail : list) {
					count++;
					if (Thread.currentThread().isInterrupted()) {
						Logger.debug(TAG, "Interrupt message bean thread");
						return;
					} else {
						// Separates ids with commas. For example, conversations 12, 15 and 20 give
						// "12,15,20".
						if (conversationIds.length() > 0) {
							conversationIds.append(",");
						}
						conversationIds.append(databaseManager.getConversationId(detail.getWindowId()));
						try {
							Logger.debug(TAG, "Process message bean");
							// execute throws if the pool was shut down by a newer load. The catch
							// logs the error and that row's lookup is skipped.
							threadPool.execute(new Runnable() {
								@Override
								public void run() {
									String to;
									if ("groupchat".equalsIgnoreCase(detail.getType())) {
										to = detail.isSender() ? detail.getTo() : detail.getFrom();
									} else {
										to = detail.getContactId();
									}
									if (to != null) {
										Logger.debug(TAG, "Find contact " + to);
										// A cache hit does nothing. On a miss the directory is
										// tried, then a contact is created from the id, cached and
										// the list redrawn.
										Contact contact = ContactsManager.getInstance().getCachedContact(to);
										if (contact == null) {
											ContactInfo info = ContactsManager.getInstance().getContactInfoById(to);
											if (info != null) {
												contact = ContactsManager.getInstance().toContact(info);
											}
											if (contact == null) {
												contact = ContactsManager.getInstance().createContactForId(to);
											}
											ContactsManager.getInstance().cacheContact(contact, to);
											runOnUiThread(() -> messageAdapter.notifyDataSetChanged());
										}
									}
								}
							});
						} catch (Exception e) {
							Logger.error(TAG, "Error while execution thread pool", e);
						}
					}
				}

				// Counts are fetched only when at least one conversation id was collected.
				if (conversationIds.length() > 0 && databaseManager != null) {
					Map<String, Integer> unreadCountList = databaseManager.getUnreadCounts
							(conversationIds);
					messageAdapter.setUnreadCounts(unreadCountList);
				}

				// Final redraw once counts are set. Lookups still running in the pool redraw again
				// as they finish.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Logger.debug(TAG, "Message processing done update the UI");
						messageAdapter.notifyDataSetChanged();
					}
				});
			}
		}
	}

}
