/*
 * Membership levels; only NORMAL is defined.
 */
package com.yd.elvetia.gameboxlib;

public enum MemberLevel {
    NORMAL
}
