/*
 * Builds the table metadata that ties the AlertProfile_Users data class to its list, view, delete
 * and update logic classes and names its key field.
 */
package com.ixtenor.techserv.tsutil.db;

import com.ixtenor.alerts.AlertProfile_UsersDelete;
import com.ixtenor.alerts.AlertProfile_UsersList;
import com.ixtenor.alerts.AlertProfile_UsersUpdate;
import com.ixtenor.alerts.AlertProfile_UsersView;
import com.ixtenor.dataclasses.BaseTableMetadata;
import com.ixtenor.dataclasses.DataClassHelper;
import com.ixtenor.dataclasses.UpdateHelper;
import com.ixtenor.dataclasses.ViewHelper;
import com.ixtenor.dataclasses.bsicommon.AlertProfile_Users;

class AlertProfile_Users_Helper extends DataClassHelper implements UpdateHelper, ViewHelper {

    public AlertProfile_Users_Helper() {
    }

    @Override
    protected void initMetadata() {
        // The base setup runs first, so the new metadata assigned below replaces any tableMetadata
        // that the base call set.
        super.initMetadata();

        tableMetadata = new BaseTableMetadata();
        tableMetadata.setDataClass(AlertProfile_Users.class);
        tableMetadata.setListLogicClass(AlertProfile_UsersList.class);
        tableMetadata.setViewLogicClass(AlertProfile_UsersView.class);
        tableMetadata.setDeleteLogicClass(AlertProfile_UsersDelete.class);
        tableMetadata.setUpdateLogicClass(AlertProfile_UsersUpdate.class);
        // The key field is given as a plain string, so it must match the data class's key property
        // exactly; nothing here checks it.
        tableMetadata.setKeyField("alertProfile_users_id");
    }
}
