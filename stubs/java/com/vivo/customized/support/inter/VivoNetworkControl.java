/*
 * Stand-in for the vivo customization SDK (com.vivo.customized.support, the device vendor's
 * library for enterprise control on vivo ROMs). The managers exist only on a vivo device
 * (Build.BRAND or Build.MANUFACTURER "vivo") and keep their state in memory.
 */
package com.vivo.customized.support.inter;

public interface VivoNetworkControl {
}
