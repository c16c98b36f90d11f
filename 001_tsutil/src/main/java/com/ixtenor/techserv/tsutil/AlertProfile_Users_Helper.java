/*
 * Supplies the table metadata for the AlertProfile_Users data class, linking it to its list, view,
 * delete and update logic classes and naming its key field.
 */
package com.ixtenor.techserv.tsutil;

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
        super();
    }

    @Override
    protected void initMetadata() {
        // The superclass setup runs first, then tableMetadata is replaced by a fresh object, so
        // any metadata the superclass built there is discarded and only what is set below applies.
        super.initMetadata();
        tableMetadata = new BaseTableMetadata();
        tableMetadata.setDataClass(AlertProfile_Users.class);
        tableMetadata.setListLogicClass(AlertProfile_UsersList.class);
        tableMetadata.setViewLogicClass(AlertProfile_UsersView.class);
        tableMetadata.setDeleteLogicClass(AlertProfile_UsersDelete.class);
        tableMetadata.setUpdateLogicClass(AlertProfile_UsersUpdate.class);
        tableMetadata.setKeyField("alertProfile_users_id");
    }
}
