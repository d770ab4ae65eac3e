/*
 * Builds the ConfParam subclass that handles a parameter, chosen by its id, so id-specific
 * behaviour applies; ids matched by no branch get a plain ConfParam. Branches are tested in order
 * and the first match wins. seq and type are passed to every class, while the id is passed only to
 * classes that serve more than one id and to the fallback.
 */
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

public class ConfParamFactory {

    public static ConfParam createConfParam(long id, int seq, int type) {
        if (id == ConfId.CONFID_MOTE_LINK_QUALITY) {
            return new ConfRadioLinkParam(seq, type);
        } else if (id == ConfId.CONFID_MOTE_START_PIR_TIME || id == ConfId.CONFID_MOTE_STOP_PIR_TIME) {
            return new ConfPirTimeParam(id, seq, type);
        } else if (id >= ConfId.CONFID_MOTE_GUARD_MON_START && id <= ConfId.CONFID_MOTE_GUARD_SUN_STOP) {
            return new ConfGuardParam(id, seq, type);
        } else if (id == ConfId.CONFID_SECONDARY_RADIO_POWER) {
            return new Conf869RadioTransmitPower(seq, type);
        } else if (id == ConfId.CONFID_CC1200_RADIO_FREQUENCY) {
            return new Conf869RadioFrequency(seq, type);
        } else if (id == ConfId.CONFID_DEVICE_MODEL) {
            return new ConfDeviceModel(seq, type);
        } else if (id == ConfId.CONFID_MODEM_RSSI) {
            return new ConfModemRssi(seq, type);
        } else if (id == ConfId.CONFID_MODEM_BER) {
            return new ConfModemBer(seq, type);
        } else if (id == ConfId.CONFID_MODEM_OPERATOR) {
            return new ConfModemOperator(seq, type);
        } else if (id == ConfId.CONFID_MODEM_REG_STATUS) {
            return new ConfModemNetworkStatus(seq, type);
        } else if (id == ConfId.CONFID_MODEM_INT_SIM) {
            return new ConfIntegratedSimStatus(seq, type);
        } else if (id == ConfId.CONFID_MODEM_CURRENT_SIM) {
            return new ConfCurrentSim(seq, type);
        } else if (id == ConfId.CONFID_UPTIME) {
            return new ConfUptime(seq, type);
        } else {
            return new ConfParam(id, seq, type);
        }
    }

}
