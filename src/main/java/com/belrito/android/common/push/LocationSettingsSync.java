/*
 * Switches the user's server-side mobility, anywhere and remote office entries whose number
 * matches the own phone number on or off, depending on whether VoIP is active, and then shows a
 * single notification about what changed. syncMobilityAndAnywhereSettings drives the flow. It
 * picks a target state, fetches matching entries through the XsiRequestManager (partly via the
 * findMatching helpers), writes back each entry whose state differs, and stores refreshed data in
 * the CallSettings singleton. Each helper first checks a service code in the controller's cached
 * call settings and returns null without a server request when that check fails.
 */
package com.belrito.android.common.push;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.phone.PhoneNumbers;
import com.belrito.android.logging.Logger;
import com.belrito.android.utils.Notifications;
import com.belrito.android.common.state.ConnectionState;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.AnywhereData;
import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.belrito.android.xsilibrary.core.RemoteOfficeData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.MatchType;

import java.util.ArrayList;

public class LocationSettingsSync {
    private static final String LOG_TAG = Logger.createTag( LocationSettingsSync.class );

    /**
     * Inspects current mobility, anywhere and remote office settings for the own phone number
     * and enables or disables them according to the current call mode.
     *
     * The method informs the user about mobility, anywhere and remote office settings changes.
     * It uses combination of push notification messages to inform the user about the modifications made.
     */
    public static void syncMobilityAndAnywhereSettings() {
        CallController cc = CallController.getInstance();
        Context ctx = cc.getContext();

        // Nothing happens, not even a notification, unless audio is enabled and either push
        // notifications are connected or the call mode is selectable.
        if ( cc.isAudioEnabled() && ( cc.arePNConnected() || cc.getUCConfiguration().isCallModeSelectable() ) ) {
            boolean newStatus;

            // Within this branch the target comes down to VoIP state. With VoIP inactive,
            // newStatus is true and matching entries are enabled; with VoIP active, it is false
            // and they are disabled.
            if ( ( !cc.arePNConnected() && !cc.getUCConfiguration().isCallModeSelectable() ) || ConnectionState.isVoipActive() != true) {
                newStatus = true;
            } else {
                newStatus = false;
            }

            // Set only when enabling and a matching entry was already on, so the final "no
            // locations" notice is suppressed when nothing had to change but something is active.
            boolean atLeastOneLocationActive = false;

            String phoneNumber = CallSettings.getInstance().getOwnPhoneNumber();
            // With no own number nothing can be matched, so the outer else below only shows the
            // no-locations notice, and only when enabling.
            if( !TextUtils.isEmpty( phoneNumber ) ) {
                boolean broadworksAnywhereChanged = false;
                boolean mobilityChanged = false;
                boolean remoteOfficeChanged = false;

                XsiRequestManager xsiReqMgr = cc.getXsiRequestManager();

                // A failure anywhere in the mobility steps is logged by the catch below and ends
                // only the mobility part; anywhere and remote office are still processed.
                try {
                    // mobility

                    if( cc.getCallSettingsData().hasService(208) ) {
                        // The server version is fetched once and kept in CallSettings; it decides
                        // which of the two mobility branches below runs.
                        if (!CallSettings.getInstance().hasBroadworksVersion()) {
                            // Get current version of the BroadWorks server

                            CallSettings.getInstance().setBroadWorksVersion(xsiReqMgr.getBroadWorksVersion());

                        }
                        if( CallSettings.getInstance().isBroadWorksVersionAbove21() ) {
                            // Above BroadWorks R21 mobility is handled per mobile identity.
                            CallSettings.getInstance().setMobilityData( xsiReqMgr.getMobilityData( true ) );
                            // Identities are fetched only when CallSettings reports mobility after
                            // the freshly read mobility data has been stored just above.
                            if ( CallSettings.getInstance().hasMobility() ) {
                                ArrayList<MobileIdentity> data = xsiReqMgr.getMobileIdentities();
                                for ( MobileIdentity entry : data ) {
                                    // Every identity matching the own number is checked, not just
                                    // the first, so several matching identities can each be
                                    // switched. The flag stays set if any one of them was.
                                    if ( PhoneNumbers.isSameNumber( entry.getPhoneNumber(), phoneNumber ) && entry.isActive() != newStatus ) {
                                        // The new state is recorded locally only after the server
                                        // call returns without throwing.
                                        xsiReqMgr.setMobileIdentityActive( entry.getId(), newStatus );
                                        CallSettings.getInstance().setIdentityEnabled(newStatus);

                                        mobilityChanged = true;
                                    }
                                    else if ( newStatus == true && entry.isActive() == true && PhoneNumbers.isSameNumber( entry.getPhoneNumber(), phoneNumber ) ) {
                                        atLeastOneLocationActive = true;
                                    }
                                }
                            }
                        }
                        else {
                            // Below R21 a single mobility record is used, and the same priority
                            // flag is passed to the update and to the re-read.
                            boolean supportsPriority = CallSettings.getInstance().isBroadWorksVersionAbove20();

                            // findMatchingMobilityData checks the cached settings for the same
                            // service code before fetching, so it can return null here even though
                            // the check above passed.
                            MobilityData data = findMatchingMobilityData( phoneNumber );
                            if ( data != null ) {
                                if ( data.isActive() != newStatus ) {
                                    // The fetched object is edited locally and sent back, then
                                    // re-read so that CallSettings holds what the server returns
                                    // after the update.
                                    data.setActive( newStatus );
                                    xsiReqMgr.updateMobilityData( data, supportsPriority );

                                    data = xsiReqMgr.getMobilityData( supportsPriority );
                                    CallSettings.getInstance().setMobilityData(data);

                                    mobilityChanged = true;
                                }
                                else if ( newStatus == true && data.isActive() == true ) {
                                    atLeastOneLocationActive = true;
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // Catches any Exception, unlike the handlers below, which catch only
                    // XsiException.
                    Logger.error(LOG_TAG, "Can't handle mobility data", e);
                }

                // broadworks anywhere

                try {
                    AnywhereLocation location = findMatchingAnywhereLocation( phoneNumber );
                    if ( location != null ) {
                        if ( location.isActive() != newStatus ) {
                            location.setActive( newStatus );
                            // The entry is addressed by its own stored number, not by phoneNumber.
                            // The two can differ in format because isNumberMatch accepts loose
                            // matches.
                            xsiReqMgr.updateAnywhereLocation( location.getPhoneNumber(), location );

                            // The whole anywhere data is re-read after the update and replaces the
                            // copy in CallSettings.
                            AnywhereData data = xsiReqMgr.getAnywhereData();
                            CallSettings.getInstance().setAnywhereData(data);

                            broadworksAnywhereChanged = true;
                        }
                        else if ( newStatus == true && location.isActive() == true ) {
                            atLeastOneLocationActive = true;
                        }
                    }
                }
                catch (XsiException xe) {
                    Logger.error(LOG_TAG, "Can't handle anywhere data", xe);
                }

                // When remote office is ignored, remoteOfficeChanged stays false and remote office
                // never counts toward atLeastOneLocationActive.
                if ( !cc.ignoreRemoteOffice() ) {
                    try {
                        RemoteOfficeData ro = findMatchingRemoteOffice( phoneNumber );
                        if ( ro != null ) {
                            if ( ro.isActive() != newStatus ) {
                                // A new object is built with only the active flag changed, copying
                                // the number and both settings. Unlike the other two types, the
                                // result is not re-read or stored in CallSettings.
                                ro = new RemoteOfficeData( newStatus, ro.getPhoneNumber(), ro.getPrimarySetting(), ro.getSecondarySetting() );
                                // 205 is the same code that findMatchingRemoteOffice passes to
                                // getRemoteOfficeData.
                                xsiReqMgr.setRemoteOfficeData( 205, ro );

                                remoteOfficeChanged = true;
                            }
                            else if ( newStatus == true && ro.isActive() == true ) {
                                atLeastOneLocationActive = true;
                            }
                        }
                    }
                    catch (XsiException e) {
                        Logger.error(LOG_TAG, "Can't handle remote office data", e);
                    }
                }

                // push notify

                int msgAll, msgBoth, msgOne;
                // Each template set is picked by direction alone; below, the all, both and one
                // templates are given three, two and one label arguments respectively.
                if ( newStatus == true ) {
                    msgAll = org.belrito.app.common.R.string.push_notification_enable_all;
                    msgBoth = org.belrito.app.common.R.string.push_notification_enable_both;
                    msgOne = org.belrito.app.common.R.string.push_notification_enable_one;
                }
                else {
                    msgAll = org.belrito.app.common.R.string.push_notification_disable_all;
                    msgBoth = org.belrito.app.common.R.string.push_notification_disable_both;
                    msgOne = org.belrito.app.common.R.string.push_notification_disable_one;
                }

                // Branches are tried in order and the first matching combination wins. For
                // example, with anywhere and mobility changed but remote office not, control
                // reaches the fourth branch, which shows the two-label text with the anywhere
                // label first and the mobility label second.
                if ( broadworksAnywhereChanged == true && mobilityChanged == true && remoteOfficeChanged == true ) {
                    try {
                        Notifications.show( ctx, ctx.getString( msgAll,
                                ctx.getString( org.belrito.app.common.R.string.callsettings_broadworks_anywhere ),
                                ctx.getString( org.belrito.app.common.R.string.mobility_enabled ),
                                ctx.getString( org.belrito.app.common.R.string.callsettings_remote_office ) ) );
                    }
                    catch (Exception e) {
                        // If building the labelled text throws, the template is shown without
                        // arguments, so the user still gets a notification; the other fallbacks
                        // below do the same.
                        Notifications.show( ctx, ctx.getString( msgAll ) );
                    }
                }
                else if ( mobilityChanged == true && remoteOfficeChanged == true ) {
                    try {
                        Notifications.show( ctx, ctx.getString( msgBoth,
                                ctx.getString( org.belrito.app.common.R.string.mobility_enabled ),
                                ctx.getString( org.belrito.app.common.R.string.callsettings_remote_office ) ) );
                    }
                    catch (Exception e) {
                        Notifications.show( ctx, ctx.getString( msgBoth ) );
                    }
                }
                else if ( broadworksAnywhereChanged == true && remoteOfficeChanged == true ) {
                    try {
                        Notifications.show( ctx, ctx.getString( msgBoth,
                                ctx.getString( org.belrito.app.common.R.string.callsettings_broadworks_anywhere ),
                                ctx.getString( org.belrito.app.common.R.string.callsettings_remote_office ) ) );
                    }
                    catch (Exception e) {
                        Notifications.show( ctx, ctx.getString( msgBoth ) );
                    }
                }
                else if ( broadworksAnywhereChanged == true && mobilityChanged == true ) {
                    try {
                        Notifications.show( ctx, ctx.getString( msgBoth,
                                ctx.getString( org.belrito.app.common.R.string.callsettings_broadworks_anywhere ),
                                ctx.getString( org.belrito.app.common.R.string.mobility_enabled ) ) );
                    }
                    catch (Exception e) {
                        Notifications.show( ctx, ctx.getString( msgBoth ) );
                    }
                }
                else if ( broadworksAnywhereChanged == true ) {
                    try {
                        Notifications.show( ctx, ctx.getString( msgOne, ctx.getString( org.belrito.app.common.R.string.callsettings_broadworks_anywhere ) ) );
                    }
                    catch (Exception e) {
                        Notifications.show( ctx, ctx.getString( msgOne ) );
                    }
                }
                else if ( mobilityChanged == true ) {
                    try {
                        Notifications.show( ctx, ctx.getString( msgOne, ctx.getString( org.belrito.app.common.R.string.mobility_enabled ) ) );
                    }
                    catch (Exception e) {
                        Notifications.show( ctx, ctx.getString( msgOne ) );
                    }
                }
                else if ( remoteOfficeChanged == true ) {
                    try {
                        Notifications.show( ctx, ctx.getString( msgOne, ctx.getString( org.belrito.app.common.R.string.callsettings_remote_office ) ) );
                    }
                    catch (Exception e) {
                        Notifications.show( ctx, ctx.getString( msgOne ) );
                    }
                }
                else if ( newStatus == true ) {
                    // Reached only when nothing changed. When disabling and nothing changed, no
                    // notification is shown at all.
                    if ( atLeastOneLocationActive == false ) {
                        Notifications.show( ctx, ctx.getString( org.belrito.app.common.R.string.push_notification_no_locations ) );
                    }
                }
            }
            else
            {
                if ( newStatus == true ) {
                    Notifications.show( ctx, ctx.getString( org.belrito.app.common.R.string.push_notification_no_locations ) );
                }
            }
        }
    }  
    
	/**
	 * Searches through current list of mobility entries and looks for number
	 * match the specified phone number.
	 * 
	 * @param phoneNum phone number to search for.
	 * @return matching mobility data or null.
	 * @throws NullPointerException
	 * @throws XsiException
	 */
	public static MobilityData findMatchingMobilityData( String phoneNum ) throws XsiException, NullPointerException {
		CallController cc = CallController.getInstance();

		// Only the cached call settings are checked here.
		CallSettingsData cache = cc.getCachedCallSettingsData();
		// Without cached data the service can't be checked.
		if( cache == null || !cache.hasService( 208 ) ) {
			// Returns null without a server request when there are no cached settings or they lack
			// the service code.
			return null;
		}

		XsiRequestManager xsiReqMgr = cc.getXsiRequestManager();
		boolean supportsPriority = CallSettings.getInstance().isBroadWorksVersionAbove20();
		// Each call fetches the mobility record from the server; only that one record's number is
		// compared.
		MobilityData data = xsiReqMgr.getMobilityData( supportsPriority );
		if( data != null ) {
			MatchType match = PhoneNumberUtil.getInstance().isNumberMatch( phoneNum, data.getPhoneNumber() );
			// Any match level other than these two counts, i.e. EXACT_MATCH, NSN_MATCH or
			// SHORT_NSN_MATCH. So a number written without a country code can still match the same
			// number written with one.
			if ( !PhoneNumberUtil.MatchType.NO_MATCH.equals( match ) && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals( match ) ) {
				return data;
			}
		}
		return null;
	}

	/**
	 * Searches through current list of mobile identities and looks for number
	 * match the specified phone number.
	 * 
	 * @param phoneNum phone number to search for.
	 * @return matching mobile identity or null.
	 * @throws NullPointerException
	 * @throws XsiException
	 */
	public static MobileIdentity findMatchingMobileIdentity( String phoneNum ) throws XsiException, NullPointerException {
		CallController cc = CallController.getInstance();

		// Only the cached call settings are checked here.
		CallSettingsData cache = cc.getCachedCallSettingsData();
		// Without cached data the service can't be checked.
		if( cache == null || !cache.hasService( 208 ) ) {
			return null;
		}
 
		XsiRequestManager xsiReqMgr = cc.getXsiRequestManager();
		// Identities are compared with PhoneNumbers.isSameNumber, the same test the sync loop
		// uses, rather than the MatchType test of the other helpers; the first match is returned.
		ArrayList<MobileIdentity> data = xsiReqMgr.getMobileIdentities();
		for ( MobileIdentity item : data ) {
			if ( PhoneNumbers.isSameNumber( item.getPhoneNumber(), phoneNum ) ) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Searches through current list of anywhere locations and looks for number
	 * match the specified phone number.
	 * 
	 * @param phoneNum phone number to search for.
	 * @return matching anywhere location matching phone number.
	 * @throws XsiException
	 */
	public static AnywhereLocation findMatchingAnywhereLocation( String phoneNum ) throws XsiException {
		CallController cc = CallController.getInstance();

		// Only the cached call settings are checked here.
		CallSettingsData cache = cc.getCachedCallSettingsData();
		// Without cached data the service can't be checked.
		if( cache == null || !cache.hasService( 207 ) ) {
			return null;
		}

		XsiRequestManager xsiReqMgr = cc.getXsiRequestManager();
		AnywhereData data = xsiReqMgr.getAnywhereData();
		if( data != null ) {
			// Locations are checked in list order and the first match is returned, so later
			// matching locations are never considered.
			for (AnywhereLocation location : data.getLocations() ) {
				MatchType match = PhoneNumberUtil.getInstance().isNumberMatch( phoneNum, location.getPhoneNumber() );
				if ( !PhoneNumberUtil.MatchType.NO_MATCH.equals( match ) && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals( match ) ) {
					return location;
				}
			}
		}
		return null;
	}

	/**
	 * Fetches the remote office settings and checks whether their number
	 * matches the specified phone number.
	 *
	 * @param phoneNum phone number to search for.
	 * @return matching remote office data or null.
	 * @throws XsiException
	 */
	public static RemoteOfficeData findMatchingRemoteOffice( String phoneNum ) throws XsiException {
		CallController cc = CallController.getInstance();

		// Only the cached call settings are checked here.
		CallSettingsData cache = cc.getCachedCallSettingsData();
		// Without cached data the service can't be checked.
		if( cache == null || !cache.hasService( 205 ) ) {
			return null;
		}

		XsiRequestManager xsiReqMgr = cc.getXsiRequestManager();
		RemoteOfficeData data = xsiReqMgr.getRemoteOfficeData( 205 );
		if( data != null ) {
			String remotePhoneNum = data.getPhoneNumber();
			// An empty remote office number returns null before any matching, so an unset remote
			// office is never treated as matching.
			if (!TextUtils.isEmpty(remotePhoneNum)) {
				MatchType match = PhoneNumberUtil.getInstance().isNumberMatch(phoneNum, remotePhoneNum);
				if (!PhoneNumberUtil.MatchType.NO_MATCH.equals(match) && !PhoneNumberUtil.MatchType.NOT_A_NUMBER.equals(match)) {
					return data;
				}
			}
		}
		return null;
	}
}
