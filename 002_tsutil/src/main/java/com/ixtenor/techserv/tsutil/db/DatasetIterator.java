package com.ixtenor.techserv.tsutil.db;

import com.ixtenor.dataclasses.BaseDataClass;
import com.ixtenor.datalogic.ListLogic;
import com.ixtenor.techserv.tsutil.Log;
import com.ixtenor.techserv.tsutil.Util;
import com.ixtenor.techserv.tsutil.error.RuleError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * This class provides a transparent way of iterating through all of the objects from a ListLogic without having to worry about paging or cursor manipulation. Only one page is held
 * in memory at a time, so it's not necessary to read all of the objects into memory at once.<BR><BR> The ListLogic object passed to the constructor is retained and configured to use a
 * scrollable dataset that retains its cursor. The first page is loaded by executing the list logic; later pages are fetched from the list dataset as the iteration advances.
 */
public class DatasetIterator<T extends BaseDataClass> implements Iterator<T> {
// ------------------------------ FIELDS ------------------------------

    /**
     * Buffered data from list
     */
    private Collection<T> buffer;
    /**
     * Iterator to the buffer
     */
    private Iterator<T> iterator;
    /**
     * List logic object
     */
    private ListLogic<T> listLogic;
    /**
     * Size of the list
     */
    private int totalCount = -1;

    /**
     * Construct with a list logic instance and page size. The list logic is switched to a scrollable dataset that retains its cursor and requests the total record count, then the first
     * page is loaded.
     *
     * @param listLogic list logic
     * @param pageSize  records to load into memory per page
     * @throws Exception passed through
     */
    public DatasetIterator(ListLogic<T> listLogic, int pageSize) throws Exception {
        Log.beginLibTrace();
        try {
            Util.check(listLogic, "List logic");
            this.listLogic = listLogic;

            // These settings must be in place before loadNextPage runs the first query, because
            // later pages are read with fetchMore from the same retained, scrollable dataset.
            listLogic.setDatasetForceScrollable(true);
            listLogic.setListSize(pageSize);
            listLogic.setRetainCursor(true);

            this.listLogic.setNeedTotalCount(true);
            // Before the first execute the dataset may not exist yet, in which case only the
            // logic-level flag is set.
            if (this.listLogic.getListDataset() != null) {
                this.listLogic.getListDataset().setNeedTotalCount(true);
            }

            // Loading here makes size() valid right after construction; a failed load is logged
            // and thrown.
            loadNextPage();
        }
        finally {
            Log.endLibTrace();
        }
    }

    /**
     * Constructor that passes a page size of -1 to the list logic.
     *
     * @param listLogic list logic
     * @throws Exception passed through
     */
    public DatasetIterator(ListLogic<T> listLogic) throws Exception {
        this(listLogic, -1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasNext() {
        boolean retValue = false;
        Log.beginLibTrace();
        try {
            // Paging happens here: an exhausted page triggers the next load, so hasNext has side
            // effects and may query the database.
            if (isFirstLoad() || iterator == null || !iterator.hasNext())
                loadNextPage();
            if (iterator != null)
                retValue = iterator.hasNext();
        }
        finally {
            Log.endLibTrace(retValue);
        }
        return retValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T next() {
        T retValue = null;
        // At the end this returns null instead of throwing NoSuchElementException, so a null
        // element cannot be told apart from the end.
        if (hasNext()) {
            if (iterator != null)
                retValue = iterator.next();
        }
        return retValue;
    }

    /**
     * Returns the next element and removes it from the buffer.
     *
     * @return next element, or null if there are no more elements
     * @throws RuleError if the iterator is missing
     */
    public T pop() throws RuleError {
        T retValue;
        retValue = next();
        if (retValue != null) {
            Util.check(iterator, "Iterator");
            iterator.remove();
        }
        return retValue;
    }

    /**
     * This is used to get the total count for the list, as reported by the list logic when the first page is loaded.
     *
     * @return Total count or -1 if first data is not loaded or a list exception occurs
     */
    public int size() {
        return totalCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove() {
        if (iterator != null)
            iterator.remove();
    }

    /**
     * Loads the next page of records into the buffer. The first call executes the list logic; later calls fetch more rows from the list dataset. Once the last position reaches the total
     * count, the buffer is replaced with an empty list. Exceptions are logged and rethrown unchecked.
     */
    private void loadNextPage() {
        Log.beginLibTrace();
        try {
            Util.check(listLogic, "List logic");
            // Further pages are read only while the last fetched position is below the total, e.g.
            // total 250 with last position 200 fetches from 201; at 250 the buffer becomes empty.
            if (isFirstLoad() || listLogic.listLastPos < totalCount) {
                Log.debug("Executing database list query");

                // Positions are 1-based.
                listLogic.CurrentListPos = isFirstLoad() ? 1 : listLogic.listLastPos + 1;

                if (isFirstLoad()) {
                    listLogic.execute();
                    if (listLogic.getListDataset() != null && listLogic.getListDataset().getDFilter() != null)
                        listLogic.getListDataset().getDFilter().setUserData(Util.getUserData());
                    // The total is read once here and never refreshed on later pages.
                    totalCount = listLogic.getTotalRecordCount();
                    buffer = DbBase.dataCollection(listLogic);

                } else {
                    buffer = listLogic.getListDataset().fetchMore().getDataColl();
                }
            } else {
                buffer = new ArrayList<T>();
            }
        }
        catch (Exception e) {
            // Failures are logged and propagated so a partial result is never taken as complete;
            // the next hasNext call tries to load again.
            if (!isFirstLoad())
                buffer = new ArrayList<T>();
            Log.exception(e);
            throw new IllegalStateException(e);
        }
        finally {
            if (buffer != null)
                iterator = buffer.iterator();
            Log.endLibTrace();
        }
    }

    /**
     * Determines if the first page of data is being loaded based on buffer being <code>null</code>.
     *
     * @return true if buffer is <code>null</code>
     */
    private boolean isFirstLoad() {
        // A null buffer is the only first-load marker, so buffer must never be reset to null or
        // the list logic would be executed again from the start.
        if (buffer == null)
            return true;
        return false;
    }
}
