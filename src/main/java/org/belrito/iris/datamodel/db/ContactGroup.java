/*
 * Holds a row of contact_groups together with its member rows from group_members; position sets
 * the order in which getGroups returns groups. Equality and hashing use the id alone, so groups
 * that differ only in name, position or members are equal, and two groups with null ids are equal
 * too.
 */
package org.belrito.iris.datamodel.db;

import java.util.List;
import java.util.Objects;

/**
 * A group of contacts. Two groups are equal when their ids are.
 */
public class ContactGroup {

    private String id;
    private String displayName;
    private int position;
    private List<GroupMember> members;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public List<GroupMember> getMembers() {
        return members;
    }

    public void setMembers(List<GroupMember> members) {
        this.members = members;
    }

    @Override
    public boolean equals(Object other) {
        // Objects.equals keeps this null-safe, and hashCode uses the same id, so groups behave
        // consistently as keys in sets and maps.
        return other instanceof ContactGroup && Objects.equals(id, ((ContactGroup) other).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
