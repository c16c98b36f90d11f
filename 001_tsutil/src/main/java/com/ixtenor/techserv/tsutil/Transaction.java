package com.ixtenor.techserv.tsutil;

import TOPLink.Public.Sessions.UnitOfWork;

import com.ixtenor.datalogic.DataChangeLogic;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Transaction provides the capability to track the transaction completion
 * status of logic that is based on a unit of work.
 * 
 * 
 */
public class Transaction
{
	/**
	 * Updaters are notified in the order they were added.
	 */
	private final Collection<DataChangeLogic> updaters = new ArrayList<DataChangeLogic>();
	private UnitOfWork unitOfWork;

	public void addUpdater(final DataChangeLogic ul)
	{
		if (ul != null)
		{
			updaters.add(ul);
		}
	}

	/**
	 * Commits the unit of work and notifies the registered {@link DataChangeLogic}
	 * objects that they have been committed.
	 * 
	 */
	public void commit()
	{
		Log.beginLibTrace();
		
		try
		{
			if (this.unitOfWork != null)
			{
				this.unitOfWork.commit();
				
				for ( DataChangeLogic update : this.updaters )
				{
					// Only reached after a successful commit. If commit throws, no updater is
					// notified.
					update.finishChange();
				}
			}
		}
		catch (Exception e)
		{
			// The exception is logged and rethrown, so callers can tell a failed commit
			// from a good one.
			Log.exception(e);
			throw new RuntimeException("Commit of the unit of work failed", e);
		} 
		finally
		{
			// Always releases and clears, so a new unit of work can be set after commit, whether
			// it succeeded or not.
			if (this.unitOfWork!= null)
			{
				this.unitOfWork.release();
				this.unitOfWork = null;
			}
			
			this.updaters.clear();
			
			Log.endLibTrace();
		}
	}
	
	/**
	 * Release the unit of work and the internal list of updaters.
	 */
	public void rollback()
	{
		if (this.unitOfWork != null)
		{
			this.unitOfWork.release();
			this.unitOfWork = null;
		}
		
		this.updaters.clear();
	}

	/**
	 * Set the single unit of work according to the context for this particular 
	 * transaction. 
	 * @param uow A valid unit of work.
	 * @throws RuleError If a unit of work has already been set or the passed one is null.
	 */
	public void setUnitOfWork(final UnitOfWork uow) throws RuleError
	{
		Log.beginLibTrace();
		
		try
		{
			// Only one unit of work per transaction. Commit or roll back before setting another.
			Util.check(this.unitOfWork == null, "The unit of work has already been set in the transaction!");
			
			Util.check(uow,"Unit of Work is null");
		
			this.unitOfWork = uow;
		}
		finally
		{
			Log.endLibTrace();
		}
	}
	
	/**
	 * Return the internal unit of work object.
	 * @return <code>UnitOfWork</code> object
	 */
	public UnitOfWork getUnitOfWork()
	{
		return this.unitOfWork;
	}

	
}
