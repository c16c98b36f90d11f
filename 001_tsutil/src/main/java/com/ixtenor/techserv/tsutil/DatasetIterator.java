package com.ixtenor.techserv.tsutil;

import com.ixtenor.dataclasses.BaseDataClass;
import com.ixtenor.datalogic.ListLogic;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Walks a ListLogic result one page at a time, fetching the next page from the open cursor when
 * the current page runs out. next() returns null at the end instead of throwing.
 */
public class DatasetIterator<T extends BaseDataClass> implements Iterator<T>
{

   /****************************************************************************
    * Data Members
    ***************************************************************************/
   private ListLogic<T> listLogic;

   private Collection<T> buffer;

   private Iterator<T> iterator;

   /** number of records being paged */
   private int totalCount = -1;

   /**
    * Constructor
    * @param list
    * @param pageSize
    * @throws Exception
    */
   public DatasetIterator(ListLogic<T> list, int pageSize) throws Exception
   {
      Log.beginLibTrace();
      
      try
      {
         Util.check(list, "List logic");

         listLogic = list;

         // Scrollable with a retained cursor so fetchMore can continue where the previous page
         // ended.
         list.setDatasetForceScrollable(true);  // Has to be scrollable!
         list.setListSize(pageSize);
         list.setRetainCursor(true);
         // The total count is required because paging stops once listLastPos reaches it.
         listLogic.setNeedTotalCount(true);

         // Cascade this to underlying dataset as well
         if(listLogic.getListDataset() != null)
            listLogic.getListDataset().setNeedTotalCount(true);

         // The first page is loaded here, so size() is set before iteration starts.
         loadNextPage();      
      } // end try
      finally
      {
         Log.endLibTrace();
      } // end finally

   } // end constructor

   /**
    * Constructor
    * @param list
    * @throws Exception
    */
   public DatasetIterator(ListLogic<T> list) throws Exception
   {
      this(list, -1);
   }
   
   /** 
    * Loads the next page when the current one is exhausted
    */
   @Override
   public boolean hasNext()
   {
      boolean retValue = false;
      Log.beginLibTrace();

      try
      {
         // buffer is non-null after the constructor, even after a failed load, so this reloads
         // only when the current page is used up.
         if(isFirstLoad() ||
               iterator == null || 
               !iterator.hasNext())
         {
            loadNextPage();
         }
         
         if(iterator != null)
            retValue = iterator.hasNext();
         
      } // end try
      finally
      {
         Log.endLibTrace(retValue);
      } // end finally

      return retValue;
   } // end hasNext

   @Override
   public T next()
   {
      T retValue = null;

      if(hasNext() && iterator != null)
         retValue = iterator.next();

      return retValue;
   } // end next

   public T pop() throws RuleError
   {
      T retValue = next();
      if( retValue != null )
      {
         // Removes the item from the current page buffer only.
         Util.check(iterator, "Iterator");
         iterator.remove();
      }
      return retValue;
   } // end pop
   
   public int size()
   {
      // Stays -1 if the first query failed. Then every later load yields an empty page.
      return totalCount;
   }
   
   /**
    * Will return the next page. This should only be called internally
    */
   private void loadNextPage()
   {
      Log.beginLibTrace();
      try
      {
         Util.check(listLogic, "List logic");
      
         // Stop if we have no recurrences left to read
         if(!isFirstLoad() && listLogic.listLastPos >= size())
            // Just create an empty buffer instance
            buffer = new ArrayList<T>();
         else
         {
            Log.debug("Executing database list query");
            // Get rest of results, on first load set the position to 1
            listLogic.CurrentListPos = isFirstLoad()? 1 : listLogic.listLastPos+1 ;

            
            if(isFirstLoad())
            {
               // Only the first load runs the query. Later pages come from fetchMore on the same
               // dataset.
               listLogic.execute();
               // Make sure we use the user data passed into this thread, not the
               // database controller thread
               if(listLogic.getListDataset() != null && listLogic.getListDataset().getDFilter() != null)
                  listLogic.getListDataset().getDFilter().setUserData(Util.getUserData());
               
               totalCount = listLogic.getTotalRecordCount();
                              
               buffer = DbBase.dataCollection(listLogic);               
            }
            else
            {
               Collection<T> coll =listLogic.getListDataset().fetchMore().getDataColl();
               buffer = coll;
            }
         } // end else "Records remain"
      } // end try
      catch(Exception e)
      {
         // A failed load leaves an empty page; the error is logged and passed on to the caller.
         buffer = new ArrayList<T>();
         Log.exception(e);
         throw new RuntimeException(e);
      } // end catch
      finally
      {
         if(buffer != null)
            iterator = buffer.iterator();

         Log.endLibTrace();
      }
   } // end loadNextPage

   private boolean isFirstLoad()
   {
      if(buffer == null)
         return true;

      return false;
   }

   @Override   
   public void remove()
   {
      if(iterator != null)
         iterator.remove();
  }

} //end DatasetIterator class
