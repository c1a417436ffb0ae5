/*
 * Shows one post taken from the current post stored in GlobalVars. It builds the post's content,
 * comments and rating widgets at runtime, then loads each embedded image in turn on a background
 * task. Comments, ratings, inquiry forms and GCM registration are sent to the server as
 * form-encoded POSTs from AsyncTask workers. Each task's onPostExecute then reads the shared
 * outStatus and outMsg fields that the worker code left behind. Ordering puts items into the
 * GlobalVars cart, either directly or through a toppings, extras and quantity dialog chain for
 * variable pricing. Most navigation pushes this post as a back page, sets an operation code in
 * GlobalVars, starts the target activity with NEW_TASK and CLEAR_TOP, and finishes.
 */
package pkg.gappdroid9017;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.youtube.player.YouTubeStandalonePlayer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Activity for a single post. It holds the view references bound in getUIandInitialize, the state
 * of the ordering dialogs, and the status fields that the async tasks share.
 */
public class PostActivity extends Activity {
	/**
	 * Request code given to startActivityForResult when a video button in addPC launches the
	 * standalone player.
	 */
	private static final int REQ_START_STANDALONE_PLAYER = 1;
/**
 * The activity itself, kept in a field so that anonymous listeners and async callbacks can use it
 * as a Context, or cast it to Activity for the player intents.
 */
final Context appContext = this;
    ImageView loading_img;
	LinearLayout llNoPosts, llPostContent, llUserComments, llUserCommentsContent, llThumbsRatingCounts, llRatingThumbs, llVPP;
	RelativeLayout llRatingRedGreen, llRedGreenRatingCounts;
	TextView tvNoComments, tvPostHeader, tvPostUpdateDate, tvSomeText, tvVPPText, tv_newheader;
	View lineSep_ttl, lineSep_comments;
	
	ImageButton btnPost, btnMenu, btnOrder, btnCancelSearch, btnPrevPost, btnNextPost;
	Button btnGm, btnForm, btnOutlet;
	
	Button btnThumbsUpRatingsCount, btnThumbsDownRatingsCount, btnRatingThumbsUp, btnRatingThumbsDown;
	Button btnGreenRatingsCount, btnRedRatingsCount, btnRatingGreen, btnRatingRed;
	
	Button btn_add_comment1, btn_add_comment2, btnVPP1, btnVPP2, btnVPP3, btnVPP4;
	
	/**
	 * The four dialog fields are static and are replaced on each show call. The buttons wired
	 * inside each show method, and the async task that finishes the submit, dismiss the dialog
	 * through these fields.
	 */
	public static AlertDialog customerInquiryDialog = null;
	public static AlertDialog commentDialog = null;
	public static AlertDialog ratListDialog = null;
	public static AlertDialog ratingDialog = null;
	ImageView gd_overlay;
	/**
	 * Slide-in animation for new_header. It is loaded only when posts exist, and swipeDown starts
	 * it.
	 */
	Animation sit;
	/**
	 * Slide-out animation for new_header. swipeUp starts it, and its end listener hides the
	 * header.
	 */
	Animation sot;

	GmScrollView main_section;
	LinearLayout new_header;
	
	/**
	 * Replaced by contactServerUff when the server answers with success. Until then it is the
	 * default-constructed object.
	 */
	Uff uff = new Uff();
	/**
	 * Sent as "formFor" by getUff and as "from" by sendCustInquiry.
	 */
	String formFor = "post";
	
	/**
	 * Bitmap that contactServer decoded from the last image response, or null after a failure.
	 * updateImageView reads it on the UI thread.
	 */
	public Bitmap pstImg;
	
	/**
	 * String form of the current post id, set in getUIandInitialize. getUff and sendCustInquiry
	 * send it as "pid".
	 */
	String pid = "0";
	String postTitle = "";
	
	/**
	 * Index of the variable pricing button that was clicked last. It stays -1 until vppClicked
	 * runs, and updateToppings, displayExtra and newOrderVPP refuse to work while it is negative.
	 */
	int currentVppIdx = -1;
	/**
	 * Toppings and extras chosen in the multi-choice dialogs. vppClicked empties both lists, and
	 * the updateSelected methods keep at most one entry per id.
	 */
	ArrayList<Topping> selectedToppings = new ArrayList<Topping>();
	ArrayList<Extra> selectedExtras = new ArrayList<Extra>();
	
	/**
	 * outMsg collects error text from every helper. outStatus is set to 1 or -1 by the network
	 * helpers. Both are shared by all tasks, so each onPostExecute sees whatever value the last
	 * helper to run wrote.
	 */
	public String outMsg = "";
	public int outStatus = -1;
	/**
	 * Set to false only when performGCMRegistration asks GCMRegistrar for a new registration.
	 */
	public boolean notGettingNewGCM = true;

	private GestureDetector gestureDetector;
	/**
	 * Ids of the next and previous posts. Each stays -1 unless the post supplies an id above 0,
	 * and onFling navigates only when the id is above 0.
	 */
	public int npid = -1, ppid = -1;
	
	/**
	 * Queue of image placeholders. addPC appends to it while the post is rendered, and
	 * updateImageView removes the head once that image has been handled.
	 */
	public ArrayList<DynamicImg> pstImages = new ArrayList<DynamicImg>();
	
	/**
	 * selectedItemIndex is the checked row of the outlet dialog. selectedQtyIndex is the
	 * zero-based quantity row, so row 0 means quantity 1.
	 */
	int selectedItemIndex = 0, selectedQtyIndex = 0;
	AlertDialog outletDialog;
	/**
	 * Decides what the quantity dialog's Done button does: newOrderVPP when true, qtySelected when
	 * false.
	 */
	boolean postHasVpp = false;
	
	/**
	 * swipeEnabled is turned off for static-page posts so that flings do nothing. swipeInProgress
	 * stops a second header animation from starting before the running one ends.
	 */
	boolean swipeEnabled = true;
	boolean swipeInProgress = false;
	
    /**
     * Binds and renders the post when the network is up. It then either shows the variable pricing
     * buttons or starts the form-settings fetch, runs GCM registration, starts loading images and
     * sets the cart icon.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Applies the fade animations to the transition into this activity.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        
        setContentView(R.layout.post);

        // When there is no network, no views are bound and noNetwork replaces this activity
        // straight away.
        if (Utility.networkUp(appContext)) {
        	getUIandInitialize();
        	// The detector receives every touch on the scroll area. Its GestureListener turns
        	// horizontal flings into next or previous post navigation.
        	gestureDetector = new GestureDetector(this, new GestureListener());
        	main_section.setOnTouchListener(new View.OnTouchListener() {
    			public boolean onTouch(View v, MotionEvent event) {
    				// When the detector does not handle a touch it returns false, so the scroll
    				// view still gets the event and scrolls.
    				return gestureDetector.onTouchEvent(event);
    			}
    		}); 

        	// The post is dereferenced here without a null check, so a current post must be set in
        	// GlobalVars before this activity starts.
        	Post pst = ((GlobalVars) getApplication()).getCurrentPost();
        	// A static-page post gets no form fetch and no swipe navigation. The loading image is
        	// simply hidden.
        	if (pst.belongsToStaticPage) {
        		loading_img.setVisibility(LinearLayout.GONE);
        		swipeEnabled = false;
        	}
        	else {
        		swipeEnabled = true;
        		
        		// With variable pricing the loading image is hidden and callAsyncTask is not
        		// called, so the form button keeps its layout visibility.
        		if (pst.hasVariablePricing) {
        			loading_img.setVisibility(LinearLayout.GONE);
        			llVPP.setVisibility(LinearLayout.VISIBLE);
        			tvVPPText.setText(pst.variablePricingText);
        			tvVPPText.setVisibility(TextView.VISIBLE);
        			
        			// There are only four buttons, so any pricing entries past index 3 fall
        			// through the switch and get no button.
        			for (int i=0; i<pst.getVPPs().size(); i++) {
        				VariablePostPricing vpp = pst.getVPPs().get(i);
        				String nm = Utility.unescapeSpecialChars(vpp.name);
        				
        				// Each case passes its own literal index, because an anonymous listener
        				// cannot capture the changing loop variable i.
        				switch(i) {
        					case 0:
        						btnVPP1.setText(Html.fromHtml("<b>" + nm + "</b>"));
        						btnVPP1.setVisibility(Button.VISIBLE);
        						btnVPP1.setOnClickListener(new View.OnClickListener() {
        							public void onClick(View v) {
        								vppClicked(0);
        							}
        						});
        						break;
        					case 1:
        						btnVPP2.setText(Html.fromHtml("<b>" + nm + "</b>"));
        						btnVPP2.setVisibility(Button.VISIBLE);
        						btnVPP2.setOnClickListener(new View.OnClickListener() {
        							public void onClick(View v) {
        								vppClicked(1);
        							}
        						});
        						break;
        					case 2:
        						btnVPP3.setText(Html.fromHtml("<b>" + nm + "</b>"));
        						btnVPP3.setVisibility(Button.VISIBLE);
        						btnVPP3.setOnClickListener(new View.OnClickListener() {
        							public void onClick(View v) {
        								vppClicked(2);
        							}
        						});
        						break;
        					case 3:
        						btnVPP4.setText(Html.fromHtml("<b>" + nm + "</b>"));
        						btnVPP4.setVisibility(Button.VISIBLE);
        						btnVPP4.setOnClickListener(new View.OnClickListener() {
        							public void onClick(View v) {
        								vppClicked(3);
        							}
        						});
        						break;
        				}
        			}
        		}
        		else {
        			// Fetches the form settings for this post. If they arrive with supportsForm
        			// set, uffLoadSuccessful shows the form button.
        			callAsyncTask();
        		}
        	}
        	
        	// Runs on every creation. It returns quickly once the user's id is recorded as already
        	// sent to the server.
        	performGCMRegistration();
        	
        	// addPC filled pstImages during getUIandInitialize. This first task loads only the
        	// head of the queue, and updateImageView starts the task for the next image.
        	if (pstImages.size() > 0) {
        		GetPostImageAsyncTask task = new GetPostImageAsyncTask();
                task.execute(new String[] {Integer.toString(pst.id)});
        	}
        	
        	// Shows the cart button in place of the post button when the cart has items.
        	updateCartIcon();
        }
        else {
        	noNetwork();
        }
    }

    /**
     * Binds every view, wires the header and navigation listeners and renders the current post. As
     * a side effect it fills pstImages and sets pid, npid and ppid, so it must run after
     * setContentView and before any image loading.
     */
    public void getUIandInitialize() {
    	btnPost = (ImageButton) findViewById(R.id.btnPost);
        btnMenu = (ImageButton) findViewById(R.id.btnMenu);
        btnOrder = (ImageButton) findViewById(R.id.btnOrder);
        btnCancelSearch = (ImageButton) findViewById(R.id.btnCancelSearch);
        btnPrevPost = (ImageButton) findViewById(R.id.btnPrevPost);
        btnNextPost = (ImageButton) findViewById(R.id.btnNextPost);
        
        btnGm = (Button) findViewById(R.id.btnGm);
        btnForm = (Button) findViewById(R.id.btnForm);
        
    	tvPostUpdateDate = (TextView) findViewById(R.id.tvPostUpdateDate);
    	tvPostHeader = (TextView) findViewById(R.id.tvPostHeader);
    	tv_newheader = (TextView) findViewById(R.id.tv_newheader);
    	tvSomeText = (TextView) findViewById(R.id.tvSomeText);
    	btnOutlet = (Button) findViewById(R.id.btnOutlet);
    	
    	tvNoComments = (TextView) findViewById(R.id.tvNoComments);
    	tvVPPText = (TextView) findViewById(R.id.tvVPPText);
    	
    	lineSep_ttl = findViewById(R.id.lineSep_ttl);
    	lineSep_comments = findViewById(R.id.lineSep_comments);
    	
    	loading_img = (ImageView) findViewById(R.id.loading_img);
    	
    	llNoPosts = (LinearLayout) findViewById(R.id.llNoPosts);
    	
    	llPostContent = (LinearLayout) findViewById(R.id.llPostContent);
    	llUserComments = (LinearLayout) findViewById(R.id.llUserComments);
    	llUserCommentsContent = (LinearLayout) findViewById(R.id.llUserCommentsContent);
    	llThumbsRatingCounts = (LinearLayout) findViewById(R.id.llThumbsRatingCounts);
    	llRatingThumbs = (LinearLayout) findViewById(R.id.llRatingThumbs);
    	llRedGreenRatingCounts = (RelativeLayout) findViewById(R.id.llRedGreenRatingCounts);
    	llRatingRedGreen = (RelativeLayout) findViewById(R.id.llRatingRedGreen);
    	llVPP = (LinearLayout) findViewById(R.id.llVPP);
    	
    	main_section = (GmScrollView) findViewById(R.id.main_section);
    	new_header = (LinearLayout) findViewById(R.id.new_header);
    	btn_add_comment1 = (Button) findViewById(R.id.btn_add_comment1);
    	btn_add_comment2 = (Button) findViewById(R.id.btn_add_comment2);
    	
    	btnThumbsUpRatingsCount = (Button) findViewById(R.id.btnThumbsUpRatingsCount);
    	btnThumbsDownRatingsCount = (Button) findViewById(R.id.btnThumbsDownRatingsCount);
    	
    	btnRatingThumbsUp = (Button) findViewById(R.id.btnRatingThumbsUp);
    	btnRatingThumbsDown = (Button) findViewById(R.id.btnRatingThumbsDown);
    	
    	btnGreenRatingsCount = (Button) findViewById(R.id.btnGreenRatingsCount);
    	btnRedRatingsCount = (Button) findViewById(R.id.btnRedRatingsCount);
    	
    	btnRatingGreen = (Button) findViewById(R.id.btnRatingGreen);
    	btnRatingRed = (Button) findViewById(R.id.btnRatingRed);
    	
    	btnVPP1 = (Button) findViewById(R.id.btnVPP1);
    	btnVPP2 = (Button) findViewById(R.id.btnVPP2);
    	btnVPP3 = (Button) findViewById(R.id.btnVPP3);
    	btnVPP4 = (Button) findViewById(R.id.btnVPP4);
    	

    	
    	// The menu button opens either the dashboard or the options menu, depending on appHasDb.
    	btnMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				btnMenuClicked();
			}
		});
    	
    	btnPost.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
            	loadPost(false);
            }
        });
        
    	btnOrder.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
            	loadOrder(false);
            }
        });
    	
    	// The previous arrow and the next arrow call loadSpecificPost with 2 and 1, which select
    	// ppid and npid.
    	btnPrevPost.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			loadSpecificPost(2, false);
            }
        });
    	
    	btnNextPost.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
            	loadSpecificPost(1, false);
            }
        });
    	
        btnGm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Opens the fixed site address in whatever app handles ACTION_VIEW for web links.
            	Uri uri = Uri.parse("http://www.vendor.example");
            	Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        		startActivity(intent);
            }
        });
        
        btnForm.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			formButtonClicked();
    		}
    	});
        
        btn_add_comment1.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
		    	showUserCommentDialog();
		     }
		});
        
        btn_add_comment2.setOnClickListener(new View.OnClickListener() {
   		     public void onClick(View v) {
   		    	 showUserCommentDialog();
   		     }
   		});
        
    	// Operation 4 is treated as a search origin. The header shows the keyword in quotes, gets
    	// the normal header style and loses the back-to-listing link, and the cancel-search button
    	// appears.
    	int postop = ((GlobalVars) getApplication()).getPostOperation();
    	String keyword = ((GlobalVars) getApplication()).getPostKeyword();
        String section_txt = "Back to " + getResources().getString(R.string.posts_icon_txt);
    	boolean backToPostListing = true;
    	if (postop == 4) {		// this post came from a search result
        	backToPostListing = false;
        	String sectxt = "\"" + keyword + "\"";
        	section_txt = sectxt;
        	tv_newheader.setTextAppearance(getApplicationContext(), R.style.normalHeaderText);
        	btnCancelSearch.setVisibility(LinearLayout.VISIBLE);
    	}
        
        // On an SMO profile with a selected outlet, the outlet button shows that outlet's name.
        // The click listener below is attached in every case, but the button is only visible in
        // this case.
        if (((GlobalVars) getApplication()).getSMO()) {		// if it's an smo profile
        	Outlet o = ((GlobalVars) getApplication()).getSelectedOutlet();
        	if (o != null) {
        		btnOutlet.setText(o.name);
            	btnOutlet.setVisibility(Button.VISIBLE);
        	}
        }
        
        btnOutlet.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			displayOutletSelectDialog();
    		}
    	});
        
        // For a static-page post the header shows the post body instead of the section name, and
        // the outlet button is hidden.
        Post pst = ((GlobalVars) getApplication()).getCurrentPost();    	
    	if (pst != null) {
    		if (pst.belongsToStaticPage) {
    			backToPostListing = false;
    			section_txt = pst.body;
    			btnOutlet.setVisibility(Button.GONE);
    		}
    	}
    	
    	tv_newheader.setText(section_txt);
    	
    	// Only in the plain listing case does the header become clickable. A click reloads the
    	// listing with operation 2.
    	if (backToPostListing)  {
    		tv_newheader.setBackgroundResource(R.drawable.btn_dialog_selector);
        	tv_newheader.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	loadPost(2, false);
                }
            });
    	}
    	
    	// Cancelling a search also returns to the listing with operation 2. loadPost(2, ...) sets
    	// operation 2 directly, so operation 4 does not carry over.
    	btnCancelSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	loadPost(2, false);
            }
        });

    	// Without ordering support the cart button is hidden. updateCartIcon in onCreate can still
    	// make it visible later when the cart is not empty.
    	if (!((GlobalVars) getApplication()).getSupportsOrdering()) {
    		btnOrder.setVisibility(ImageButton.GONE);
    	}
    	
    	boolean noGappDroidLogo = GlobalVars.noGappDroidLogo;
    	
    	// With no active posts, only the empty-state layout is shown. Everything in the else
    	// branch is skipped, including the animations and the scroll listener.
    	boolean noPosts = GlobalVars.noActivePosts;
    	if (noPosts) {	// No posts available
    		main_section.setVisibility(GmScrollView.GONE);
    		llNoPosts.setVisibility(LinearLayout.VISIBLE);
    	}
    	else {
    		main_section.setVisibility(GmScrollView.VISIBLE);
    		llNoPosts.setVisibility(LinearLayout.GONE);
    		
    		// Show the post
        	pid = Integer.toString(pst.id);
        	postTitle = pst.title;
        	// The update date is shown as day, abbreviated month name and four-digit year,
        	// separated by dashes.
        	SimpleDateFormat dateformat = new SimpleDateFormat("dd-MMM-yyyy");
        	StringBuilder updDt = new StringBuilder(dateformat.format(pst.updateDate));
        	// The boxed zero is compared with the current post operation, so " (Latest)" is added
        	// only when that operation is 0.
        	Integer lp = new Integer(0);
        	if (lp.equals(((GlobalVars) getApplication()).getPostOperation())) {
            	updDt.append(" (Latest)");
        	} 
        	tvPostUpdateDate.setText(updDt);
        	tvPostHeader.setText(Html.fromHtml(Utility.unescapeSpecialChars(pst.title)));
        	tvPostHeader.setMovementMethod(LinkMovementMethod.getInstance());
        	// A title that is empty after trimming hides both the title view and the line under
        	// it.
        	if ((pst.title.trim()).length() < 1) {
        		tvPostHeader.setVisibility(TextView.GONE);
        		lineSep_ttl.setVisibility(View.GONE);
        	}
        	
        	// An arrow and its stored id appear only for neighbour ids above 0. These ids are also
        	// the ones that onFling checks.
        	if (pst.prevPostId > 0) {
    	    	btnPrevPost.setVisibility(ImageButton.VISIBLE);
    	    	ppid = pst.prevPostId;
        	}
        	
        	if (pst.nextPostId > 0) {
    	    	btnNextPost.setVisibility(ImageButton.VISIBLE);
    	    	npid = pst.nextPostId;
        	}
        	
        	// This check runs after the neighbour checks, so static-page posts never show the
        	// arrows even when neighbour ids exist.
        	if (pst.belongsToStaticPage) {	// these buttons should not appear if the post belongs to a static page
        		btnPrevPost.setVisibility(ImageButton.GONE);
    	    	btnNextPost.setVisibility(ImageButton.GONE);
        	}

        	// Append content - Start
            ArrayList<PostContent> pcs = pst.getPostContent();
            // Each content block is turned into a view by addPC, in list order. Image blocks also
            // add an entry to pstImages.
            if (pcs.size() > 0) {
                for (int i=0; i<pcs.size(); i++) {
                	addPC(pcs.get(i));
                }
            }
            // Append content - End
            
            if (pst.commentsEnabled) {
            	llUserComments.setVisibility(LinearLayout.VISIBLE);
            	
        		ArrayList<UserComment> ucs = pst.getUserComments();
                if (ucs.size() > 0) {
                	// The second add-comment button appears only with more than four comments. For
                	// example, 5 comments show both buttons and 4 comments show only the first.
                	if (ucs.size() > 4) {
                		btn_add_comment2.setVisibility(Button.VISIBLE);
                	}
                	else {
                		btn_add_comment2.setVisibility(Button.GONE);
                	}
                	
                	for (int i=0; i<ucs.size(); i++) {
                    	// For each comment this builds a card: a header row with the alias on the
                    	// left and the time on the right, and the comment text below it. All
                    	// margins are zero except a 10 px gap under each card.
                    	LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    	lparams.setMargins(0, 0, 0, 0);	// left, top, right, bottom
                    	
                		LinearLayout.LayoutParams lparams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    	lparams2.setMargins(0, 0, 0, 10);	// left, top, right, bottom
                    	
                		LinearLayout llcomm = new LinearLayout(this);
                		llcomm.setLayoutParams(lparams2);
                		llcomm.setBackgroundResource(R.drawable.comment_bg);
                		llcomm.setOrientation(LinearLayout.VERTICAL);
                		
                		RelativeLayout rl = new RelativeLayout(this);
                		rl.setLayoutParams(lparams);
                		rl.setBackgroundColor(getResources().getColor(R.color.alt_bg));
                		
                		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                		rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                		TextView tvAlias = new TextView(this);
                		tvAlias.setLayoutParams(rlp);
                		String aliasTxt = Utility.unescapeSpecialChars(ucs.get(i).alias);
                		tvAlias.setText(aliasTxt);
                		tvAlias.setTextColor(getResources().getColor(R.color.red));
                		tvAlias.setBackgroundColor(getResources().getColor(R.color.alt_bg));
                		tvAlias.setTextSize(13);
                		tvAlias.setPadding(10, 10, 0, 0);
                		rl.addView(tvAlias);
                		
                		RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                		rlp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                		TextView tvTime = new TextView(this);
                		tvTime.setLayoutParams(rlp2);
                		// Utility.formatToYesterdayOrToday turns the comment's update date into
                		// the text of the time label.
                		tvTime.setText(Utility.formatToYesterdayOrToday(ucs.get(i).updateDate));
                		tvTime.setTextColor(getResources().getColor(R.color.grey));
                		tvTime.setBackgroundColor(getResources().getColor(R.color.alt_bg));
                		tvTime.setTextSize(13);
                		tvTime.setPadding(0, 10, 10, 0);
                		rl.addView(tvTime);
                		
                		llcomm.addView(rl);
                		
                		TextView tvComm = new TextView(this);
                		tvComm.setLayoutParams(lparams);
                		tvComm.setText(Utility.unescapeSpecialChars(ucs.get(i).comment));
                		tvComm.setTextColor(getResources().getColor(R.color.comment_txt));
                		tvComm.setBackgroundColor(getResources().getColor(R.color.alt_bg));
                		tvComm.setTextSize(13);
                		tvComm.setPadding(10, 10, 10, 10);
                		llcomm.addView(tvComm);
                		
                		llUserCommentsContent.addView(llcomm);
                	}
                	// Comments exist, so the list is shown and the "no comments" text is hidden.
                	// The else branch does the opposite.
                	llUserCommentsContent.setVisibility(LinearLayout.VISIBLE);
                	tvNoComments.setVisibility(TextView.GONE);
                }
                else {
                	llUserCommentsContent.setVisibility(LinearLayout.GONE);
                	tvNoComments.setVisibility(TextView.VISIBLE);
                }
            }
            else {
            	// With comments disabled, only the separator line is hidden here. llUserComments
            	// keeps its layout visibility.
            	lineSep_comments.setVisibility(TextView.GONE);
            }
            
            if (pst.ratingsEnabled) {
            	// Counts are shown underlined, like links. For example, a count of 3 with the text
            	// "Likes" becomes "<u>3 Likes</u>".
            	String posCntTxt = "<u>" + Integer.toString(pst.positiveRatingCount) + " " + pst.positiveRatingText + "</u>";
            	String negCntTxt = "<u>" + Integer.toString(pst.negativeRatingCount) + " " + pst.negativeRatingText + "</u>";
            	
            	// Rating type 2 uses the red/green layout and every other value uses the thumbs
            	// layout. Both wire count buttons to the voter list dialog and rating buttons to
            	// the rating dialog.
            	switch(pst.ratingType) {
    	    		case 2:
    	    			btnRatingGreen.setText(pst.positiveRatingText);
    	    			btnRatingRed.setText(pst.negativeRatingText);
    	    			btnGreenRatingsCount.setText(Html.fromHtml(posCntTxt));
    	    			btnRedRatingsCount.setText(Html.fromHtml(negCntTxt));
    	    			llRedGreenRatingCounts.setVisibility(LinearLayout.VISIBLE);
    	    			llRatingRedGreen.setVisibility(LinearLayout.VISIBLE);
    	    			
    	    			btnGreenRatingsCount.setOnClickListener(new View.OnClickListener() {
    						public void onClick(View v) {
    						    showRatingListDialog(true);
    					    }
    					});
    			    	btnRedRatingsCount.setOnClickListener(new View.OnClickListener() {
    						public void onClick(View v) {
    						    showRatingListDialog(false);
    					    }
    					});
    			    	
    			    	btnRatingGreen.setOnClickListener(new View.OnClickListener() {
    						public void onClick(View v) {
    						    showRatingDialog(true);
    					    }
    					});
    			    	btnRatingRed.setOnClickListener(new View.OnClickListener() {
    						public void onClick(View v) {
    						    showRatingDialog(false);
    					    }
    					});
    	    			break;
    	    		default:
    	    			btnRatingThumbsUp.setText(pst.positiveRatingText);
    	    			btnRatingThumbsDown.setText(pst.negativeRatingText);
    	    			btnThumbsUpRatingsCount.setText(Html.fromHtml(posCntTxt));
    	    	    	btnThumbsDownRatingsCount.setText(Html.fromHtml(negCntTxt));
    	    			llThumbsRatingCounts.setVisibility(LinearLayout.VISIBLE);
    	    			llRatingThumbs.setVisibility(LinearLayout.VISIBLE);
    	    			
    	    			btnThumbsUpRatingsCount.setOnClickListener(new View.OnClickListener() {
    						public void onClick(View v) {
    						    showRatingListDialog(true);
    					    }
    					});
    			    	btnThumbsDownRatingsCount.setOnClickListener(new View.OnClickListener() {
    						public void onClick(View v) {
    						    showRatingListDialog(false);
    					    }
    					});
    			    	
    			    	btnRatingThumbsUp.setOnClickListener(new View.OnClickListener() {
    						public void onClick(View v) {
    						    showRatingDialog(true);
    					    }
    					});
    			    	btnRatingThumbsDown.setOnClickListener(new View.OnClickListener() {
    						public void onClick(View v) {
    						    showRatingDialog(false);
    					    }
    					});
    	    			break;
    	    	}
            }
            
            // When the slide-in ends, the header is set visible and the swipe lock is released.
            sit = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_top);
            sit.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {}
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationEnd(Animation animation) {
                	new_header.setVisibility(LinearLayout.VISIBLE);
                	swipeInProgress = false;
                }
            });
            
            // When the slide-out ends, the header is hidden and the swipe lock is released.
            // swipeUp leaves the header visible while this animation plays.
            sot = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_top);
            sot.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {}
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationEnd(Animation animation) {
                	new_header.setVisibility(LinearLayout.GONE);
                	swipeInProgress = false;
                }
            });
            
            // The header reacts only when Utility.hideHeader accepts the content height. For
            // example, t=120 and oldt=110 give deltaY 10, which is more than 5, so swipeUp runs.
            // t=100 and oldt=110 give 10 the other way, so swipeDown runs. Moves of 5 px or less
            // do nothing.
            main_section.setOnScrollViewListener(new GmScrollView.OnScrollViewListener() {
                @Override
                public void onScrollChanged(GmScrollView v, int l, int t, int oldl, int oldt) {
                	// The scroll view's first child holds all the content, so its height is the
                	// full scrollable height.
                	int svHeight = main_section.getChildAt(0).getHeight();
                	if (Utility.hideHeader(appContext, svHeight)) {
	                	int deltaY = t - oldt;
	    	            if (deltaY > 5) {
	    	        		swipeUp();
	    	            }
	    	            else if ((oldt - t) > 5) {
	    	            	swipeDown();
	    	            }
                	}
                }
            });
    	}
    }
    
    /**
     * Makes sure the server has a GCM id for this user. If the user has none, it takes the
     * device's id or requests a new one. If the user has an id that was never sent, it sends that
     * id.
     */
    public void performGCMRegistration() {
    	// Starts as true, so a null gcmRegId on the user is also treated as missing.
    	boolean noGCM = true;
    	
		try {
			User usr = ((GlobalVars) getApplication()).getUser_2();
			String regId = "";
			
			if (usr.gcmRegId != null) {
				// An empty id or the literal text "null" (in any case) also counts as missing.
				if (usr.gcmRegId.length() < 1
					|| usr.gcmRegId.toLowerCase().equals("null")) {
					noGCM = true;
				}
				else {
					noGCM = false;
				}
			}
			
			if (noGCM) {	// user has no regId yet
				// Any exception from the GCMRegistrar calls, or from a null user, is caught below
				// and only appended to outMsg.
				GCMRegistrar.checkDevice(this);
				regId = GCMRegistrar.getRegistrationId(this);
		    	
		    	// The device has no id yet. A registration is requested, and this method sends
		    	// nothing to the server itself.
		    	if (regId.equals("")) {
		    		notGettingNewGCM = false; 
		    		GCMRegistrar.register(this, GlobalVars.GCMSenderId);
		    	}
		    	else {
		    		// The device already has an id that the user record lacks. The "alsowritetodb"
		    		// marker makes the task store it in the database before sending it.
		    		SendRegIdAsyncTask task = new SendRegIdAsyncTask();
                    task.execute(new String[] {regId, "alsowritetodb"});
		    	}
			}
			else {
				// The id is already stored but not yet sent, so the task gets only the id and
				// skips the database write.
				if (!usr.gcmRegIdSentToServer) {
					SendRegIdAsyncTask task = new SendRegIdAsyncTask();
	                 task.execute(new String[] {usr.gcmRegId});
					String gcmRegId = usr.gcmRegId;
				}
			}
		} 
		catch (Exception e) {
			outMsg += "Exception occurred in performGCMRegistration() - " + e.getMessage() + "\n\n";
		}
    }
    
    /**
     * Opens the quantity dialog for the whole post. When the post is already in the cart, that
     * item's quantity is preselected.
     */
    public void newOrder() {
    	try {
    		Post pst = ((GlobalVars) getApplication()).getCurrentPost();
    		
    		selectedQtyIndex = 0;
    		boolean itemInCart = false;
    		int ci = -1;
    		// getCartIndex gives the cart position of this post, or a negative value when it is
    		// absent. A cart quantity of 3 preselects row 2.
    		ci = ((GlobalVars) getApplication()).getCartIndex(pst.id);
        	if (ci >= 0) {
        		OrderableItem item = ((GlobalVars) getApplication()).getSelectedItems().get(ci);
        		selectedQtyIndex = item.quantity - 1;
        		itemInCart = true;
        	}
        	
        	// Clearing the flag routes the dialog's Done button to qtySelected rather than
        	// newOrderVPP.
        	postHasVpp = false;
        	AlertDialog qtyDialog = getQtyDialog(pst, itemInCart);
        	// The dialog buttons are styled only after show(), because that is when the dialog's
        	// views exist and findViewById can return them.
        	qtyDialog.show();
        	((Button) qtyDialog.findViewById(android.R.id.button1)).setBackgroundResource(R.drawable.btn_dialog_selector);
        	((Button) qtyDialog.findViewById(android.R.id.button1)).setTextColor(getResources().getColor(R.color.btn_txt)); 
        	((Button) qtyDialog.findViewById(android.R.id.button1)).setTextSize(18);
        	((Button) qtyDialog.findViewById(android.R.id.button2)).setBackgroundResource(R.drawable.btn_dialog_selector);
        	((Button) qtyDialog.findViewById(android.R.id.button2)).setTextColor(getResources().getColor(R.color.btn_txt)); 
        	((Button) qtyDialog.findViewById(android.R.id.button2)).setTextSize(18);
    	}
    	catch (Exception e) {
    		// showAlert displays the generic error string, and its Ok button finishes this
    		// activity.
    		showAlert("Exception occurred in newOrder() - " + e.getMessage());
    	}
	}
    
    /**
     * Builds the single-choice quantity dialog from Utility.getQtyArray with selectedQtyIndex
     * preselected, so callers set that field first. Row clicks only update the field, and Done
     * dispatches on postHasVpp.
     */
    public AlertDialog getQtyDialog(Post pst, boolean itemInCart) {
    	List<String> qtyList = Utility.getQtyArray();
    	CharSequence[] qtyItems = qtyList.toArray(new CharSequence[qtyList.size()]);
    	AlertDialog.Builder qtyBuilder = new AlertDialog.Builder(this);
    	if (itemInCart) {
        	qtyBuilder.setTitle("Updating cart item...\nPlease select new quantity");
    	}
    	else {
    		qtyBuilder.setTitle("Adding to cart...\nPlease select quantity");
    	}
    	qtyBuilder.setSingleChoiceItems(qtyItems, selectedQtyIndex,
    		new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				// Only the field changes here. Nothing is added to the cart until Done is
    				// pressed.
    				selectedQtyIndex = which;
    			}	
    		}	
    	);
    	qtyBuilder.setPositiveButton("Done",
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
    			if (postHasVpp) {
    				newOrderVPP();
    			}
    			else {
    				qtySelected();	
    			}
    			dialog.dismiss();
			}
		});
    	qtyBuilder.setNegativeButton("Cancel",
    	new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			dialog.dismiss();
    		}
    	});
    	AlertDialog qtyAlert = qtyBuilder.create();
    	return qtyAlert;
    }
    
    /**
     * Adds the whole post to the cart with quantity selectedQtyIndex + 1, then refreshes the cart
     * icon.
     */
    public void qtySelected() {
    	Post currPost = ((GlobalVars) getApplication()).getCurrentPost();
    	if (selectedQtyIndex >= 0 && currPost != null) {
    		// The total is price times quantity. For example, a price of 2.50 with row 2 selected
    		// gives qty 3 and a total of 7.50.
    		int qty = selectedQtyIndex + 1;
    		String totP = (currPost.price.multiply(new BigDecimal(qty))).toString();
        	// Html.fromHtml strips any markup from the title before it is stored as the item's
        	// name.
        	OrderableItem soi = new OrderableItem(currPost.id, Html.fromHtml(currPost.title).toString(),
        			currPost.price.toString(), currPost.currency, -1, qty, totP);
    		((GlobalVars) getApplication()).addSelectedItem(soi);
    		
    		String toast_cart = getResources().getString(R.string.toast_cart);
    		Toast.makeText(getApplicationContext(), toast_cart, Toast.LENGTH_LONG).show();
    		
    		// check if to show the mycart icon
    		updateCartIcon();
    	}
    }

    /**
     * Opens the alerts screen. When the move is not triggered by Back, this post is first pushed
     * as the page to return to.
     */
    public void loadAlerts(boolean backInduced) {
    	try {
			if (!backInduced) {
				pushBackPage();
			}
			
			// The activity is addressed by package and class name. NEW_TASK with CLEAR_TOP removes
			// the screens above it, and finish() removes this one. The other load methods follow
			// the same pattern.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(GlobalVars.class.getPackage().getName(),
	            LoadingAlertsActivity.class.getName());
			
			// clear trailing pages
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	     	
	     	startActivity(intent);
			finish();
    	}
    	catch (Exception e) {
    		showAlert("Exception occurred on Alerts click - " + e.getMessage());
    	}
    }
    
    /**
     * Opens the post listing. If the current operation is 4, it switches to operation 3; otherwise
     * it sets operation 2.
     */
    public void loadPost(boolean backInduced) {
    	try {
			if (!backInduced) {
				pushBackPage();
			}
			
			if (((GlobalVars) getApplication()).getPostOperation() == 4) {
				// we were doing a search, but now channeling back to regular posts
				((GlobalVars) getApplication()).setPostOperation(3);	
			}
			else {
				((GlobalVars) getApplication()).setPostOperation(2);
			}
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(GlobalVars.class.getPackage().getName(),
	            LoadingPostsActivity.class.getName());
			
			// clear trailing pages
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	     	
	     	startActivity(intent);
			finish();
    	}
    	catch (Exception e) {
    		showAlert("Exception occurred on Post click - " + e.getMessage());
    	}
    }
    
    /**
     * Same as the one-argument loadPost, except that the caller chooses the post operation stored
     * in GlobalVars.
     */
    public void loadPost(int postOp, boolean backInduced) {
    	try {
			if (!backInduced) {
				pushBackPage();
			}
			
			((GlobalVars) getApplication()).setPostOperation(postOp);	
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(GlobalVars.class.getPackage().getName(),
	            LoadingPostsActivity.class.getName());
			
			// clear trailing pages
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	     	
	     	startActivity(intent);
			finish();
    	}
    	catch (Exception e) {
    		showAlert("Exception occurred on Post click - " + e.getMessage());
    	}
    }
    
    /**
     * Opens the home screen. When backInduced is false, this post is pushed as a back page first.
     */
    public void loadHome(boolean backInduced) {
    	try {
			if (!backInduced) {
				pushBackPage();
			}
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(GlobalVars.class.getPackage().getName(),
	            HomeActivity.class.getName());
			
			// clear trailing pages
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	     	
	     	startActivity(intent);
			finish();
    	}
    	catch (Exception e) {
    		showAlert("Exception occurred on Post click - " + e.getMessage());
    	}
    }

   /**
    * Opens the orders loader with order operation 0. LoadingOrdersActivity reads that operation
    * from GlobalVars.
    */
   public void loadOrder(boolean backInduced) {
    	try {
			if (!backInduced) {
				pushBackPage();
			}
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			
			// Instead of plain new order, we'd be directing it to LoadingOrders first
			((GlobalVars) getApplication()).setOrderOperation(0);
			intent.setClassName(GlobalVars.class.getPackage().getName(),
	            LoadingOrdersActivity.class.getName());
			
			// clear trailing pages
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	     	
	     	startActivity(intent);
			finish();
    	}
    	catch (Exception e) {
    		showAlert("Exception occurred on Order click - " + e.getMessage());
    	}
    }
    
    /**
     * Shows the g_err_msg string resource in a dialog that cannot be cancelled. Its Ok button
     * closes the dialog and finishes this activity.
     */
    public void showAlert(String msg) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		String msg2 = getResources().getString(R.string.g_err_msg);
    	builder.setMessage(msg2)   
    	       .setCancelable(false)
    	       .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	                finish();
    	           }
    	       });
    	AlertDialog alert = builder.create();
    	alert.show();
    }
    
    /**
     * Shows the given text in a dialog that cannot be cancelled. Ok only closes the dialog, and
     * the activity stays open.
     */
    public void showAlert2(String msg) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
    	builder.setMessage(msg)   
    	       .setCancelable(false)
    	       .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	           }
    	       });
    	AlertDialog alert = builder.create();
    	alert.show();
    }

    /**
     * The menu is inflated only when appHasDb is false. Otherwise the menu stays empty and
     * btnMenuClicked opens the dashboard instead.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
    	boolean appHasDb = ((GlobalVars) getApplication()).appHasDb();
		if (!appHasDb) {
    		MenuInflater inflater = getMenuInflater();
        	inflater.inflate(R.layout.menu, menu);
		}
        return true;
    }
    
    /**
     * Removes menu items switched off by the GlobalVars flags and renames up to three "updates"
     * slots after the dynamic pages.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
    	boolean appHasDb = ((GlobalVars) getApplication()).appHasDb();
    	if (!appHasDb) {
			if (GlobalVars.noSecurity) {
	    		menu.removeItem(R.id.menuItemLogout);
	    	}
	    	
	    	if (GlobalVars.noAbout) {
	    		menu.removeItem(R.id.menuItemAboutUs);
	    	}
	    	
	    	if (GlobalVars.noContact) {
	    		menu.removeItem(R.id.menuItemContactUs);
	    	}
	    	
	    	if (GlobalVars.noPolicy) {
	    		menu.removeItem(R.id.menuItemPolicy);
	    	}

	    	boolean supsOrdering = ((GlobalVars) getApplication()).getSupportsOrdering();
	    	if (!supsOrdering) {
	    		menu.removeItem(R.id.menuItemReorder);
	    	}
	    	
	    	boolean smo = ((GlobalVars) getApplication()).getSMO();
	    	if (!smo) {
	    		menu.removeItem(R.id.menuItemChangeOutlet);
	    	}

	    	// On an SMO profile the dynamic pages come from the selected outlet. With no outlet
	    	// selected, the list stays empty and all three slots are removed.
	    	ArrayList<DynamicPage> dps = new ArrayList<DynamicPage>();
	    	if (smo) {
	    		Outlet o = ((GlobalVars) getApplication()).getSelectedOutlet();
	    		if (o != null) {
	    			dps = ((GlobalVars) getApplication()).getDpages(o.id);
	    		}
	    	}
	    	else {
	    		dps = ((GlobalVars) getApplication()).getDpages();
	    	}
	    	// Slots are filled from the front and the unused ones are removed. For example, two
	    	// pages title slots 1 and 2, and slot 3 is removed.
	    	if (dps.size() > 0) {
	    		menu.findItem(R.id.menuItemUpdates1).setTitle(dps.get(0).title);
	    		
	    		if (dps.size() > 1) {
	    			menu.findItem(R.id.menuItemUpdates2).setTitle(dps.get(1).title);
	    			
	    			if (dps.size() > 2) {
	    				menu.findItem(R.id.menuItemUpdates3).setTitle(dps.get(2).title);
	        		}
	        		else {
	        			menu.removeItem(R.id.menuItemUpdates3);
	        		}
	    		}
	    		else {
	    			menu.removeItem(R.id.menuItemUpdates2);
	    			menu.removeItem(R.id.menuItemUpdates3);
	    		}
	    	}
	    	else {
	    		menu.removeItem(R.id.menuItemUpdates1);
	    		menu.removeItem(R.id.menuItemUpdates2);
	    		menu.removeItem(R.id.menuItemUpdates3);
	    	}
    	}
    	
    	return true;
    }
    
    /**
     * Builds the dynamic page list the same way as onPrepareOptionsMenu, so slot N opens the page
     * whose title that slot shows.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean smo = ((GlobalVars) getApplication()).getSMO();
    	ArrayList<DynamicPage> dps = new ArrayList<DynamicPage>();
    	if (smo) {
    		Outlet o = ((GlobalVars) getApplication()).getSelectedOutlet();
    		if (o != null) {
    			dps = ((GlobalVars) getApplication()).getDpages(o.id);
    		}
    	}
    	else {
    		dps = ((GlobalVars) getApplication()).getDpages();
    	}
    	switch (item.getItemId()) {
	        case R.id.menuItemReorder:
	        	loadPastOrders(false);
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
	        case R.id.menuItemChangeOutlet:
	        	displayOutletSelectDialog();
	            break;
	        case R.id.menuItemUpdates1:
	        	// Each slot checks the list size again before reading it. A slot with no matching
	        	// page does nothing.
	        	if (dps.size() > 0) {
	        		DynamicPage dp1 = dps.get(0);
	        		loadUpdates(dp1.id, false);
	        	}
	            break;
	        case R.id.menuItemUpdates2:
	        	if (dps.size() > 1) {
	        		DynamicPage dp2 = dps.get(1);
	        		loadUpdates(dp2.id, false);
	        	}
	            break;
	        case R.id.menuItemUpdates3:
	        	if (dps.size() > 2) {
	        		DynamicPage dp3 = dps.get(2);
	        		loadUpdates(dp3.id, false);
	        	}
	            break;
	        case R.id.menuItemExit:
	            finish();
	            break;
	        // Logout deletes the stored user before finishing, so the in-memory user is null
	        // afterwards.
	        case R.id.menuItemLogout:
	            clearUserData();
	            finish();
	            break;
    	}
    	
    	return true;
    }
    
    /**
     * Opens the About Us screen, with the same back-page and flag handling as loadAlerts.
     */
    public void loadAbout(boolean backInduced) {
    	try {
			if (!backInduced) {
				pushBackPage();
			}
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(GlobalVars.class.getPackage().getName(),
	            AboutUsActivity.class.getName());
			
			// clear trailing pages
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	     	
	     	startActivity(intent);
			finish();
    	}
    	catch (Exception e) {
    		showAlert("Exception occurred on About Us click - " + e.getMessage());
    	}
    }
    
    /**
     * Opens the Contact Us screen, with the same back-page and flag handling as loadAlerts.
     */
    public void loadContact(boolean backInduced) {
    	try {
			if (!backInduced) {
				pushBackPage();
			}
			
	     	Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(GlobalVars.class.getPackage().getName(),
	            ContactUsActivity.class.getName());
			
			// clear trailing pages
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	     	
	     	startActivity(intent);
			finish();
    	}
    	catch (Exception e) {
    		showAlert("Exception occurred on Contact Us click - " + e.getMessage());
    	}
    }
    
    /**
     * Opens the policy screen, with the same back-page and flag handling as loadAlerts.
     */
    public void loadPolicy(boolean backInduced) {
    	try {
			if (!backInduced) {
				pushBackPage();
			}
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(GlobalVars.class.getPackage().getName(),
	            PolicyActivity.class.getName());
			
			// clear trailing pages
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	     	
	     	startActivity(intent);
			finish();
    	}
    	catch (Exception e) {
    		showAlert("Exception occurred on Policy click - " + e.getMessage());
    	}
    }
    
    /**
     * Deletes this app's row from the user table, closes the shared database and clears the user
     * in GlobalVars.
     */
    public void clearUserData() {
    	SQLiteDatabase gdDB = ((GlobalVars) getApplication()).getGdDB();
    	final String usrTable = ((GlobalVars) getApplication()).getUsrTableName();
    	final int aid = ((GlobalVars) getApplication()).APP_ID;
    	
    	gdDB.execSQL("DELETE FROM  " + usrTable + " WHERE appId = " + aid + ";");
    	((GlobalVars) getApplication()).closeGdDB();
    	
    	User usr = null;
    	((GlobalVars) getApplication()).setUser(usr);
    }
    
    /**
     * Runs on the image task's worker thread. It requests the image at the head of pstImages in a
     * size variant that fits the screen width, and the decoded bitmap lands in pstImg.
     */
    public void loadImage(int pstId) {
		String requestUrl = "http://" + ((GlobalVars) getApplication()).getServerUrl() +
			"/index.php?r=appJSON/getFlexiPostImage";
				
		HttpPost pst = new HttpPost(requestUrl);
		User usr = ((GlobalVars) getApplication()).getUser_2();
		
		String img = "";
		// Only the head of the queue is requested. updateImageView removes that head before the
		// next call.
		if (pstImages.size() > 0) {
			img = pstImages.get(0).img;
		}
		
		// The width picks the size variant. For example, 1080 or more gives "xxh", 800 gives "xh",
		// 480 gives "h", 320 gives "m", and anything under 320 gives "l".
		int width = getWindowManager().getDefaultDisplay().getWidth();
	    
		String imgType;
		if (width >= 1080) {
	    	imgType = "xxh";
	    }
	    else if (width >= 720) {
	    	imgType = "xh";
	    }
	    else if (width >= 480) {
	    	imgType = "h";
	    }
	    else if (width >= 320) {
	    	imgType = "m";
	    }
	    else {
	    	imgType = "l";
	    }
		    
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("appid", Integer.toString(((GlobalVars) getApplication()).APP_ID)));
			// The user's key is read directly here, so a user must be set in GlobalVars.
			nameValuePairs.add(new BasicNameValuePair("key", usr.key));
			nameValuePairs.add(new BasicNameValuePair("postid", Integer.toString(pstId)));
			nameValuePairs.add(new BasicNameValuePair("img", img));
			nameValuePairs.add(new BasicNameValuePair("imgType", imgType));
			pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			contactServer(pst);
		}
		catch (Exception ex) {
			showAlert("Exception occurred in loadImage(" + pstId + ") - " + ex.getMessage());
		}
	}
	
	/**
	 * Sends the request and decodes the response body straight into pstImg. Callers do not use the
	 * return value; the result reaches them only through pstImg.
	 */
	public boolean contactServer(HttpPost pst) {
    	boolean retVal = false;
    	
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse execute = client.execute(pst);
			InputStream content = execute.getEntity().getContent();
			
			pstImg = BitmapFactory.decodeStream(content);
			
    	} catch (Exception e) {
    		// Clearing pstImg on failure makes updateImageView leave the placeholder image in
    		// place.
    		pstImg = null;
    		outMsg += "Exception occurred in PostActivity.contactServer() - " + e.getMessage() + "\n\n";
    	} finally {
    		// A new client is created for each call, and shutting down its connection manager
    		// releases that client's connections.
    		client.getConnectionManager().shutdown();
    	}
    	
    	return retVal;
    }
	
    /**
     * Shows the generic error text and keeps the activity open. SendRegIdAsyncTask calls it
     * whenever outStatus is not 1.
     */
    public void gcmRegFailure() {
    	showAlert2(getResources().getString(R.string.g_err_msg));
    }
    
    /**
     * Stores the id in this app's user row and in the in-memory user. It returns true only when no
     * exception occurred.
     */
    public boolean writeRegIdToDB(String regId) {
    	boolean retVal = false;
    	
    	try {
    		SQLiteDatabase gdDB = ((GlobalVars) getApplication()).getGdDB();
        	final String usrTable = ((GlobalVars) getApplication()).getUsrTableName();
        	final String aid = Integer.toString(((GlobalVars) getApplication()).APP_ID);
        	
			gdDB.execSQL("UPDATE " + usrTable + " SET gcmRegId = '" + regId + "' WHERE appId = " + aid + ";");
	    	((GlobalVars) getApplication()).closeGdDB();
	    	User usr = ((GlobalVars) getApplication()).getUser_2();
	    	usr.gcmRegId = regId;
	    	((GlobalVars) getApplication()).setUser(usr);
			retVal = true;
		} 
    	catch (Exception e) {
    		outMsg += "Exception occurred in PostActivity.writeRegIdToDB() - " + e.getMessage() + "\n";
		}
    	
    	return retVal;
    }

    /**
     * Runs on a worker thread. It posts the id together with the device's email and mobile number,
     * using empty strings when UserEmailFetcher returns null, and the result ends up in outStatus.
     */
    public void sendRegIdToSrv(String regId) {
    	User usr = ((GlobalVars) getApplication()).getUser_2();
    	
    	final String aid = Integer.toString(usr.appId);
    	final String key = usr.key;
    	final String email = UserEmailFetcher.getEmail(appContext) == null? "" : UserEmailFetcher.getEmail(appContext);
    	final String mobile = UserEmailFetcher.getMobileNumber(appContext) == null? "" : UserEmailFetcher.getMobileNumber(appContext);
    	
    	String requestUrl = "http://" + ((GlobalVars) getApplication()).getServerUrl() +
		"/index.php?r=appJSON/setGcmRegId";
		HttpPost pst = new HttpPost(requestUrl);
		
		try {
			((GlobalVars) getApplication()).setUser(usr);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			nameValuePairs.add(new BasicNameValuePair("appid", aid));
			nameValuePairs.add(new BasicNameValuePair("key", key));
			nameValuePairs.add(new BasicNameValuePair("gcm_registration_id", regId));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("mobile", mobile));
			pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			contactServerGCM(pst);
		}
		catch (Exception ex) {
			outMsg += "Exception occurred in PostActivity.sendRegIdToSrv() - " + ex.getMessage() + "\n\n";
		}
    }
    
    /**
     * Reads the whole body, joining lines with no separator, and parses it as JSON. The lowercased
     * "status" is compared with the success and error strings from GlobalVars. A status that
     * matches neither leaves outStatus unchanged.
     */
    public boolean contactServerGCM(HttpPost pst) {
    	boolean retVal = false;
    	
    	String resp = "";
    	DefaultHttpClient client = new DefaultHttpClient();
    	
    	try {
			HttpResponse execute = client.execute(pst);
			InputStream content = execute.getEntity().getContent();
			
			BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
	        String s="";
			while ((s = buffer.readLine()) != null) {
				resp += s;
			}
	        buffer.close();
	        
	        JSONObject wholeJson = new JSONObject(resp);
        	String status = wholeJson.getString("status");
        	
        	if (status.toLowerCase().equals(((GlobalVars) getApplication()).getJsonSuccessStatus())) {
        		retVal = true;
        		outStatus = 1;
        	}
        	else if (status.toLowerCase().equals(((GlobalVars) getApplication()).getJsonErrorStatus())) {
        		String errMsg = wholeJson.getString("message");
        		// The server's "message" on an error status is added to outMsg without any
        		// separator.
        		outStatus = -1;
        		outMsg += errMsg;
        	}
		} catch (Exception e) {
			outStatus = -1;
			outMsg += "Exception occurred in PostActivity.contactServer() - " + e.getMessage() + "\n\n";
			retVal = false;
		}
		finally {
			client.getConnectionManager().shutdown();
		}
    	
    	return retVal;
    }
    
    /**
     * Records in the database and in the in-memory user that the id reached the server. From then
     * on performGCMRegistration skips the send.
     */
    public void updateRegIdFlag() {
    	try {
    		SQLiteDatabase gdDB = ((GlobalVars) getApplication()).getGdDB();
        	final String usrTable = ((GlobalVars) getApplication()).getUsrTableName();
        	final String aid = Integer.toString(((GlobalVars) getApplication()).APP_ID);
		
			gdDB.execSQL("UPDATE " + usrTable + " SET gcmRegIdSentToServer = 1 WHERE appId = " + aid + ";");
	    	((GlobalVars) getApplication()).closeGdDB();
	    	User usr = ((GlobalVars) getApplication()).getUser_2();
	    	usr.gcmRegIdSentToServer = true;
	    	((GlobalVars) getApplication()).setUser(usr);
		} 
    	catch (Exception e) {
    		outMsg += "Exception occurred in PostActivity.updateRegIdFlag() - " + e.getMessage() + "\n";
		}
    }
    
    /**
     * Runs on the UI thread after each image task. It shows pstImg in the placeholder whose id is
     * at the head of pstImages, removes that head and starts the next load, so images load one at
     * a time.
     */
    public void updateImageView() {
    	try {
    		if (pstImages.size() > 0) {
	    		int ivId = pstImages.get(0).id;
	    		// The id was given to the placeholder by addPC, so findViewById finds the view
	    		// created for this queue entry.
	    		ImageView ivPost = (ImageView) findViewById(ivId);
	    		if (pstImg != null) {
	    			ivPost.setImageBitmap(pstImg);
	    		}
	    		
	    		// The head is removed even when decoding failed, so a failed image never blocks
	    		// the images behind it.
	    		pstImages.remove(0);
	    		
	    		callImgAsync();
    		}
    	}
    	catch (Exception e) {}
    }
    
    /**
     * Its parameter is the post id as a string. doInBackground does the network work off the UI
     * thread, and onPostExecute updates the view on it.
     */
    private class GetPostImageAsyncTask extends AsyncTask<String, Void, String> {   	
        protected String doInBackground(String... stuff) {
        	String response = "";
        	
        	try {
    			loadImage(Integer.parseInt(stuff[0]));
        	} catch (Exception e) {
        		outMsg += "Exception occurred in LoadingPostsActivity.GetPostImageAsyncTask.doInBackground() - " + e.getMessage() + "\n\n";
    		}
        	
            return response;
        }
        
        protected void onPostExecute(String result) {
        	try {
        		updateImageView();
        	} catch (Exception ex) {
        		outMsg += "Exception occurred in LoadingPostsActivity.GetPostImageAsyncTask.onPostExecute() - " + ex.getMessage() + ".\n\n";
        	}
        }
   }
    
    /**
     * With one argument, the task only sends the id. With two arguments whose second is
     * "alsowritetodb", it writes the id to the database first and sends it only if that write
     * succeeds.
     */
    private class SendRegIdAsyncTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... stuff) {
        	String response = "";
        	
        	try {
        		String regId;
        		switch (stuff.length) {
        			case 1:
        				regId = stuff[0];
        				sendRegIdToSrv(regId);
        				break;
        			case 2:
        				if (stuff[1].toLowerCase().equals("alsowritetodb")) {
        					regId = stuff[0];
        					if (writeRegIdToDB(regId)) {
        						sendRegIdToSrv(regId);
        					}
        					else {
        						// A failed database write marks the run as failed, so
        						// onPostExecute shows the error dialog.
        						outStatus = -1;
        					}
        				}
        				break;
        		}
        	} catch (Exception e) {
        		outMsg += "Exception occurred in SendRegIdAsyncTask.doInBackground() - " + e.getMessage() + "\n\n";
    		}
        	
            return response;
        }
        
        protected void onPostExecute(String result) {
        	try {
        		// Reads the shared outStatus. A value of 1 from contactServerGCM marks the id as
        		// sent; any other value shows the failure dialog.
        		switch(outStatus) {
        			case 1:
        				updateRegIdFlag();
        				break;
        			default:
        				gcmRegFailure();
        				break;
        		}
        	} catch (Exception ex) {
        		outMsg += "Exception occurred in SendRegIdAsyncTask.onPostExecute() - " + ex.getMessage() + ".\n\n";
        	}
        }
   }
    
    /**
     * Starts the next image load only while placeholders remain in the queue, which is what ends
     * the chain.
     */
    public void callImgAsync() {
    	if (pstImages.size() > 0) {
    		Post pst = ((GlobalVars) getApplication()).getCurrentPost();
            GetPostImageAsyncTask task = new GetPostImageAsyncTask();
            task.execute(new String[] {Integer.toString(pst.id)});
    	}
    }
    
    /**
     * Reopens the posts loader for one post. postOp 1 means the next post, 2 the previous post,
     * and any other value the current post again, which the comment and rating tasks use to
     * refresh after a submit.
     */
    public void loadSpecificPost(int postOp, boolean backInduced) {
    	try {
			if (!backInduced) {
				pushBackPage();
			}
			
			int pid;
			if (postOp == 1) {
				pid = npid;
			}
			else if (postOp == 2) {
				pid = ppid;
			}
			else {
				Post pst = ((GlobalVars) getApplication()).getCurrentPost();
				pid = pst.id;
			}
			
			int postop = ((GlobalVars) getApplication()).getPostOperation();
			
			// A search origin keeps operation 4, so the header still shows the search after moving
			// on. Every other origin switches to operation 1.
			if (postop == 4) {	// if we came here via a search result
				((GlobalVars) getApplication()).setPostOperation(4);
			}
			else {
				((GlobalVars) getApplication()).setPostOperation(1);
			}
			
			((GlobalVars) getApplication()).setSpecificPostId(pid);
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(GlobalVars.class.getPackage().getName(),
	            LoadingPostsActivity.class.getName());
			
			// clear trailing pages
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	     	
	     	startActivity(intent);
			finish();
    	}
    	catch (Exception e) {
    		showAlert("Exception occurred on loadSpecificPost - " + e.getMessage());
    	}
    }
	
    /**
     * Adds one content block to llPostContent according to its type. Type 1 is large text, type 2
     * is smaller text, type 3 is an image placeholder, and types 4 and 6 are video buttons. Any
     * other type adds nothing.
     */
    public void addPC(PostContent pc) {
    	LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	lparams.setMargins(0, 10, 0, 0);	// left, top, right, bottom
    	
    	LinearLayout.LayoutParams lparams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	lparams2.setMargins(0, 10, 0, 0);	// left, top, right, bottom
    	
        LinearLayout.LayoutParams lparams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);        
        // Negative side margins let image placeholders extend 5 px past the container's left and
        // right edges.
        lparams3.setMargins(-5, 5, -5, 0);
        lparams3.gravity = Gravity.CENTER_HORIZONTAL;
        
    	switch(pc.type) {
    		case 3:
    			ImageView iv = new ImageView(this);
    			iv.setLayoutParams(lparams3);
    			// Placeholder ids come from the queue size plus one. For example, the third image
    			// block queued during rendering gets id 3, and updateImageView later finds it by
    			// that id.
    			int ivid = pstImages.size() + 1;
    			iv.setId(ivid);
    			iv.setImageResource(R.drawable.wait);
    			llPostContent.addView(iv);
    			
    			DynamicImg di = new DynamicImg(ivid, pc.content);
    			pstImages.add(di);
    			break;
    		case 4:
    		case 6:
    			// Content with no "|" creates no button. Only the text before the first "|"
    			// becomes the label.
    			if (pc.content.contains("|")) {
    				int sepLoc = pc.content.indexOf("|");
    				String videoText = pc.content.substring(0, sepLoc);
    				Button videoBtn = new Button(this);
    				videoBtn.setText(videoText);
    				videoBtn.setBackgroundResource(R.drawable.blue_border_box);
    				videoBtn.setTextColor(getResources().getColor(R.color.video_btn_bg));
    				
    				Drawable img = getResources().getDrawable(R.drawable.play);
    				videoBtn.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
    				videoBtn.setCompoundDrawablePadding(10);
    				videoBtn.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);  
    				// The tag stores the type in front of the content. For example, type 4 with
    				// content "Watch|abc" gives the tag "4|Watch|abc".
    				videoBtn.setTag(pc.type + "|" + pc.content);
        			llPostContent.addView(videoBtn, lparams2);
        			videoBtn.setOnClickListener(new View.OnClickListener() {
        				public void onClick(View view) {
        					String cont = (String) view.getTag();
        					int firstSepLoc = cont.indexOf("|");
        					int secondSepLoc = cont.lastIndexOf("|");
        					// With that tag, the text before the first "|" is the type "4" and the
        					// text after the last "|" is the id "abc". Because the content holds a
        					// "|", the tag always has at least two separators.
        					if (secondSepLoc > firstSepLoc) {
        						String videoType = cont.substring(0, firstSepLoc);
        						String videoStr = cont.substring(secondSepLoc + 1, cont.length());
            					
            					Intent intent = null;
            					// Type "4" opens a single video and any other type opens a
            					// playlist, both starting at the beginning.
            					if (videoType.equals("4")) {	// single video
            						intent = YouTubeStandalonePlayer.createVideoIntent(
        					                (Activity) appContext, "YOUR_YOUTUBE_API_KEY", videoStr, 0, true, true);
            					}
            					else {	// playlist
            						intent = YouTubeStandalonePlayer.createPlaylistIntent(
        					                (Activity) appContext, "YOUR_YOUTUBE_API_KEY", videoStr, 0, 0, true, true);
            					}
            					
	        					// The player starts only if some activity resolves the intent, so
	        					// a device without the player does nothing.
	        					if (intent != null && canResolveIntent(intent)) {
	        						startActivityForResult(intent, REQ_START_STANDALONE_PLAYER);
	        					}
        					}
        				}
        			});
    			}
    			break;
    		case 1:
    			TextView tv = new TextView(this);
    			tv.setLayoutParams(lparams);
    			tv.setText(Html.fromHtml(Utility.unescapeSpecialChars(pc.content)));
    			tv.setTextColor(getResources().getColor(R.color.regular_txt));
    			tv.setTextSize(20);
    			llPostContent.addView(tv);
    			tv.setMovementMethod(LinkMovementMethod.getInstance());
    			break;
    		case 2:
    			TextView tv_2 = new TextView(this);
    			tv_2.setLayoutParams(lparams);
    			tv_2.setText(Html.fromHtml(Utility.unescapeSpecialChars(pc.content)));
    			tv_2.setTextColor(getResources().getColor(R.color.regular_txt));
    			tv_2.setTextSize(15);
    			llPostContent.addView(tv_2);
    			tv_2.setMovementMethod(LinkMovementMethod.getInstance());
    			break;
    	}
    }
    
	public boolean onTouch(View arg0, MotionEvent arg1) {
		return false;
	}
	
	/**
	 * Returns true when at least one activity on the device can handle the intent.
	 */
	private boolean canResolveIntent(Intent intent) {
	    List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(intent, 0);
	    return resolveInfo != null && !resolveInfo.isEmpty();
	}
	
	/**
	 * Turns horizontal flings on the scroll area into post navigation, as long as swipeEnabled is
	 * true.
	 */
	public class GestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Minimum horizontal travel, in pixels, for a fling to count as a swipe.
		 */
		private static final int SWIPE_MIN_DISTANCE = 200;
	    
		@Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        try {
	        	if (swipeEnabled) {
		            // A right-to-left fling opens the next post. For example, a start x of 500 and
		            // an end x of 250 travel 250, which is more than 200. The fling is consumed
		            // even when there is no next post.
		            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
		                if (npid > 0) {
		                	loadSpecificPost(1, false);
		                }
		                return true;
		            } 
		            else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
		                if (ppid > 0) {
		                	loadSpecificPost(2, false);
		                }
		                return true;
		            }
	        	}
	        } 
	        catch (Exception e) {}
	        return false;
	    }
	    
	    @Override
	    public boolean onDown(MotionEvent e) {
	        // Returning false here lets the scroll view keep handling the touch.
	        return false;
	    }
	}
	
	/**
	 * Shows the comment form with the alias prefilled from the user. A valid submit swaps the form
	 * for a "submitting" text and starts the task; SendUserCommentAsyncTask dismisses the dialog
	 * on success.
	 */
	public void showUserCommentDialog() {
    	LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.comment_alert_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setIcon(R.drawable.comment_dialog_icon)
            .setTitle(R.string.comment_dialog_title)
            .setView(textEntryView)
            .create();
        
        commentDialog = builder.create();
        
        Button btn_comment_ok = (Button) textEntryView.findViewById(R.id.btn_comment_ok);
        Button btn_comment_cancel = (Button) textEntryView.findViewById(R.id.btn_comment_cancel);
        final EditText et_alias = (EditText) textEntryView.findViewById(R.id.et_alias);
        final EditText et_comment = (EditText) textEntryView.findViewById(R.id.et_comment);
        
        final LinearLayout ll_main = (LinearLayout) textEntryView.findViewById(R.id.ll_main);
        final TextView tv_submitting = (TextView) textEntryView.findViewById(R.id.tv_submitting);
        
        User usr = ((GlobalVars) getApplication()).getUser_2();
        et_alias.setText(usr.alias);
        
        commentDialog.show();
        
        btn_comment_ok.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
		    	final String alias = et_alias.getText().toString().trim();
		    	final String comm = et_comment.getText().toString().trim();
		    	
		    	// Both fields are trimmed first, so input made only of spaces counts as missing.
		    	// The three alerts say which field is empty.
		    	if (alias.length() > 0 && comm.length() > 0) {
		    		ll_main.setVisibility(LinearLayout.GONE);
		    		tv_submitting.setVisibility(TextView.VISIBLE);
		    		
		    		SendUserCommentAsyncTask task = new SendUserCommentAsyncTask();
		            task.execute(new String[] {alias, comm});
		    	}
		    	else if (alias.length() < 1 && comm.length() < 1) {
		    		showAlert2("Both Alias and Comment are required");
		    	}
		    	else if (alias.length() < 1) {
		    		showAlert2("Alias is required");
		    	}
		    	else {
		    		showAlert2("Comment is required");
		    	}
		     }
		});
        
        btn_comment_cancel.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
		    	commentDialog.dismiss();
		     }
		});
    }
	
	/**
	 * Lists the alias of every voter on one side of the rating. The title repeats the count and
	 * text shown on the count button.
	 */
	public void showRatingListDialog(boolean positive) {
		Post pst = ((GlobalVars) getApplication()).getCurrentPost();
		String titletext;
    	if (positive) {
    		titletext = Integer.toString(pst.positiveRatingCount) + " " + pst.positiveRatingText;
    	}
    	else {
    		titletext = Integer.toString(pst.negativeRatingCount) + " " + pst.negativeRatingText;
    	}
    	
    	LayoutInflater factory = LayoutInflater.from(this);
        final View ratingListView = factory.inflate(R.layout.rating_list_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setIcon(R.drawable.icon)
            .setTitle(titletext)
            .setView(ratingListView)
            .create();
        
        ratListDialog = builder.create();
        
        LinearLayout ll_main_section = (LinearLayout) ratingListView.findViewById(R.id.ll_main_section);
        
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lparams.leftMargin = 10;
        lparams.rightMargin = 10;
        
        if (positive) {
        	for (int i=0; i<pst.positiveRatings.size(); i++) {
        		TextView tv = new TextView(this);
        		tv.setLayoutParams(lparams);
        		
        		String alias = pst.positiveRatings.get(i).alias;
        		tv.setText(alias);
        		tv.setPadding(10, 10, 10, 10);
        		
        		ll_main_section.addView(tv);
        	}
        }
        else {
        	for (int i=0; i<pst.negativeRatings.size(); i++) {
        		TextView tv = new TextView(this);
        		tv.setLayoutParams(lparams);
        		
        		String alias = pst.negativeRatings.get(i).alias;
        		tv.setText(alias);
        		tv.setPadding(10, 10, 10, 10);
        		
        		ll_main_section.addView(tv);
        	}
        }
        
        ratListDialog.show();
        
        Button btn_ok = (Button) ratingListView.findViewById(R.id.btn_ok);
        
        btn_ok.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
		    	ratListDialog.dismiss();
		     }
		});
	}
	
	/**
	 * Asks the user to confirm a positive or negative rating, with the alias prefilled. A valid
	 * submit sends "1" or "-1" to the rating task.
	 */
	public void showRatingDialog(final boolean positive) {
    	Post pst = ((GlobalVars) getApplication()).getCurrentPost();
    	String titletext;
    	if (positive) {
    		titletext = pst.positiveRatingText;
    	}
    	else {
    		titletext = pst.negativeRatingText;
    	}
    	
    	LayoutInflater factory = LayoutInflater.from(this);
        final View ratingView = factory.inflate(R.layout.rating_alert_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setIcon(R.drawable.icon)
            .setTitle(titletext)
            .setView(ratingView)
            .create();
        
        ratingDialog = builder.create();
        
        final TextView tv_rating_confirm = (TextView) ratingView.findViewById(R.id.tv_rating_confirm);
        final TextView tv_submitting = (TextView) ratingView.findViewById(R.id.tv_submitting);
        final EditText et_alias = (EditText) ratingView.findViewById(R.id.et_alias);
        
        final LinearLayout ll_main = (LinearLayout) ratingView.findViewById(R.id.ll_main);
        
        String ratingForThis;
        if (positive) {
        	ratingForThis = pst.positiveRatingText;
        }
        else {
        	ratingForThis = pst.negativeRatingText;
        }
        
        String ratingConfirmText = "Are you sure you want to give this a \"" + ratingForThis + "\"?";
        tv_rating_confirm.setText(ratingConfirmText);
        
        User usr = ((GlobalVars) getApplication()).getUser_2();
        et_alias.setText(usr.alias);
        
        ratingDialog.show();
        
        Button btn_rating_ok = (Button) ratingView.findViewById(R.id.btn_rating_ok);
        Button btn_rating_cancel = (Button) ratingView.findViewById(R.id.btn_rating_cancel);
        
        btn_rating_cancel.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
		    	ratingDialog.dismiss();
		     }
		});
        
        final boolean pos = positive;
        
        btn_rating_ok.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
		    	final String alias = et_alias.getText().toString().trim();
		    	String rating;
		    	if (pos) {
		    		rating = "1";
		    	}
		    	else {
		    		rating = "-1";
		    	}
		    	
		    	// Only the alias is checked. SendUserRatingAsyncTask dismisses the dialog on
		    	// success.
		    	if (alias.length() > 0) {
		    		ll_main.setVisibility(LinearLayout.GONE);
		    		tv_submitting.setVisibility(TextView.VISIBLE);
		    		
		    		SendUserRatingAsyncTask task = new SendUserRatingAsyncTask();
		            task.execute(new String[] {alias, rating});
		    	}
		    	else {
		    		showAlert2("Alias is required");
		    	}
		     }
		});
    }
	
	/**
	 * Runs on the comment task's worker thread. It posts the comment for the current post with an
	 * empty key when the user has none, and contactServerComm records the result in outStatus.
	 */
	public void sendComm(String alias, String comment) {
    	User usr = ((GlobalVars) getApplication()).getUser_2();
		
    	final String aid = Integer.toString(usr.appId);
    	final String email = UserEmailFetcher.getEmail(appContext) == null ? "" : UserEmailFetcher.getEmail(appContext);
    	Post pst = ((GlobalVars) getApplication()).getCurrentPost();
    	// This local pid shadows the field of the same name and is read again from the current
    	// post.
    	final String pid = Integer.toString(pst.id);
    	final String key = (usr.key != null)? usr.key : ""; 
    	
    	String requestUrl = "http://" + ((GlobalVars) getApplication()).getServerUrl() +
    		"/index.php?r=appJSON/createUserComment";
		HttpPost pst2 = new HttpPost(requestUrl);
		
		try {
			((GlobalVars) getApplication()).setUser(usr);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
			nameValuePairs.add(new BasicNameValuePair("appid", aid));
			nameValuePairs.add(new BasicNameValuePair("key", key));
			nameValuePairs.add(new BasicNameValuePair("pid", pid));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("alias", alias));
			nameValuePairs.add(new BasicNameValuePair("comm", comment));
			pst2.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			contactServerComm(pst2);
		}
		catch (Exception ex) {
			outMsg += "Exception occurred in PostActivity.sendComm() - " + ex.getMessage() + "\n\n";
		}
	}

	/**
	 * Same response handling as contactServerGCM. outStatus becomes 1 on the success status and -1
	 * on the error status or on any exception.
	 */
	public boolean contactServerComm(HttpPost pst2) {
    	boolean retVal = false;
    	
    	String resp = "";
    	DefaultHttpClient client = new DefaultHttpClient();
    	
    	try {
			HttpResponse execute = client.execute(pst2);
			InputStream content = execute.getEntity().getContent();
			
			BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
	        String s="";
			while ((s = buffer.readLine()) != null) {
				resp += s;
			}
	        buffer.close();
	        
	        JSONObject wholeJson = new JSONObject(resp);
        	String status = wholeJson.getString("status");
        	
        	if (status.toLowerCase().equals(((GlobalVars) getApplication()).getJsonSuccessStatus())) {
        		retVal = true;
        		outStatus = 1;
        	}
        	else if (status.toLowerCase().equals(((GlobalVars) getApplication()).getJsonErrorStatus())) {
        		String errMsg = wholeJson.getString("message");
        		outStatus = -1;
        		outMsg += errMsg;
        	}
		} catch (Exception e) {
			outStatus = -1;
			outMsg += "Exception occurred in PostActivity.contactServer() - " + e.getMessage() + "\n\n";
			retVal = false;
		} finally {
			client.getConnectionManager().shutdown();
		}
    	
    	return retVal;
	}
	
	/**
	 * Writes the alias to the database and to the in-memory user only when it differs from the
	 * stored alias. The value is passed as a bound parameter.
	 */
	public void updateAlias(final String alias) {
    	try {
			User usr = ((GlobalVars) getApplication()).getUser_2();
			if (!usr.alias.equals(alias)) {
				SQLiteDatabase gdDB = ((GlobalVars) getApplication()).getGdDB();
		    	final String usrTable = ((GlobalVars) getApplication()).getUsrTableName();
		    	final String aid = Integer.toString(((GlobalVars) getApplication()).APP_ID);
				
				gdDB.execSQL("UPDATE " + usrTable + " SET alias = ? WHERE appId = " + aid + ";", new Object[] {alias});
				((GlobalVars) getApplication()).closeGdDB();
				
				usr.alias = alias;
				((GlobalVars) getApplication()).setUser(usr);
			}
		} 
		catch (Exception e) {
			outMsg += "Exception occurred in PostActivity.updateAlias() - " + e.getMessage() + "\n";
		}
    }
	
	/**
	 * Runs on the rating task's worker thread. It posts the rating value, 1 or -1, for the current
	 * post.
	 */
	public void sendRating(String alias, int rating) {
    	User usr = ((GlobalVars) getApplication()).getUser_2();
		
    	final String aid = Integer.toString(usr.appId);
    	Post pst = ((GlobalVars) getApplication()).getCurrentPost();
    	final String pid = Integer.toString(pst.id);
        final String key = (usr.key != null)? usr.key : ""; 
        final String email = UserEmailFetcher.getEmail(appContext) == null? "" : UserEmailFetcher.getEmail(appContext);
    	
    	String requestUrl = "http://" + ((GlobalVars) getApplication()).getServerUrl() +
    		"/index.php?r=appJSON/createUserRating";
		HttpPost pst2 = new HttpPost(requestUrl);
		
		try {
			((GlobalVars) getApplication()).setUser(usr);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
			nameValuePairs.add(new BasicNameValuePair("appid", aid));
			nameValuePairs.add(new BasicNameValuePair("key", key));
			nameValuePairs.add(new BasicNameValuePair("pid", pid));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("alias", alias));
			nameValuePairs.add(new BasicNameValuePair("rating", Integer.toString(rating)));
			pst2.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			contactServerRating(pst2);
		}
		catch (Exception ex) {
			outMsg += "Exception occurred in PostActivity.sendRating() - " + ex.getMessage() + "\n\n";
		}
    }
	
	/**
	 * Same status handling as the other contactServer helpers. The outcome goes to outStatus and
	 * the error text to outMsg.
	 */
	public boolean contactServerRating(HttpPost pst2) {
    	boolean retVal = false;
    	
    	String resp = "";
    	DefaultHttpClient client = new DefaultHttpClient();
    	
    	try {
			HttpResponse execute = client.execute(pst2);
			InputStream content = execute.getEntity().getContent();
			
			BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
	        String s="";
			while ((s = buffer.readLine()) != null) {
				resp += s;
			}
	        buffer.close();
	        
	        JSONObject wholeJson = new JSONObject(resp);
        	String status = wholeJson.getString("status");
        	
        	if (status.toLowerCase().equals(((GlobalVars) getApplication()).getJsonSuccessStatus())) {
        		retVal = true;
        		outStatus = 1;
        	}
        	else if (status.toLowerCase().equals(((GlobalVars) getApplication()).getJsonErrorStatus())) {
        		String errMsg = wholeJson.getString("message");
        		outStatus = -1;
        		outMsg += errMsg;
        	}
		} catch (Exception e) {
			outStatus = -1;
			outMsg += "Exception occurred in PostActivity.contactServerRating() - " + e.getMessage() + "\n\n";
			retVal = false;
		} finally {
			client.getConnectionManager().shutdown();
		}
    	
    	return retVal;
	}
	
	/**
	 * Expects the alias and the comment. The alias is stored before the comment is sent, so it is
	 * kept even if the send fails.
	 */
	private class SendUserCommentAsyncTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... stuff) {
        	String response = "";
        	
        	try {
        		if (stuff.length > 1) {
        			String alias = stuff[0];
        			String comment = stuff[1];
        			updateAlias(alias);
        			sendComm(alias, comment);
        		}
        	} catch (Exception e) {
        		outMsg += "Exception occurred in SendUserCommentAsyncTask.doInBackground() - " + e.getMessage() + "\n\n";
    		}
        	
            return response;
        }
        
        protected void onPostExecute(String result) {
        	try {
        		// On success the post is reloaded with backInduced set to true, so no extra back
        		// page is pushed for the refresh. On any other outStatus the generic error dialog
        		// finishes the activity.
        		switch(outStatus) {
    				case 1:
    					try {
	    					commentDialog.dismiss();
    					}
	        			catch (Exception e) {}
    					
    					loadSpecificPost(0, true);
    					break;
    				default:
	                     showAlert("Error occured while submitting comment. Please try again in a while.");
	    				 break;
        		}
        	} catch (Exception ex) {
        		outMsg += "Exception occurred in SendUserCommentAsyncTask.onPostExecute() - " + ex.getMessage() + ".\n\n";
        	}
        }
   }
	
	/**
	 * Expects the alias and the rating as text. The rating is parsed back to an int before
	 * sending.
	 */
	private class SendUserRatingAsyncTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... stuff) {
        	String response = "";
        	
        	try {
        		if (stuff.length > 1) {
        			String alias = stuff[0];
        			int rating = Integer.parseInt(stuff[1]);
        			updateAlias(alias);
        			sendRating(alias, rating);
        		}
        	} catch (Exception e) {
        		outMsg += "Exception occurred in SendUserRatingAsyncTask.doInBackground() - " + e.getMessage() + "\n\n";
    		}
        	
            return response;
        }
        
        /**
         * Handles the outcome the same way as the comment task. On success the same post is
         * reloaded and shows the new rating counts.
         */
        protected void onPostExecute(String result) {
        	try {
        		switch(outStatus) {
    				case 1:
    					try {
	    					ratingDialog.dismiss();
    					}
	        			catch (Exception e) {}
    					
    					loadSpecificPost(0, true);
    					break;
    				default:
	                     showAlert("Error occured while submitting rating. Please try again in a while.");
	    				 break;
        		}
        	} catch (Exception ex) {
        		outMsg += "Exception occurred in SendUserRatingAsyncTask.onPostExecute() - " + ex.getMessage() + ".\n\n";
        	}
        }
   }
	
	/**
	 * Takes the last back page from GlobalVars and reopens it with backInduced set to true, so
	 * nothing new is pushed. With no back page, it asks before exiting. Names that match no branch
	 * do nothing.
	 */
	public void backClicked() {
		PrevPage pg = ((GlobalVars) getApplication()).getBackPage();
		
		if (pg == null) {
			(new AlertDialog.Builder(this))
				.setTitle(R.string.bk_title)
				.setMessage(R.string.bk_txt)
				.setPositiveButton(R.string.bk_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNegativeButton(R.string.bk_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
				})
				.show();					
		}
		else {
			if (pg.pageName.trim().toLowerCase().equals("home")) {
				loadHome(true);
			}
			else if (pg.pageName.trim().toLowerCase().equals("about")) {
				loadAbout(true);
			}
			else if (pg.pageName.trim().toLowerCase().equals("contact")) {
				loadContact(true);
			}
			else if (pg.pageName.trim().toLowerCase().equals("policy")) {
				loadPolicy(true);
			}
			else if (pg.pageName.trim().toLowerCase().equals("alerts")) {
				loadAlerts(true);
			}
			else if (pg.pageName.trim().toLowerCase().equals("posts")) {
				loadPost(true);
			}
			else if (pg.pageName.trim().toLowerCase().equals("specific-post")) {
				// "specific-post" entries carry the post id, so loadUpdates opens that exact post.
				int pid = pg.postId;
				loadUpdates(pid, true);
			}
			else if (pg.pageName.trim().toLowerCase().equals("cart")) {
				loadOrder(true);
			}
			else if (pg.pageName.trim().toLowerCase().equals("past-orders")) {
				loadPastOrders(true);
			}
			else if (pg.pageName.trim().toLowerCase().equals("image-switcher")) {
				loadImageSwitcher(true);
			}
			else if (pg.pageName.trim().toLowerCase().equals("checkin")) {
				loadCheckin(true);
			}
			else if (pg.pageName.trim().toLowerCase().equals("loyalty")) {
				loadLoyalty(true);
			}
		}
	}
	
	/**
	 * The Back key is consumed and goes through backClicked. Other keys return false without
	 * calling super.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backClicked();
			handled = true;
		}
		
		return handled;
	}
	
	/**
	 * The empty string argument only satisfies execute(). getUff uses fields, not the task
	 * parameters.
	 */
	public void callAsyncTask() {    
    	LoadingUffAsyncTask task = new LoadingUffAsyncTask();
        task.execute(new String[] {""});
	}
	
	/**
	 * Loads the form settings on a worker thread. An exception is appended to outMsg together with
	 * its stack trace.
	 */
	private class LoadingUffAsyncTask extends AsyncTask<String, Void, String> {  	
	        protected String doInBackground(String... nothing) {
	        	String response = "";
	        	
	        	try {
	    			getUff();
	        	} catch (Exception e) {
	        		Writer writer = new StringWriter();
	                PrintWriter printWriter = new PrintWriter(writer);
	                e.printStackTrace(printWriter);
	                String s = writer.toString();
	        		outMsg += "Exception occurred in PolicyActivity.LoadingAlertsAsyncTask.doInBackground() - " + e.getMessage() + "\n\n StackTrace - " + s + "\n\n";
	    		}
	        	
	            return response;
	        }
	        
	        protected void onPostExecute(String result) {
	        	try {
	        		// A value of 1 shows the form button. Any other value goes to loadFailed,
	        		// which does nothing, so the loading image stays visible.
	        		switch(outStatus) {
	        			case 1:
	        				uffLoadSuccessful();
	    					break;
	    				default:
	    					loadFailed();
	    					break;
	        		}
	        	} catch (Exception ex) {
	        		outMsg += "Exception occurred in PolicyActivity.LoadingUffAsyncTask.onPostExecute() - " + ex.getMessage() + ".\n\n";
	        	}
	        }
	}
	
	public void loadFailed() {
	}
	
	/**
	 * Requests the form settings for this post. If there is no user in memory it falls back to the
	 * user stored in the database. With no user at all, no request is made and outStatus keeps its
	 * previous value.
	 */
	public void getUff() {
		User usr = ((GlobalVars) getApplication()).getUser_2();
		
		if (usr == null) {
			// Check if there's anything in the db
			GlobalVars gv = (GlobalVars) getApplication();
			usr = Utility.getUserFromDb(gv);
		}
		
		if (usr != null) {
			final String aid = Integer.toString(usr.appId);
			String key = "";
			
		    // The key is sent only when it is non-empty and not the literal text "null". Otherwise
		    // an empty key is sent.
		    if (usr.key != null) {
		    	if (usr.key.length() > 0 && !usr.key.toLowerCase().equals("null")) {
		    		key = usr.key;
		    	}
		    }
			
			String requestUrl = "http://" + ((GlobalVars) getApplication()).getServerUrl() +
			"/index.php?r=appJSON/getUff";
			
			HttpPost pst = new HttpPost(requestUrl);
			
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
				nameValuePairs.add(new BasicNameValuePair("appid", aid));
				nameValuePairs.add(new BasicNameValuePair("formFor", formFor));
				nameValuePairs.add(new BasicNameValuePair("pid", pid));
				nameValuePairs.add(new BasicNameValuePair("key", key));
				pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				contactServerUff(pst);
			}
			catch (Exception e) {
				outStatus = -1;
			}
		}
	}
	
	/**
	 * On the success status it builds uff and sets outStatus to 1, whether or not the form is
	 * supported. On the error status it sets -1. A missing JSON field throws and is logged with a
	 * stack trace to outMsg.
	 */
	public boolean contactServerUff(HttpPost pst) {
    	boolean retVal = false;
    	
    	String resp = "";
    	DefaultHttpClient client = new DefaultHttpClient();
    	
    	try {
			HttpResponse execute = client.execute(pst);
			InputStream content = execute.getEntity().getContent();
			
			BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
	        String s="";
			while ((s = buffer.readLine()) != null) {
				resp += s;
			}
	        buffer.close();
	        
	        JSONObject wholeJson = new JSONObject(resp);
        	String status = wholeJson.getString("status");
        	
        	if (status.toLowerCase().equals(((GlobalVars) getApplication()).getJsonSuccessStatus())) {
        		String msg = wholeJson.getString("message");
        		String sf = wholeJson.getString("supportsForm");
        		// Only the exact value "1" (after trimming) reads the form layout fields. Any
        		// missing field raises a JSONException that lands in the catch below.
        		if (sf.trim().equals("1")) {
        			String bt = wholeJson.getString("btnText");
            		String ff = wholeJson.getString("formFor");
            		String hn = wholeJson.getString("formHasName");
            		String nr = wholeJson.getString("nameRequired");
            		String hm = wholeJson.getString("formHasMobile");
            		String mr = wholeJson.getString("mobileRequired");
            		String ha = wholeJson.getString("formHasAddress");
            		String ar = wholeJson.getString("addressRequired");
            		String hc = wholeJson.getString("formHasCustomField1");
            		String cr = wholeJson.getString("customField1Required");
            		String cl = wholeJson.getString("customField1Identifier");
            		String ch = wholeJson.getString("customField1IdentifierHint");
            		String hu = wholeJson.getString("formHasUserInputField");
            		String ur = wholeJson.getString("userInputFieldRequired");
            		String ul = wholeJson.getString("userInputFieldIdentifier");
            		String uh = wholeJson.getString("userInputFieldIdentifierHint");
            		uff = new Uff(msg, sf, bt, ff, hn, nr, hm, mr, ha, ar, hc, cr, cl, ch, hu, ur, ul, uh);
        		}
        		else {
        			// A post with no form still counts as a successful load. uffLoadSuccessful
        			// then only hides the loading image.
        			uff = new Uff(false, "Does not support Form - " + msg);
        		}
        		outStatus = 1;
        	}
        	else if (status.toLowerCase().equals(((GlobalVars) getApplication()).getJsonErrorStatus())) {
        		String errMsg = wholeJson.getString("message");
        		outMsg += errMsg;
        		outStatus = -1;
        		retVal = false;
        	}
		} catch (Exception e) {
	    	Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			e.printStackTrace(printWriter);
			String s = writer.toString();
			outMsg += "Unhandled Exception occurred while loading UFF in PolicyActivity.contactServer() - " + e.getMessage() + "\n\n StackTrace - " + s + "\n\n";
		} finally {
			client.getConnectionManager().shutdown();
		}
    	
    	return retVal;
	}
	
	/**
	 * Hides the loading image and, when the form is supported, shows the form button with its text
	 * in bold.
	 */
	public void uffLoadSuccessful() {
		loading_img.setVisibility(LinearLayout.GONE);
		
		if (uff.supportsForm) {
			// Update the text and show the Form button
			btnForm.setText(Html.fromHtml(Utility.unescapeSpecialChars("<b>" + uff.btnText + "</b>")));
			btnForm.setVisibility(Button.VISIBLE);
		}
	}
	
	/**
	 * Builds the inquiry form from the flags in uff. Each enabled field is shown and prefilled
	 * from the user, and the user-input field is prefilled with the post title stripped of markup.
	 */
	public void showCustomerInquiryDialog() {
    	LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.customer_inquiry_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setIcon(R.drawable.icon)
            .setTitle(uff.btnText)
            .setView(textEntryView)
            .create();
        
        customerInquiryDialog = builder.create();
        
        Button btn_ci_ok = (Button) textEntryView.findViewById(R.id.btn_ci_ok);
        Button btn_ci_cancel = (Button) textEntryView.findViewById(R.id.btn_ci_cancel);
        
        final TextView tv_alias = (TextView) textEntryView.findViewById(R.id.tv_alias);
        final TextView tv_mob = (TextView) textEntryView.findViewById(R.id.tv_mob);
        final TextView tv_address = (TextView) textEntryView.findViewById(R.id.tv_address);
        final TextView tv_custom = (TextView) textEntryView.findViewById(R.id.tv_custom);
        final TextView tv_uip = (TextView) textEntryView.findViewById(R.id.tv_uip);
        
        final TextView tv_submitting = (TextView) textEntryView.findViewById(R.id.tv_submitting);
        
        final EditText et_alias = (EditText) textEntryView.findViewById(R.id.et_alias);
        final EditText et_mob = (EditText) textEntryView.findViewById(R.id.et_mob);
        final EditText et_address = (EditText) textEntryView.findViewById(R.id.et_address);
        final EditText et_custom = (EditText) textEntryView.findViewById(R.id.et_custom);
        final EditText et_uip = (EditText) textEntryView.findViewById(R.id.et_uip);
        
        final LinearLayout ll_main = (LinearLayout) textEntryView.findViewById(R.id.ll_main);
        
        User usr = ((GlobalVars) getApplication()).getUser_2();
        
        if (uff.hasName) {
        	tv_alias.setVisibility(TextView.VISIBLE);
        	et_alias.setVisibility(EditText.VISIBLE);
        	et_alias.setText(usr.alias);
        }
        
        if (uff.hasMobile) {
        	tv_mob.setVisibility(TextView.VISIBLE);
        	et_mob.setVisibility(EditText.VISIBLE);
        	et_mob.setText(usr.mobileNumber);
        }
        
        if (uff.hasAddress) {
        	tv_address.setVisibility(TextView.VISIBLE);
        	et_address.setVisibility(EditText.VISIBLE);
        	et_address.setText(usr.address);
        }
        
        if (uff.hasCustomField) {
        	tv_custom.setText(uff.customLabel + ":");
        	tv_custom.setVisibility(TextView.VISIBLE);
        	et_custom.setHint(uff.customHint);
        	et_custom.setVisibility(EditText.VISIBLE);
        	et_custom.setText(usr.customField1);
        }
        
        if (uff.hasUserInputField) {
        	tv_uip.setText(uff.userInputLabel + ":");
        	tv_uip.setVisibility(TextView.VISIBLE);
        	et_uip.setHint(uff.userInputHint);
        	et_uip.setVisibility(EditText.VISIBLE);
        	et_uip.setText(Html.fromHtml(postTitle).toString());
        }
        
        customerInquiryDialog.show();
                
        btn_ci_ok.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
		    	String validationErrorMsg = "";
		    	boolean noErrors = true;

		    	// Fields that are not shown stay empty strings, so updateUser leaves the matching
		    	// user values alone.
		    	String alias = "", mob = "", addr = "", cf1 = "", uip = "";
		    	
		    	if (uff.hasName) {
		    		alias = et_alias.getText().toString().trim();
		    		// All missing required fields are gathered into one message. For example, an
		    		// empty name and an empty mobile number give two lines in a single alert.
		    		if (uff.nameReqd && alias.equals("")) {
		    			validationErrorMsg += "Display Name is required.\n";
		    			noErrors = false;
		    		}
		    	}
		    	
		    	if (uff.hasMobile) {
		    		mob = et_mob.getText().toString().trim();
		    		if (uff.mobileReqd && mob.equals("")) {
		    			validationErrorMsg += "Mobile Number is required.\n";
		    			noErrors = false;
		    		}
		    	}
		    	
		    	if (uff.hasAddress) {
		    		addr = et_address.getText().toString().trim();
		    		if (uff.addressReqd && addr.equals("")) {
		    			validationErrorMsg += "Address is required.\n";
		    			noErrors = false;
		    		}
		    	}
		    	
		    	if (uff.hasCustomField) {
		    		cf1 = et_custom.getText().toString().trim();
		    		if (uff.customReqd && cf1.equals("")) {
		    			validationErrorMsg += uff.customLabel + " is required.\n";
		    			noErrors = false;
		    		}
		    	}
		    	
		    	if (uff.hasUserInputField) {
		    		uip = et_uip.getText().toString().trim();
		    		if (uff.userInputReqd && uip.equals("")) {
		    			validationErrorMsg += uff.userInputLabel + " is required.\n";
		    			noErrors = false;
		    		}
		    	}
		    	
		    	// The trimmed values are stored in uff before updateUser and the send task read
		    	// them.
		    	if (noErrors) {
		    		uff.nameVal = alias;
		    		uff.mobileVal = mob;
		    		uff.addressVal = addr;
		    		uff.customVal = cf1;
		    		uff.userInputVal = uip;
		    		
		    		updateUser();
		    		
		    		ll_main.setVisibility(LinearLayout.GONE);
		    		tv_submitting.setVisibility(TextView.VISIBLE);
		    		
		    		SendCustomerInquiryAsyncTask task = new SendCustomerInquiryAsyncTask();
		            task.execute(new String[] {""});
		    	}
		    	else {
		    		showAlert2(validationErrorMsg);
		    	}
		     }
		});
        
        btn_ci_cancel.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
		    	customerInquiryDialog.dismiss();
		     }
		});
    }
	
	/**
	 * Copies the non-empty inquiry values that differ from the user into the user record. It
	 * writes to the database only when something changed.
	 */
	public void updateUser() {
    	try {
			User usr = ((GlobalVars) getApplication()).getUser_2();
			boolean updateNeeded = false;
			
			if (!uff.nameVal.equals("")) {
				if (!uff.nameVal.equals(usr.alias)) {
					usr.alias = uff.nameVal;
					updateNeeded = true;
				}
			}
			
			if (!uff.mobileVal.equals("")) {
				if (!uff.mobileVal.equals(usr.mobileNumber)) {
					usr.mobileNumber = uff.mobileVal;
					updateNeeded = true;
				}
			}
			
			if (!uff.addressVal.equals("")) {
				if (!uff.addressVal.equals(usr.address)) {
					usr.address = uff.addressVal;
					updateNeeded = true;
				}
			}
			
			if (!uff.customVal.equals("")) {
				if (!uff.customVal.equals(usr.customField1)) {
					usr.customField1 = uff.customVal;
					updateNeeded = true;
				}
			}
			
			if (updateNeeded) {
				SQLiteDatabase gdDB = ((GlobalVars) getApplication()).getGdDB();
		    	final String usrTable = ((GlobalVars) getApplication()).getUsrTableName();
		    	final String aid = Integer.toString(((GlobalVars) getApplication()).APP_ID);
				
				// All four columns are written together. String.valueOf turns a null field into
				// the text "null".
				gdDB.execSQL("UPDATE " + usrTable + " SET alias = ?, mobileNumber = ?" + 
					", address = ?, customField1 = ? WHERE appId = " + aid + ";",
					new Object[] {String.valueOf(usr.alias), String.valueOf(usr.mobileNumber),
						String.valueOf(usr.address), String.valueOf(usr.customField1)});
				((GlobalVars) getApplication()).closeGdDB();
				
				((GlobalVars) getApplication()).setUser(usr);
			}
		} 
		catch (Exception e) {
			outMsg += "Exception occurred in PolicyActivity.updateUser() - " + e.getMessage() + "\n";
		}
	}
	
	/**
	 * Sends the inquiry built from uff and the user on a worker thread.
	 */
	private class SendCustomerInquiryAsyncTask extends AsyncTask<String, Void, String> {   	
        protected String doInBackground(String... stuff) {
        	String response = "";
        	
        	try {
    			sendCustInquiry();
        	} catch (Exception e) {
        		outMsg += "Exception occurred in SendCustomerInquiryAsyncTask.doInBackground() - " + e.getMessage() + "\n\n";
    		}
        	
            return response;
        }
        
        protected void onPostExecute(String result) {
        	try {
        		// On success the dialog is dismissed and loadAlerts runs with backInduced false,
        		// so this post becomes the back page. Any other value shows the error dialog that
        		// finishes the activity.
        		switch(outStatus) {
    				case 1:
    					try {
	    					customerInquiryDialog.dismiss();
    					}
	        			catch (Exception e) {}
    					
    					loadAlerts(false);
    					break;
    				case -1:
    				default:
	                     showAlert("Error occured. Please try again in a while.");
	    				 break;
        		}
        	} catch (Exception ex) {
        		outMsg += "Exception occurred in SendCustomerInquiryAsyncTask.onPostExecute() - " + ex.getMessage() + ".\n\n";
        	}
        }
   }
	
	/**
	 * Posts the inquiry fields, using an empty string for each user field that is null. On an SMO
	 * profile with a selected outlet, an "oid" pair is also sent.
	 */
	public void sendCustInquiry() {
    	User usr = ((GlobalVars) getApplication()).getUser_2();
		
    	final String aid = Integer.toString(usr.appId);
    	final String key = (usr.key != null)? usr.key : "";
    	
    	String requestUrl = "http://" + ((GlobalVars) getApplication()).getServerUrl() +
    		"/index.php?r=appJSON/customerInquiry";
    	
    	boolean smo = ((GlobalVars) getApplication()).getSMO();
		HttpPost pst = new HttpPost(requestUrl);

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(10);
			if (smo) {
				Outlet o = ((GlobalVars) getApplication()).getSelectedOutlet();
				if (o != null) {
					String oidStr = Integer.toString(o.id);
					
					// The list is replaced by a new one, so "oid" is the first pair added.
					nameValuePairs = new ArrayList<NameValuePair>(11);
					nameValuePairs.add(new BasicNameValuePair("oid", oidStr));
				}
			}
			
			nameValuePairs.add(new BasicNameValuePair("appid", aid));
			nameValuePairs.add(new BasicNameValuePair("key", key));
			nameValuePairs.add(new BasicNameValuePair("pid", pid));
			nameValuePairs.add(new BasicNameValuePair("dispName", (usr.alias != null)? usr.alias : ""));
			nameValuePairs.add(new BasicNameValuePair("gcm_registration_id", (usr.gcmRegId != null)? usr.gcmRegId : ""));
			nameValuePairs.add(new BasicNameValuePair("msg", (uff.userInputVal != null)? uff.userInputVal : ""));
			nameValuePairs.add(new BasicNameValuePair("mobile", (usr.mobileNumber != null)? usr.mobileNumber : ""));
			nameValuePairs.add(new BasicNameValuePair("address", (usr.address != null)? usr.address : ""));
			nameValuePairs.add(new BasicNameValuePair("customField1", (usr.customField1 != null)? usr.customField1 : ""));
			nameValuePairs.add(new BasicNameValuePair("from", formFor));
			pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			contactServerCustInq(pst);
		}
		catch (Exception ex) {
			outMsg += "Exception occurred in PolicyActivity.sendCustInquiry() - " + ex.getMessage() + "\n\n";
		}
    }

	/**
	 * Same status handling as the other contactServer helpers. SendCustomerInquiryAsyncTask reads
	 * outStatus afterwards.
	 */
	public boolean contactServerCustInq(HttpPost pst) {
    	boolean retVal = false;
    	
    	String resp = "";
    	DefaultHttpClient client = new DefaultHttpClient();
    	
    	try {
			HttpResponse execute = client.execute(pst);
			InputStream content = execute.getEntity().getContent();
			
			BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
	        String s="";
			while ((s = buffer.readLine()) != null) {
				resp += s;
			}
	        buffer.close();
	        
	        JSONObject wholeJson = new JSONObject(resp);
        	String status = wholeJson.getString("status");
        	
        	if (status.toLowerCase().equals(((GlobalVars) getApplication()).getJsonSuccessStatus())) {
        		retVal = true;
        		outStatus = 1;
        	}
        	else if (status.toLowerCase().equals(((GlobalVars) getApplication()).getJsonErrorStatus())) {
        		String errMsg = wholeJson.getString("message");
        		outStatus = -1;
        		outMsg += errMsg;
        	}
		} catch (Exception e) {
			outStatus = -1;
			outMsg += "Exception occurred in PolicyActivity.contactServerCustInq() - " + e.getMessage() + "\n\n";
			retVal = false;
		} finally {
			client.getConnectionManager().shutdown();
		}
    	
    	return retVal;
	}
	
	/**
	 * Shows exactly one of the two buttons: the cart button when Utility.cartEmpty returns false,
	 * and the post button otherwise.
	 */
	public void updateCartIcon() {
    	GlobalVars gv = (GlobalVars) getApplication();
    	
    	boolean cartEmpty = Utility.cartEmpty(gv);
    	if (cartEmpty) {
    		btnOrder.setVisibility(ImageButton.GONE);
    		btnPost.setVisibility(ImageButton.VISIBLE);
    	}
    	else {
    		btnOrder.setVisibility(ImageButton.VISIBLE);
    		btnPost.setVisibility(ImageButton.GONE);
    	}
    }
	
	/**
	 * With ordering support the form button starts the quantity dialog. Without it, the button
	 * opens the inquiry form.
	 */
	public void formButtonClicked() {
		if (((GlobalVars) getApplication()).getSupportsOrdering()) {
			newOrder();
		}
		else {
			showCustomerInquiryDialog();
		}
	}
	
	/**
	 * Starts a variable pricing choice. It clears earlier selections and records the index. When
	 * the post has no toppings, nothing more happens.
	 */
	public void vppClicked(int vppIdx) {
		selectedToppings.clear();
		selectedExtras.clear();
		
		currentVppIdx = vppIdx;
		Post pst = ((GlobalVars) getApplication()).getCurrentPost();
		
		if (pst.hasToppings) {
			displayToppings(vppIdx);
		}
	}
	
	/**
	 * Builds the toppings dialog for one pricing entry. Each label reads name, currency and price,
	 * for example "Cheese - USD 1.50", and no topping starts checked.
	 */
	public void displayToppings(int vppIdx) {
		Post pst = ((GlobalVars) getApplication()).getCurrentPost();
		VariablePostPricing vpp = pst.getVPPs().get(vppIdx);
		
		List<String> list = new ArrayList<String>();
		for (Topping tpng : vpp.toppings) {
			String ttl = tpng.name + " - " + pst.currency + " " + tpng.price.toString();
			list.add(ttl);
		}
		
		CharSequence[] items = list.toArray(new CharSequence[list.size()]);
		boolean[] selected = new boolean[list.size()];
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String ttl = "Select extra toppings";
		builder.setTitle(ttl);
		
		builder.setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {	
	        public void onClick(DialogInterface dialog, int which,
	                boolean isChecked) {
	        	updateToppings(which, isChecked);	
	        }
	    });
		
		// Done resets the quantity to row 0 and sets postHasVpp, so the quantity dialog's Done
		// goes to newOrderVPP.
		builder.setPositiveButton("Done",
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				
    			selectedQtyIndex = 0;	// remove this line if we want to store previous qty selection
    			boolean itemInCart = false;
    			postHasVpp = true;
    	        
    			AlertDialog qtyDialog = getQtyDialog(null, itemInCart);
    	        qtyDialog.show();
    	        ((Button) qtyDialog.findViewById(android.R.id.button1)).setBackgroundResource(R.drawable.btn_dialog_alt);
    	        ((Button) qtyDialog.findViewById(android.R.id.button1)).setTextColor(getResources().getColor(R.color.alt_bg)); 
    	        ((Button) qtyDialog.findViewById(android.R.id.button1)).setTextSize(18);
    	        ((Button) qtyDialog.findViewById(android.R.id.button2)).setBackgroundResource(R.drawable.btn_dialog_selector);
    	        ((Button) qtyDialog.findViewById(android.R.id.button2)).setTextColor(getResources().getColor(R.color.alt_bg)); 
    	        ((Button) qtyDialog.findViewById(android.R.id.button2)).setTextSize(18);
			}
		});
		
		// The "More" button exists only when the post has extra pricing items. It opens the extras
		// dialog instead of the quantity dialog.
		if (pst.hasExtraPricingItems) {
			builder.setNegativeButton("More",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					displayExtra();
				}
			});
		}
		
		AlertDialog alertTopping = builder.create();
		alertTopping.show();
		// Button styling is inside try, so a dialog without a negative button does not stop the
		// method.
		try {
			((Button) alertTopping.findViewById(android.R.id.button1)).setBackgroundResource(R.drawable.btn_dialog_alt);
	        ((Button) alertTopping.findViewById(android.R.id.button1)).setTextColor(getResources().getColor(R.color.alt_bg)); 
	        ((Button) alertTopping.findViewById(android.R.id.button1)).setTextSize(18);
	        ((Button) alertTopping.findViewById(android.R.id.button2)).setBackgroundResource(R.drawable.btn_dialog_selector);
	        ((Button) alertTopping.findViewById(android.R.id.button2)).setTextColor(getResources().getColor(R.color.alt_bg));
	        ((Button) alertTopping.findViewById(android.R.id.button2)).setTextSize(18);
		}
		catch (Exception e) {}
	}
	
	/**
	 * Maps a dialog row to a topping of the current pricing entry by position, then logs the full
	 * current selection.
	 */
	public void updateToppings(int idx, boolean isChecked) {
		if (currentVppIdx >= 0) {
			Post pst = ((GlobalVars) getApplication()).getCurrentPost();
			VariablePostPricing vpp = pst.getVPPs().get(currentVppIdx);
			Topping tpng = vpp.getToppings().get(idx);
			updateSelectedToppings(tpng, isChecked);
			for (Topping topping : selectedToppings) {
				Log.w("GD", topping.name);
			}
		}
		else {
			Log.w("GD", "Invalid currentVppIdx " + currentVppIdx);
		}
	}
	
	/**
	 * The loop finds the last entry with the same id. Adding skips an id that is already present,
	 * and removing deletes that matching entry.
	 */
	public void updateSelectedToppings(Topping tpng, boolean add) {
		boolean itemPresent = false;
		int idx = -1;
		
	    for (int i=0; i<selectedToppings.size(); i++) {
			Topping currTpng = selectedToppings.get(i);
			if (currTpng.id == tpng.id) {
				itemPresent = true;
				idx = i;
			}
		}
		
	    if (add) {
	    	if (!itemPresent) {
				selectedToppings.add(tpng);
			}
	    }
	    if (!add) {
	    	if (itemPresent) {
	    		selectedToppings.remove(idx);
	    	}
	    }
	}
	
	/**
	 * Builds the extras dialog for the pricing entry chosen last. Its Done button leads to the
	 * quantity dialog, just as the toppings dialog does.
	 */
	public void displayExtra() {
		if (currentVppIdx >= 0) {
			Post pst = ((GlobalVars) getApplication()).getCurrentPost();
			VariablePostPricing vpp = pst.getVPPs().get(currentVppIdx);
			
			List<String> list = new ArrayList<String>();
			for (Extra ext : vpp.extras) {
				String ttl = ext.name + " - " + pst.currency + " " + ext.price.toString();
				list.add(ttl);
			}
			
			CharSequence[] items = list.toArray(new CharSequence[list.size()]);
			boolean[] selected = new boolean[list.size()];
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog title is the post's extra pricing text with special characters unescaped.
			String ttl = Utility.unescapeSpecialChars(pst.extraPricingText);
			builder.setTitle(ttl);
			
			builder.setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {	
		        public void onClick(DialogInterface dialog, int which,
		                boolean isChecked) {
		        	updateExtras(which, isChecked);	
		        }
		    });
			
			builder.setPositiveButton("Done",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					
	    			selectedQtyIndex = 0;	// remove this line if we want to store previous qty selection
	    			boolean itemInCart = false;
	    			postHasVpp = true;
	    	        
	    			AlertDialog qtyDialog = getQtyDialog(null, itemInCart);
	    	        qtyDialog.show();
	    	        ((Button) qtyDialog.findViewById(android.R.id.button1)).setBackgroundResource(R.drawable.btn_dialog_alt);
	    	        ((Button) qtyDialog.findViewById(android.R.id.button1)).setTextColor(getResources().getColor(R.color.alt_bg)); 
	    	        ((Button) qtyDialog.findViewById(android.R.id.button1)).setTextSize(18);
	    	        ((Button) qtyDialog.findViewById(android.R.id.button2)).setBackgroundResource(R.drawable.btn_dialog_selector);
	    	        ((Button) qtyDialog.findViewById(android.R.id.button2)).setTextColor(getResources().getColor(R.color.alt_bg)); 
	    	        ((Button) qtyDialog.findViewById(android.R.id.button2)).setTextSize(18);
				}
			});
			
			builder.setNegativeButton("Cancel",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			
			AlertDialog alertExtra = builder.create();
			alertExtra.show();
			try {
				((Button) alertExtra.findViewById(android.R.id.button1)).setBackgroundResource(R.drawable.btn_dialog_alt);
		        ((Button) alertExtra.findViewById(android.R.id.button1)).setTextColor(getResources().getColor(R.color.alt_bg)); 
		        ((Button) alertExtra.findViewById(android.R.id.button1)).setTextSize(18);
		        ((Button) alertExtra.findViewById(android.R.id.button2)).setBackgroundResource(R.drawable.btn_dialog_selector);
		        ((Button) alertExtra.findViewById(android.R.id.button2)).setTextColor(getResources().getColor(R.color.alt_bg));
		        ((Button) alertExtra.findViewById(android.R.id.button2)).setTextSize(18);
			}
			catch (Exception e) {}
		}
		else {
			Log.w("GD", "Invalid currentVppIdx " + currentVppIdx);
		}
	}
	
	/**
	 * Maps a dialog row to an extra of the current pricing entry by position, then logs the full
	 * current selection.
	 */
	public void updateExtras(int idx, boolean isChecked) {
		if (currentVppIdx >= 0) {
			Post pst = ((GlobalVars) getApplication()).getCurrentPost();
			VariablePostPricing vpp = pst.getVPPs().get(currentVppIdx);
			Extra ext = vpp.getExtras().get(idx);
			updateSelectedExtras(ext, isChecked);
			for (Extra extra : selectedExtras) {
				Log.w("GD", extra.name);
			}
		}
		else {
			Log.w("GD", "Invalid currentVppIdx " + currentVppIdx);
		}
	}
	
	/**
	 * Keeps at most one extra per id, using the same add and remove rules as
	 * updateSelectedToppings.
	 */
	public void updateSelectedExtras(Extra ext, boolean add) {
		boolean itemPresent = false;
		int idx = -1;
		
	    for (int i=0; i<selectedExtras.size(); i++) {
	    	Extra currExtra = selectedExtras.get(i);
			if (currExtra.id == ext.id) {
				itemPresent = true;
				idx = i;
			}
		}
		
	    if (add) {
	    	if (!itemPresent) {
				selectedExtras.add(ext);
			}
	    }
	    if (!add) {
	    	if (itemPresent) {
	    		selectedExtras.remove(idx);
	    	}
	    }
	}
	
	/**
	 * Adds the chosen variant to the cart. The unit price is the variant price plus every selected
	 * topping and extra, and that sum is multiplied by the quantity.
	 */
	public void newOrderVPP() {
		try {
	    	if (currentVppIdx >= 0) {
	    		Post pst = ((GlobalVars) getApplication()).getCurrentPost();
	    		if (pst.hasVariablePricing) {
	    			int qty = selectedQtyIndex + 1;
		    		VariablePostPricing vpp = pst.getVPPs().get(currentVppIdx);
		    		String ttl = Html.fromHtml(pst.title).toString() + " - " + Utility.unescapeSpecialChars(vpp.name);
		    		
		    		BigDecimal totP = vpp.price;
		    		if (pst.hasToppings) {
		    			for (Topping tpng : selectedToppings) {
		    				totP = totP.add(tpng.price);
		    			}
		    		}
		    		if (pst.hasExtraPricingItems) {
		    			for (Extra ext : selectedExtras) {
		    				totP = totP.add(ext.price);
		    			}
		    		}
		    		// For example, a variant at 10.00 with toppings at 1.50 and 2.00, an extra at
		    		// 0.50 and quantity 2 gives (10.00+1.50+2.00+0.50)×2 = 28.00.
		    		totP = totP.multiply(new BigDecimal(qty));
		    		
		    		OrderableItem soi = new OrderableItem(pst.id, ttl, 
		    				vpp.price.toString(), pst.currency, -1, qty, totP.toString(),
		    				pst.hasVariablePricing, vpp.id, pst.hasToppings, pst.hasExtraPricingItems);
		    		
		    		// The selections are copied into new lists, so the clear() in the next
		    		// vppClicked does not empty the lists stored on the cart item.
		    		if (pst.hasToppings) {
		    			ArrayList<Topping> sTop = new ArrayList<Topping>();
		    			for (Topping t : selectedToppings) {
		    				sTop.add(t);
		    			}
		    			soi.setToppings(sTop);
		    		}
		    		if (pst.hasExtraPricingItems) {
		    			ArrayList<Extra> se = new ArrayList<Extra>();
		    			for (Extra e : selectedExtras) {
		    				se.add(e);
		    			}
		    			soi.setExtras(se);
		    		}
		    		
		    		((GlobalVars) getApplication()).addSelectedItem(soi);
		    		Toast.makeText(getApplicationContext(), "Added to cart!\nTo view your cart, tap the cart icon at the top", Toast.LENGTH_LONG).show();
		    		
		    		// check if to show the mycart icon
		    		updateCartIcon();
	    		}
	    		else {
	    			Log.w("GD", "Post does not have Variable Pricing");
	    		}
	    	}
	    	else {
				Log.w("GD", "Invalid currentVppIdx " + currentVppIdx);
			}
    	}
    	catch (Exception e) {
    		showAlert("Exception occurred in newOrder() - " + e.getMessage());
    	}
	}
	
	/**
	 * Preselects the outlet that is currently selected, then shows and styles the outlet picker.
	 */
	public void displayOutletSelectDialog() {
		updatedSelectedItemIndex();
		outletDialog = getOutletDialog();
		outletDialog.show();
        ((Button) outletDialog.findViewById(android.R.id.button1)).setBackgroundResource(R.drawable.btn_dialog_selector);
        ((Button) outletDialog.findViewById(android.R.id.button1)).setTextColor(getResources().getColor(R.color.btn_txt)); 
        ((Button) outletDialog.findViewById(android.R.id.button1)).setTextSize(18);
	}
	
	/**
	 * Lists every outlet by name in GlobalVars order. The row index therefore matches
	 * getOutlets().get(index) in outletSelected.
	 */
	public AlertDialog getOutletDialog() {
    	ArrayList<Outlet> oItems = ((GlobalVars) getApplication()).getOutlets();
    	
    	List<String> list = new ArrayList<String>();
		for (Outlet oi : oItems) {
			list.add(oi.name);
		}

		CharSequence[] items = list.toArray(new CharSequence[list.size()]);
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	String ttl = getResources().getString(R.string.select_outlet);
    	builder.setTitle(ttl);
    	builder.setSingleChoiceItems(items, selectedItemIndex,
    		new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				selectedItemIndex = which;
    			}	
    		}	
    	);
    	builder.setPositiveButton("Done",
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
    			outletSelected();
			}
		});
    	AlertDialog alert = builder.create();
    	return alert;
	}
	
	/**
	 * Choosing a different outlet resets check-in, saves the user, clears the cart and the
	 * specific back pages, and reloads the listing. Choosing the same outlet only closes the
	 * dialog.
	 */
	public void outletSelected() {
		if (selectedItemIndex >= 0) {
			outletDialog.dismiss();
			
			int oId = ((GlobalVars) getApplication()).getOutlets().get(selectedItemIndex).id;
			User usr = ((GlobalVars) getApplication()).getUser_2();
			
			if (usr.selectedOutlet != oId) {
				usr.selectedOutlet = oId;
				usr.checkedIn = false;
				((GlobalVars) getApplication()).setUser(usr);
		    	
		    	GlobalVars gv = (GlobalVars) getApplication();
		    	Utility.updateDB(gv, appContext);
		    	
		    	((GlobalVars) getApplication()).clearSelectedItems();
		    	((GlobalVars) getApplication()).removeSpecificBackPages();
		    	
		    	loadPost(2, false);
			}
		}
		else {
			Toast.makeText(getApplicationContext(), "You must select a Outlet", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Sets selectedItemIndex to the position of the selected outlet. When that outlet is not in
	 * the list, the previous index is kept.
	 */
	public void updatedSelectedItemIndex() {
		Outlet selectedO = ((GlobalVars) getApplication()).getSelectedOutlet();
		if (selectedO != null) {
			int soId = selectedO.id;
			ArrayList<Outlet> otlts = ((GlobalVars) getApplication()).getOutlets();
			
			if (otlts != null) {
				for (int i=0; i<otlts.size(); i++) {
					Outlet o = otlts.get(i);
					if (o.id == soId) {
						selectedItemIndex = i;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Opens the post with the given id through the posts loader. When backInduced is false, this
	 * post is pushed as the back page first.
	 */
	public void loadUpdates(int pid, boolean backInduced) {
		try {
	    	if (!backInduced) {
				pushBackPage();
			}
			
	    	((GlobalVars) getApplication()).setPostOperation(1);	// 1 - load specific post
			((GlobalVars) getApplication()).setSpecificPostId(pid);
			
	     	Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(GlobalVars.class.getPackage().getName(),
	            LoadingPostsActivity.class.getName());
			
			// clear trailing pages
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	     	
	     	startActivity(intent);
	     	finish();
		}
		catch (Exception e) {
			showAlert("Exception occurred in loadUpdates() - " + e.getMessage());
		}
	}
	
	/**
	 * Opens the orders loader with order operation 2. LoadingOrdersActivity reads that operation
	 * from GlobalVars.
	 */
	public void loadPastOrders(boolean backInduced) {
    	try {
    		if (!backInduced) {
    			pushBackPage();
    		}
    		
	     	Intent intent = new Intent(Intent.ACTION_VIEW);
			
			((GlobalVars) getApplication()).setOrderOperation(2);
			intent.setClassName(GlobalVars.class.getPackage().getName(),
	            LoadingOrdersActivity.class.getName());
			
			// clear trailing pages
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	     	
	     	startActivity(intent);
			finish();
    	}
    	catch (Exception e) {
    		showAlert("Exception occurred on Past Orders click - " + e.getMessage());
    	}
    }
	
	/**
	 * Records this screen as a "specific-post" back page carrying the current post id, or -1 when
	 * no post is set.
	 */
	public void pushBackPage() {
		Post pst = ((GlobalVars) getApplication()).getCurrentPost();
		int i = -1;
		if (pst != null) {
			i = pst.id;
		}
		PrevPage pg = new PrevPage("specific-post", i);
   		((GlobalVars) getApplication()).pushBackPage(pg);
	}
	
	/**
	 * When appHasDb is true, the dashboard page replaces the options menu.
	 */
	public void btnMenuClicked() {
		boolean appHasDb = ((GlobalVars) getApplication()).appHasDb();
		if (appHasDb) {
			loadDashboard();
		}
		else {
			openOptionsMenu();
		}
	}
	
	/**
	 * Opens the screen named by the dashboard page setting. A name that matches no branch does
	 * nothing.
	 */
	public void loadDashboard() {
		String dbPage = ((GlobalVars) getApplication()).getDbPage();
    	
		if (dbPage.equals("home")) {
        	loadHome(false);
        }
        else if (dbPage.equals("about")) {
        	loadAbout(false);
        }
        else if (dbPage.equals("contact")) {
        	loadContact(false);
        }
        else if (dbPage.equals("policy")) {
        	loadPolicy(false);
        }
	}
	
	/**
	 * Opens the image switcher, with the same back-page and flag handling as loadAlerts.
	 */
	public void loadImageSwitcher(boolean backInduced) {
    	try {
			if (!backInduced) {
				pushBackPage();
			}
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(GlobalVars.class.getPackage().getName(),
	            ImageSwitcherActivity.class.getName());
			
			// clear trailing pages
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	     	
	     	startActivity(intent);
			finish();
    	}
    	catch (Exception e) {
    		showAlert("Exception occurred on Post click - " + e.getMessage());
    	}
    }
	
	/**
	 * Replaces this activity with the no-network screen. No back page is pushed, so Back there
	 * cannot return here.
	 */
	public void noNetwork() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(GlobalVars.class.getPackage().getName(),
	            NoNetworkActivity.class.getName());
		
		// clear trailing pages
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
     	
     	startActivity(intent);
		finish();
    }
	
	/**
	 * Starts the slide-out only while the header is visible and no animation is running. The
	 * header stays visible until the animation's end listener hides it.
	 */
	public void swipeUp() {
		if (!swipeInProgress) {
			if (new_header.getVisibility() == LinearLayout.VISIBLE) {
				swipeInProgress = true;
				new_header.startAnimation(sot);
			}
		}
	}
	
	/**
	 * The header is made visible before the slide-in starts, so the animation can be seen. The
	 * lock is released when the animation ends.
	 */
	public void swipeDown() {
		if (!swipeInProgress) {
			if (new_header.getVisibility() == LinearLayout.GONE) {
				swipeInProgress = true;
				new_header.setVisibility(View.VISIBLE);
				new_header.startAnimation(sit);
			}
		}
	}
	
	/**
	 * Opens the check-in screen, with the same back-page and flag handling as loadAlerts.
	 */
	public void loadCheckin(boolean backInduced) {
    	try {
			if (!backInduced) {
				pushBackPage();
			}
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(GlobalVars.class.getPackage().getName(),
		        CheckinActivity.class.getName());
			
			// clear trailing pages
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	     	
	     	startActivity(intent);
			finish();
    	}
    	catch (Exception e) {
    		showAlert("Exception occurred on Checkin - " + e.getMessage());
    	}
    }
	
	/**
	 * Opens the loyalty loader, with the same back-page and flag handling as loadAlerts.
	 */
	public void loadLoyalty(boolean backInduced) {
    	try {
			if (!backInduced) {
				pushBackPage();
			}
			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(GlobalVars.class.getPackage().getName(),
				LoadingLoyaltyActivity.class.getName());
			
			// clear trailing pages
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	     	
	     	startActivity(intent);
			finish();
    	}
    	catch (Exception e) {
    		showAlert("Exception occurred on Loyalty click - " + e.getMessage());
    	}
    }
}
