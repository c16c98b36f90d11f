package com.ixtenor.techserv.tsutil.db;

import TOPLink.Public.Sessions.UnitOfWork;

import com.ixtenor.datalogic.DataChangeLogic;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Pairs one UnitOfWork with change logics whose finishChange must run only after the unit of work
 * commits.
 */
public class Transaction {
// ------------------------------ FIELDS ------------------------------

    private final Collection<DataChangeLogic> updaters = new ArrayList<DataChangeLogic>();
    private UnitOfWork unitOfWork;

    public void addUpdater(DataChangeLogic ul) {
        // Null updaters are ignored.
        if (ul != null)
            updaters.add(ul);
    }

    /**
     * Performs TopLink object commit, then runs finishChange() on all of the updaters attached to this transaction. Exceptions are logged and rethrown unchecked. The unit of work is released
     * afterwards, so if called more than once, this code will do nothing. All calls to getUnitOfWork after the commit will return null.
     */
    public void commit() {
        Log.beginLibTrace();
        try {
            if (unitOfWork != null) {
                unitOfWork.commit();
                // finishChange runs only after a successful commit; if commit or any updater
                // throws, the remaining updaters are skipped and the error is logged and rethrown.
                for (DataChangeLogic update : updaters)
                    update.finishChange();
            }
        }
        catch (Exception e) {
            Log.exception(e);
            throw new RuntimeException("Commit of the unit of work failed", e);
        }
        finally {
            // Release and clearing always happen, even after a failure, so the object can take a
            // new unit of work.
            if (unitOfWork != null) {
                unitOfWork.release();
                unitOfWork = null;
            }
            updaters.clear();
            Log.endLibTrace();
        }
    }

    /**
     * Cleans up. Releases unit of work, wipes object references. Any uncommitted changes in the unit of work will be lost.
     */
    public void rollback() {
        if (unitOfWork != null) {
            // No updater's finishChange is called on rollback.
            unitOfWork.release();
            unitOfWork = null;
        }
        updaters.clear();
    }

    /**
     * Sets a unit of work for the transaction. If a unit of work has already been set, then an exception will be thrown. If no unit of work is passed, then an exception will be thrown.
     *
     * @param uow unit of work to use
     * @throws com.ixtenor.techserv.tsutil.error.RuleError if a unit of work is already set or uow is null
     */
    public void setUnitOfWork(UnitOfWork uow) throws RuleError {
        Log.beginLibTrace();
        try {
            // The already-set check runs first, so it is reported even when uow is null.
            Util.check((unitOfWork == null), "The unit of work has already been set in the transaction!");
            Util.check(uow, "Unit of Work is null");
            unitOfWork = uow;
        } finally {
            Log.endLibTrace();
        }
    }

    /**
     * Gets the unit of work for the transaction
     *
     * @return the unit of work, or null if none is set
     */
    public UnitOfWork getUnitOfWork() {
        return unitOfWork;
    }
}
