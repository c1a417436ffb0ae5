/*
 * Pairs an integer content type with its text for a post.
 */
package pkg.gappdroid9017;

public class PostContent {
	int type;
	String content;
	
	PostContent() { }
	
	PostContent(int typ, String cnt) {
		this.type = typ;
		this.content = cnt;
	}
}
