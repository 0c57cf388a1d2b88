/*
 * Lets a monitor receive typed arguments and data without its sender knowing the monitor's class.
 */
package com.calrelix.emdm.pcpchild.monitor;

/**
 * Implemented by monitors that PcpService passes data to (informMonitor).
 */
public interface PcpPolicyInformer {
    void inform(int type, int arg, Object data);
}
