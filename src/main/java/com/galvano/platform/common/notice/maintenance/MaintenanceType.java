/*
 * Maps the server's numeric maintenance flag to a type: 1 is JoypleMaintenance, 0 is
 * GameMaintenance.
 */
package com.galvano.platform.common.notice.maintenance;

public enum MaintenanceType {

    JoypleMaintenance(1), GameMaintenance(0);

    private int serverValueType;

    MaintenanceType(int serverValueType) {
        this.serverValueType = serverValueType;
    }

    public static MaintenanceType getMaintenanceTypeByServerValue(int serverValue)
    {
        for(MaintenanceType type : MaintenanceType.values())
        {
            if(type.serverValueType == serverValue)
            {
                return type;
            }
        }
        // Any other flag gives null rather than an exception.
        return null;
    }

}
