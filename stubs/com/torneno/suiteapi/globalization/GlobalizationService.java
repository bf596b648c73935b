// Stand-in for the platform's globalization service: the site locale comes from the site.locale setting.
package com.torneno.suiteapi.globalization;

import com.torneno.host.Host;

import java.util.Locale;

public class GlobalizationService {
  public SiteLocaleSettings getSiteLocaleSettingsClone() {
    return new SiteLocaleSettings(Locale.forLanguageTag(Host.setting("site.locale", "en-US")));
  }

  public static class SiteLocaleSettings {
    private final Locale primaryLocale;

    SiteLocaleSettings(Locale primaryLocale) {
      this.primaryLocale = primaryLocale;
    }

    public Locale getPrimaryLocale() {
      return primaryLocale;
    }
  }
}
