/*
 * Pairs an integer id with an image string.
 */
package pkg.gappdroid9017;

public  class DynamicImg {
	int id;
	String img;
  
	DynamicImg() {
	}
  
	DynamicImg(int idt, String image) {
		this.id = idt;
		this.img = image;
	}

}
