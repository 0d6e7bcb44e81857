/*
 * A mutable holder of a user's vCard: the encoded XML as received, plus fields the caller fills
 * after parsing it, including the avatar and its MIME type. It does no parsing or decoding itself,
 * and each field is null until its setter is called.
 */
package com.belrito.android.umslibrary.model;

/**
 * The vCard of a user: the Base64 vCard XML and the values parsed from it.
 */
public class VCardBean {

    private String jid;
    /**
     * The Base64 vCard XML as received; the other fields are not derived from it here.
     */
    private String vcard;
    private String sipURI;
    private String confCall;
    private String chat;
    private String avatar;
    /**
     * Kept with the avatar so a reader knows the image format.
     */
    private String mimeType;
    private String prodId;

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getVcard() {
        return vcard;
    }

    public void setVcard(String vcard) {
        this.vcard = vcard;
    }

    public String getSipURI() {
        return sipURI;
    }

    public void setSipURI(String sipURI) {
        this.sipURI = sipURI;
    }

    public String getConfCall() {
        return confCall;
    }

    public void setConfCall(String confCall) {
        this.confCall = confCall;
    }

    public String getChat() {
        return chat;
    }

    public void setChat(String chat) {
        this.chat = chat;
    }

    /** The avatar image as Base64. */
    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getProdId() {
        return prodId;
    }

    public void setProdId(String prodId) {
        this.prodId = prodId;
    }
}
