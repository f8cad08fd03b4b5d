/*
 * Looks up message texts in a resource bundle loaded once when the class is first used; a missing
 * key comes back as !key! instead of throwing, so callers always get a string.
 */
package org.apache.ddlutils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of org.apache.ddlutils, from org/apache/ddlutils/messages.properties (UTF-8).
 */
public class Messages {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("org.apache.ddlutils.messages");

    private Messages() {
    }

    public static String getString(String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
