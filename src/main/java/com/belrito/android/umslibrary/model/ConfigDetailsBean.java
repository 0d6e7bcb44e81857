/*
 * Holds one configuration record, filled either from XML by Simple XML annotations or from JSON by
 * the nested ConfigDetailsDeserializer. Each @Path maps a nested element or attribute onto a flat
 * field. Boxed fields stay null when their source is absent, and the getters turn null into a
 * per-field default. mergeConfigDetailBeans fills this bean's unset values from a second bean,
 * whose getters supply their own defaults. The nested classes hold the message gateway, voicemail,
 * hub and attachment-server sections, and the hub and attachment sections are created on first
 * access through their getters.
 */
package com.belrito.android.umslibrary.model;

import android.text.TextUtils;

import com.belrito.android.logging.Logger;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * With strict=false, XML elements and attributes that have no matching field are skipped instead
 * of failing the read, so the fields below can map only a subset of the document.
 */
@Root(name="config",strict=false)
public class ConfigDetailsBean {
	
	/**
	 * Boxed so that an absent attribute stays null. getVersion reports null as 0, and
	 * mergeConfigDetailBeans only copies the other bean's version while this one is null.
	 */
	@Attribute(name="version", required=false)
	private Integer version;
	
	@Element(name="name", required=false)
	private String name;
	
	@Element(name="message-gateway", required=false)
	private MessageGatewayDetail messageGateway;
	
	@Element(name="callthrough", required=false)
	@Path("services/dialing")
	private Boolean callThroughEnabled;
	
	/**
	 * An attribute, not an element: the flag comes from the enabled attribute of
	 * services/my-telephone-number.
	 */
	@Attribute(name="enabled", required=false)
	@Path("services/my-telephone-number")
	private Boolean phoneNumberEnabled;
	
	@Element(name="native", required=false)
	@Path("services/dialing")
	private Boolean nativeCallingEnabled;
	
	@Element(name="callback", required=false)
	@Path("services/dialing")
	private Boolean callBackEnabled;

	@Element(name="default", required=false)
	@Path("services/dialing")
	private String defaultCallingService;
	
	@Element(name="defaultUseVoip", required=false)
	@Path("services/dialing")
	private Boolean defaultUseVoip;
	
	/**
	 * A primitive boolean, so an absent attribute reads as false and cannot be told apart from an
	 * explicit false. For that reason the merge copies the other bean's value unconditionally.
	 */
	@Attribute(name="enabled", required=false)
	@Path("services/calls/voip-mode")
	private boolean callVoipEnabled;
	
	/***
	 * Pause duration for conference auto-join
	 */
	@Attribute(name="pause", required=false)
	@Path("services/calls/conference/auto-join")
	private String conferencePause;
	
	/**
	 * Starts as true and keeps that value when the element is absent. Like callVoipEnabled, the
	 * merge always replaces it with the other bean's value.
	 */
	@Element(name="enabled", required=false)
	@Path("services/dialing/dialpad")
	private boolean dialpadDisplayEnabled = true;
	
	@Attribute(name="type", required=false)
	@Path("services/deployment")
	private String deploymentType;
	
	@Element(name="broadWorksAnywherePortalPhoneNumber", required=false)
	@Path("services/dialing")
	private String broadWorksAnywherePortalPhoneNumber;
	
	@Attribute(name="type", required=false)
	@Path("xsi/xsi-call-control/deployment")
	private String xsiDeploymentType;

	@Attribute(name="enabled", required=false)
	@Path("services/rooms/myroom")
	private Boolean myRoomEnabled;
	
	@Attribute(name="enabled", required=false)
	@Path("services/personal-assistant-presence")
	private Boolean personalAssistantEnabled;
	
	/**
	 * XSI call control can be switched on in two places, this services path and the
	 * xsi/xsi-call-control path below. isXSIEnabled and isXSIWidgetEnabled read the xsi pair
	 * first.
	 */
	@Attribute(name="enabled", required=false)
	@Path("services/calls/extended-call-control")
	private Boolean bwksXSIEnabled;
	@Attribute(name="enable_widget", required=false)
	@Path("services/calls/extended-call-control")
	private Boolean bwksXSIWidgetEnabled;
	
	@Attribute(name="enabled", required=false)
	@Path("xsi/xsi-call-control")
	private Boolean ucaasXSIEnabled;
	@Attribute(name="enable_widget", required=false)
	@Path("xsi/xsi-call-control")
	private Boolean ucaasXSIWidgetEnabled;
	
	@Attribute(name="enabled", required=false)
	@Path("services/rooms/myroom/guest-client-support")
	private Boolean isGuestClientEnabled;
	
	@Attribute(name="enabled", required=false)
	@Path("services/password-update")
	private Boolean updatePasswordEnabled;
	
	@Element(name="warn-before-days", required=false)
	@Path("services/password-update")
	private Integer passwordExpiryWarnBeforeDays;
	
	@Attribute(name="enabled", required=false)
	@Path("services/dialing/persona-management")
	private Boolean dualPersonaEnabled;
	
	/**
	 * The same voice-mail element name is mapped twice: this field reads it under protocols, and
	 * the next field reads it directly under config. The merge copies only this one.
	 */
	@Element(name="voice-mail", required=false)
	@Path("protocols")
	private VoicemailConfigDetail bkwsVMConfigDetail;
	
	@Element(name="voice-mail", required=false)
	private VoicemailConfigDetail uCaaSVMConfigDetail;
	
	/**
	 * Stays null when the XML has no uchub element. getHubConfigDetail replaces null with an empty
	 * HubConfigDetail before returning.
	 */
	@Element(name="uchub", required=false)
	private HubConfigDetail hubConfigDetail;
	
	@Element(name="attachments-server", required=false)
	private AttachmentConfigDetail attachmentConfigDetail;
	
	@Element(name="username", required=false)
	@Path("protocols/sip/credentials")
	private String sipUsername;

	@Element(name="visible", required=false)
	@Path("services/side-menu/call-forwarding")
	private Boolean showCallForwarding;

	@Element(name="visible", required=false)
	@Path("services/side-menu/do-not-disturb")
	private Boolean showDnd;

	@Element(name="enabled", required=false)
	@Path("services/web-call-settings")
	private Boolean webCallSettingsEnabled;

	@Element(name="url", required=false)
	@Path("services/web-call-settings")
	private String webCallSettingsUrl;
	
	@Element(name="guest-client-url", required=false)
	@Path("services/rooms/myroom/guest-client-support")
	private String guestClientUrl;

	@Attribute(name="enabled", required=false)
	@Path("settings/auto-configure-anywhere")
	private Boolean autoConfigureAnywhereEnabled;
	
	/**
	 * Both lists are read from inside services/web-call-settings, next to its enabled flag and
	 * url. The merge copies the other bean's list reference only while this one is null.
	 */
	@ElementList(name="service-settings", required=false)
	@Path("services/web-call-settings")
	private List<ServiceSettings> services; 

	@ElementList(name="request-parameters", required=false)
	@Path("services/web-call-settings")
	private List<CallSettingParameter> parameters;
	
	@Element(name="deployment-model", required=false)
	private DeploymentModel deploymentModel;
	
	/**
	 *  hard-coded value
	 */
	private String companyName = "ExampleCorp";
	
	@Element(name="web-button", required=false)
	@Path("services/side-menu")
	private LinkBean linkBean;
	
	
	/**
	 * Autoboxes on set and unboxes on get, with a missing version reported as 0.
	 */
	public int getVersion() {
		return (version == null) ? 0 : version;
	}
	public void setVersion(int version) {
		this.version = version;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public MessageGatewayDetail getMessageGateway() {
		return messageGateway;
	}
	public void setMessageGateway(MessageGatewayDetail messageGateway) {
		this.messageGateway = messageGateway;
	}

	/**
	 * Like the delegating getters that follow, this checks for a missing gateway and returns
	 * false, null or 0 in place of the gateway's value.
	 */
	public boolean isMessageGatewayEnabled() {
		return (messageGateway == null) ? false : messageGateway.isEnabled();
	}

	public String getUsername() {
		return (messageGateway == null) ? null : messageGateway.getUsername();
	}

	public String getPassword() {
		return (messageGateway == null) ? null : messageGateway.getPassword();
	}

	public String getDomainName() {
		return (messageGateway == null) ? null : messageGateway.getDomainName();
	}	

	public String getDomainDNSMethod() {
		return (messageGateway == null) ? null : messageGateway.getDomainDNSMethod();
	}	

	public int getDomainPort() {
		return (messageGateway == null) ? 0 : messageGateway.getDomainPort();
	}

	public boolean isSecure() {
		return (messageGateway == null) ? false : messageGateway.isSecure();
	}

	public String getContext() {
		return (messageGateway == null) ? null : messageGateway.getContext();
	}

	public String getSmsDomain() {
		return (messageGateway == null) ? null : messageGateway.getSmsDomain();
	}

	/**
	 * TextUtils.isEmpty treats null and "" alike, so the check passes only when username, password
	 * and domain name all hold text. A missing gateway fails it, because every delegate then
	 * returns null.
	 */
	public boolean validateMessageGatewayParam() {
		if(!TextUtils.isEmpty(getUsername()) && !TextUtils.isEmpty(getPassword()) && !TextUtils.isEmpty(getDomainName()))
			return true;
		else
			return false;
	}
	
	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	public void setCallThroughEnabled(Boolean callThroughEnabled) {
		this.callThroughEnabled = callThroughEnabled;
	}

	public void setCallBackEnabled(Boolean callBackEnabled) {
		this.callBackEnabled = callBackEnabled;
	}

	public boolean isCallVoipEnabled() {
		return callVoipEnabled;
	}

	public void setCallVoipEnabled(boolean callVoipEnabled) {
		this.callVoipEnabled = callVoipEnabled;
	}

	/**
	 * @return the conferencePause
	 */
	public String getConferencePause() {
		return conferencePause;
	}

	/**
	 * A missing callthrough element counts as enabled. callBack, phoneNumber, nativeCalling,
	 * dualPersona, updatePassword, autoConfigureAnywhere, showCallForwarding and showDnd use the
	 * same true default.
	 */
	public boolean isCallThroughEnabled() {
		return (callThroughEnabled != null) ? callThroughEnabled : true;
	}

	public boolean isCallBackEnabled() {
		return (callBackEnabled != null) ? callBackEnabled : true;
	}

	public void setPhoneNumberEnabled(boolean phoneNumberEnabled) {
		this.phoneNumberEnabled = phoneNumberEnabled;
	}
	
	public boolean isPhoneNumberEnabled() {
		return (phoneNumberEnabled != null) ? phoneNumberEnabled : true;
	}

	public void setNativeCallingEnabled(Boolean nativeCallingEnabled) {
		this.nativeCallingEnabled = nativeCallingEnabled;
	}

	public boolean isNativeCallingEnabled() {
		return (nativeCallingEnabled != null) ? nativeCallingEnabled : true;
	}
	
	public void setDefaultUseVoip(Boolean defaultUseVoip) {
		this.defaultUseVoip = defaultUseVoip;
	}
	
	/**
	 * Returns a boxed Boolean but never null, because an absent value becomes false.
	 */
	public Boolean isDefaultUseVoipEnabled() {
		return (defaultUseVoip != null) ? defaultUseVoip : false;
	}
	
	public void setDefaultCallingService(String defaultCallingService) {
		this.defaultCallingService = defaultCallingService;
	}

	public Boolean isDualPersonaEnabled() {
		return (dualPersonaEnabled != null) ? dualPersonaEnabled : true;
	}

	public void setDualPersonaEnabled(Boolean dualPersonaEnabled) {
		this.dualPersonaEnabled = dualPersonaEnabled;
	}
	
	public String getDefaultCallingService() {
		return defaultCallingService;
	}

	public String getDeploymentType() {
		return deploymentType;
	}
	
	public String getBroadWorksAnywherePortalPhoneNumber() {
		return broadWorksAnywherePortalPhoneNumber;
	}
	
	/**
	 * @param broadWorksAnywherePortalPhoneNumber the broadWorksAnywherePortalPhoneNumber to set
	 */
	public void setBroadWorksAnywherePortalPhoneNumber(String broadWorksAnywherePortalPhoneNumber) {
		this.broadWorksAnywherePortalPhoneNumber = broadWorksAnywherePortalPhoneNumber;
	}
	
	public String getXsiDeploymentType() {
		return xsiDeploymentType;
	}

	public String getGuestClientUrl() {
		return guestClientUrl;
	}

	/**
	 * Never returns null: the check creates an empty HubConfigDetail on first call and stores it,
	 * so later null checks on the field see an object.
	 */
	public HubConfigDetail getHubConfigDetail() {
		checkAndCreateHubConfigDetail();
		return hubConfigDetail;
	}

	/**
	 * Has the same lazy-creation behaviour as getHubConfigDetail, here for the attachment-server
	 * section.
	 */
	public AttachmentConfigDetail getAttachmentDetail() {
		checkAndCreateAttachmentDetail();
		return attachmentConfigDetail;
	}

	public void setHubConfigDetail(HubConfigDetail hubConfigDetail) {
		this.hubConfigDetail = hubConfigDetail;
	}

	/**
	 * Public, so callers can force the hub section into existence without reading it.
	 */
	public void checkAndCreateHubConfigDetail() {
		if(hubConfigDetail == null)
			hubConfigDetail = new HubConfigDetail();
	}
	public void checkAndCreateAttachmentDetail() {
		if(attachmentConfigDetail == null)
			attachmentConfigDetail = new AttachmentConfigDetail();
	}

	/**
	 * Unlike most service flags, myRoom, personalAssistant, guestClient and webCallSettings
	 * default to false when absent.
	 */
	public boolean isMyRoomEnabled() {
		return (myRoomEnabled != null) ? myRoomEnabled : false;
	}

	public void setDialpadDisplayEnabled(boolean dialpadDisplayEnabled) {
		this.dialpadDisplayEnabled = dialpadDisplayEnabled;
	}
	
	public boolean isPersonalAssistantEnabled() {
		return (personalAssistantEnabled != null) ? personalAssistantEnabled : false;
	}

	public boolean isAutoConfigureAnywhereEnabled() {
		return (autoConfigureAnywhereEnabled != null) ? autoConfigureAnywhereEnabled : true;
	}
	
	public boolean isGuestClientEnabled() {
		return (isGuestClientEnabled != null) ? isGuestClientEnabled : false;
	}

	public boolean isDialpadDisplayEnabled() {
		return dialpadDisplayEnabled;
	}	
	
	public LinkBean getLinkBean() {
		return linkBean;
	}
	
	public DeploymentModel getDeploymentModel() {
		return deploymentModel;
	}

	public void setDeploymentModel(DeploymentModel deploymentModel) {
		this.deploymentModel = deploymentModel;
	}
	public void setLinkBean(LinkBean linkBean) {
		this.linkBean = linkBean;
	}

	public String getSipUsername() {
		return sipUsername;
	}

	public VoicemailConfigDetail getBkwsVMConfigDetail() {
		return bkwsVMConfigDetail;
	}
	
	public VoicemailConfigDetail getuCaaSVMConfigDetail() {
		return uCaaSVMConfigDetail;
	}

	public String getServiceType() {
		return (messageGateway == null) ? null : messageGateway.getServiceType();
	}

	public boolean isShowCallForwarding() {
		return (showCallForwarding != null) ? showCallForwarding : true;
	}

	public boolean isShowDnd() {
		return (showDnd != null) ? showDnd : true;
	}

	public boolean isWebCallSettingsEnabled() {
		return (webCallSettingsEnabled != null) ? webCallSettingsEnabled : false;
	}

	public String getWebCallSettingsUrl() {
		return webCallSettingsUrl;
	}

	public List<ServiceSettings> getServices() {
		return services;
	}

	public List<CallSettingParameter> getParameters() {
		return parameters;
	}

	/**
	 * This bean's set values win; the argument only fills gaps. Booleans are read through the
	 * argument's getters, so a flag absent in both beans takes the argument's default. For
	 * example, phoneNumberEnabled null on both sides becomes true. Object sections and lists are
	 * copied by reference, so both beans then share them. The four XSI flags, dualPersonaEnabled,
	 * uCaaSVMConfigDetail and companyName are left as they are. A null argument throws
	 * NullPointerException.
	 */
	public void mergeConfigDetailBeans(ConfigDetailsBean bwksConfigDetailsBean) {
		phoneNumberEnabled = validateBoolean(phoneNumberEnabled, bwksConfigDetailsBean.isPhoneNumberEnabled());
		nativeCallingEnabled = validateBoolean(nativeCallingEnabled, bwksConfigDetailsBean.isNativeCallingEnabled());
		callBackEnabled = validateBoolean(callBackEnabled, bwksConfigDetailsBean.isCallBackEnabled());
		callThroughEnabled = validateBoolean(callThroughEnabled, bwksConfigDetailsBean.isCallThroughEnabled());
		// These two are primitives with no null state to test, so the argument's value always
		// replaces this bean's.
		dialpadDisplayEnabled = bwksConfigDetailsBean.isDialpadDisplayEnabled();
		callVoipEnabled = bwksConfigDetailsBean.isCallVoipEnabled();
		conferencePause = validateString(conferencePause, bwksConfigDetailsBean.getConferencePause());
		defaultCallingService = validateString(defaultCallingService, bwksConfigDetailsBean.getDefaultCallingService());
		defaultUseVoip = validateBoolean(defaultUseVoip, bwksConfigDetailsBean.isDefaultUseVoipEnabled());
		sipUsername = validateString(sipUsername, bwksConfigDetailsBean.getSipUsername());
		deploymentType = validateString(deploymentType, bwksConfigDetailsBean.getDeploymentType());
		xsiDeploymentType = validateString(xsiDeploymentType, bwksConfigDetailsBean.getXsiDeploymentType());
		updatePasswordEnabled = validateBoolean(updatePasswordEnabled, bwksConfigDetailsBean.isUpdatePasswordEnabled());
		// Copied as a boxed Integer, so it can remain null if neither bean has a value.
		if(passwordExpiryWarnBeforeDays == null)
			passwordExpiryWarnBeforeDays = bwksConfigDetailsBean.getPasswordExpiryWarnBeforeDays();
		
		broadWorksAnywherePortalPhoneNumber = validateString(broadWorksAnywherePortalPhoneNumber, bwksConfigDetailsBean.getBroadWorksAnywherePortalPhoneNumber());
		
		// The argument's getVersion maps a missing version to 0, so after this step version is
		// never null.
		if(version == null)
			version = bwksConfigDetailsBean.getVersion();
		name = validateString(name, bwksConfigDetailsBean.getName());
		
		if(messageGateway == null)
			messageGateway = bwksConfigDetailsBean.getMessageGateway();
		if(linkBean == null)
			linkBean = bwksConfigDetailsBean.getLinkBean();
		
		showCallForwarding = validateBoolean(showCallForwarding, bwksConfigDetailsBean.isShowCallForwarding());
		showDnd = validateBoolean(showDnd, bwksConfigDetailsBean.isShowDnd());
		webCallSettingsEnabled = validateBoolean(webCallSettingsEnabled, bwksConfigDetailsBean.isWebCallSettingsEnabled());
		webCallSettingsUrl = validateString(webCallSettingsUrl, bwksConfigDetailsBean.getWebCallSettingsUrl());
		
		personalAssistantEnabled = validateBoolean(personalAssistantEnabled, bwksConfigDetailsBean.isPersonalAssistantEnabled());
		autoConfigureAnywhereEnabled = validateBoolean(autoConfigureAnywhereEnabled, bwksConfigDetailsBean.isAutoConfigureAnywhereEnabled());
		
		guestClientUrl = validateString(guestClientUrl, bwksConfigDetailsBean.getGuestClientUrl());
		isGuestClientEnabled = validateBoolean(isGuestClientEnabled, bwksConfigDetailsBean.isGuestClientEnabled());
		
		if(services == null)
			services = bwksConfigDetailsBean.getServices();
		if(parameters == null)
			parameters = bwksConfigDetailsBean.getParameters();
		
		// The argument's getter creates an empty hub section there if it had none. This bean
		// therefore always ends the merge with a non-null hub, shared with the argument. The
		// attachment section below works the same way.
		if (hubConfigDetail == null) {
			hubConfigDetail = bwksConfigDetailsBean.getHubConfigDetail();
		}
		
		if (attachmentConfigDetail == null) {
			attachmentConfigDetail = bwksConfigDetailsBean.getAttachmentDetail();
		}
		
		myRoomEnabled = validateBoolean(myRoomEnabled, bwksConfigDetailsBean.isMyRoomEnabled());
		
		if (bkwsVMConfigDetail == null && bwksConfigDetailsBean.getBkwsVMConfigDetail() != null) {
			bkwsVMConfigDetail = bwksConfigDetailsBean.getBkwsVMConfigDetail();
		}
		
		if (deploymentModel == null) {
			deploymentModel = bwksConfigDetailsBean.getDeploymentModel();
		}		
	}
	
	/**
	 * An empty string counts as unset. For example, this bean's "" against the other bean's "x"
	 * gives "x". When both are empty, the other bean's value is returned, which may be null.
	 */
	private String validateString(String lUCaaSValue, String lBwksValue) {
		if (!TextUtils.isEmpty(lUCaaSValue)) {
			return lUCaaSValue;
		}
		return lBwksValue;
	}

	/**
	 * The fallback is a primitive, so every field passed through here is non-null after the merge.
	 */
	private Boolean validateBoolean(Boolean lUCaaSValue, boolean lBwksValue) {
		if (lUCaaSValue == null) {
			return lBwksValue;
		}
		return lUCaaSValue;
	}
	public boolean isUpdatePasswordEnabled() {
		return (updatePasswordEnabled != null) ? updatePasswordEnabled : true;
	}

	public Integer getPasswordExpiryWarnBeforeDays() {
		return passwordExpiryWarnBeforeDays;
	}
	
	/**
	 * The xsi/xsi-call-control attribute takes precedence over
	 * services/calls/extended-call-control. When neither is present the result is false.
	 */
	public boolean isXSIEnabled() {
		if (ucaasXSIEnabled != null) {
			return ucaasXSIEnabled;
		} else if (bwksXSIEnabled != null) {
			return bwksXSIEnabled;
		}
		
		return false;
	}
	/**
	 * Widget state only matters while XSI is on. When it is, the xsi widget attribute is used
	 * first, then the services one, and if neither is present the widget defaults to true. For
	 * example, ucaasXSIEnabled true with no widget attributes gives true, while ucaasXSIEnabled
	 * false gives false whatever the widget attributes say.
	 */
	public boolean isXSIWidgetEnabled() {
		if (isXSIEnabled()) {
			if (ucaasXSIWidgetEnabled != null) {
				return ucaasXSIWidgetEnabled;
			} else if (bwksXSIWidgetEnabled != null) {
				return bwksXSIWidgetEnabled;
			}
		} else {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Reads the voice-mail section, with the feature on unless its enabled attribute says
	 * otherwise.
	 */
	public static class VoicemailConfigDetail{
		
		@Attribute(name="enabled", required=false)
		private boolean vmEnabled = true;

		@Element(name="center-number", required=false)
		private String vmCenterNumber;
		
		/**
		 * Visual voicemail can arrive as a child element or as an attribute of the same name. Each
		 * form has its own field.
		 */
		@Element(name="visual-voicemail", required=false)
		private boolean elementVisualVMEnabled;		
		@Attribute(name="visual-voicemail", required=false)
		private boolean visualVMEnabled;

		
		public boolean isVmEnabled() {
			return vmEnabled;
		}
		public void setVmEnabled(boolean vmEnabled) {
			this.vmEnabled = vmEnabled;
		}
		public String getVmCenterNumber() {
			return vmCenterNumber;
		}
		public void setVmCenterNumber(String vmCenterNumber) {
			this.vmCenterNumber = vmCenterNumber;
		}
		/**
		 * True if either form is set. setVisualVMEnabled writes only the attribute-backed field,
		 * so the element-backed value still counts here.
		 */
		public boolean isVisualVMEnabled() {
			return visualVMEnabled || elementVisualVMEnabled;
		}
		public void setVisualVMEnabled(boolean visualVMEnabled) {
			this.visualVMEnabled = visualVMEnabled;
		}
	}
	
	/**
	 * Paths here are relative to the message-gateway element. Absent primitives read as false or
	 * 0.
	 */
	public static class MessageGatewayDetail{

		@Element(name="enabled", required=false)
		private boolean enabled;

		@Element(name="username", required=false)
		@Path("credentials")
		private String username;

		@Element(name="password", required=false)
		@Path("credentials")
		private String password;

		@Element(name="name", required=false)
		@Path("domain")
		private String domainName;

		@Element(name="dns-method", required=false)
		@Path("domain")
		private String domainDNSMethod;

		@Element(name="port", required=false)
		@Path("domain")
		private int domainPort;	

		/**
		 * The srv-svc-name value is stored here but exposed through getServiceType and
		 * setServiceType.
		 */
		@Element(name="srv-svc-name", required=false)
		@Path("domain")
		private String serviceName;
		
		@Element(name="secure", required=false)
		private boolean secure;

		@Element(name="context", required=false)
		private String context;
		
		@Element(name="smsDomain", required=false)
		private String smsDomain;

		public boolean isEnabled() {
			return enabled;
		}
		public void setEnabled(boolean messageGatewayEnabled) {
			this.enabled = messageGatewayEnabled;
		}
		public String getUsername() {
			return username;
		}
		public void setUsername(String usernameValue) {
			this.username = usernameValue;
		}
		public String getPassword() {
			return password;
		}
		public void setPassword(String passwordValue) {
			this.password = passwordValue;
		}
		public String getDomainName() {
			return domainName;
		}
		public void setDomainName(String domainNameValue) {
			this.domainName = domainNameValue;
		}
		public String getDomainDNSMethod() {
			return domainDNSMethod;
		}
		public void setDomainDNSMethod(String domainDNSMethodValue) {
			this.domainDNSMethod = domainDNSMethodValue;
		}
		public int getDomainPort() {
			return domainPort;
		}
		public void setDomainPort(int domainPortValue) {
			this.domainPort = domainPortValue;
		}
		public boolean isSecure() {
			return secure;
		}
		public void setSecure(boolean secureValue) {
			this.secure = secureValue;
		}
		public String getContext() {
			return context;
		}
		public void setContext(String contextValue) {
			this.context = contextValue;
		}
		public String getSmsDomain() {
			return smsDomain;
		}
		public void setSmsDomain(String smsDomainValue) {
			this.smsDomain = smsDomainValue;
		}
		public String getServiceType() {
			return serviceName;
		}
		public void setServiceType(String serviceType) {
			this.serviceName = serviceType;
		}
		
	}

	/**
	 * Has the same domain, secure and context layout as the message gateway, without credentials.
	 * domainPort is 0 when absent.
	 */
	public static class AttachmentConfigDetail {
		@Element(name="enabled", required=false)
		private boolean enabled;
		@Element(name="name", required=false)
		@Path("domain")
		private String domainName;

		@Element(name="dns-method", required=false)
		@Path("domain")
		private String domainDNSMethod;

		@Element(name="port", required=false)
		@Path("domain")
		private int domainPort;	

		@Element(name="secure", required=false)
		private boolean secure;

		@Element(name="context", required=false)
		private String context;

		public boolean isEnabled() {
			return enabled;
		}
		public void setEnabled(boolean enabledValue) {
			this.enabled = enabledValue;
		}
		public String getDomainName() {
			return domainName;
		}
		public void setDomainName(String domainNameValue) {
			this.domainName = domainNameValue;
		}
		public void setDomainDNSMethod(String domainDNSMethodValue) {
			this.domainDNSMethod = domainDNSMethodValue;
		}
		public int getDomainPort() {
			return domainPort;
		}
		public void setDomainPort(int domainPortValue) {
			this.domainPort = domainPortValue;
		}
		public boolean isSecure() {
			return secure;
		}
		public void setSecure(boolean secureValue) {
			this.secure = secureValue;
		}
		public String getContext() {
			return context;
		}
		public void setContext(String contextValue) {
			this.context = contextValue;
		}
	}

	public static class HubConfigDetail {
		
		@Element(name="enabled", required=false)
		private boolean uchubEnabled = false;
		
		@Element(name="url", required=false)
		@Path("login")
		private String loginUrl;
		
		@Element(name="url", required=false)
		@Path("settings")
		private String hubButtonUrl;
		
		@Element(name="url", required=false)
		@Path("contextual-gadget")
		private String contextualGadgetUrl;
		
		@Element(name="url", required=false)
		@Path("heartbeat")
		private String heartbeatUrl;
		
		/**
		 * Metrics start enabled, while uchubEnabled starts disabled. Both keep these values when
		 * their elements are absent, in XML and JSON alike.
		 */
		@Element(name="enabled", required=false)
		@Path("metrics")
		private boolean metricsEnabled = true;
		
		@Element(name="serviceProviderId", required=false)
		@Path("metrics")
		private String serviceProviderId;

		@Element(name="resellerId", required=false)
		@Path("metrics")
		private String resellerId;

		@Element(name="companyId", required=false)
		@Path("metrics")
		private String companyId;
		
		public boolean isUchubEnabled() {
			return uchubEnabled;
		}
		public void setUchubEnabled(boolean uchubEnabledValue) {
			this.uchubEnabled = uchubEnabledValue;
		}
		public String getLoginUrl() {
			return loginUrl;
		}
		public void setLoginUrl(String loginUrlValue) {
			this.loginUrl = loginUrlValue;
		}
		public String getHubButtonUrl() {
			return hubButtonUrl;
		}
		public void setHubButtonUrl(String hubButtonUrlValue) {
			this.hubButtonUrl = hubButtonUrlValue;
		}
		public String getContextualGadgetUrl() {
			return contextualGadgetUrl;
		}
		public void setContextualGadgetUrl(String contextualGadgetUrlValue) {
			this.contextualGadgetUrl = contextualGadgetUrlValue;
		}
		public String getHeartbeatUrl() {
			return heartbeatUrl;
		}
		public void setHeartbeatUrl(String heartbeatUrlValue) {
			this.heartbeatUrl = heartbeatUrlValue;
		}
		public boolean isMetricsEnabled() {
			return metricsEnabled;
		}
		public void setMetricsEnabled(boolean metricsEnabledValue) {
			this.metricsEnabled = metricsEnabledValue;
		}
		public String getServiceProviderId() {
			return serviceProviderId;
		}
		public void setServiceProviderId(String serviceProviderIdValue) {
			this.serviceProviderId = serviceProviderIdValue;
		}
		public String getResellerId() {
			return resellerId;
		}
		public void setResellerId(String resellerIdValue) {
			this.resellerId = resellerIdValue;
		}
		public String getCompanyId() {
			return companyId;
		}
		public void setCompanyId(String companyIdValue) {
			this.companyId = companyIdValue;
		}

	}

	/**
	 * Lets Gson build a ConfigDetailsBean from JSON whose root object wraps a config object. It
	 * reads only version, name, message-gateway, services/dialing, uchub and attachments-server.
	 * Every other field keeps its initial value, so its getter default applies.
	 */
	public static class ConfigDetailsDeserializer implements JsonDeserializer
	{
		@Override
		public Object deserialize(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException {
			return parseConfigDetails(json, typeOfT, context);
		}
		
		public ConfigDetailsBean parseConfigDetails(JsonElement json, Type typeOfT,
				JsonDeserializationContext context) throws JsonParseException
		{
			// A null element gives a null bean rather than an exception.
			if(json == null) return null;

			ConfigDetailsBean configDetails = new ConfigDetailsBean();

			// The root must be a JSON object, and it must contain config. Otherwise
			// getAsJsonObject throws, or the next call hits a null config.
			JsonObject jsonObject = json.getAsJsonObject();
			JsonObject config = jsonObject.getAsJsonObject("config");

			// version is required on this path: a missing key leaves element null, and getAsInt
			// then throws.
			JsonElement element = config.get("version");
			configDetails.setVersion(element.getAsInt());

			element = config.get("name");
			if(element!=null) { 
				configDetails.setName(element.getAsString());
			}

			// getAsJsonObject returns null for a missing key. The gateway object is therefore
			// built and attached only when the section exists, leaving isMessageGatewayEnabled
			// false otherwise.
			JsonObject messageGateway = config.getAsJsonObject("message-gateway");

			if(messageGateway !=null)
			{
				MessageGatewayDetail mgDetail = new MessageGatewayDetail();

				element = messageGateway.get("enabled");
				if(element!=null) { 
					mgDetail.setEnabled(element.getAsBoolean());	
				}

				JsonObject credentials = messageGateway.getAsJsonObject("credentials");

				if(credentials !=null)
				{
					element = credentials.get("username");
					if(element!=null){
						mgDetail.setUsername(element.getAsString());
					}	
					element = credentials.get("password");
					if(element!=null){
						mgDetail.setPassword(element.getAsString());
					}	
				}
				JsonObject domain = messageGateway.getAsJsonObject("domain");

				if(domain !=null)
				{

					element = domain.get("name");
					if(element!=null) { 
						mgDetail.setDomainName(element.getAsString()); 
					}
					element = domain.get("dns-method");
					if(element!=null) { 
						mgDetail.setDomainDNSMethod(element.getAsString());	
					}
					element = domain.get("port");
					if(element!=null) { 
						mgDetail.setDomainPort(element.getAsInt()); 
					}
					element = domain.get("srv-svc-name");
					if(element!=null) { 
						mgDetail.setServiceType(element.getAsString());
					}
				}

				element = messageGateway.get("secure");
				if(element!=null) { 
					mgDetail.setSecure(element.getAsBoolean());	
				}
				element = messageGateway.get("context");
				if(element!=null) { 
					mgDetail.setContext(element.getAsString());	
				}
				element = messageGateway.get("smsDomain");
				if(element!=null) { 
					mgDetail.setSmsDomain(element.getAsString());	
				}

				configDetails.setMessageGateway(mgDetail);
			}

			// Only services/dialing is read from JSON. The my-telephone-number, calls, rooms and
			// password-update subsections come only from XML.
			JsonObject services = config.getAsJsonObject("services");
			if(services !=null){
				JsonObject dialing = services.getAsJsonObject("dialing");
				if(dialing !=null){

					element = dialing.get("native");
					if(element != null){
						configDetails.setNativeCallingEnabled(element.getAsBoolean());
					}

					element = dialing.get("callthrough");
					if(element != null){
						configDetails.setCallThroughEnabled(element.getAsBoolean());
					}

					element = dialing.get("callback");
					if(element != null){
						configDetails.setCallBackEnabled(element.getAsBoolean());
					}

					element = dialing.get("default");
					if(element != null){
						configDetails.setDefaultCallingService(element.getAsString());
					}
					
					element = dialing.get("defaultUseVoip");
					if (element != null){
						configDetails.setDefaultUseVoip(element.getAsBoolean());
					}
					
					element = dialing.get("broadWorksAnywherePortalPhoneNumber");
					if(element != null){
						configDetails.setBroadWorksAnywherePortalPhoneNumber(element.getAsString());
					}					

					// In JSON, persona-management is read as a plain boolean, whereas the XML
					// mapping reads the enabled attribute of that element.
					element = dialing.get("persona-management");
					if(element != null){
						configDetails.setDualPersonaEnabled(element.getAsBoolean());
					}					

				}
			}
			/**
			 * Hub config details.
			 */
			JsonObject hub = config.getAsJsonObject("uchub");
			// Each setter goes through getHubConfigDetail, which creates the hub section on first
			// use. A uchub object containing none of the known keys leaves the field null.
			if(hub !=null){
				Logger.d("ConfigDetailsBean", "Parsing Config. Hub config found : "+hub.toString());
				element = hub.get("enabled");
				if(element != null){
					configDetails.getHubConfigDetail().setUchubEnabled(element.getAsBoolean());
				}
				JsonObject hubDetail = hub.getAsJsonObject("login");
				if(hubDetail !=null){
					element = hubDetail.get("url");
					if(element != null){
						configDetails.getHubConfigDetail().setLoginUrl(element.getAsString());
					}
				}
				hubDetail = hub.getAsJsonObject("settings");
				if(hubDetail !=null){
					element = hubDetail.get("url");
					if(element != null){
						configDetails.getHubConfigDetail().setHubButtonUrl(element.getAsString());
					}
				}
				hubDetail = hub.getAsJsonObject("contextual-gadget");
				if(hubDetail !=null){
					element = hubDetail.get("url");
					if(element != null){
						configDetails.getHubConfigDetail().setContextualGadgetUrl(element.getAsString());
					}
				}
				hubDetail = hub.getAsJsonObject("heartbeat");
				if(hubDetail !=null){
					element = hubDetail.get("url");
					if(element != null){
						configDetails.getHubConfigDetail().setHeartbeatUrl(element.getAsString());
					}
				}
				hubDetail = hub.getAsJsonObject("metrics");
				if(hubDetail !=null){
					element = hubDetail.get("enabled");
					if(element != null){
						configDetails.getHubConfigDetail().setMetricsEnabled(element.getAsBoolean());
					}
					element = hubDetail.get("serviceProviderId");
					if(element != null){
						configDetails.getHubConfigDetail().setServiceProviderId(element.getAsString());
					}
					element = hubDetail.get("resellerId");
					if(element != null){
						configDetails.getHubConfigDetail().setResellerId(element.getAsString());
					}
					element = hubDetail.get("companyId");
					if(element != null){
						configDetails.getHubConfigDetail().setCompanyId(element.getAsString());
					}
				}
			} else {
				Logger.d("ConfigDetailsBean", "Parsing Config. Hub config not found");
			}

			// The attachment section is built the same way, through getAttachmentDetail's lazy
			// creation. Its domain port goes through getAsInt like the gateway port.
			JsonObject attachment = config.getAsJsonObject("attachments-server");
			if(attachment !=null){
				element = attachment.get("enabled");
				if(element != null){
					configDetails.getAttachmentDetail().setEnabled(element.getAsBoolean());
				}
				JsonObject attachmentDetail = attachment.getAsJsonObject("domain");
				if(attachmentDetail !=null){
					element = attachmentDetail.get("name");
					if(element != null){
						configDetails.getAttachmentDetail().setDomainName(element.getAsString());
					}
					element = attachmentDetail.get("dns-method");
					if(element != null){
						configDetails.getAttachmentDetail().setDomainDNSMethod(element.getAsString());
					}
					element = attachmentDetail.get("port");
					if(element != null){
						configDetails.getAttachmentDetail().setDomainPort(element.getAsInt());
					}
				}
				element = attachment.get("secure");
				if(element != null){
					configDetails.getAttachmentDetail().setSecure(element.getAsBoolean());
				}
				element = attachment.get("context");
				if(element != null){
					configDetails.getAttachmentDetail().setContext(element.getAsString());
				}
			}
			
			// The bean comes back unmerged. Combining it with another bean's values is left to
			// mergeConfigDetailBeans.
			return configDetails;
		}
	}
}
