/*
 * Decides whether Mongo collection names are dyed and how: environment dyeing for mongo takes
 * precedence, otherwise stress dyeing applies, and dyeing is also switched on for stress traces.
 */
package com.garnovel.common.mongo;

import com.garnovel.common.envconfig.EnvDyeing;
import com.garnovel.common.envconfig.EnvStressDyeing;

import krpc.trace.Trace;

public class MongoDyeing {
  static boolean isMongoDyeingEnabled() {
    return EnvDyeing.isEnabled("mongo") || Trace.isStress();
  }
  public static Object dyeingCollectionName(Object name) {
    if (EnvDyeing.isEnabled("mongo")) {
      return EnvDyeing.dyeing("mongo", name);
    }
    return EnvStressDyeing.dyeing(name);
  }

  public static String dyeingString(String name) {
    if (EnvDyeing.isEnabled("mongo")) {
      return EnvDyeing.dyeing("mongo", name);
    }
    return EnvStressDyeing.dyeing(name);
  }
}
