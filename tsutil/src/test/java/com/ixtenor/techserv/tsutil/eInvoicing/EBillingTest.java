/*
 * Checks the e-billing helpers against system settings, vendor billing settings and notification
 * emails written into the test database. Each test stores its settings through settings() and any
 * vendor rows, and only then calls startRule(), so the helpers see the rows when they read them;
 * removeSettings() deletes the settings again after every test. The first test reads the installed
 * systems and per-vendor info for three EBillingType values, the second drives CollaboratiUtil
 * through its client, and the third expects construction to fail when the service is not
 * activated.
 */
package com.ixtenor.techserv.tsutil.eInvoicing;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

import com.ixtenor.techserv.tsutil.RuleTestCase;
import com.ixtenor.techserv.tsutil.error.RuleConfigurationError;
import com.ixtenor.util.BSICryptRC4SHA1;

/** The e-billing helpers against the stand-in's system settings, vendor data and e-billing client. */
public class EBillingTest extends RuleTestCase {

	/**
	 * Takes alternating name and value arguments and upserts each pair as one SystemSetting row,
	 * so pair k gets id 913000 + k: with four arguments, i runs 0 and 2, giving ids 913000 and
	 * 913001. Arguments must come in pairs, since an odd count reads past the end of the array.
	 */
	static void settings(String... nameValues) throws Exception {
		for (int i = 0; i < nameValues.length; i += 2)
			sql("MERGE INTO SystemSetting (SystemSetting_ID, SettingName, SettingValue) KEY (SystemSetting_ID) VALUES (?, ?, ?)",
					913000 + i / 2, nameValues[i], nameValues[i + 1]);
	}

	@After
	public void removeSettings() throws Exception {
		// Deletes the whole id range settings() can use, room for one hundred pairs, so one test's
		// installed systems cannot leak into the next.
		sql("DELETE FROM SystemSetting WHERE SystemSetting_ID BETWEEN 913000 AND 913099");
	}

	@Test
	public void vendorInfoAndInstalledSystemsComeFromTheSettings() throws Exception {
		// CORRIDOR's setting is "true" and CLBRT_INSTALLED is "false", which is what the
		// assertions below expect: CORRIDOR installed, COLLABORATI not, and CORRIDOR reported as
		// the installed system.
		settings("CLBRT_INSTALLED", "false", "CORRIDOR INSTALLED", "true", "E-BILLING INSTALLED", "T");
		// Clears the vendor first, so its settings are exactly the two inserted next even if an
		// earlier run left rows behind.
		sql("DELETE FROM BillingInfoSetting WHERE Entity_EID = 913001");
		sql("INSERT INTO BillingInfoSetting VALUES (913001, 'CORR_ACTIVATED', 'True'), (913001, 'CORR_CMID', '77')");
		// One address is tagged CORRIDOR and one EMAIL; each EBillingUtil below returns only the
		// address for its own type.
		sql("MERGE INTO CostManagementEmail KEY (costManagementEmail_id) VALUES"
				+ " (913001, 913001, 'ap@vendor.test', 'CORRIDOR'), (913002, 913001, 'bills@vendor.test', 'EMAIL')");
		startRule();

		assertTrue(EBillingUtil.isEBillingSystemInstalled(EBillingType.CORRIDOR));
		assertFalse(EBillingUtil.isEBillingSystemInstalled(EBillingType.COLLABORATI));
		assertEquals(EBillingType.CORRIDOR, EBillingUtil.getEBillingSystemInstalled());
		// Activation and the cost-management id come from the BillingInfoSetting rows: 'True'
		// makes the vendor active and '77' becomes Integer 77.
		EBillingInfo corridor = new EBillingUtil(EBillingType.CORRIDOR).getEBillingInfoForVendor(913001);
		assertTrue(corridor.iseBillingActive());
		assertEquals(Integer.valueOf(77), corridor.getCostManagementId());
		assertEquals("[ap@vendor.test]", corridor.getNotificationEmails().toString());
		// The EMAIL type gets neither activation nor an id from these rows, yet it still finds its
		// tagged address.
		EBillingInfo email = new EBillingUtil(EBillingType.EMAIL).getEBillingInfoForVendor(913001);
		assertFalse(email.iseBillingActive());
		assertNull(email.getCostManagementId());
		assertEquals("[bills@vendor.test]", email.getNotificationEmails().toString());
		// COLLABORATI returns no info object at all for this vendor.
		assertNull(new EBillingUtil(EBillingType.COLLABORATI).getEBillingInfoForVendor(913001));
	}

	@Test
	public void collaboratiUtilReadsInvoicesVendorsAndEmailsThroughTheClient() throws Exception {
		// The password setting is stored encrypted, and getPassword() must give back the plain
		// text.
		settings("CollaboratiInstalled", "true", "CollaboratiActivated", "true",
				"CollaboratiWebServiceAddress", "https://ebilling.example.test/api", "CollaboratiClientUser", "client",
				"CollaboratiClientPassword", BSICryptRC4SHA1.EncryptString("s3cret", "PASSWORD_DECRYPTION_KEY_PLACEHOLDER", "MD5"));
		sql("DELETE FROM CollaboratiVendorContact WHERE Vendor_ID = 'V-913'");
		sql("INSERT INTO CollaboratiVendorContact VALUES ('V-913', 'billing@firm.test'), ('V-913', 'Ap@Firm.test'), ('V-913', 'ap@firm.test')");
		startRule();

		CollaboratiUtil cu = new CollaboratiUtil();
		assertTrue(cu.isConnected());
		assertEquals("s3cret", cu.getPassword());
		assertNotNull(cu.getCollaboratiInvoice("INV-1"));
		assertNotNull(cu.getCollaboratiVendor("V-913"));
		Set<String> emails = cu.getVendorEmails("V-913");
		assertEquals(Arrays.asList("Ap@Firm.test", "billing@firm.test"), Arrays.asList(emails.toArray()));
		// An unknown vendor yields an empty set, not null.
		assertTrue(cu.getVendorEmails("V-UNKNOWN").isEmpty());
	}

	@Test(expected = RuleConfigurationError.class)
	public void collaboratiUtilFailsWhenTheServiceIsNotActivated() throws Exception {
		// Installed but not activated: constructing CollaboratiUtil must throw
		// RuleConfigurationError.
		settings("CollaboratiInstalled", "true", "CollaboratiActivated", "false");
		startRule();
		new CollaboratiUtil();
	}
}
