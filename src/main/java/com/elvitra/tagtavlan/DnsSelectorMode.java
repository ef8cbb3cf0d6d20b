/*
 * Five constants: a system default, plus preference for or restriction to IPv6 or IPv4.
 */
package com.elvitra.tagtavlan;

public enum DnsSelectorMode {
  SYSTEM,
  IPV6_FIRST,
  IPV4_FIRST,
  IPV6_ONLY,
  IPV4_ONLY,
}
