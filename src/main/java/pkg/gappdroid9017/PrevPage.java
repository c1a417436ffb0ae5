/*
 * Records a visited page's name and post id, defaulting to "" and -1.
 */
package pkg.gappdroid9017;

public class PrevPage 
{
	String pageName;
	int postId;
	
	PrevPage()
	{
		pageName = "";
		postId = -1;
	}
	
	PrevPage(String nm, int pid)
	{
		this.pageName = nm;
		this.postId = pid;
	}
}
