package pkg.gappdroid9017;

public class ImageSwitcherImage {
	String name;  // drawable resource name to look up
	String pointsTo; // click target, matched lowercased (e.g. "home", "url", "specific-post", "post-search")
	/**
	 * Used only when pointsTo is "specific-post".
	 */
	int postId;
	/**
	 * Holds the address for "url" targets or the keyword for "post-search".
	 */
	String pointsToStr;
	int sortOrder;

	ImageSwitcherImage(){}
	
	ImageSwitcherImage(String nm, String pt, int pid, String pStr, int so) {
		name=nm;
		pointsTo=pt;
		postId=pid;
		pointsToStr=pStr;
		sortOrder=so;
	}
}
