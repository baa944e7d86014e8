// Stand-in for the ad SDK's template base class (not served by any registry here): the one member
// that AdTemplates overrides.
package com.lorradex.template;

import com.lorradex.model.AdMeta;

public abstract class BaseTemplate {
  /** The layout template text for an ad of the given template type. */
  public abstract String getTemplate(AdMeta adMeta, int mode, int index);
}
