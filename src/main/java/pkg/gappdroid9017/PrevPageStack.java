/*
 * Keeps visited pages as a last-in-first-out list backed by an ArrayList whose end is the top;
 * push appends and pop takes from the end.
 */
package pkg.gappdroid9017;

import java.util.ArrayList;

public class PrevPageStack 
{
	ArrayList<PrevPage> stack;
	
	PrevPageStack()
	{
		stack = new ArrayList<PrevPage>();
	}
	
	public void push(PrevPage pg)
	{
		if (stack == null)
		{
			stack = new ArrayList<PrevPage>();
		}
		stack.add(pg);
	}
	
	/**
	 * Returns null when the stack is empty.
	 */
	public PrevPage pop()
	{
		PrevPage pg = null;
		if (stack.size() > 0)
		{
			int idx = stack.size() - 1;
			pg = stack.get(idx);
			stack.remove(idx);
		}
		return pg;
	}
	
	public void clear()
	{
		stack.clear();
	}

	public void removeSpecificPosts() 
	{
		// The loop runs backwards so removing an entry never shifts an index that has not been
		// checked yet.
		for (int i = stack.size() - 1; i >= 0; i--)
		{
			PrevPage pg = stack.get(i);
			if (pg.pageName.equals("specific-post"))
			{
				stack.remove(i);
			}
		}
	}
}
