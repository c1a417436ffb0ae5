/*
 * Runs a full-screen slideshow of drawable images listed by the GlobalVars application object,
 * changing image every three seconds and leaving for the home screen after the last one unless
 * keepLooping is set. When the network is down it goes straight to the no-network screen instead.
 * The bottom buttons, the options menu, the back key and taps on the current image each lead to a
 * load method. Each load method clears keepRunning so the pending slideshow tick stops, and may
 * record this screen on the app-wide back stack or leave an operation code in GlobalVars. It then
 * starts the target activity with NEW_TASK and CLEAR_TOP and finishes this one.
 * setupImgSwitcherImages must run before setupImgSwitcher, because the tick and the single-image
 * case both read the imgCount and imageIds it fills.
 */
package pkg.gappdroid9017;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

public class ImageSwitcherActivity extends Activity {
	/**
	 * The activity itself, kept for the AlertDialog builders, which need an activity context
	 * rather than the application context.
	 */
	final Context appContext=this;
	/**
	 * Drawable resource ids in the same order as the GlobalVars image list, so an index into one
	 * matches the other. A name with no matching drawable gives id 0, which is still added, so the
	 * two lists stay aligned.
	 */
	ArrayList<Integer> imageIds=new ArrayList<Integer>();
	int imgCount;
	/**
	 * Starts at -1 so the first tick's increment shows image 0; imageSwitcherClicked also uses it
	 * to find the image record that was tapped.
	 */
	int currentIndex=-1;
	/**
	 * Read at the start of every tick; once it is false the tick returns without reposting itself,
	 * which ends the slideshow.
	 */
	boolean keepRunning=true;
	/**
	 * When false, the tick after the last image goes home; when true, it wraps back to index 0.
	 */
	boolean keepLooping=false;
	/**
	 * The slideshow tick, held so it can be removed while the screen is paused and posted again on
	 * resume.
	 */
	Runnable slideshowTick;
	/**
	 * Set only when onPause actually removed a tick, so onResume reposts just in that case and
	 * never starts a slideshow that was not running.
	 */
	boolean tickPaused=false;
	
	ImageButton btnHome, btnMenu, btnOrder, btnAlerts, btnPost;
	
	ImageSwitcher imageSwitcher1;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.image_switcher);
        
        // UI setup happens only with a network; otherwise noNetwork finishes this screen, and the
        // buttons and switcher are left unassigned.
        if(Utility.networkUp(appContext)) {
        	getUIandInitialize();
        	updateCartIcon();
        } else {
        	noNetwork();
        }
    } // onCreate()
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// slideshowTick stays null when there are fewer than two images or when setup was skipped
    	// for lack of network, so there is nothing to remove.
    	if(slideshowTick!=null) {
    		imageSwitcher1.removeCallbacks(slideshowTick);
    		tickPaused=true;
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// The flag is cleared before reposting, so a later resume with no pause in between cannot
    	// queue a second tick. The 3000 ms delay matches the normal gap between images.
    	if(tickPaused) {
    		tickPaused=false;
    		imageSwitcher1.postDelayed(slideshowTick,3000);
    	}
    }
    
    @Override
    protected void onDestroy() {
    	try {
			super.onDestroy();
			// Any tick still queued on the switcher will see this and return without posting
			// again.
			keepRunning=false;
    	}
    	catch(Exception e){};
    }
    
    /**
     * Must run after setContentView, because every findViewById here reads the image_switcher
     * layout.
     */
    public void getUIandInitialize() {
    	btnHome=(ImageButton)findViewById(R.id.btnHome);
    	btnOrder=(ImageButton)findViewById(R.id.btnOrder);
    	btnMenu=(ImageButton)findViewById(R.id.btnMenu);
    	btnAlerts=(ImageButton)findViewById(R.id.btnAlerts);
    	btnPost=(ImageButton)findViewById(R.id.btnPost);
    	imageSwitcher1=(ImageSwitcher)findViewById(R.id.imageSwitcher1);
    	
    	btnHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadHome(false);
			}
		});
    	
        btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnMenuClicked();
			}
		});
        
        btnAlerts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadAlerts(false);
			}
		});
        
        btnPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadPost(false);
			}
		});
        
        btnOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadOrder(false);
			}
		});
        
    	String nm=getResources().getString(R.string.is_welcome) + " " + getResources().getString(R.string.app_name);
    	
    	// The images must be loaded first, because setupImgSwitcher decides between the slideshow,
    	// a single image or nothing from imgCount.
    	setupImgSwitcherImages();
        setupImgSwitcher();
    	
        imageSwitcher1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The slideshow stops before the target is handled, so it stays stopped even when
				// the tap opens an outside URL or matches no target and this screen remains.
				keepRunning=false;
				imageSwitcherClicked();
			}
		});
    }
    
    
    public void setupImgSwitcher() {
        // The factory creates the two child ImageViews the switcher alternates between. It has to
        // be set before any setImageResource call, or the switcher has no views to show the image
        // in.
        imageSwitcher1.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				ImageView imgView=new ImageView(getApplicationContext());
				imgView.setScaleType(ImageView.ScaleType.FIT_XY);
				imgView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
				return imgView;
			}
		});
        
        // Both slides use 500 ms; the new image enters from the left while the old one leaves to
        // the right.
        Animation in=AnimationUtils.loadAnimation(this,
                android.R.anim.slide_in_left);
        in.setDuration(500);
        Animation out=AnimationUtils.loadAnimation(this,
                android.R.anim.slide_out_right);
        out.setDuration(500);
        imageSwitcher1.setInAnimation(in);
        imageSwitcher1.setOutAnimation(out);
        
        // There are three cases: two or more images start the repeating tick, exactly one is shown
        // at once with no tick, and zero leaves the switcher empty with currentIndex still at -1.
        if(imgCount>1) {
	        slideshowTick=new Runnable() {
				@Override
				public void run() {
					if(keepRunning==false)
						return;
					
					boolean abort=false;
					// With imgCount 3, successive ticks show indexes 0, 1 and 2. The fourth tick
					// makes the index 3, which is at least 3, so it either goes home or wraps to 0
					// when looping.
					currentIndex++;
					if(currentIndex>=imgCount) {
						if(keepLooping==false) {
							keepRunning=false;
							abort=true;
							// abort stops this tick from reading imageIds at the out-of-range
							// index 3 after it has started leaving for home.
							loadHome(false);
						}
						else {
							currentIndex=0;
						}
					}
					
					if(abort==false) {
						int currImgId=imageIds.get(currentIndex);
						imageSwitcher1.setImageResource(currImgId);
						// The tick reposts itself every 3000 ms for as long as keepRunning holds
						// and the index stays in range.
						imageSwitcher1.postDelayed(this,3000);
					}
				}
	        };
	        // The first post uses 1 ms, so image 0 appears almost at once instead of after a full
	        // interval.
	        imageSwitcher1.postDelayed(slideshowTick,1);
        }
        else if(imgCount>0) {
        	currentIndex=0;
        	int currImgId=imageIds.get(0);
			imageSwitcher1.setImageResource(currImgId);
        }
    }
    
    /**
     * backInduced is true only when called from backClicked. In that case this screen is not
     * pushed onto the back stack, so going back cannot return the user here in a loop.
     */
    public void loadHome(boolean backInduced) {
    	try {
    		keepRunning=false;
    		
    		if(!backInduced)
				pushBackPage();
    		Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", HomeActivity.class.getName());
			// CLEAR_TOP, together with the finish below, keeps only one copy of the target screen,
			// and this screen is never left underneath it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			ImageSwitcherActivity.this.finish();
    	}catch(Exception e) {
    		showAlert("Exception occurred on Post click - " + e.getMessage());
    	}
    }
    
    public void loadAlerts(boolean backInduced) {
    	try {
    		keepRunning=false;
    		if(!backInduced)
				pushBackPage();
    		Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", LoadingAlertsActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			ImageSwitcherActivity.this.finish();
    	}catch(Exception e) {
    		showAlert("Exception occurred on Alerts click - " + e.getMessage());
    	}
    }
    
    public void loadPost(boolean backInduced) {
    	try {
    		keepRunning=false;
    		if(!backInduced)
				pushBackPage();
    		((GlobalVars)getApplication()).setPostOperation(2);
    		Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", LoadingPostsActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			ImageSwitcherActivity.this.finish();
    	}catch(Exception e) {
    		showAlert("Exception occurred on Post click - " + e.getMessage());
    	}
    }
    
    /**
     * The msg argument is not displayed; the dialog always shows the g_err_msg resource. It cannot
     * be cancelled, and its OK button finishes this screen.
     */
    public void showAlert(String msg) {
    	keepRunning=false;
    	AlertDialog.Builder builder=new AlertDialog.Builder(appContext);
    	String msg2=getResources().getString(R.string.g_err_msg);
    	builder.setMessage(msg2).setCancelable(false)
		.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,	int id) {
				dialog.cancel();
				ImageSwitcherActivity.this.finish();
			}
	    });

		AlertDialog alert=builder.create();
		alert.show();
    }
    
    /**
     * Unlike showAlert, this shows the given text, and its OK button only dismisses the dialog, so
     * the screen stays open.
     */
    public void showAlert2(String msg) {
    	keepRunning=false;
    	AlertDialog.Builder builder=new AlertDialog.Builder(appContext);
		builder.setMessage(msg).setCancelable(false)
		.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,	int id) {
				dialog.cancel();
			}
	    });

		AlertDialog alert=builder.create();
		alert.show();
    }
    
    public void backClicked() {
    	keepRunning=false;
		// A null record means there is no earlier page, so the user is asked whether to leave.
		// "No" only sets keepRunning back to true.
		PrevPage pg=((GlobalVars)getApplication()).getBackPage();
		if(pg==null) {
			new AlertDialog.Builder(this)
        		.setTitle(R.string.bk_title)
        		.setMessage(R.string.bk_txt)
                .setPositiveButton(R.string.bk_yes, new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) {
						ImageSwitcherActivity.this.finish();  
					}
                    
				})
                .setNegativeButton(R.string.bk_no, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int which) {  
                		keepRunning=true;
                	}
                })
                
                .show();
		}
		else if(pg.pageName.trim().toLowerCase().equals("home"))
			loadHome(true);
		else if(pg.pageName.trim().toLowerCase().equals("about"))
			loadAbout(true);
		else if(pg.pageName.trim().toLowerCase().equals("contact"))
			loadContact(true);
		else if(pg.pageName.trim().toLowerCase().equals("policy"))
			loadPolicy(true);
		else if(pg.pageName.trim().toLowerCase().equals("alerts"))
			loadAlerts(true);
		else if(pg.pageName.trim().toLowerCase().equals("posts"))
			loadPost(true);
		else if(pg.pageName.trim().toLowerCase().equals("specific-post"))
			loadUpdates(pg.postId,true);
		else if(pg.pageName.trim().toLowerCase().equals("cart"))
			loadOrder(true);
		else if(pg.pageName.trim().toLowerCase().equals("past-orders"))
			loadPastOrders();
		else if(pg.pageName.trim().toLowerCase().equals("checkin"))
			loadCheckin(true);
		else if(pg.pageName.trim().toLowerCase().equals("loyalty"))
			loadLoyalty(true);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here so backClicked can run the app's own page history. Any
        // other key returns false, reporting it as not handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	keepRunning=false;
        	backClicked();
        	return true;
        }
        return false;
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// The menu is inflated only when appHasDb() is false; otherwise the menu button opens the
    	// page chosen by loadDashboard, and this menu stays empty.
    	if(!((GlobalVars)getApplication()).appHasDb())
    		getMenuInflater().inflate(R.layout.menu, menu);
		return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	if(!((GlobalVars)getApplication()).appHasDb()) {
    		// Each feature turned off in GlobalVars removes its menu item, so the menu lists only
    		// the screens that are enabled.
    		if(GlobalVars.noSecurity)
        		menu.removeItem(R.id.menuItemLogout);
        	if(GlobalVars.noAbout)
        		menu.removeItem(R.id.menuItemAboutUs);
        	if(GlobalVars.noContact)
        		menu.removeItem(R.id.menuItemContactUs);
        	if(GlobalVars.noPolicy)
        		menu.removeItem(R.id.menuItemPolicy);
        	boolean supsOrdering=((GlobalVars)getApplication()).getSupportsOrdering();
        	if(!supsOrdering)
        		menu.removeItem(R.id.menuItemReorder);
        	boolean smo=((GlobalVars)getApplication()).getSMO();
        	if(!smo)
        		menu.removeItem(R.id.menuItemChangeOutlet);
        	ArrayList<DynamicPage> dps=new ArrayList<DynamicPage>();
        	if(smo) {
	        	Outlet o=((GlobalVars)getApplication()).getSelectedOutlet();
	        	// With multiple outlets, dynamic pages come from the selected outlet; with none
	        	// selected yet, none are listed.
	        	if(o!=null)
	        		dps=((GlobalVars)getApplication()).getDpages(o.id);
        	}
        	else 
        		dps=((GlobalVars)getApplication()).getDpages();
        	// The first three dynamic pages take the three update slots in order, and unused slots
        	// are removed. With two pages, for example, slots 1 and 2 get their titles and slot 3
        	// is removed.
        	if(dps.size()>0) {
        		MenuItem mi=menu.findItem(R.id.menuItemUpdates1);
        		mi.setTitle(dps.get(0).title);
        		if(dps.size()>1) {
        			mi=menu.findItem(R.id.menuItemUpdates2);
            		mi.setTitle(dps.get(1).title);
            		if(dps.size()>2) {
            			mi=menu.findItem(R.id.menuItemUpdates3);
                		mi.setTitle(dps.get(2).title);
            		}
            		else
            			menu.removeItem(R.id.menuItemUpdates3);
        		}
        		else {
        			menu.removeItem(R.id.menuItemUpdates2);
        			menu.removeItem(R.id.menuItemUpdates3);
        		}
        	} // >0
        	else {
        		menu.removeItem(R.id.menuItemUpdates1);
        		menu.removeItem(R.id.menuItemUpdates2);
        		menu.removeItem(R.id.menuItemUpdates3);
        	}
    	} // !appHasDb
    	return true;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	keepRunning=false;
    	boolean smo=((GlobalVars)getApplication()).getSMO();
    	// The dynamic page list is rebuilt the same way as in onPrepareOptionsMenu, so slot N maps
    	// to the same page whose title it showed. The size checks stop a tap on a stale slot from
    	// indexing past the list.
    	ArrayList<DynamicPage> dps=new ArrayList<DynamicPage>();
    	if(smo) {
        	Outlet o=((GlobalVars)getApplication()).getSelectedOutlet();
        	if(o!=null)
        		dps=((GlobalVars)getApplication()).getDpages(o.id);
    	}
    	else 
    		dps=((GlobalVars)getApplication()).getDpages();
	    switch (item.getItemId())
	    {
	    	case R.id.menuItemReorder:
	    		loadPastOrders();
	    		break;  
		    case R.id.menuItemAboutUs:
		    	loadAbout(false);
		    	break;
		    case R.id.menuItemContactUs:
		    	loadContact(false);
		    	break;
		    case R.id.menuItemPolicy:
		    	loadPolicy(false);
		    	break;
		    case R.id.menuItemUpdates1:
		    	if(dps.size()>0)
		    		loadUpdates(dps.get(0).id,false);
		    	break;
		    case R.id.menuItemUpdates2:
		    	if(dps.size()>1)
		    		loadUpdates(dps.get(1).id,false);
		    	break;
		    case R.id.menuItemUpdates3:
		    	if(dps.size()>2)
		    		loadUpdates(dps.get(2).id,false);
		    	break;
		    case R.id.menuItemExit:
		    	ImageSwitcherActivity.this.finish();
		    	break;
		    case R.id.menuItemLogout:
		    	clearUserData();
		    	ImageSwitcherActivity.this.finish();
		    	break;
	    }
	    // Returns true for every item, including ids that match no case.
	    return true;
	  }
    
    public void loadAbout(boolean backInduced) {
    	try {
    		keepRunning=false;
    		if(!backInduced)
				pushBackPage();
    		Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", AboutUsActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			ImageSwitcherActivity.this.finish();
    	}catch(Exception e) {
    		showAlert("Exception occurred on About Us click - " + e.getMessage());
    	}
    }
    
    public void loadContact(boolean backInduced) {
    	try {
    		keepRunning=false;
    		if(!backInduced)
				pushBackPage();
    		Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", ContactUsActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			ImageSwitcherActivity.this.finish();
    	}catch(Exception e) {
    		showAlert("Exception occurred on Contact Us click - " + e.getMessage());
    	}
    }
    
    public void loadPolicy(boolean backInduced) {
    	try {
    		keepRunning=false;
    		if(!backInduced)
				pushBackPage();
    		Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", PolicyActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			ImageSwitcherActivity.this.finish();
    	}catch(Exception e) {
    		showAlert("Exception occurred on Policy click - " + e.getMessage());
    	}
    }
    
    public void clearUserData() {
		SQLiteDatabase gdDB=((GlobalVars)getApplication()).getGdDB();
    	String usrTable=((GlobalVars)getApplication()).getUsrTableName();
    	int aid=((GlobalVars)getApplication()).APP_ID;
		// Deletes the stored user rows for this app's id, closes the database and then clears the
		// user in GlobalVars, which logs the user out.
		gdDB.execSQL("DELETE FROM  " + usrTable + " WHERE appId = " + aid + ";");
		((GlobalVars)getApplication()).closeGdDB();
		User usr=null;
    	((GlobalVars)getApplication()).setUser(usr);
	}
    
    public void updateCartIcon() {
    	GlobalVars gv=((GlobalVars)getApplication());
    	// Shows the plain order icon when the cart is empty and the heavy cart icon otherwise.
    	if(Utility.cartEmpty(gv))
    		btnOrder.setImageResource(R.drawable.theme3_order_selector_alt);
    	else
    		btnOrder.setImageResource(R.drawable.cart_heavy_selector_alt);
    }
    
    public void loadOrder(boolean backInduced) {
    	try {
    		keepRunning=false;
    		if(!backInduced)
				pushBackPage();
    		Intent intent = new Intent(Intent.ACTION_VIEW);
    		((GlobalVars)getApplication()).setOrderOperation(0);
			intent.setClassName("pkg.gappdroid9017", LoadingOrdersActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			ImageSwitcherActivity.this.finish();
    	}catch(Exception e) {
    		showAlert("Exception occurred on Order click - " + e.getMessage());
    	}
    }
    
    /**
     * This variant never pushes a back entry; backClicked uses it for a "past-orders" record.
     */
    public void loadPastOrders() {
    	try {
    		keepRunning=false;
    		Intent intent = new Intent(Intent.ACTION_VIEW);
    		((GlobalVars)getApplication()).setOrderOperation(2);
			intent.setClassName("pkg.gappdroid9017", LoadingOrdersActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			ImageSwitcherActivity.this.finish();
    	}catch(Exception e) {
    		showAlert("Exception occurred on Past Orders click - " + e.getMessage());
    	}
    }
    
    public void loadUpdates(int pid, boolean backInduced) {
    	try {
    		keepRunning=false;
    		if(!backInduced)
				pushBackPage();
    		((GlobalVars)getApplication()).setPostOperation(1);
    		((GlobalVars)getApplication()).setSpecificPostId(pid);
    		Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", LoadingPostsActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			ImageSwitcherActivity.this.finish();
    	}catch(Exception e) {
    		showAlert("Exception occurred in loadUpdates() - " + e.getMessage());
    	}
    }
    
    public void pushBackPage() {
    	// The entry names this screen "image-switcher" with post id -1, since no specific post
    	// belongs to it.
    	PrevPage pg=new PrevPage("image-switcher",-1);
    	((GlobalVars)getApplication()).pushBackPage(pg);
	}
    
    public void btnMenuClicked() {
    	// With appHasDb() true, the menu button opens the configured page; otherwise it opens the
    	// options menu built above.
    	if(((GlobalVars)getApplication()).appHasDb()) 
    		loadDashboard();
	    else
	    	openOptionsMenu();
    }
    
    public void loadDashboard() {
    	keepRunning=false;
    	String dbPage=((GlobalVars)getApplication()).getDbPage();
    	// dbPage is compared exactly, with no trim or lowercasing as in backClicked. A value
    	// matching none of the four names only stops the slideshow.
    	if(dbPage.equals("home"))
    		loadHome(false);
    	else if(dbPage.equals("about"))
    		loadAbout(false);
    	else if(dbPage.equals("contact"))
    		loadContact(false);
    	else if(dbPage.equals("policy"))
    		loadPolicy(false);
    }
    
    public void noNetwork() {
    	Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName("pkg.gappdroid9017", NoNetworkActivity.class.getName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		// Finishing stops this screen from staying under the no-network screen.
		ImageSwitcherActivity.this.finish();
    }
    
    public void setupImgSwitcherImages() {
    	ArrayList<ImageSwitcherImage> isImages=((GlobalVars)getApplication()).getImageSwitcherImages();
    	// imgCount comes from the list size, and imageIds is cleared first so running this again
    	// replaces the ids instead of appending to them.
    	imgCount=isImages.size();
    	imageIds.clear();
    	for(int i=0;i<imgCount;i++) {
    		ImageSwitcherImage currImage=isImages.get(i);
    		String nm=currImage.name;
    		int id=getResources().getIdentifier(nm, "drawable", "pkg.gappdroid9017");
    		imageIds.add(id);
    	}
    }
    
    public void imageSwitcherClicked() {
    	// The tapped record is looked up by currentIndex in the GlobalVars list, which lines up
    	// with imageIds. The target name is lowercased before matching, and a name matching no
    	// branch does nothing.
    	if(imgCount>0) {
    		ArrayList<ImageSwitcherImage> isImages=((GlobalVars)getApplication()).getImageSwitcherImages();
    		ImageSwitcherImage currImg=isImages.get(currentIndex);
    		String pointsTo=currImg.pointsTo.toLowerCase();
    		if(pointsTo.equals("url")) {
    			try {
    				// A "url" target opens pointsToStr with ACTION_VIEW and does not finish this
    				// screen, so returning comes back here with the slideshow stopped.
    				Uri uri=Uri.parse((currImg.pointsToStr));
    				Intent intent=new Intent(Intent.ACTION_VIEW, uri); 
    				startActivity(intent);
    			}catch(Exception e) {
    				showAlert("Exception occurred on image click - " + e.getMessage());
    			}
    		}
    		else if(pointsTo.equals("home")) {
    			loadHome(false);
    		}
    		else if(pointsTo.equals("alerts")) {
    			loadAlerts(false);
    		}
    		else if(pointsTo.equals("cart")) {
    			loadOrder(false);
    		}
    		else if(pointsTo.equals("about")) {
    			loadAbout(false);
    		}
    		else if(pointsTo.equals("contact")) {
    			loadContact(false);
    		}
    		else if(pointsTo.equals("policy")) {
    			loadPolicy(false);
    		}
    		else if(pointsTo.equals("post-listing")) {
    			loadPost(false);
    		}
    		else if(pointsTo.equals("specific-post")) {
    			loadUpdates(currImg.postId,false);
    		}
    		else if(pointsTo.equals("post-search")) {
    			// For a search target, pointsToStr holds the keyword rather than a URL.
    			loadPostsByKeyword(currImg.pointsToStr,false);
    		}
    		else if(pointsTo.equals("past-orders")) {
    			loadPastOrders(false);
    		}
    	}
    }
    
    /**
     * Unlike the no-argument variant, this one pushes a back entry unless it is called from back
     * navigation. It does not clear keepRunning itself; the tap handler already has.
     */
    public void loadPastOrders(boolean backInduced) {
    	try {
    		if(!backInduced)
				pushBackPage();
    		Intent intent = new Intent(Intent.ACTION_VIEW);
    		((GlobalVars)getApplication()).setOrderOperation(2);
			intent.setClassName("pkg.gappdroid9017", LoadingOrdersActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			ImageSwitcherActivity.this.finish();
    	}catch(Exception e) {
    		showAlert("Exception occurred on Past Orders click - " + e.getMessage());
    	}
    }
    
    public void loadPostsByKeyword(String keyword, boolean backInduced) {
    	try {
    		if(!backInduced)
				pushBackPage();
    		((GlobalVars)getApplication()).setPostOperation(3);
    		((GlobalVars)getApplication()).setPostKeyword(keyword);
    		Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", LoadingPostsActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			ImageSwitcherActivity.this.finish();
    	}catch(Exception e) {
    		showAlert("Exception occurred on Post Search - " + e.getMessage());
    	}
    }
    
    public void loadCheckin(boolean backInduced) {
    	try {
    		if(!backInduced)
    			pushBackPage();
    		Intent intent=new Intent(Intent.ACTION_VIEW);
    		intent.setClassName("pkg.gappdroid9017", CheckinActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			ImageSwitcherActivity.this.finish();
    	}catch(Exception e) {
    		showAlert("Exception occurred on Checkin - " + e.getMessage());
    	}
    }
    
    public void loadLoyalty(boolean backInduced) {
    	try {
    		if(!backInduced)
				pushBackPage();
    		Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", LoadingLoyaltyActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			ImageSwitcherActivity.this.finish();
    	}catch(Exception e) {
    		showAlert("Exception occurred on Loyalty click - " + e.getMessage());
    	}
    }
}
