/*
 * Exposes seven string resource ids from the generated R class as public static int fields; they
 * are not final, so any code can reassign them at runtime.
 */
package com.lanrelor.exoplayerradio;

public abstract class ResourceIds {
    public static int npsFlowOld = R.string.nps_flow_old;
    public static int npsFlowNew = R.string.nps_flow_new;
    public static int supporterFlowOld = R.string.supporter_flow_old;
    public static int supporterFlowNew = R.string.supporter_flow_new;
    public static int nopaywallFlowOld = R.string.nopaywall_flow_old;
    public static int nopaywallFlowWorking = R.string.nopaywall_flow_working;
    public static int nopaywallFlowNew = R.string.nopaywall_flow_new;
}
