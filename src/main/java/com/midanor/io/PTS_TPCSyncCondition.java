/*
 * Record linking a sync condition type to a host id and a profile id. The type defaults to
 * eNotification, the host id to 0 and the profile id to -1. fromInt maps stored ints back to the
 * enum.
 */
package com.midanor.io;

public class PTS_TPCSyncCondition
{
    public static enum eTPC_SyncConditionType {
        sDateTime,
        eDBCount,
        eNotification;

        /**
         * 0, 1 and 2 map to the constants in declaration order, so fromInt(e.ordinal()) returns e
         * only while the switch and that order agree. Any other value, such as 7 or -1, falls back
         * to eNotification.
         */
        public static eTPC_SyncConditionType fromInt(int nValue) {
            eTPC_SyncConditionType eResult = eNotification;
            switch(nValue) {
                case 0 :
                    eResult = sDateTime;
                    break;

                case 1 :
                    eResult = eDBCount;
                    break;

                case 2 :
                    eResult = eNotification;
                    break;

                default:
                    eResult = eNotification;
            }

            return eResult;
        }
    };


    public void setType(eTPC_SyncConditionType eValue) {
        m_eType = eValue;
    }
    public eTPC_SyncConditionType getType() {
        return m_eType;
    }


    public void setHostId(int nValue) {
        m_nHostId = nValue;
    }
    public int getHostId() {
        return m_nHostId;
    }


    public void setProfileId(int nValue) {
        m_nProfileId = nValue;
    }
    public int getProfileId() {
        return m_nProfileId;
    }


    private int m_nHostId = 0;
    private int m_nProfileId = -1;

    private eTPC_SyncConditionType m_eType = eTPC_SyncConditionType.eNotification;
}
