// Plain stand-in for the platform's design-object schema: nothing to load here.
package com.torneno.ads.designobjects.schema;

import org.apache.log4j.Logger;

public class DesignObjectSchema {
  private static final Logger LOG = Logger.getLogger(DesignObjectSchema.class);

  public void run() {
    LOG.info("Design object schema: nothing to load in this host");
  }
}
