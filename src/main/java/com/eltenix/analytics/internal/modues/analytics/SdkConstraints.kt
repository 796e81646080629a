/*
 * Holds shared, mutable SDK-wide values in a companion object, so no instance is needed.
 */
package com.eltenix.analytics.internal.modues.analytics

class SdkConstraints {

  companion object {
    var sdkVersion = "2.6.3"

    var abConfigWaiting = 0.0
    var abGroupWaiting = 10.0
  }
}
