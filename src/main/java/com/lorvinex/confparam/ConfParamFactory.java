package com.lorvinex.confparam;

import com.lorvinex.confparam.param.Conf869RadioFrequency;
import com.lorvinex.confparam.param.Conf869RadioTransmitPower;
import com.lorvinex.confparam.param.ConfCurrentSim;
import com.lorvinex.confparam.param.ConfDeviceModel;
import com.lorvinex.confparam.param.ConfGuardParam;
import com.lorvinex.confparam.param.ConfIntegratedSimStatus;
import com.lorvinex.confparam.param.ConfModemBer;
import com.lorvinex.confparam.param.ConfModemNetworkStatus;
import com.lorvinex.confparam.param.ConfModemOperator;
import com.lorvinex.confparam.param.ConfModemRssi;
import com.lorvinex.confparam.param.ConfParam;
import com.lorvinex.confparam.param.ConfPirTimeParam;
import com.lorvinex.confparam.param.ConfRadioLinkParam;
import com.lorvinex.confparam.param.ConfUptime;

/**
 * Picks a specialised ConfParam subclass from the parameter id reported by the device.
 */
public class ConfParamFactory {

    /**
     * Ids not listed fall through to a plain ConfParam, so an unknown id never fails. Classes
     * built from only seq and type serve one fixed id, while those given the id serve several.
     */
    public static ConfParam createConfParam(long id, int seq, int type) {
        if (id == 0x2013) {
            return new ConfRadioLinkParam(seq, type);
        } else if (id == 0x2014 || id == 0x2015) {
            return new ConfPirTimeParam(id, seq, type);
        } else if (id >= 0x2026 && id <= 0x2033) {
            return new ConfGuardParam(id, seq, type);
        } else if (id == 0x0204) {
            return new Conf869RadioTransmitPower(seq, type);
        } else if (id == 0x0206) {
            return new Conf869RadioFrequency(seq, type);
        } else if (id == 0x2043) {
            return new ConfDeviceModel(seq, type);
        } else if (id == 0x1005) {
            return new ConfModemRssi(seq, type);
        } else if (id == 0x100B) {
            return new ConfModemBer(seq, type);
        } else if (id == 0x100F) {
            return new ConfModemOperator(seq, type);
        } else if (id == 0x1010) {
            return new ConfModemNetworkStatus(seq, type);
        } else if (id == 0x100C) {
            return new ConfIntegratedSimStatus(seq, type);
        } else if (id == 0x1013) {
            return new ConfCurrentSim(seq, type);
        } else if (id == 0x0104) {
            return new ConfUptime(seq, type);
        } else {
            return new ConfParam(id, seq, type);
        }
    }

}
