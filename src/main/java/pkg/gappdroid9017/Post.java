/*
 * Holds the data for one post: its text and dates, links to neighbouring posts, comment and rating
 * lists, ordering and pricing settings, variable pricing entries, icon and label colours. Every
 * constructor first fills the pricing, icon and label fields with neutral values: zero price,
 * empty strings, -1 for businessId and sortOrder, and empty lists. It then overwrites only the
 * fields it takes as parameters. Date strings are parsed inside the constructors, and a parse
 * failure leaves the date null. addVPP keeps the pricing entries ordered, and the two colour
 * getters split plsColor into background and text parts.
 */
package pkg.gappdroid9017;

import android.graphics.Bitmap;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Post {
	/**
	 * These stay 0 unless a constructor takes them; nextPostId and prevPostId are set only by the
	 * two constructors that take rating settings.
	 */
	int id, appId, nextPostId, prevPostId;
	String title, body;
	boolean hasImage, commentsEnabled, ratingsEnabled;
	int ratingType, positiveRatingCount, negativeRatingCount;
	String positiveRatingText, negativeRatingText;
	Date createDate, updateDate;
	ArrayList<PostContent> postContent;
	/**
	 * These three lists are created only by the constructors that take rating settings; with any
	 * other constructor they stay null, so the comment and rating methods below rely on one of
	 * those constructors.
	 */
	ArrayList<UserComment> comments;
	ArrayList<UserRating> positiveRatings;
	ArrayList<UserRating> negativeRatings;
	boolean isOrderable;
	/**
	 * Parsed from decimal text by the constructors that take a price string; zero everywhere else.
	 */
	BigDecimal price;
	String currency;
	boolean isMyw;
	int businessId;
	/**
	 * Stays -1 unless the constructor taking icon and label settings supplies it.
	 */
	int sortOrder;
	boolean hasVariablePricing;
	boolean priceVaries;
	String variablePricingText;
	boolean hasToppings;
	String postType;
	boolean hasExtraPricingItems;
	String extraPricingText;
	/**
	 * Kept ascending by each entry's sortOrder as long as entries arrive through addVPP.
	 */
	ArrayList<VariablePostPricing> vpps;
	String iconImageName;
	boolean iconImageEmbeddedinApk;
	String plsTxt;
	String plsColor; // background and text colour separated by a comma, e.g. #ffffff,#000000
	boolean belongsToStaticPage; // will be true for static pages.
	ArrayList<String> iconTags;
	
	/**
	 * Set only by the two constructors that take a Bitmap; null otherwise.
	 */
	Bitmap iconImage;
	
	/**
	 * Leaves id, appId, title, body and both dates at 0 or null and gives every other field its
	 * default.
	 */
	Post() { 
		postContent = new ArrayList<PostContent>();
		isOrderable = false;
		price = new BigDecimal(0);
		currency = "";
		isMyw = false;
		businessId = -1;
		sortOrder = -1;
		hasVariablePricing = false;
		priceVaries = false;
		variablePricingText = "";
		hasToppings = false;
		postType = "";
		hasExtraPricingItems = false;
		extraPricingText = "";
		vpps = new ArrayList<VariablePostPricing>();
		iconImageName = "";
		iconImageEmbeddedinApk = false;
		plsTxt = "";
		plsColor = "";
		belongsToStaticPage = false;
		iconTags = new ArrayList<String>();
	}
	
	/**
	 * Same defaults as the no-argument constructor except isMyw, which comes from the argument.
	 */
	Post(boolean myw) { 
		postContent = new ArrayList<PostContent>();
		isOrderable = false;
		price = new BigDecimal(0);
		currency = "";
		isMyw = myw;
		businessId = -1;
		sortOrder = -1;
		hasVariablePricing = false;
		priceVaries = false;
		variablePricingText = "";
		hasToppings = false;
		postType = "";
		hasExtraPricingItems = false;
		extraPricingText = "";
		vpps = new ArrayList<VariablePostPricing>();
		iconImageName = "";
		iconImageEmbeddedinApk = false;
		plsTxt = "";
		plsColor = "";
		belongsToStaticPage = false;
		iconTags = new ArrayList<String>();
	}
	
	/**
	 * Stores the given Date objects directly, so no parsing or parse failure happens here.
	 */
	Post(int idt, int aid, String ttl, String bd, boolean hi, Date crtDt, Date updDt) {
		this.id = idt;
		this.appId = aid;
		this.title = ttl;
		this.body = bd;
		this.hasImage = hi;
		this.createDate = crtDt;
		this.updateDate = updDt;
		postContent = new ArrayList<PostContent>();
		isOrderable = false;
		price = new BigDecimal(0);
		currency = "";
		isMyw = false;
		businessId = -1;
		sortOrder = -1;
		hasVariablePricing = false;
		priceVaries = false;
		variablePricingText = "";
		hasToppings = false;
		postType = "";
		hasExtraPricingItems = false;
		extraPricingText = "";
		vpps = new ArrayList<VariablePostPricing>();
		iconImageName = "";
		iconImageEmbeddedinApk = false;
		plsTxt = "";
		plsColor = "";
		belongsToStaticPage = false;
		iconTags = new ArrayList<String>();
	}
	
	/**
	 * Same as the constructor below, except that the date pattern comes from dtFormat instead of
	 * being fixed.
	 */
	Post(int idt, int aid, String ttl, String bd, boolean hi, String crtDt, String updDt, String dtFormat) {
		this.id = idt;
		this.appId = aid;
		this.title = ttl;
		this.body = bd;
		this.hasImage = hi;
		postContent = new ArrayList<PostContent>();
		isOrderable = false;
		price = new BigDecimal(0);
		currency = "";
		isMyw = false;
		businessId = -1;
		sortOrder = -1;
		hasVariablePricing = false;
		priceVaries = false;
		variablePricingText = "";
		hasToppings = false;
		postType = "";
		hasExtraPricingItems = false;
		extraPricingText = "";
		vpps = new ArrayList<VariablePostPricing>();
		iconImageName = "";
		iconImageEmbeddedinApk = false;
		plsTxt = "";
		plsColor = "";
		belongsToStaticPage = false;
		iconTags = new ArrayList<String>();
		// createDate is parsed first in the same try block. If it fails, updDt is never parsed and
		// both dates stay null; if only updDt fails, createDate is kept.
		try {
			this.createDate = new SimpleDateFormat(dtFormat, Locale.ENGLISH).parse(crtDt);
			this.updateDate = new SimpleDateFormat(dtFormat, Locale.ENGLISH).parse(updDt);	
		} catch (ParseException pe) {
			
		}		
	}
	
	Post(int idt, int aid, String ttl, String bd, boolean hi, String crtDt, String updDt) {
		this.id = idt;
		this.appId = aid;
		this.title = ttl;
		this.body = bd;
		this.hasImage = hi;
		postContent = new ArrayList<PostContent>();
		isOrderable = false;
		price = new BigDecimal(0);
		currency = "";
		isMyw = false;
		businessId = -1;
		sortOrder = -1;
		hasVariablePricing = false;
		priceVaries = false;
		variablePricingText = "";
		hasToppings = false;
		postType = "";
		hasExtraPricingItems = false;
		extraPricingText = "";
		vpps = new ArrayList<VariablePostPricing>();
		iconImageName = "";
		iconImageEmbeddedinApk = false;
		plsTxt = "";
		plsColor = "";
		belongsToStaticPage = false;
		iconTags = new ArrayList<String>();
		try {
			// Pattern is four-digit year, month, day, then 24-hour time with seconds; the English
			// locale keeps parsing independent of the device language.
			this.createDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(crtDt);
			this.updateDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(updDt);	
		} catch (ParseException pe) {
			
		}		
	}
	
	/**
	 * Creates empty comment and rating lists, unlike the shorter constructors, so the comment and
	 * rating methods work on posts built here.
	 */
	Post(int idt, int aid, String ttl, String bd, boolean hi, String crtDt, String updDt, 
			int npid, int ppid, boolean commEnabled, boolean ratEnabled,
			int ratType, int posRatings, int negRatings, String posText,
			String negText, boolean isO, String pr, String curr) { 
		this.id = idt;
		this.appId = aid;
		this.title = ttl;
		this.body = bd;
		this.hasImage = hi;
		this.nextPostId = npid;
		this.prevPostId = ppid;
		this.commentsEnabled = commEnabled;
		this.ratingsEnabled = ratEnabled;
		this.ratingType = ratType;
		this.positiveRatingCount = posRatings;
		this.negativeRatingCount = negRatings;
		this.positiveRatingText = posText;
		this.negativeRatingText = negText;
		this.isOrderable = isO;
		// pr must be decimal text such as "12.50", which gives a scale of 2. Malformed text throws
		// NumberFormatException out of the constructor before the dates are reached.
		this.price = new BigDecimal(pr);
		postContent = new ArrayList<PostContent>();
		comments = new ArrayList<UserComment>();
		this.positiveRatings = new ArrayList<UserRating>();
		this.negativeRatings = new ArrayList<UserRating>();
		isOrderable = isO;
		currency = curr;
		isMyw = false;
		businessId = -1;
		sortOrder = -1;
		hasVariablePricing = false;
		priceVaries = false;
		variablePricingText = "";
		hasToppings = false;
		postType = "";
		hasExtraPricingItems = false;
		extraPricingText = "";
		vpps = new ArrayList<VariablePostPricing>();
		iconImageName = "";
		iconImageEmbeddedinApk = false;
		plsTxt = "";
		plsColor = "";
		belongsToStaticPage = false;
		iconTags = new ArrayList<String>();

		// A ParseException is swallowed, leaving whichever date had not yet been assigned null.
		try {
			this.createDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(crtDt);
			this.updateDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(updDt);	
		} catch (ParseException pe) {
			
		}
	}

	/**
	 * Only updateDate is parsed; createDate stays null.
	 */
	Post(int idt, int aid, String ttl, String bd, boolean hi, String updDt) {
		this.id = idt;
		this.appId = aid;
		this.title = ttl;
		this.body = bd;
		this.hasImage = hi;
		postContent = new ArrayList<PostContent>();
		isOrderable = false;
		price = new BigDecimal(0);
		currency = "";
		isMyw = false;
		businessId = -1;
		sortOrder = -1;
		hasVariablePricing = false;
		priceVaries = false;
		variablePricingText = "";
		hasToppings = false;
		postType = "";
		hasExtraPricingItems = false;
		extraPricingText = "";
		vpps = new ArrayList<VariablePostPricing>();
		iconImageName = "";
		iconImageEmbeddedinApk = false;
		plsTxt = "";
		plsColor = "";
		belongsToStaticPage = false;
		iconTags = new ArrayList<String>();
		try {
			this.updateDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(updDt);	
		} catch (ParseException pe) {
			
		}		
	}
	
	/**
	 * Like the previous constructor, plus a ready-made icon bitmap.
	 */
	Post(int idt, int aid, String ttl, String bd, boolean hi, Bitmap im, String updDt) {
		this.id = idt;
		this.appId = aid;
		this.title = ttl;
		this.body = bd;
		this.hasImage = hi;
		this.iconImage = im;
		postContent = new ArrayList<PostContent>();
		isOrderable = false;
		price = new BigDecimal(0);
		currency = "";
		isMyw = false;
		businessId = -1;
		sortOrder = -1;
		hasVariablePricing = false;
		priceVaries = false;
		variablePricingText = "";
		hasToppings = false;
		postType = "";
		hasExtraPricingItems = false;
		extraPricingText = "";
		vpps = new ArrayList<VariablePostPricing>();
		iconImageName = "";
		iconImageEmbeddedinApk = false;
		plsTxt = "";
		plsColor = "";
		belongsToStaticPage = false;
		iconTags = new ArrayList<String>();
		try {
			this.updateDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(updDt);	
		} catch (ParseException pe) {
			
		}		
	}
	
	/**
	 * Adds ordering, price, currency, variable pricing flags, sort order, icon name and label text
	 * and colours; pr is parsed as in the full constructor.
	 */
	Post(int idt, int aid, String ttl, String bd, boolean hi, Bitmap im, String updDt,
			boolean iso, String pr, String curr, boolean hasVPP, boolean pv, int so, String icnImageName, boolean icnImgEmbedded, String plsT, String plsC) {
		this.id = idt;
		this.appId = aid;
		this.title = ttl;
		this.body = bd;
		this.hasImage = hi;
		this.iconImage = im;
		postContent = new ArrayList<PostContent>();
		isOrderable = iso;
		price = new BigDecimal(pr);
		currency = curr;
		isMyw = false;
		businessId = -1;
		sortOrder = so;
		hasVariablePricing = hasVPP;
		priceVaries = pv;
		variablePricingText = "";
		hasToppings = false;
		postType = "";
		hasExtraPricingItems = false;
		extraPricingText = "";
		vpps = new ArrayList<VariablePostPricing>();
		iconImageName = icnImageName;
		iconImageEmbeddedinApk = icnImgEmbedded;
		plsTxt = plsT;
		plsColor = plsC;
		belongsToStaticPage = false;
		iconTags = new ArrayList<String>();
		try {
			this.updateDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(updDt);	
		} catch (ParseException pe) {
			
		}		
	}
	
	/**
	 * Extends the full constructor with variable pricing, toppings, post type, extra pricing and
	 * the static page flag; icon and label fields keep their defaults.
	 */
	Post(int idt, int aid, String ttl, String bd, boolean hi, String crtDt, String updDt, 
			int npid, int ppid, boolean commEnabled, boolean ratEnabled,
			int ratType, int posRatings, int negRatings, String posText,
			String negText, boolean isO, String pr, String curr, boolean hvp, boolean pv, 
			String vpt, boolean hasT, String pstTyp, boolean hepi, String ept, boolean btsp) { 
		this.id = idt;
		this.appId = aid;
		this.title = ttl;
		this.body = bd;
		this.hasImage = hi;
		this.nextPostId = npid;
		this.prevPostId = ppid;
		this.commentsEnabled = commEnabled;
		this.ratingsEnabled = ratEnabled;
		this.ratingType = ratType;
		this.positiveRatingCount = posRatings;
		this.negativeRatingCount = negRatings;
		this.positiveRatingText = posText;
		this.negativeRatingText = negText;
		this.isOrderable = isO;
		this.price = new BigDecimal(pr);
		postContent = new ArrayList<PostContent>();
		comments = new ArrayList<UserComment>();
		this.positiveRatings = new ArrayList<UserRating>();
		this.negativeRatings = new ArrayList<UserRating>();
		isOrderable = isO;
		currency = curr;
		isMyw = false;
		businessId = -1;
		sortOrder = -1;
		hasVariablePricing = hvp;
		priceVaries = pv;
		variablePricingText = vpt;
		hasToppings = hasT;
		postType = pstTyp;
		hasExtraPricingItems = hepi;
		extraPricingText = ept;
		belongsToStaticPage = btsp;
		iconTags = new ArrayList<String>();
		vpps = new ArrayList<VariablePostPricing>();
		iconImageName = "";
		iconImageEmbeddedinApk = false;
		plsTxt = "";
		plsColor = "";
		try {
			this.createDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(crtDt);
			this.updateDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(updDt);	
		} catch (ParseException pe) {
			
		}
	}
	
	/**
	 * Appends in call order without checking for duplicates.
	 */
	public void addPostContent(PostContent pc) {
		postContent.add(pc);
	}
	
	public void clearPostContent() {
		postContent.clear();
	}
	
	/**
	 * Returns the field itself, so changes made by the caller act on this post's list.
	 */
	public ArrayList<PostContent> getPostContent() {
		return postContent;
	}
	
	/**
	 * Needs the comments list, which only the constructors taking rating settings create.
	 */
	public void addUserComment(UserComment uc) {
		this.comments.add(uc);
	}
	
	public void clearUserComments() {
		this.comments.clear();
	}
	
	public ArrayList<UserComment> getUserComments() {
		return this.comments;
	}
	
	/**
	 * Needs positiveRatings, which only the constructors taking rating settings create.
	 */
	public void addPositiveUserRating(UserRating ur) {
		this.positiveRatings.add(ur);
	}
	
	/**
	 * Needs negativeRatings, which only the constructors taking rating settings create.
	 */
	public void addNegativeUserRating(UserRating ur) {
		this.negativeRatings.add(ur);
	}
	
	public void clearPositiveUserRatings() {
		this.positiveRatings.clear();
	}
	
	public void clearNegativeUserRatings() {
		this.negativeRatings.clear();
	}
	
	public ArrayList<UserRating> getPositiveUserRatings() {
		return this.positiveRatings;
	}
	
	public ArrayList<UserRating> getNegativeUserRatings() {
		return this.negativeRatings;
	}
	
	// keeps vpps ordered by sortOrder
	public void addVPP(VariablePostPricing vpp) {
		// The new entry goes before the first existing entry whose sortOrder is greater than or
		// equal to its own, so among ties the newest comes first. For example, existing 1,3,5 plus
		// a new 3 gives 1, new 3, 3, 5. A new 7 matches nothing and is appended.
		if (vpps != null) {
			if (vpps.size() > 0) {
				boolean newItemInserted = false;
				for(int i = 0; i < vpps.size(); i++) {
					VariablePostPricing existingVPP = vpps.get(i);
					if (existingVPP.sortOrder >= vpp.sortOrder) {
						vpps.add(i, vpp);
						newItemInserted = true;
						break;
					}
				}
				if(!newItemInserted) {
					vpps.add(vpp);
				}
			} else {
				vpps.add(vpp);
			}
		} else {
			// A null list is replaced with a fresh one holding only the new entry.
			vpps = new ArrayList<VariablePostPricing>();
			vpps.add(vpp);
		}
	}
	
	public void clearVPP() {
		vpps.clear();
	}
	
	/**
	 * Returns the field itself; entries added through this reference skip the ordering that addVPP
	 * keeps.
	 */
	public ArrayList<VariablePostPricing> getVPPs() {
		return vpps;
	}
	
	/**
	 * Returns the part before the first comma of the trimmed plsColor, or the whole trimmed value
	 * when there is no comma, or "" when plsColor is null or blank.
	 */
	public String getPlsBgColor() {
		String retVal = "";
		if(plsColor != null && plsColor.trim().length() > 0) {
			String clr = plsColor.trim();
			retVal = clr;
			if(clr.contains(",")) {
				// split drops trailing empty pieces, so "#fff," yields one piece, "#fff". A lone
				// "," yields no pieces, which leaves retVal as ",".
				String[] separated = clr.split(",");
				if(separated != null && separated.length > 0) {
					// Pieces are not trimmed: "#fff , #000" gives "#fff " with its trailing space.
					retVal = separated[0];
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Returns the second comma-separated piece of the trimmed plsColor, or "" when there is no
	 * comma, no second piece, or plsColor is null or blank.
	 */
	public String getPlsTxtColor() {
		String retVal = "";
		if(plsColor != null && plsColor.trim().length() > 0) {
			String clr = plsColor.trim();
			if(clr.contains(",")) {
				String[] separated = clr.split(",");
				// "#ffffff,#000000" gives "#000000", while "#ffffff," has only one piece after
				// split and gives "".
				if(separated != null && separated.length > 1) {
					retVal = separated[1];
				}
			}
		}
		return retVal;
	}
	
	public ArrayList<String> getIconTags() {
		return this.iconTags;
	}
	
	/**
	 * Stores the given list itself, which may be null; addIconTag then creates a new one.
	 */
	public void setIconTags(ArrayList<String> icTags) {
		this.iconTags = icTags;
	}
	
	/**
	 * Duplicates are kept, and the tag is appended after any existing ones.
	 */
	public void addIconTag(String tag) {
		if (this.iconTags == null) {
			this.iconTags = new ArrayList<String>();
		}
		this.iconTags.add(tag);
		
	}
}
