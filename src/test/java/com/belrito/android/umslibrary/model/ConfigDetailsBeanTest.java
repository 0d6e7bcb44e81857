/*
 * Checks how ConfigDetailsBean is read from JSON through its own Gson deserializer and from XML
 * through Simple XML's Persister, and how mergeConfigDetailBeans combines the two. The merge test
 * reads both configs and checks the JSON bean's message-gateway and hub values. It then merges the
 * XML bean into it and asserts, setting by setting, which side wins. The second test reads XML
 * alone and checks where the two XSI flags come from.
 */
package com.belrito.android.umslibrary.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

@RunWith(RobolectricTestRunner.class)
public class ConfigDetailsBeanTest {

    /**
     * The JSON config has no callback, SIP or password-update settings, so after the merge those
     * can only come from the XML.
     */
    private static final String UCAAS_JSON = "{\"config\":{\"version\":3,\"name\":\"ucaas\","
            + "\"message-gateway\":{\"enabled\":true,\"credentials\":{\"username\":\"u\",\"password\":\"p\"},"
            + "\"domain\":{\"name\":\"chat.example\",\"port\":5222}},"
            + "\"services\":{\"dialing\":{\"native\":false,\"default\":\"voip\",\"persona-management\":true}},"
            + "\"uchub\":{\"enabled\":true,\"login\":{\"url\":\"https://hub/login\"},\"metrics\":{\"companyId\":\"c1\"}}}}";

    /**
     * It differs from the JSON on version, name, native dialing and default service, so the merge
     * test can tell which side won.
     */
    private static final String BWKS_XML = "<config version=\"7\"><name>bwks</name>"
            + "<services><dialing><native>true</native><callback>false</callback><default>cellular</default>"
            + "<broadWorksAnywherePortalPhoneNumber>5550100</broadWorksAnywherePortalPhoneNumber></dialing>"
            + "<calls><voip-mode enabled=\"true\"/></calls>"
            + "<password-update enabled=\"false\"><warn-before-days>5</warn-before-days></password-update></services>"
            + "<protocols><sip><credentials><username>sipuser</username></credentials></sip></protocols></config>";

    private static ConfigDetailsBean readJson(String json) {
        // The deserializer is registered by hand so that reading ConfigDetailsBean goes through
        // ConfigDetailsDeserializer; each call builds a fresh Gson.
        Gson gson = new GsonBuilder().registerTypeAdapter(ConfigDetailsBean.class,
                new ConfigDetailsBean.ConfigDetailsDeserializer()).create();
        return gson.fromJson(json, ConfigDetailsBean.class);
    }

    @Test
    public void jsonConfigMergedWithBroadWorksConfig() throws Exception {
        ConfigDetailsBean ucaas = readJson(UCAAS_JSON);
        // The false argument turns off strict mode, so XML elements the bean does not map are
        // skipped instead of failing the read.
        ConfigDetailsBean bwks = new Persister().read(ConfigDetailsBean.class, BWKS_XML, false);

        assertTrue(ucaas.isMessageGatewayEnabled());
        assertTrue(ucaas.validateMessageGatewayParam());
        assertEquals("chat.example", ucaas.getDomainName());
        assertEquals("c1", ucaas.getHubConfigDetail().getCompanyId());
        assertTrue(ucaas.getHubConfigDetail().isMetricsEnabled());

        // The merge changes ucaas itself, and every assertion below reads ucaas.
        ucaas.mergeConfigDetailBeans(bwks);

        // The UCaaS values win.
        assertEquals(3, ucaas.getVersion());
        assertEquals("ucaas", ucaas.getName());
        assertFalse(ucaas.isNativeCallingEnabled());
        assertEquals("voip", ucaas.getDefaultCallingService());
        assertEquals("https://hub/login", ucaas.getHubConfigDetail().getLoginUrl());
        // The BroadWorks values fill what the UCaaS config lacks.
        assertFalse(ucaas.isCallBackEnabled());
        assertEquals("5550100", ucaas.getBroadWorksAnywherePortalPhoneNumber());
        assertEquals("sipuser", ucaas.getSipUsername());
        assertFalse(ucaas.isUpdatePasswordEnabled());
        assertEquals(Integer.valueOf(5), ucaas.getPasswordExpiryWarnBeforeDays());
        // The primitive flags always take the BroadWorks value.
        assertTrue(ucaas.isCallVoipEnabled());
        // Defaults of the getters where neither config says anything.
        assertTrue(ucaas.isCallThroughEnabled());
        assertFalse(ucaas.isMyRoomEnabled());
    }

    @Test
    public void xsiFlagsPreferTheUcaasSetting() throws Exception {
        String xml = "<config><xsi><xsi-call-control enabled=\"false\"/></xsi>"
                + "<services><calls><extended-call-control enabled=\"true\" enable_widget=\"false\"/></calls></services></config>";
        // Here xsi-call-control says false while extended-call-control says true, so both flags
        // reading false shows the xsi element takes precedence.
        ConfigDetailsBean bean = new Persister().read(ConfigDetailsBean.class, xml, false);
        assertFalse(bean.isXSIEnabled());
        assertFalse(bean.isXSIWidgetEnabled());

        // With no xsi element both flags follow extended-call-control, and the widget flag is true
        // even without an enable_widget attribute.
        ConfigDetailsBean bwksOnly = new Persister().read(ConfigDetailsBean.class,
                "<config><services><calls><extended-call-control enabled=\"true\"/></calls></services></config>", false);
        assertTrue(bwksOnly.isXSIEnabled());
        assertTrue(bwksOnly.isXSIWidgetEnabled());
    }
}
