/*
 * Looks up deployer messages by key in a resource bundle that is loaded once, when the class is
 * initialized.
 */
package ru.fentetec.platform.dbi.deployment.without.ide;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the deployers, from ru/fentetec/platform/dbi/deployment/without/ide/messages.properties (UTF-8).
 */
public class Messages {

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("ru.fentetec.platform.dbi.deployment.without.ide.messages");

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key comes back as !key! instead of throwing, so the gap shows in the
			// output.
			return '!' + key + '!';
		}
	}
}
