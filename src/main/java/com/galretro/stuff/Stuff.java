package com.galretro.stuff;

import com.apple.cocoa.application.NSTableView;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

/**
* Stuff that I keep needing and/or forgetting how to implement.
*/

public class Stuff
{
/**
* Returns the selected objects (obtained by indexing backingStore) of tv.
* e.g:
* setSelectedRows( tv, theList, getSelectedRows( tv, theList ) );
*/
  public static Object[] getSelectedRows( NSTableView tv, List backingStore )
  {
    Object[] res = new Object[ tv.numberOfSelectedRows() ];
    int i = 0;
    for( Enumeration e = tv.selectedRowEnumerator(); e.hasMoreElements(); i++ )
    {
      res[ i ] = backingStore.get( (Integer) e.nextElement() );
    }
    return res;
  }

/**
* Deselects all previously selected rows in tv and selects the rows
* corresponding to sel objects[].
*/
  public static void setSelectedRows( NSTableView tv, List backingStore,
    Object[] sel )
  {
    tv.deselectAll( null );
    for( int i = 0; i < sel.length; i++)
	{
      int newPos = backingStore.indexOf( sel[i] );
      // Objects no longer in backingStore are skipped. indexOf selects the first equal element.
      if( newPos != -1 )
        tv.selectRow( newPos, true );
	}
  }

  public static void removeTheseIndexes( List indexes, List theList )
  {
    Object[] is = indexes.toArray();
    Arrays.sort( is );
    // Removing from the highest index down keeps the lower indexes valid. With [a,b,c,d] and
    // {1,3}, removing 3 then 1 leaves [a,c]. Going forward would remove b and then find index 3
    // out of bounds.
    for( int j = is.length - 1; j >= 0; j-- )
      theList.remove( ((Integer)is[j]).intValue() );
    // backwards order avoids retreading old ground
  }

  public static void removeTheseIndexes( int[] indexes, List theList )
  {
    // The array is cloned so the caller's array is not reordered.
    int[] is = indexes.clone();
    Arrays.sort( is );
    for( int j = is.length - 1; j >= 0; j-- )
      theList.remove( is[j] );
    // backwards order avoids retreading old ground
  }

  public static double roundToDPs( double toRound, int numDPs )
  {
    // Example: 3.14159 with 2 gives 314.159, rounded to 314, then 3.14. A negative numDPs rounds
    // to tens: 1234 with -1 gives 1230.
    double n = Math.pow( 10, numDPs );
    toRound*=n;
    return Math.round( toRound )/n;
  }

}
