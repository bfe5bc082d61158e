/*
 * Derives a bandwidth cap from CPU flags and BogoMIPS in GlobalVar: 1000, 800, 600 or 300, times
 * 1024.
 */
package com.lanvezo.player.download;

import com.lanvezo.Utilities.GlobalVar;

/**
 * Gets the maximum rate that the device can load based on the device's configuration
 * */
public class StrategyAssRateByHardwareInfo{

    public static long GetMaxRate(){
        long ret;

        if( (GlobalVar.g_bPI_neon || GlobalVar.g_bPI_vfpv3) ){
            ret = 1000;
        }else if( GlobalVar.g_bPI_vfp ) {
            if( GlobalVar.g_ArmVersion == GlobalVar.ARM_Version.ARMv6 ){
                ret = 300;
            }else{
                if( GlobalVar.g_fBogoMIPS >= 1000 ){
                    ret = 800;
                }else{
                    ret = 600;
                }
            }
        }else{
            if( GlobalVar.g_fBogoMIPS >= 1000 ){
                ret = 600;
            }else{
                ret = 300;
            }
        }

        // Example: VFP only, not ARMv6, BogoMIPS 1200 gives 800 * 1024 = 819200, compared with
        // playlist BANDWIDTH values.
        return ret*1024;
    }


}
