/*
 * makeCall passes only the number; a returned type of "UVS" or "Meet-me" decides the licence and
 * the room flag.
 */
package com.belrito.android.common.calls.controller;

import com.belrito.android.xsilibrary.conference.ConferenceData;

/**
 * Resolves a dialled number into conference data: a UVS or meet-me room, or another number.
 */
public interface IConferenceDataProvider {

    ConferenceData getConferenceData(String number, String roomId, String pin);
}
