// Stand-in for the platform's text helper: a bundle's text formatted with its arguments.
package com.torneno.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public final class BundleUtils {
  public static String getText(ResourceBundle bundle, String key, Object[] args) {
    return new MessageFormat(bundle.getString(key), bundle.getLocale()).format(args);
  }

  private BundleUtils() {
  }
}
