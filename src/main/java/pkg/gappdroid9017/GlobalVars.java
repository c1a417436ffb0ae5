/*
 * Holds the app-wide state shared by activities and fragments, living on the Application object
 * and in static fields. The static fields carry feature toggles and the details of an incoming
 * push notification. The instance fields hold the signed-in user, posts, cart, taxes, orders,
 * businesses, outlets, pages, location and loyalty data. Most add methods keep their list ordered
 * as items arrive, so callers can add in any order and read the list in display order. Getters
 * hand back the stored list itself, so a caller's changes and any clear call act on the same
 * object everyone else reads. The database handle is opened lazily and reopened on demand.
 */
package pkg.gappdroid9017;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

// This is where we declare global variables accessible across activities and fragments
public class GlobalVars extends Application {
	
    /**
     * Static fields are shared by every caller in the process without needing a reference to the
     * Application instance, and they return to these initial values whenever the process restarts.
     */
    public static boolean noAlerts = false;
	public static boolean noActivePosts = false;
	public static String notiTitle = "";
	public static String notiType = "";
	public static String notiMsg = "";
	public static String notiUrl = "";
	public static String registrationId = "";
	public static boolean noSecurity = true;
	/**
	 * Holds a fully qualified class name in this package as a string, not a Class reference.
	 */
	public static String StartingActivity = "pkg.gappdroid9017.LoadingPostsActivity";
	public static boolean hideAlerts = false;
	public static boolean hidePosts = false;
	public static String GCMSenderId = "YOUR_GCM_SENDER_ID";	
	public static boolean noAbout = false;
	public static boolean noContact = false;
	public static boolean noPolicy = false;
	public static boolean noGappDroidLogo = false;
	/**
	 * These push-notification fields start as false, "alerts", -1 and -1, and keep those values
	 * until something assigns them.
	 */
	public static boolean invokedFromGCMNot = false;
	public static String gcmNotDest = "alerts";
	public static int gcmNotDPid = -1;
	public static int gcmPostOperation = -1;

	   private String server_url = "backend.host.example";
	
	   /**
	    * These three status strings have no setters here, so they stay fixed for the life of the
	    * instance and are only exposed through their getters.
	    */
	   private String json_success_status = "success";
		private String json_error_status = "error";
		private String json_nodata_status = "nodata";		
			
		/**
		 * The user is null until setUser is called, and getSelectedOutlet checks for that before
		 * reading the user's selected outlet.
		 */
		private User usr;
		private Post currPost;
		private int postOperation; // the post fragment operation
		private int orderOperation; // the order fragment operation
		
		private int specificPostId;
		
		/**
		 * Stays null until the first getGdDB call, and after closeGdDB it still holds the closed
		 * handle.
		 */
		private SQLiteDatabase gdDB; // the app database
		private String DBNAME = "gappdroid"; // database name for openOrCreateDatabase method
		
		private String USER_TABLE_NAME = "User";
		private String GEONOT_TABLE_NAME = "GeoNot";
		
		private ArrayList<OriginAlert> originAlerts = new ArrayList<OriginAlert>();
		private boolean usesGridLayout = false;
		private String postKeyword = "";

		private ArrayList<Post> posts = new ArrayList<Post>();
		private ArrayList<OrderableItem> oItems = new ArrayList<OrderableItem>();
		private ArrayList<Tax> taxes = new ArrayList<Tax>();
		private ArrayList<PastOrder> orders = new ArrayList<PastOrder>();
		
		/**
		 * Starts at -1, which no positive post id matches, until setPid stores an open post's id.
		 */
		private int pid = -1; // the post id of an open post
		private boolean showTrail = false;
		private boolean supportsOrdering = true;
		private boolean hideAddItemBtnOnCartPage = false;
		private ArrayList<OrderableItem> selectedItems = new ArrayList<OrderableItem>();
		private ArrayList<Tax> applicableTaxes = new ArrayList<Tax>();
		private boolean showToast = false; // whether to display a custom toast
		private String toastMsg = ""; // the custom toast message
		/**
		 * Unlike the flags above, this is a public instance field, so it is reached through the
		 * Application object rather than the class.
		 */
		public int APP_ID = 17;
		
		private boolean supportsMultipleBusinesses = false;
		private ArrayList<Business> buss = new ArrayList<Business>();
		private boolean supportsMultipleOutlets = false;

	    private ArrayList<Outlet> outlet = new ArrayList<Outlet>();
	    private ArrayList<DynamicPage> dPages = new ArrayList<DynamicPage>();
	    private boolean closed = false;
	    private String closedText = "";
	    private String openText = "";
	    
	    // BACK PAGE LOGIC fields
	    private PrevPageStack backPages = new PrevPageStack();
	    
	    // MIN ORDER FIELD
	    private int minOrderValue = 0;
	    
	    // LANDMARK FIELDS
	    private ArrayList<Landmark> landmarks = new ArrayList<Landmark>();

	    // Dashboard fields
	    private boolean appHasDashboard;
	    private String DashboardPage;
	    
	    // theme backdrop fields
	    private String activityBgType;
	    private String activityBgValue;
	    
	    // misleanous screen details
	    private String startActivity;
	    
	    // my world fields
	    private boolean hasMyw;
		private String mywPg;
	    
	    // image switcher fields
	    private ArrayList<ImageSwitcherImage> isImages = new ArrayList<ImageSwitcherImage>();
		
		// uff intermediate data holder
	    private Uff uff;
	    private int uffFor;
	    
	    /**
	     * Boxed Doubles starting at 0.0, the same value the string setters fall back to when
	     * parsing fails.
	     */
	    private Double lat = 0.0;
	    private Double lng = 0.0;
	    /**
	     * Both radius and checkinRadius start at -1 and change only through their plain setters.
	     */
	    private int radius = -1;
	    private String phone;
	    
	    private boolean supportsCheckin = false;
	    private int checkinRadius = -1;

	    private ArrayList<String> inRestaurantTabEmailIds = new ArrayList<String>();
	    
	    private ArrayList<RestaurantTable> restaurantTables = new ArrayList<RestaurantTable>();
	    
	    private boolean outletSwitched = false;
	    
	    private boolean sendCheckinToServer = false;
	    private boolean sendCheckoutToServer = false;
		
			/**
			 * Starts at -1, and setPpl stores any value without checking it.
			 */
			private int ppl = -1; // number of paying people
			private boolean loyaltyEnabled = false;
			private int points = 0;
			private int pointsRedeemed = 0;
			private boolean zeroValueOrder = false;
			
			private ArrayList<EarnBurnLog> earnBurnLog = new ArrayList<EarnBurnLog>();

			
			
			public String getServerUrl()
			{
				return this.server_url;
			}
			
			public String getJsonSuccessStatus()
			{
				return this.json_success_status;
			}
			
			public String getJsonErrorStatus()
			{
				return this.json_error_status;
			}
			
			public String getJsonNoDataStatus()
			{
				return this.json_nodata_status;
			}
			
			/**
			 * Returns whatever setUser last stored, or null before that, with no lazy loading.
			 */
			public User getUser_2()
			{
				return this.usr;
			}
			
			public void setUser(User val)
			{
				this.usr = val;
			}
			
			public Post getCurrentPost()
			{
				return this.currPost;
			}
			
			public void setCurrentPost(Post val)
			{
				this.currPost = val;
			}
			
			public int getPostOperation()
			{
				return this.postOperation;
			}
			
			public void setPostOperation(int val)
			{
				this.postOperation = val;
			}
			
			public int getOrderOperation()
			{
				return this.orderOperation;
			}
			
			public void setOrderOperation(int val)
			{
				this.orderOperation = val;
			}
			
			public boolean getUsesGridLayout()
			{
				return this.usesGridLayout;
			}
			
			public void setUsesGridLayout(boolean val)
			{
				this.usesGridLayout = val;
			}
			
			public int getSpecificPostId()
			{
				return this.specificPostId;
			}
			
			public void setSpecificPostId(int val)
			{
				this.specificPostId = val;
			}
			
			public String getPostKeyword()
			{
				return this.postKeyword;
			}
			
			public void setPostKeyword(String val)
			{
				this.postKeyword = val;
			}
			
			// app database getter and setter methods
			public SQLiteDatabase getGdDB()
			{
				// A missing handle and a closed handle are treated alike, and both reopen the same
				// private database by name with no cursor factory. For example, after closeGdDB
				// the field is non-null but not open, so the next call reopens it and replaces the
				// field.
				if(this.gdDB == null)
					this.gdDB = this.openOrCreateDatabase(this.DBNAME, Context.MODE_PRIVATE, null);
				else if(!this.gdDB.isOpen())
					this.gdDB = this.openOrCreateDatabase(this.DBNAME, Context.MODE_PRIVATE, null);
				return this.gdDB;
			}
			
			/**
			 * Only closes the handle and leaves the field set, so a later getGdDB depends on the
			 * isOpen check to reopen it.
			 */
			public void closeGdDB()
			{
				if(this.gdDB != null)
					this.gdDB.close();
			}
			
			// misleanous db related methods
			
			public String getUsrTableName()
			{
				return this.USER_TABLE_NAME;
			}
			
		    public String getGeoNotTableName()
		    {
		    	return this.GEONOT_TABLE_NAME;
		    }
		    
		    public ArrayList<OriginAlert> getOriginAlerts()
		    {
		    	return this.originAlerts;
		    }
		    
		    // keeps alerts ordered with the newest effective date first
		    public void addOriginAlert(OriginAlert alrt)
		    {
		    	// A null list is replaced by a new one, so the method never fails on a missing
		    	// list even though clearOriginAlerts does not guard the same way.
		    	if(this.originAlerts == null)
		    		this.originAlerts = new ArrayList<OriginAlert>();
		    	
		    	if(this.originAlerts.size() > 0)
		    	{
		    		boolean notAdded = true;
			    	for(int i = 0; i < this.originAlerts.size(); i++)
			    	{
			    		OriginAlert existingAlert = this.originAlerts.get(i);
			    		// The new alert goes just before the first existing alert for which
			    		// Utility.newDateGreater returns true when given the new date first, and
			    		// the loop stops there.
			    		if(Utility.newDateGreater(alrt.effectiveDate, existingAlert.effectiveDate))
			    		{
			    			this.originAlerts.add(i, alrt);
			    			notAdded = false;
			    			break;
			    		}
			    	}
			    	// If no existing alert passed the date test, the new alert is appended at the
			    	// end.
			    	if(notAdded)
			    		this.originAlerts.add(alrt);
		    	}
		    	else
		    		this.originAlerts.add(alrt);
		    }
		    
		    public void clearOriginAlerts()
		    {
		    	this.originAlerts.clear();
		    }
		    
		    public ArrayList<Post> getPosts()
			{
				return this.posts;
			}

			/**
			 * Inserts in ascending sortOrder by placing the post before the first post whose
			 * sortOrder is greater than or equal to its own. For example, with sortOrders [1, 3,
			 * 5], adding a post with sortOrder 3 gives [1, 3 (new), 3, 5], so among equal values
			 * the latest addition comes first.
			 */
			public void addPost(Post pst)
			{
				boolean newPstInserted = false;
				if(this.posts != null)
				{
					if(this.posts.size() > 0)
					{
						for(int i = 0; i < this.posts.size(); i++)
						{
							if(!newPstInserted)
							{
								Post existingPost = this.posts.get(i);
								// There is no break, so the loop goes on scanning the now longer
								// list; only the flag stops a second insert.
								if(existingPost.sortOrder >= pst.sortOrder)
								{
									this.posts.add(i,pst);
									newPstInserted = true;
								}
							}
						}
						// A post with a sortOrder larger than every existing one falls through the
						// loop and is appended.
						if(!newPstInserted)
							this.posts.add(pst);
					}
					else
						this.posts.add(pst);
				}
				else
				{
					// A null list is replaced with a fresh one holding just this post.
					this.posts = new ArrayList<Post>();
					this.posts.add(pst);
				}
			}
			
			/**
			 * Ignores sortOrder entirely and always puts the post at index 0. A later addPost
			 * still scans from the start, so a post it adds can land ahead of this one if this
			 * one's sortOrder is greater than or equal to the new one's.
			 */
			public void addPostAtBeginning(Post pst)
			{
				if(this.posts != null)
				{
					if(this.posts.size() > 0)
					{
						this.posts.add(0,pst);
					}
					else
						this.posts.add(pst);
				}
				else
				{
					this.posts = new ArrayList<Post>();
					this.posts.add(pst);
				}
			}
			
	    /**
	     * Empties the stored list in place, so any list previously returned by getPosts is emptied
	     * too.
	     */
	    public void clearPosts()
	    {
	    	this.posts.clear();
	    }
	    
	    public ArrayList<OrderableItem> getOrdereableItems()
		{
			return this.oItems;
		}

		/**
		 * Uses the same ascending-sortOrder insertion as addPost, but breaks as soon as it
		 * inserts. Among equal sortOrders the newest item still comes first.
		 */
		public void addOrdereableItem(OrderableItem oi)
		{
			boolean newItemInserted = false;
			if(this.oItems != null)
			{
				if(this.oItems.size() > 0)
				{
					for(int i = 0; i < this.oItems.size(); i++)
					{
						if(!newItemInserted)
						{
							OrderableItem existingOi = this.oItems.get(i);
							// For example, with items of sortOrder [2, 4], a new item with
							// sortOrder 3 is inserted at index 1, giving [2, 3, 4].
							if(existingOi.sortOrder >= oi.sortOrder)
							{
								this.oItems.add(i,oi);
								newItemInserted = true;
								break;
							}
						}
					}
					if(!newItemInserted)
						this.oItems.add(oi);
				}
				else
					this.oItems.add(oi);
			}
			else
			{
				this.oItems = new ArrayList<OrderableItem>();
				this.oItems.add(oi);
			}
		}
		
		public void clearOrderableItems()
		{
			this.oItems.clear();
		}
		
		public ArrayList<OrderableItem> getSelectedItems()
		{
			return this.selectedItems;
		}

		/**
		 * Builds the cart. An item with fixed pricing that is not isMyw is kept once per postId,
		 * so adding it again overwrites the existing entry's quantity and totalPrice instead of
		 * adding a second line. Variable-priced and isMyw items are always appended as separate
		 * entries, even when their postId is already present.
		 */
		public void addSelectedItem(OrderableItem oi)
		{
			boolean justAdd = false;
			// Only fixed-price, non-isMyw items are merged by postId; every other item goes
			// straight to the append path.
			if(!oi.hasVariablePricing && !oi.isMyw)
			{
				if(this.itemPresentInCart(oi.postId))
				{
					// The index cannot be -1 here, because itemPresentInCart has just found this
					// postId and both methods scan for the same first match.
					OrderableItem existingOi = this.selectedItems.get(this.getCartIndex(oi.postId));
					if(existingOi != null)
					{
						existingOi.quantity = oi.quantity; // essentially just update the quantity
						existingOi.totalPrice = oi.totalPrice; // and the total price
					}
				}
				else
					justAdd = true;
			}
			else
				justAdd = true;
			
			if(justAdd)
			{
				if(this.selectedItems != null)
				{
					// The cart is kept in insertion order, not sorted. A sortOrder of -1 is
					// replaced by one more than the last entry's value, so if the last entry has
					// sortOrder 4 the new item gets 5, and the first item in an empty cart gets 1.
					if(oi.sortOrder == -1) // append after the last selected item
					{
						int sz = this.selectedItems.size();
						if(sz > 0)
						{
							oi.sortOrder = this.selectedItems.get(sz - 1).sortOrder + 1;
						}
						else
							oi.sortOrder = 1;
					}
					this.selectedItems.add(oi);
				}
				else
				{
					// When the list is null, sortOrder is forced to 1 whatever value the item
					// carried.
					this.selectedItems = new ArrayList<OrderableItem>();
					oi.sortOrder = 1;
					this.selectedItems.add(oi);
				}
			}
		}
		
		/**
		 * Re-ordering from a past order differs from addSelectedItem only in merging: an existing
		 * fixed-price entry has the new quantity and totalPrice added to its own instead of being
		 * replaced by them.
		 */
		public void addSelectedItemFromPastOrder(OrderableItem oi)
		{
			boolean justAdd = false;
			if(!oi.hasVariablePricing && !oi.isMyw)
			{
				if(this.itemPresentInCart(oi.postId))
				{
					OrderableItem existingOi = this.selectedItems.get(this.getCartIndex(oi.postId));
					if(existingOi != null)
					{
						// For example, an entry with quantity 2 merged with a past-order line of
						// quantity 3 ends at quantity 5, and its totalPrice becomes the sum of the
						// two totals from totalPrice.add.
						existingOi.quantity += oi.quantity; // increment the quantity
						existingOi.totalPrice = existingOi.totalPrice.add(oi.totalPrice); // increment the total price as well
					}
				}
				else
					justAdd = true;
			}
			else
				justAdd = true;
			
			if(justAdd)
			{
				if(this.selectedItems != null)
				{
					if(oi.sortOrder == -1) // append after the last selected item
					{
						int sz = this.selectedItems.size();
						if(sz > 0)
						{
							oi.sortOrder = this.selectedItems.get(sz - 1).sortOrder + 1;
						}
						else
							oi.sortOrder = 1;
					}
					this.selectedItems.add(oi);
				}
				else
				{
					this.selectedItems = new ArrayList<OrderableItem>();
					oi.sortOrder = 1;
					this.selectedItems.add(oi);
				}
			}
		}
		
		/**
		 * An index at or beyond the list size is ignored. The index must not be negative.
		 */
		public void deleteSelectedItem(int idx)
		{
			if(this.selectedItems != null)
			{
				if(this.selectedItems.size() > idx)
				{
					this.selectedItems.remove(idx);
				}
			}
		}
		
		/**
		 * Writes an edited cart line back by position, and the outcome depends on pos: below the
		 * size it replaces the entry, equal to the size it appends, and beyond the size nothing
		 * happens.
		 */
		public void updateSelectedItem(OrderableItem oi, int pos)
		{
			if(this.selectedItems != null)
			{
				if(this.selectedItems.size() > pos)
				{
					// A direct replacement, which skips the postId merge and the sortOrder
					// assignment that addSelectedItem applies.
					this.selectedItems.set(pos, oi);
				}
				else if(this.selectedItems.size() == pos)
					this.addSelectedItem(oi);
			}
			else if(pos == 0)
				this.addSelectedItem(oi);
		}
		
		public void clearSelectedItems()
		{
			this.selectedItems.clear();
		}
		
		/**
		 * A linear scan that reports whether any cart entry has this postId, stopping at the first
		 * match.
		 */
		public boolean itemPresentInCart(int pid)
		{
			boolean retval = false;
			
			for(OrderableItem oi : this.selectedItems)
			{
				if(oi.postId == pid)
				{
					retval = true;
					break;
				}
			}
			
			return retval;
		}
		
		/**
		 * Returns the position of the first cart entry with this postId, or -1 when there is none
		 * or when the list is null.
		 */
		public int getCartIndex(int pid)
		{
			int retval = -1;
			
			if(this.selectedItems != null)
			{
				for(int i = 0; i < this.selectedItems.size(); i++)
				{
					if(this.selectedItems.get(i).postId == pid)
					{
						retval = i;
						break;
					}
				}
			}
			return retval;
		}
		
		/**
		 * Removes every entry with this postId, including the several separate lines that
		 * variable-priced or isMyw items can create.
		 */
		public void deleteSelectedItemByPid(int pid)
		{
			if(this.selectedItems != null)
			{
				// Walking backwards keeps removal safe, because deleting index i only shifts
				// entries that have already been checked. For example, with matches at 1 and 3,
				// index 3 is removed first and index 1 stays correct.
				for(int i = this.selectedItems.size() - 1; i >= 0; i--)
				{
					OrderableItem oi = this.selectedItems.get(i);
					if(oi.postId == pid)
					{
						this.selectedItems.remove(i);
					}
				}
			}
		}
		
		
		public ArrayList<Tax> getTaxes()
		{
			return this.taxes;
		}

		/**
		 * Keeps taxes in ascending sortOrder, inserting before the first tax whose sortOrder is
		 * greater than or equal to the new one and appending if there is none.
		 */
		public void addTax(Tax tx)
		{
			boolean newItemInserted = false;
			if(this.taxes != null)
			{
				if(this.taxes.size() > 0)
				{
					for(int i = 0; i < this.taxes.size(); i++)
					{
						if(!newItemInserted)
						{
							Tax existingTax = this.taxes.get(i);
							if(existingTax.sortOrder >= tx.sortOrder)
							{
								this.taxes.add(i,tx);
								newItemInserted = true;
								break;
							}
						}
					}
					if(!newItemInserted)
						this.taxes.add(tx);
				}
				else
					this.taxes.add(tx);
			}
			else
			{
				this.taxes = new ArrayList<Tax>();
				this.taxes.add(tx);
			}
		}
		
		public void clearTaxes()
		{
			this.taxes.clear();
		}
		
		public ArrayList<Tax> getApplicableTaxes()
		{
			return this.applicableTaxes;
		}

		/**
		 * Uses the same ordered insertion as addTax, but on the separate applicableTaxes list, so
		 * the two lists can hold different taxes.
		 */
		public void addApplicableTaxes(Tax tx)
		{
			boolean newItemInserted = false;
			if(this.applicableTaxes != null)
			{
				if(this.applicableTaxes.size() > 0)
				{
					for(int i = 0; i < this.applicableTaxes.size(); i++)
					{
						if(!newItemInserted)
						{
							Tax existingTax = this.applicableTaxes.get(i);
							if(existingTax.sortOrder >= tx.sortOrder)
							{
								this.applicableTaxes.add(i,tx);
								newItemInserted = true;
								break;
							}
						}
					}
					if(!newItemInserted)
						this.applicableTaxes.add(tx);
				}
				else
					this.applicableTaxes.add(tx);
			}
			else
			{
				this.applicableTaxes = new ArrayList<Tax>();
				this.applicableTaxes.add(tx);
			}
		}
		
		public void clearApplicableTaxes()
		{
			this.applicableTaxes.clear();
		}
		
		public ArrayList<PastOrder> getOrders()
		{
			return this.orders;
		}

		// keeps orders sorted by descending id
		public void addOrder(PastOrder o)
		{
			// A null list is rebuilt here, and the new order becomes its only entry.
			if(this.orders != null)
			{
				if(this.orders.size() > 0)
				{
					boolean newOrderInserted = false;
					for(int i = 0; i < this.orders.size(); i++)
					{
						PastOrder existingO = this.orders.get(i);
						// Uses greater-or-equal, so an order with an id that is already present
						// goes before the existing one. For example, inserting id 5 into [9, 5, 2]
						// places it at index 1.
						if(o.id >= existingO.id)
						{
							this.orders.add(i,o);
							newOrderInserted = true;
							break;
						}
					}
					if(!newOrderInserted)
						this.orders.add(o);
				}
				else
					this.orders.add(o);
			}
			else
			{
				this.orders = new ArrayList<PastOrder>();
				this.orders.add(o);
			}
		}
		
		public void clearOrders()
		{
			this.orders.clear();
		}
		
		public int getPid()
		{
			return this.pid;
		}
		
		public void setPid(int p)
		{
			this.pid = p;
		}
		

		public boolean getShowTrail()
		{
			return this.showTrail;
		}
		
		public void setShowTrail(boolean st)
		{
			this.showTrail = st;
		}

		
		public boolean getShowToast()
		{
			return this.showToast;
		}
		
		public void setShowToast(boolean st)
		{
			this.showToast = st;
		}
		
		public String getToastMsg()
		{
			return this.toastMsg;
		}
		
		public void setToastMsg(String tm)
		{
			this.toastMsg = tm;
		}
		
		public boolean getSupportsOrdering()
		{
			return this.supportsOrdering;
		}

		public void setSupportsOrdering(boolean so)
		{
			this.supportsOrdering = so;
		}
		
		public boolean getHideAddItemBtn()
		{
			return this.hideAddItemBtnOnCartPage;
		}

		public void setHideAddItemBtn(boolean haib)
		{
			this.hideAddItemBtnOnCartPage = haib;
		}

		public boolean getSMB()
		{
			return this.supportsMultipleBusinesses;
		}

		public void setSMB(boolean smb)
		{
			this.supportsMultipleBusinesses = smb;
		}
		
		public ArrayList<Business> getBuss()
		{
			return this.buss;
		}

		/**
		 * Inserts in ascending sortOrder before the first business with an equal or greater value.
		 * Like addPost it has no break, so the flag alone prevents a second insert.
		 */
		public void addBuss(Business bus)
		{
			boolean newBussInserted = false;
			if(this.buss != null)
			{
				if(this.buss.size() > 0)
				{
					for(int i = 0; i < this.buss.size(); i++)
					{
						if(!newBussInserted)
						{
							Business existingBus = this.buss.get(i);
							// For example, with businesses of sortOrder [1, 2], a new one with
							// sortOrder 0 goes to index 0.
							if(existingBus.sortOrder >= bus.sortOrder)
							{
								this.buss.add(i,bus);
								newBussInserted = true;
							}
						}
					}
					if(!newBussInserted)
						this.buss.add(bus);
				}
				else
					this.buss.add(bus);
			}
			else
			{
				this.buss = new ArrayList<Business>();
				this.buss.add(bus);
			}
		}
		
		public void clearBus()
		{
			this.buss.clear();
		}
		
		public boolean getSMO()
		{
			return this.supportsMultipleOutlets;
		}

		public void setSMO(boolean smo)
		{
			this.supportsMultipleOutlets = smo;
		}
		
		public ArrayList<Outlet> getOutlets()
		{
			return this.outlet;
		}

		/**
		 * Outlets follow the same ascending-sortOrder insertion, with equal values placing the
		 * newest outlet ahead of the older ones.
		 */
		public void addOutlet(Outlet otlt)
		{
			boolean newOutletInserted = false;
			if(this.outlet != null)
			{
				if(this.outlet.size() > 0)
				{
					for(int i = 0; i < this.outlet.size(); i++)
					{
						if(!newOutletInserted)
						{
							Outlet existingBus = this.outlet.get(i);
							if(existingBus.sortOrder >= otlt.sortOrder)
							{
								this.outlet.add(i,otlt);
								newOutletInserted = true;
							}
						}
					}
					if(!newOutletInserted)
						this.outlet.add(otlt);
				}
				else
					this.outlet.add(otlt);
			}
			else
			{
				this.outlet = new ArrayList<Outlet>();
				this.outlet.add(otlt);
			}
		}
		
		public void clearOutlets()
		{
			this.outlet.clear();
		}
		
		// returns the outlet matching the user's selected outlet, or null
		public Outlet getSelectedOutlet()
		{
			Outlet retval = null;
			// An empty or null outlet list gives null without looking at the user.
			if(this.outlet != null && this.outlet.size() > 0)
			{
				// A missing user, or a selectedOutlet of 0 or below, also gives null, so only
				// positive outlet ids can ever match.
				if(this.usr != null && this.usr.selectedOutlet > 0)
				{
					for(Outlet otlt : this.outlet)
					{
						if(otlt.id == this.usr.selectedOutlet)
						{
							retval = otlt;
							break;
						}
					}
				}
			}
			return retval;
		}


		/**
		 * Returns all dynamic pages in sortOrder order; the overload that takes an outlet id
		 * filters them.
		 */
		public ArrayList<DynamicPage> getDpages()
	    {
	    	return this.dPages;
	    }
	    
	    /**
	     * Dynamic pages are inserted in ascending sortOrder before the first page with an equal or
	     * greater value, and appended otherwise.
	     */
	    public void addDpage(DynamicPage dp)
	    {
	    	boolean newDpInserted = false;
			if(this.dPages != null)
			{
				if(this.dPages.size() > 0)
				{
					for(int i = 0; i < this.dPages.size(); i++)
					{
						if(!newDpInserted)
						{
							DynamicPage existingDp = this.dPages.get(i);
							if(existingDp.sortOrder >= dp.sortOrder)
							{
								this.dPages.add(i, dp);
								newDpInserted = true;
							}
						}
					}
					if(!newDpInserted)
						this.dPages.add(dp);
				}
				else
					this.dPages.add(dp);
			}
			else
			{
				this.dPages = new ArrayList<DynamicPage>();
				this.dPages.add(dp);
			}
	    }
	    
	    public void clearDpages()
	    {
	    	this.dPages.clear();
	    }
	    
	    /**
	     * Builds a new list on each call holding only the pages whose outletId matches. It keeps
	     * their relative sortOrder order and returns an empty list when none match.
	     */
	    public ArrayList<DynamicPage> getDpages(int oId)
	    {
	    	ArrayList<DynamicPage> retVal = new ArrayList<DynamicPage>();
	    	
	    	for(DynamicPage dp : this.dPages)
	    	{
	    		if(dp.outletId == oId)
	    			retVal.add(dp);
	    	}
	    	
	    	return retVal;
	    }
	    
	    public boolean getClosed()
	    {
	    	return this.closed;
	    }
	    
	    public void setClosed(boolean cls)
	    {
	    	this.closed = cls;
	    }
	    
	    public String getClosedText()
	    {
	    	return this.closedText;
	    }
	    
	    public void setClosedText(String ct)
	    {
	    	this.closedText = ct;
	    }
	    
	    public String getOpenText()
	    {
	    	return this.openText;
	    }
	    
	    public void setOpenText(String ot)
	    {
	    	this.openText = ot;
	    }
	    // Back Page Setter and Getter
	    
	    public void pushBackPage(PrevPage pg)
	    {
	    	// Back-navigation entries go onto the PrevPageStack, and getBackPage takes them off
	    	// again.
	    	this.backPages.push(pg);
	    }
	    
	    /**
	     * Unlike the other getters, this does not simply read a field: it calls pop on the stack.
	     */
	    public PrevPage getBackPage()
	    {
	    	PrevPage pg = this.backPages.pop();
	    	return pg;
	    }
	    
	    public void clearBackPages()
	    {
	    	this.backPages.clear();
	    }
	    
	    /**
	     * Delegates to the stack's removeSpecificPosts, leaving the other back pages in place.
	     */
	    public void removeSpecificBackPages()
	    {
	    	this.backPages.removeSpecificPosts();
	    }
	    
	    // MIN ORDER VALUE field getter and setter methods
	    public int getMinOrderValue()
	    {
	    	return this.minOrderValue;
	    }
	    
	    public void setMinOrderValue(int val)
	    {
	    	this.minOrderValue = val;
	    }
	    
	    // LANDMARK field setter and getter methods

	    public ArrayList<Landmark> getLandmarks()
	    {
	    	return this.landmarks;
	    }
	    
	    /**
	     * Landmarks are simply appended in call order with no sorting, and a null list is
	     * recreated first.
	     */
	    public void addLandmarks(Landmark lm)
	    {
	    	if(this.landmarks != null)
				this.landmarks.add(lm);
			else
			{
				this.landmarks= new ArrayList<Landmark>();
				this.landmarks.add(lm);
			}
	    }
	    
	    public void clearLandmarks()
	    {
	    	this.landmarks.clear();
	    }
	    
	    // Dashboard Field setter and getter methods
	    public boolean appHasDb()
	    {
	    	return this.appHasDashboard;
	    }
	    
		public void setAppHasDb(boolean ahdb)
	    {
	    	this.appHasDashboard = ahdb;
	    }

		public String getDbPage()
	    {
	    	return this.DashboardPage;
	    }
	    
		public void setDbPage(String pg)
	    {
	    	this.DashboardPage = pg;
	    }
		
		// backdrop field setter and getter methods
		
		public String getActivityBgType()
	    {
	    	return this.activityBgType;
	    }
	    
	    public void setActivityBgType(String abt)
	    {
	    	this.activityBgType = abt;
	    }
	    
	    public String getActivityBgValue()
	    {
	    	return this.activityBgValue;
	    }
	    
	    public void setActivityBgValue(String abv)
	    {
	    	this.activityBgValue = abv;
	    }
	    
	    // starting activity field setter and getter methods
	    public String getStartActivity()
	    {
	    	return this.startActivity;
	    }
	    
	    public void setStartActivity(String act)
	    {
	    	this.startActivity = act;
	    }
	    
	    // my world field setter and getter methods

	    public boolean getHasMyw()
	    {
	    	return this.hasMyw;
	    }
	    
	    public void setHasMyw(boolean hm)
	    {
	    	this.hasMyw = hm;
	    }
	    
	    public String getMywPg()
	    {
	    	return this.mywPg;
	    }
	    
	    public void setMywPg(String mp)
	    {
	    	this.mywPg = mp;
	    }
	    
	    // image switcher field setter and getter methods
	    public ArrayList<ImageSwitcherImage> getImageSwitcherImages()
	    {
	    	return this.isImages;
	    }
	    
	    /**
	     * Image switcher images use the same ascending-sortOrder insertion as posts, so the images
	     * come out in sortOrder order.
	     */
	    public void addImageSwitcherImage(ImageSwitcherImage isImg)
	    {
	    	boolean newIsImgInserted = false;
			if(this.isImages != null)
			{
				if(this.isImages.size() > 0)
				{
					for(int i = 0; i < this.isImages.size(); i++)
					{
						if(!newIsImgInserted)
						{
							ImageSwitcherImage existingIsImg = this.isImages.get(i);
							if(existingIsImg.sortOrder >= isImg.sortOrder)
							{
								this.isImages.add(i, isImg);
								newIsImgInserted = true;
							}
						}
					}
					if(!newIsImgInserted)
						this.isImages.add(isImg);
				}
				else
					this.isImages.add(isImg);
			}
			else
			{
				this.isImages = new ArrayList<ImageSwitcherImage>();
				this.isImages.add(isImg);
			}
	    }
	    
	    public void clearImageSwitcherImages()
	    {
	    	this.isImages.clear();
	    }
	    
	    // setter and getter methods for uff
	    
	    public Uff getUff()
	    {
	    	return this.uff;
	    }
	    
	    public void setUff(Uff u)
	    {
	    	this.uff = u;
	    }
	    
	    public int getUffFor()
	    {
	    	return this.uffFor;
	    }
	    
	    public void setUffFor(int uf)
	    {
	    	this.uffFor = uf;
	    }
	    
	    // LatLng getter and setter methods
	    
	    public Double getLat()
	    {
	    	return this.lat;
	    }
	    
	    public void setLat(String lt)
	    {
	    	try
	    	{
	    		// Parses the text as a double, so "12.5" stores 12.5.
	    		this.lat = Double.parseDouble(lt);
	    	}
	    	catch(Exception e)
	    	{
	    		// Any parse failure, including a null string or text such as "abc", resets the
	    		// latitude to 0.0 instead of keeping the previous value; setLng does the same for
	    		// longitude.
	    		this.lat = 0.0;
	    	}
	    }
	    
	    public Double getLng()
	    {
	    	return this.lng;
	    }
	    
	    public void setLng(String lg)
	    {
	    	try
	    	{
	    		this.lng = Double.parseDouble(lg);
	    	}
	    	catch(Exception e)
	    	{
	    		this.lng = 0.0;
	    	}
	    }
	    
	    public int getRadius()
	    {
	    	return this.radius;
	    }
	    
	    public void setRadius(int r)
	    {
	    	this.radius = r;
	    }
	    
	    public String getPhone()
	    {
	    	return this.phone;
	    }
	    
	    public void setPhone(String ph)
	    {
	    	this.phone = ph;
	    }
	    
	    public boolean getSupportsCheckedIn()
	    {
	    	return this.supportsCheckin;
	    }
	    
	    public void setSupportsCheckedIn(boolean sci)
	    {
	    	this.supportsCheckin = sci;
	    }

		public int getCheckinRadius()
	    {
	    	return this.checkinRadius;
	    }
	    
	    public void setCheckinRadius(int r)
	    {
	    	this.checkinRadius = r;
	    }

		public ArrayList<String> getInRestaurantTabEmailIds()
	    {
	    	return this.inRestaurantTabEmailIds;
	    }
	    
	    /**
	     * Appends without checking for duplicates, so the same email can appear more than once.
	     */
	    public void addInRestaurantTabEmailId(String email)
	    {
	    	if(this.inRestaurantTabEmailIds == null)
				this.inRestaurantTabEmailIds = new ArrayList<>();
	    	this.inRestaurantTabEmailIds.add(email);
	    }
	    
	    public void clearInRestaurantTabEmailIds()
	    {
	    	this.inRestaurantTabEmailIds.clear();
	    }

	    public ArrayList<RestaurantTable> getRestaurantTables()
	    {
	    	return this.restaurantTables;
	    }

	    /**
	     * Unlike the other ordered adds, the null list is replaced before the size check, so the
	     * insertion below always runs on a non-null list.
	     */
	    public void addRestaurantTable(RestaurantTable tbl)
	    {
	    	if(this.restaurantTables == null)
				this.restaurantTables = new ArrayList<RestaurantTable>();
	    	boolean newTblInserted = false;
	    	// Tables go before the first table with an equal or greater sortOrder, and are
	    	// appended when every existing table sorts lower.
	    	if(this.restaurantTables.size() > 0)
	    	{
	    		for(int i = 0; i < this.restaurantTables.size(); i++)
	    		{
	    			if(!newTblInserted)
						{
	    				RestaurantTable existingTbl = this.restaurantTables.get(i);
						if(existingTbl.sortOrder >= tbl.sortOrder)
						{
							this.restaurantTables.add(i, tbl);
							newTblInserted = true;
						}
					}
	    		}
	    		if(!newTblInserted)
					this.restaurantTables.add(tbl);
	    	}
	    	else
	    		this.restaurantTables.add(tbl);
	    }
	    
	    public void clearRestaurantTables()
	    {
	    	this.restaurantTables.clear();
	    }

		public boolean getOutletSwitched()
	    {
	    	return this.outletSwitched;
	    }
	    
	    public void setOutletSwitched(boolean os)
	    {
	    	this.outletSwitched = os;
	    }
	    
	    public boolean getSendCheckinToServer()
	    {
	    	return this.sendCheckinToServer;
	    }
	    
	    public void setSendCheckinToServer(boolean scts)
	    {
	    	this.sendCheckinToServer = scts;
	    }

		public boolean getSendCheckoutToServer()
	    {
	    	return this.sendCheckoutToServer;
	    }
	    
	    public void setSendCheckoutToServer(boolean scts)
	    {
	    	this.sendCheckoutToServer = scts;
	    }
	    
	    public int getPpl()
	    {
	    	return this.ppl;
	    }
	    
	    public void setPpl(int p)
	    {
	    	this.ppl = p;
	    }

		public boolean getLoyaltyEnabled()
	    {
	    	return this.loyaltyEnabled;
	    }
	    
	    public void setLoyaltyEnabled(boolean le)
	    {
	    	this.loyaltyEnabled = le;
	    }
	    
	    public int getLoyaltyPoints()
	    {
	    	return this.points;
	    }
	    
	    /**
	     * Stored as given, with no link to pointsRedeemed or to the earn/burn log.
	     */
	    public void setLoyaltyPoints(int pts)
	    {
	    	this.points = pts;
	    }
	    
	    public int getPointsRedeemed()
	    {
	    	return this.pointsRedeemed;
	    }
	    
	    public void setPointsRedeemed(int pts)
	    {
	    	this.pointsRedeemed = pts;
	    }
	    
	    /**
	     * A plain flag that nothing else in this class reads or derives from the cart totals.
	     */
	    public boolean getZeroValueOrder()
	    {
	    	return this.zeroValueOrder;
	    }
	    
	    public void setZeroValueOrder(boolean zvo)
	    {
	    	this.zeroValueOrder = zvo;
	    }
	    
	    public ArrayList<EarnBurnLog> getEarnBurnLog()
	    {
	    	return this.earnBurnLog;
	    }
	    
	    /**
	     * Entries are kept in the order they are added, and a null list is recreated first.
	     */
	    public void addEarnBurnLog(EarnBurnLog ebl)
	    {
	    	if(this.earnBurnLog == null)
				this.earnBurnLog = new ArrayList<EarnBurnLog>();
	    	this.earnBurnLog.add(ebl);
	    }
	    
	    /**
	     * Empties the stored log in place, so any list obtained earlier from getEarnBurnLog is
	     * emptied as well.
	     */
	    public void clearEarnBurnLog()
	    {
	    	this.earnBurnLog.clear();
	    }
}
