/*
 * Byte buffer whose reset zeroes the backing array before discarding its contents.
 */
package com.fentalin.browser.mobile

import java.io.ByteArrayOutputStream

private class GatewaySetupPlaintextBuffer : ByteArrayOutputStream() {
  @Synchronized
  override fun reset() {
    buf.fill(0)
    super.reset()
  }
}
