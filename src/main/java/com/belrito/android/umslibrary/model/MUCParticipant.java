/*
 * Holds a chat-room participant's names, fixed at construction since there are no setters; either
 * may be null as passed.
 */
package com.belrito.android.umslibrary.model;

/**
 * A participant of a multi-user chat room.
 */
public class MUCParticipant {

    private String firstName;
    private String lastName;

    public MUCParticipant(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
