/*
 * Holds one pairing of a group id with a private id, set and read through plain accessors that
 * check nothing.
 */
package org.belrito.iris.datamodel.db;

/**
 * A contact, named by its private id, in a group.
 */
public class GroupMember {

    private String groupId;
    private String privateId;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getPrivateId() {
        return privateId;
    }

    public void setPrivateId(String privateId) {
        this.privateId = privateId;
    }
}
