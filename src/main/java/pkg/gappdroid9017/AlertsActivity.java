/*
 * Shows the user's alerts as expandable groups, one group per origin alert with its follow-up
 * alerts beneath it. From there the user can respond to an alert, delete it, or move an order
 * alert through accept, dispatch and deliver, and an app owner can also send a notification to all
 * users. onCreate builds the list from origin alerts cached in GlobalVars, then starts background
 * tasks that load the response-form definition (Uff) and register the device with GCM. Each server
 * call posts form-encoded pairs and reports back only through the shared outStatus and outMsg
 * fields, which the matching onPostExecute reads to pick its success or failure branch. Moving to
 * another screen pushes an "alerts" back entry into GlobalVars, starts the target activity and
 * finishes this one.
 */
package pkg.gappdroid9017;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Activity whose fields hold both view references and request state that the UI-thread listeners
 * and the background tasks pass to each other.
 */
public class AlertsActivity extends Activity{

	/**
	 * Alias for this activity, used as the Context inside anonymous listeners and dialog builders,
	 * where "this" would refer to the listener instead.
	 */
	final Context appContext = this;

	/**
	 * Static so that the follow-up and hide tasks can close the dialog opened by
	 * showAlertDetailDialog; each call to that method replaces it with a new dialog.
	 */
	public static AlertDialog viewAlertDetailsDialog=null;
	/**
	 * Set by showNotifyDialog and dismissed by its cancel button or by SendGlobalNotAsyncTask
	 * after a successful send.
	 */
	public static AlertDialog notifyAllDialog=null;

	FrameLayout flMainParent;
	Button btnNotifyAll, btnOutlet, btnGm;
	ImageButton btnMenu, btnPost, btnOrder, btnRefresh;
	GmExpandableListView expListView;
	TextView tvNoTips, tv_newheader;
	ExpandableListAdapter listAdapter;

	/**
	 * Maps the getKeyForChildView(isao) key of each origin alert to its follow-up list;
	 * prepareListData fills it together with listDataHeader, and both are handed to
	 * ExpandableListAdapter.
	 */
	HashMap<String, List<FollowupAlert>> listDataChild;
	List<OriginAlert> listDataHeader;
	ArrayList<OriginAlert> originNots=null;
	LinearLayout top_header;

	AlertDialog outletDialog;
	Animation sit, sot;
	ImageView gd_overlay;
	/**
	 * outMsg collects error text from every background step and is only ever appended to.
	 * originNId, targAuId and nulId are set by showAlertDetailDialog and read later by the hide
	 * and follow-up requests.
	 */
	public String outMsg = "", originNId="", targAuId="", nulId="";
	/**
	 * Shared result flag. Each request sets 1 on success or -1 on error, and the onPostExecute of
	 * the task that ran switches on whatever value was written last.
	 */
	public int outStatus = -1;
	/**
	 * Set to false when performGCMRegistration asks GCMRegistrar for a new registration instead of
	 * reusing an existing id.
	 */
	public boolean notGettingNewGCM = true;
	/**
	 * Response-form definition. It starts as a default Uff and is replaced on the background
	 * thread by contactServerUff once the server answers.
	 */
	Uff uff = new Uff();
	/**
	 * Both values are sent unchanged with the getUff request.
	 */
	String formFor = "not", pid = "";
	/**
	 * Becomes true in showNotButtonForAO for an app-owner user. It also selects the child-view key
	 * and is passed to the adapter, so it must be set before displayAlerts runs.
	 */
	boolean isao=false;
	/**
	 * selectedItemIndex is the checked row in the outlet picker. respType is the code of the open
	 * detail dialog: 0 delete, 1 respond, 2 accept, 3 dispatch, 4 deliver.
	 */
	int selectedItemIndex = 0, respType = -1;
	/**
	 * Set before either header slide animation starts and cleared in that animation's end
	 * callback, so alertsScrolling never starts a second one over it.
	 */
	boolean swipeInProgress = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applies the fade-in and fade-out animations to the transition into this screen.
		overridePendingTransition (R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.alerts);
		// Without network no views are bound, and control passes to NoNetworkActivity. The order
		// of the calls below matters: getUIandInitializeListView must run first because
		// setActivityBG, displayAlerts and updateCartIcon use the view fields it fills. The
		// showNotButtonForAO call inside it also sets isao before displayAlerts builds its keys.
		if(Utility.networkUp(appContext))
		{
			getUIandInitializeListView();
			setActivityBG();
			displayAlerts();
			// The form definition and the GCM registration both finish on background threads after
			// onCreate has returned.
			callUffAsyncTask();
			performGCMRegistration();
			updateCartIcon();
		}else
		{
			noNetwork();
		}
	}

	/**
	 * Replaces this screen with NoNetworkActivity. finish() removes this activity, so pressing
	 * back there does not return to a screen with no views bound.
	 */
	public void noNetwork() 
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName("pkg.gappdroid9017", NoNetworkActivity.class.getName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Binds every view field and wires the header buttons. It must run before any method that
	 * touches those fields.
	 */
	public void getUIandInitializeListView()
	{
		flMainParent = (FrameLayout)findViewById(R.id.flMainParent);
		btnMenu = (ImageButton) findViewById(R.id.btnMenu);
		btnPost = (ImageButton) findViewById(R.id.btnPost);
		btnOrder = (ImageButton) findViewById(R.id.btnOrder);
		btnRefresh = (ImageButton) findViewById(R.id.btnRefresh);
		btnGm = (Button) findViewById(R.id.btnGm);
		btnNotifyAll = (Button) findViewById(R.id.btnNotifyAll);
		expListView = (GmExpandableListView) findViewById(R.id.lvExp);
		tvNoTips = (TextView) findViewById(R.id.tvNoTips);
		tv_newheader = (TextView) findViewById(R.id.tv_newheader);
		btnOutlet = (Button) findViewById(R.id.btnOutlet);
		top_header = (LinearLayout) findViewById(R.id.top_header);

		btnMenu.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view) 
			{
				btnMenuClicked();
			}

		});

		// Refresh does not re-read data here; it hands over to LoadingAlertsActivity through
		// loadAlerts.
		btnRefresh.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view) 
			{
				loadAlerts();
			}

		});

		btnGm.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view) 
			{
				// Opens the link with whatever app handles ACTION_VIEW for an http URI.
				Uri uri = Uri.parse("http://www.builder-site.example");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}

		});

		btnNotifyAll.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View view) 
			{
				showNotifyDialog();
			}

		});

		String secTxt = getResources().getString(R.string.alerts_icon_txt);
		boolean smo = ((GlobalVars)getApplication()).getSMO();
		// In multi-outlet mode (getSMO) the outlet button shows the selected outlet's name. With
		// no selected outlet the button keeps the visibility set in the layout.
		if(smo)
		{
			Outlet o = ((GlobalVars)getApplication()).getSelectedOutlet();
			if(o!=null)
			{
				btnOutlet.setText(o.name);
				btnOutlet.setVisibility(View.VISIBLE);
			}
		}
		btnOutlet.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				displayOutletSelectDialog();
			}
		});
		tv_newheader.setText(secTxt);
		boolean noGappDroidLogo = GlobalVars.noGappDroidLogo;

		showNotButtonForAO();
		// sit slides the header in and sot slides it out. Their end callbacks set the header's
		// final visibility and release swipeInProgress, which alertsScrolling sets before starting
		// either one.
		sit = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_top);
		sit.setAnimationListener(new AnimationListener() 
		{
			@Override
			public void onAnimationStart(Animation animation) {	}

			@Override
			public void onAnimationEnd(Animation animation) 
			{
				top_header.setVisibility(View.VISIBLE);
				swipeInProgress = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});

		sot = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_top);
		sot.setAnimationListener(new AnimationListener() 
		{
			@Override
			public void onAnimationStart(Animation animation) {	}

			@Override
			public void onAnimationEnd(Animation animation) 
			{
				// The header leaves the layout only after the slide-out ends, so the animation
				// stays visible while it runs.
				top_header.setVisibility(View.GONE);
				swipeInProgress = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
	}

	/**
	 * Only an app-owner user gets the notify-all button and isao set to true. A null user, or any
	 * other user, leaves both unchanged.
	 */
	public void showNotButtonForAO()
	{
		User usr = ((GlobalVars)getApplication()).getUser_2();
		if(usr!=null)
		{
			if(usr.isAppOwner)
			{
				btnNotifyAll.setVisibility(View.VISIBLE);
				isao = true;
			}
		}
	}

	/**
	 * Builds the owner's broadcast dialog, with alias and mobile prefilled from the stored user
	 * when those values are non-empty. On Ok, the alias, title and message must each be non-empty
	 * after trimming, and every missing one adds a line to a single error shown by showAlert2; a
	 * blank title and a blank message together give two lines. Valid input hides the form, shows
	 * the submitting text, saves the alias and starts the send task, whose success closes this
	 * dialog.
	 */
	public void showNotifyDialog()
	{	
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.notify_all_dialog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon)
		.setTitle("Send a Notification to all users")
		.setView(textEntryView)
		.create();
		notifyAllDialog = builder.create();

		Button btn_notall_ok = (Button)textEntryView.findViewById(R.id.btn_notall_ok);
		Button btn_notall_cancel = (Button)textEntryView.findViewById(R.id.btn_notall_cancel);
		final ToggleButton tbResponsive = (ToggleButton)textEntryView.findViewById(R.id.tbResponsive);
		final EditText et_alias = (EditText)textEntryView.findViewById(R.id.et_alias);
		final EditText et_mob = (EditText)textEntryView.findViewById(R.id.et_mob);
		final EditText et_title = (EditText)textEntryView.findViewById(R.id.et_title);
		final EditText et_msg = (EditText)textEntryView.findViewById(R.id.et_msg);
		final TextView tv_submitting = (TextView)textEntryView.findViewById(R.id.tv_submitting);
		final LinearLayout ll_main = (LinearLayout) textEntryView.findViewById(R.id.ll_main);
		
		User usr = ((GlobalVars)getApplication()).getUser_2();
		if(usr!=null)
		{
			if(usr.alias!=null && usr.alias.length()>0)
			{
				et_alias.setText(usr.alias);
			}
			if(usr.mobileNumber!=null && usr.mobileNumber.length()>0)
			{
				et_mob.setText(usr.mobileNumber);
			}
		}
		
		btn_notall_ok.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				String alias = et_alias.getText().toString().trim();
				String title = et_title.getText().toString().trim();
				String msg = et_msg.getText().toString().trim();
				String mob = et_mob.getText().toString().trim();
				boolean isResponsive = tbResponsive.isChecked();
				boolean noErrors = true;
				String errMsg = "";
				if(alias.length()<1)
				{
					noErrors = false;
					errMsg += "Display name is required\n";
				}
				if(title.length()<1)
				{
					noErrors = false;
					errMsg += "Title is required\n";
				}
				if(msg.length()<1)
				{
					noErrors = false;
					errMsg += "Message is required\n";
				}
				if(noErrors)
				{
					ll_main.setVisibility(View.GONE);
					tv_submitting.setVisibility(View.VISIBLE);
					// Only the alias is saved here. The empty mobile argument makes
					// updateUser(String,String) leave the stored mobile unchanged.
					updateUser(alias, "");
					notifyAllClicked(alias, mob, title, msg, isResponsive);
				}else
				{
					showAlert2(errMsg);
				}
			}
		});

		btn_notall_cancel.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				notifyAllDialog.dismiss();
			}
		});

		notifyAllDialog.show();
	}

	/**
	 * The responsive flag travels as "1" or "0" in the fifth slot, matching the order in which
	 * SendGlobalNotAsyncTask unpacks its arguments.
	 */
	public void notifyAllClicked(String alias, String mob, String title, String msg, boolean isResponsive)
	{
		SendGlobalNotAsyncTask task = new SendGlobalNotAsyncTask();
		task.execute(new String[] {alias, mob, title, msg, isResponsive?"1":"0"});
	}

	/**
	 * When GlobalVars.noAlerts is set, it shows the empty-list text and returns without building
	 * an adapter. Otherwise it builds the lists, attaches the adapter and click listeners, expands
	 * groups, shows any pending toast and installs the scroll handler that hides or shows the
	 * header.
	 */
	public void displayAlerts()
	{
		if(GlobalVars.noAlerts)
		{
			expListView.setVisibility(View.GONE);
			tvNoTips.setVisibility(View.VISIBLE);
			return;
		}else
		{
			tvNoTips.setVisibility(View.GONE);
			prepareListData();

			listAdapter = new ExpandableListAdapter(this, listDataHeader, listDataChild, isao);	
			// setting list adapter
			expListView.setAdapter(listAdapter);

			// Listview child click listener
			expListView.setOnChildClickListener(new OnChildClickListener() 
			{
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
				{
					// Returning false leaves child taps to the list's default handling.
					return false;
				}
			});

			// Listview Group click listener
			expListView.setOnGroupClickListener(new OnGroupClickListener() 
			{
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
				{
					OriginAlert oa = listDataHeader.get(groupPosition);
					String key = oa.getKeyForChildView(isao);
					String msg = oa.title+" clicked. Key = "+key+" Child count = "+listDataChild.get(key).size();
					// Returning false keeps the default expand and collapse behaviour on a group
					// tap.
					return false;
				}
			});

			expListView.setVisibility(View.VISIBLE);

			// With trail display on, every group is expanded. Otherwise only the first group
			// opens, and an empty list expands nothing.
			if(((GlobalVars)getApplication()).getShowTrail())
			{
				int cnt = expListView.getCount();
				for(int i=0; i<cnt; ++i)
				{
					expListView.expandGroup(i);
				}
			}
			if(expListView.getCount()>0)
			{
				expListView.expandGroup(0);
			}
			
			showOrderSubmissionToast();
			expListView.setOnScrollListener(new OnScrollListener()
			{
				// Last vertical offset seen. It is kept per listener so that each onScroll
				// compares against the previous call.
				private int mInitialScroll = 0;

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {}

				@Override
				public void onScroll(final AbsListView view, final int firstVisibleItem,final int visibleItemCount, final int totalItemCount) 
				{
					// Direction comes from the change in offset. Going from 120 to 80 gives -40,
					// so isScrollingUp is true. An unchanged offset, as in a layout pass without
					// movement, triggers nothing.
					final int scrolledOffset = expListView.getVerticalScrollOffset();

					if(scrolledOffset != mInitialScroll)
					{
						final boolean isScrollingUp = (scrolledOffset-mInitialScroll)<0;

						alertsScrolling(isScrollingUp);
						mInitialScroll = scrolledOffset;
					}
				}
			});
		}
	}

	/**
	 * Reloads by handing over to LoadingAlertsActivity and finishing this screen. It pushes no
	 * back entry, which is why backClicked can call it for an "alerts" entry without growing the
	 * stack.
	 */
	public void loadAlerts()
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", LoadingAlertsActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}catch(Exception e)
		{
			showAlert("Exception occurred on Alerts click - "+e.getMessage());
		}
	}

	/**
	 * Every load method shares this backInduced rule. A forward move records this screen with
	 * pushBackPage, while a move driven by back skips the push so the back stack in GlobalVars
	 * does not grow again. Post operation 2 is stored before LoadingPostsActivity starts, because
	 * the intent carries only the class name.
	 */
	public void loadPost(boolean backInduced)
	{
		try
		{
			if(!backInduced)
			{
				pushBackPage();
			}
			((GlobalVars)getApplication()).setPostOperation(2);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", LoadingPostsActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}catch(Exception e)
		{
			showAlert("Exception occurred on Post click - "+e.getMessage());
		}
	}

	/**
	 * Forward navigation to HomeActivity, following the same back-entry rule as loadPost.
	 */
	public void loadHome(boolean backInduced)
	{
		try
		{
			if(!backInduced)
			{
				pushBackPage();
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", HomeActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}catch(Exception e)
		{
			showAlert("Exception occurred on Post click - "+e.getMessage());
		}
	}

	/**
	 * Order operation 0 is stored before LoadingOrdersActivity starts; loadPastOrders sends the
	 * same activity operation 2.
	 */
	public void loadOrder(boolean backInduced)
	{
		try
		{
			if(!backInduced)
			{
				pushBackPage();
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			((GlobalVars)getApplication()).setOrderOperation(0);
			intent.setClassName("pkg.gappdroid9017", LoadingOrdersActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}catch(Exception e)
		{
			showAlert("Exception occurred on Order click - "+e.getMessage());
		}
	}


	/**
	 * Shows the g_err_msg resource text in a non-cancelable dialog. Its Ok button closes the
	 * dialog and also finishes the activity, so the user leaves this screen.
	 */
	public void showAlert(String msg) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		String errMsg = getResources().getString(R.string.g_err_msg);
		builder.setMessage(errMsg).setCancelable(false).setNegativeButton("Ok",new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				AlertsActivity.this.finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();	
	}

	/**
	 * Non-cancelable dialog showing the given text. Ok only closes the dialog and the screen stays
	 * usable, which suits validation errors.
	 */
	public void showAlert2(String msg) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		builder.setMessage(msg).setCancelable(false).setNegativeButton("Ok",new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();	
	}

	/**
	 * Picks one of three paths from the stored user. A stored id that is non-empty and not the
	 * text "null" is resent only when gcmRegIdSentToServer is false. Without such an id, an id
	 * GCMRegistrar already holds goes to SendRegIdAsyncTask with the alsowritetodb marker, and an
	 * empty id starts a new registration with the sender id. Any exception, including one from a
	 * null user, is only appended to outMsg.
	 */
	public void performGCMRegistration()
	{
		String regId = "";
		boolean noGCM = true;
		try
		{
			User usr = ((GlobalVars)getApplication()).getUser_2();
			if(usr.gcmRegId!=null&&usr.gcmRegId.length()>=1&&!usr.gcmRegId.toLowerCase().equals("null"))
			{
				noGCM = false;
			}
			if(noGCM)
			{
				GCMRegistrar.checkDevice(this);
				regId = GCMRegistrar.getRegistrationId(this);
				if (regId.equals("")) 
				{
					notGettingNewGCM = false;
					GCMRegistrar.register(this, GlobalVars.GCMSenderId);
				} else 
				{
					SendRegIdAsyncTask task = new SendRegIdAsyncTask();
					task.execute(new String[] {regId, "alsowritetodb"});
				}
			}else
			{
				regId = usr.gcmRegId;
				if(usr.gcmRegIdSentToServer==false)
				{
					SendRegIdAsyncTask task = new SendRegIdAsyncTask();
					task.execute(new String[] {regId});
				}
			}
		}catch(Exception e)
		{
			outMsg += "Exception occurred in performGCMRegistration() - "+e.getMessage()+"\n\n";
		}
	}

	/**
	 * Lets GCMRegistrar clean up what it set up for this context. Exceptions from either call are
	 * swallowed.
	 */
	@Override
	protected void onDestroy() 
	{
		try
		{
			super.onDestroy();
			GCMRegistrar.onDestroy(this);
		}catch(Exception ex)
		{	
		}
	}

	/**
	 * Shown when a registration id could not be delivered.
	 */
	public void gcmRegFailure()
	{
		showAlert2(getResources().getString(R.string.g_err_msg));
	}

	/**
	 * Stores the id in this app's user row, closes the database, and then copies the id into the
	 * cached user. It returns true only when every step finishes; any exception, such as a null
	 * cached user, gives false and a note in outMsg.
	 */
	public boolean writeRegIdToDB(String regId)
	{
		boolean retVal = false;
		try
		{
			SQLiteDatabase gdDB = ((GlobalVars)getApplication()).getGdDB();
			String usrTable = ((GlobalVars)getApplication()).getUsrTableName();
			String aid = Integer.toString(((GlobalVars)getApplication()).APP_ID);
			gdDB.execSQL("UPDATE "+usrTable+" SET gcmRegId = ? WHERE appId = "+aid+";", new Object[]{regId});
			((GlobalVars)getApplication()).closeGdDB();
			User usr = ((GlobalVars)getApplication()).getUser_2();
			usr.gcmRegId = regId;
			((GlobalVars)getApplication()).setUser(usr);
			retVal = true;
		}catch(Exception e)
		{
			String msg = "Exception occurred in AlertsActivity.writeRegIdToDB() - "+e.getMessage()+"\n";
			outMsg += msg;
		}
		return retVal;
	}

	/**
	 * Posts appid, key, the registration id, and the device email and mobile from
	 * UserEmailFetcher, with a null value sent as empty text. It runs on a background thread from
	 * SendRegIdAsyncTask and reports only through the outStatus and outMsg that contactServer
	 * sets.
	 */
	public void sendRegIdToSrv(String regId)
	{
		User usr = ((GlobalVars)getApplication()).getUser_2();
		String requestUrl = "", aid = "", key = "", email = "", mobile = "";
		aid = Integer.toString(usr.appId);
		key = usr.key;
		email = UserEmailFetcher.getEmail(appContext)==null?"":UserEmailFetcher.getEmail(appContext);		
		mobile = UserEmailFetcher.getMobileNumber(appContext)==null?"":UserEmailFetcher.getMobileNumber(appContext);
		requestUrl = "http://"+((GlobalVars)getApplication()).getServerUrl()+"/index.php?r=appJSON/setGcmRegId";
		HttpPost pst = new HttpPost(requestUrl);
		try 
		{
			((GlobalVars)getApplication()).setUser(usr);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			nameValuePairs.add(new BasicNameValuePair("appid", aid));
			nameValuePairs.add(new BasicNameValuePair("key", key));
			nameValuePairs.add(new BasicNameValuePair("gcm_registration_id", regId));
			nameValuePairs.add(new BasicNameValuePair("email", email));
			nameValuePairs.add(new BasicNameValuePair("mobile", mobile));
			pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			contactServer(pst);
			
		}catch(Exception ex)
		{
			String msg = "Exception occurred in AlertsActivity.sendRegIdToSrv() - "+ex.getMessage()+"\n\n";
			outMsg += msg;
		}
	}

	/**
	 * Sends the request, joins the response lines without separators, parses the JSON and compares
	 * the lowercased status with the success and error values from GlobalVars. Success sets
	 * outStatus to 1 and returns true. An error status sets -1 and appends the server message. Any
	 * other status leaves outStatus unchanged. Network or JSON exceptions set -1. The connection
	 * manager is shut down in finally, and each call creates a new client.
	 */
	public boolean contactServer(HttpPost pst)
	{
		boolean retVal = false;
		String buffResp = "", sLine = "", status = "", msg = "";
		DefaultHttpClient client = new DefaultHttpClient();
		HttpResponse execute;
		InputStream content;
		try 
		{
			execute = client.execute(pst);
			content = execute.getEntity().getContent();
			BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
			while ((sLine = buffer.readLine()) != null) 
			{
				buffResp += sLine;
			}
			buffer.close();
			JSONObject wholeJson = new JSONObject(buffResp);
			status = wholeJson.getString("status");
			if(status.toLowerCase().equals(((GlobalVars)getApplication()).getJsonSuccessStatus()))
			{
				retVal = true;
				outStatus = 1;
			}else if(status.toLowerCase().equals(((GlobalVars)getApplication()).getJsonErrorStatus()))
			{
				msg = wholeJson.getString("message");
				outStatus = -1;
				outMsg += msg;
			}
		}catch(Exception e)
		{
			outStatus = -1;
			msg = "Exception occurred in AlertsActivity.contactServer() - "+e.getMessage()+"\n\n";
			outMsg += msg;
			retVal = false;
		} finally {
			client.getConnectionManager().shutdown();
		}
		return retVal;
	} 

	/**
	 * Marks the registration as delivered in both the database row and the cached user, so a later
	 * performGCMRegistration that finds a stored id does not send it again.
	 */
	public void updateRegIdFlag()
	{
		try
		{
			SQLiteDatabase gdDB = ((GlobalVars)getApplication()).getGdDB();
			String usrTable = ((GlobalVars)getApplication()).getUsrTableName();
			String aid = Integer.toString(((GlobalVars)getApplication()).APP_ID);
			gdDB.execSQL("UPDATE "+usrTable+" SET gcmRegIdSentToServer = 1 WHERE appId = "+aid+";");
			((GlobalVars)getApplication()).closeGdDB();
			User usr = ((GlobalVars)getApplication()).getUser_2();
			usr.gcmRegIdSentToServer = true;
			((GlobalVars)getApplication()).setUser(usr);
		}catch(Exception e)
		{
			String msg = "Exception occurred in AlertsActivity.updateRegIdFlag() - "+e.getMessage()+"\n";
			outMsg += msg;
		}
	}

	/**
	 * Deletes this app's user row and clears the cached user. The logout menu item calls it just
	 * before finishing.
	 */
	public void clearUserData()
	{
		SQLiteDatabase gdDB = ((GlobalVars)getApplication()).getGdDB();
		String usrTable = ((GlobalVars)getApplication()).getUsrTableName();
		int aid = ((GlobalVars)getApplication()).APP_ID;
		gdDB.execSQL("DELETE FROM  "+usrTable+" WHERE appId = "+aid+";");
		((GlobalVars)getApplication()).closeGdDB();
		User usr = null;
		((GlobalVars)getApplication()).setUser(usr);
	}


	/**
	 * The options menu is inflated only for apps without a dashboard. With a dashboard, the menu
	 * button opens the dashboard page instead (see btnMenuClicked).
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		if(!((GlobalVars)getApplication()).appHasDb())
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.layout.menu, menu);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Prunes the menu each time it is shown. GlobalVars switches remove logout, about, contact
		// and policy; reorder needs ordering support, and change-outlet needs multi-outlet mode.
		// Up to three dynamic pages title the update items: two pages title items 1 and 2 and
		// remove item 3, while no pages remove all three.
		if(!((GlobalVars)getApplication()).appHasDb())
		{
			if(GlobalVars.noSecurity)
				menu.removeItem(R.id.menuItemLogout);
			if(GlobalVars.noAbout)
				menu.removeItem(R.id.menuItemAboutUs);
			if(GlobalVars.noContact)
				menu.removeItem(R.id.menuItemContactUs);
			if(GlobalVars.noPolicy)
				menu.removeItem(R.id.menuItemPolicy);

			boolean supsOrdering = ((GlobalVars)getApplication()).getSupportsOrdering();
			if(!supsOrdering)
				menu.removeItem(R.id.menuItemReorder);


			boolean smo = ((GlobalVars)getApplication()).getSMO();
			if(!smo)
				menu.removeItem(R.id.menuItemChangeOutlet);

			// Stays empty when multi-outlet mode has no selected outlet, which removes all update
			// items.
			ArrayList<DynamicPage> dps = new ArrayList<DynamicPage>();
			if(smo)
			{
				Outlet o = ((GlobalVars)getApplication()).getSelectedOutlet();
				if(o != null)
					dps = ((GlobalVars)getApplication()).getDpages(o.id);
			}else
			{
				dps = ((GlobalVars)getApplication()).getDpages();
			}
			if(dps.size()>0)
			{
				menu.findItem(R.id.menuItemUpdates1).setTitle(dps.get(0).title);
				if(dps.size()>1)
				{
					menu.findItem(R.id.menuItemUpdates2).setTitle(dps.get(1).title);	
					if(dps.size()>2)
					{
						menu.findItem(R.id.menuItemUpdates3).setTitle(dps.get(2).title);
					}
					else
					{
						menu.removeItem(R.id.menuItemUpdates3);
					}
				}else
				{
					menu.removeItem(R.id.menuItemUpdates2);
					menu.removeItem(R.id.menuItemUpdates3);
				}
			}else
			{
				menu.removeItem(R.id.menuItemUpdates1);
				menu.removeItem(R.id.menuItemUpdates2);
				menu.removeItem(R.id.menuItemUpdates3);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Rebuilds the dynamic page list the same way onPrepareOptionsMenu does, so update item N
		// opens page N-1. The size checks skip an item whose page is no longer in the list. Every
		// item returns true, including ids not in the switch.
		boolean smo = ((GlobalVars)getApplication()).getSMO();
		ArrayList<DynamicPage> dps = new ArrayList<DynamicPage>();
		if(smo)
		{
			Outlet o = ((GlobalVars)getApplication()).getSelectedOutlet();
			if(o != null)
				dps = ((GlobalVars)getApplication()).getDpages(o.id);
		}else
		{
			dps = ((GlobalVars)getApplication()).getDpages();
		}

		switch (item.getItemId()) 
		{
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
			if(dps.size()>0)
			{
				loadUpdates(dps.get(0).id, false);
			}
			break;
		case R.id.menuItemUpdates2:
			if(dps.size()>1)
			{
				loadUpdates(dps.get(1).id, false);
			}
			break;
		case R.id.menuItemUpdates3:
			if(dps.size()>2)
			{
				loadUpdates(dps.get(2).id, false);
			}
			break;
		case R.id.menuItemExit:
			finish();
			break;
		// Logout removes the stored user before closing the screen.
		case R.id.menuItemLogout:
			clearUserData();
			finish();
			break;
		}
		return true;
	}

	/**
	 * Forward or back navigation to AboutUsActivity, following the backInduced rule described at
	 * loadPost.
	 */
	public void loadAbout(boolean backInduced)
	{
		try
		{
			if(!backInduced)
			{
				pushBackPage();
			}  
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", AboutUsActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}catch(Exception e)
		{
			showAlert("Exception occurred on About Us click - "+e.getMessage());
		}
	}

	public void loadContact(boolean backInduced) 
	{
		try
		{
			if(!backInduced)
			{
				pushBackPage();
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", ContactUsActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}catch(Exception e)
		{
			showAlert("Exception occurred on Contact Us click - "+e.getMessage());
		}
	}

	public void loadPolicy(boolean backInduced)
	{
		try
		{
			if(!backInduced)
			{
				pushBackPage();
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", PolicyActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}catch(Exception e)
		{
			showAlert("Exception occurred on Policy click - "+e.getMessage());
		}
	}


	/**
	 * Reads the previous page from GlobalVars.getBackPage. With no entry it asks before finishing
	 * the activity. Otherwise the trimmed, lowercased page name picks a load method with
	 * backInduced true, so no new entry is pushed. A name that matches no branch does nothing, and
	 * "specific-post" also passes the stored post id.
	 */
	public void backClicked()
	{
		PrevPage pg = ((GlobalVars)getApplication()).getBackPage();
		if(pg==null)
		{
			new AlertDialog.Builder(this).setTitle(R.string.bk_title).setMessage(R.string.bk_txt).setPositiveButton(R.string.bk_yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			})
			.setNegativeButton(R.string.bk_no, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// do nothing
				}
			})
			.show(); 
		}else
		{
			if(pg.pageName.trim().toLowerCase().equals("home"))
			{
				loadHome(true);
			}else if(pg.pageName.trim().toLowerCase().equals("about"))
			{
				loadAbout(true);
			}else if(pg.pageName.trim().toLowerCase().equals("contact"))
			{
				loadContact(true);
			}else if(pg.pageName.trim().toLowerCase().equals("policy"))
			{
				loadPolicy(true);
			}else if(pg.pageName.trim().toLowerCase().equals("alerts"))
			{
				loadAlerts();
			}else if(pg.pageName.trim().toLowerCase().equals("posts"))
			{
				loadPost(true);
			}else if(pg.pageName.trim().toLowerCase().equals("specific-post"))
			{
				loadUpdates(pg.postId, true);
			}else if(pg.pageName.trim().toLowerCase().equals("cart"))
			{
				loadOrder(true);
			}else if(pg.pageName.trim().toLowerCase().equals("past-orders"))
			{
				loadPastOrders(true);
			}else if(pg.pageName.trim().toLowerCase().equals("image-switcher"))
			{
				loadImageSwitcher(true);
			}else if(pg.pageName.trim().toLowerCase().equals("checkin"))
			{
				loadCheckin(true);
			}else if(pg.pageName.trim().toLowerCase().equals("loyalty"))
			{
				loadLoyalty(true);
			}
		}
	}

	/**
	 * Consumes only the back key and routes it through backClicked. Every other key returns false
	 * without calling the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean handled = false;
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			backClicked();
			handled = true;
		}
		return handled;
	}

	/**
	 * Copies the origin alerts cached in GlobalVars into listDataHeader, keeping their order, and
	 * copies each alert's follow-ups into a new list stored under its getKeyForChildView(isao)
	 * key. A null or empty cache leaves both collections as they were, which is null before the
	 * first successful call. Two alerts with the same key keep only the later follow-up list.
	 */
	public void prepareListData()
	{
		originNots = ((GlobalVars)getApplication()).getOriginAlerts();
		String msg = "";
		if(originNots!=null)
		{
			if(originNots.size()>0)
			{
				listDataHeader = new ArrayList<OriginAlert>();
				listDataChild = new HashMap<String, List<FollowupAlert>>();

				for(OriginAlert on: originNots)
				{
					listDataHeader.add(on);
					String onHashKey = on.getKeyForChildView(isao);
					List<FollowupAlert> followupNots = new ArrayList<FollowupAlert>();
					for(FollowupAlert fa : on.followupAlerts)
					{
						followupNots.add(fa);
					}
					listDataChild.put(onHashKey, followupNots);
					msg += onHashKey+" - "+followupNots.size()+", ";
				}
			}else
			{
				return;
			}
		}
	}

	/**
	 * Each of these wrappers opens the detail dialog with its own code: 0 delete, 1 respond, 2
	 * accept, 3 dispatch, 4 deliver order.
	 */
	public void respondNot(OriginAlert oa)
	{
		showAlertDetailDialog(oa, 1);
	}

	public void deleteNot(OriginAlert oa)
	{
		showAlertDetailDialog(oa, 0);
	}

	public void acceptOrder(OriginAlert oa)
	{
		showAlertDetailDialog(oa, 2);
	}

	public void dispatchOrder(OriginAlert oa)
	{
		showAlertDetailDialog(oa, 3);
	}

	public void deliverOrder(OriginAlert oa)
	{
		showAlertDetailDialog(oa, 4);
	}

	/**
	 * Builds one dialog that holds both the delete confirmation and the response form, and shows
	 * only one of them. It stores the alert id, the geo nulId and the follow-up target in fields,
	 * because the button listeners and the background tasks read them later instead of receiving
	 * them as arguments.
	 */
	public void showAlertDetailDialog(OriginAlert oa, int responseType)
	{
		// Kept in a field so the Ok listener can copy it into uff when the form is sent.
		respType = responseType;
		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.view_alert_dialog, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String ttl = getResponseDialogTitle(oa.title, responseType);
		builder.setIcon(R.drawable.icon)
		.setTitle(ttl)
		.setView(textEntryView)
		.create();
		viewAlertDetailsDialog = builder.create();

		final LinearLayout ll_deleteNot = (LinearLayout)textEntryView.findViewById(R.id.ll_deleteNot);
		final TextView tv_submitting = (TextView)textEntryView.findViewById(R.id.tv_submitting);
		final Button btn_rn_delete_ok = (Button)textEntryView.findViewById(R.id.btn_rn_delete_ok);
		final Button btn_rn_delete_cancel = (Button)textEntryView.findViewById(R.id.btn_rn_delete_cancel);
		ll_deleteNot.setVisibility(View.GONE);
		tv_submitting.setVisibility(View.GONE);

		originNId = oa.id;
		// Reset for every dialog and filled only for alerts whose recipientType is "geo".
		nulId = "";

		if(oa.recipientType.equals("geo"))
		{
			nulId = oa.nulId;
		}

		// the follow-up target is the first non-owner responder, or the alert's own target
		targAuId = oa.followupTargetAuId;
		// For an alert created by the owner, the follow-ups are scanned in order and the first one
		// created by a non-owner supplies the target. With no follow-ups, or only owner ones, the
		// target set above stays.
		if(oa.creatorIsOwner)
		{
			if(oa.followupAlerts!=null){
				if(oa.followupAlerts.size()>0)
				{
					for(FollowupAlert fa : oa.followupAlerts)
					{
						if(!fa.creatorIsOwner)
						{  
							targAuId = fa.followupTargetAuId;
							break;
						}
					}
				}
			}
		}else
			targAuId = oa.followupTargetAuId;

		// Hides the confirmation, shows the submitting text and passes the alert id and target to
		// HideAlertsAsyncTask as arguments.
		btn_rn_delete_ok.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)	
			{
				ll_deleteNot.setVisibility(View.GONE);
				tv_submitting.setVisibility(View.VISIBLE);
				HideAlertsAsyncTask task = new HideAlertsAsyncTask();
				task.execute(new String[]{originNId, targAuId});
			}
		});

		btn_rn_delete_cancel.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				viewAlertDetailsDialog.dismiss();
			}
		});

		final Button btn_respond_ok = (Button)textEntryView.findViewById(R.id.btn_respond_ok);
		final Button btn_respond_cancel = (Button)textEntryView.findViewById(R.id.btn_respond_cancel);
		final TextView tv_alias_respond = (TextView)textEntryView.findViewById(R.id.tv_alias_respond);
		final TextView tv_mob_respond = (TextView)textEntryView.findViewById(R.id.tv_mob_respond);
		final TextView tv_address_respond = (TextView)textEntryView.findViewById(R.id.tv_address_respond);
		final TextView tv_custom_respond = (TextView)textEntryView.findViewById(R.id.tv_custom_respond);
		final TextView tv_uip_respond = (TextView)textEntryView.findViewById(R.id.tv_uip_respond);

		final EditText et_alias = (EditText)textEntryView.findViewById(R.id.et_alias);
		final EditText et_mob = (EditText)textEntryView.findViewById(R.id.et_mob);
		final EditText et_address = (EditText)textEntryView.findViewById(R.id.et_address);
		final EditText et_custom = (EditText)textEntryView.findViewById(R.id.et_custom);
		final EditText et_uip = (EditText)textEntryView.findViewById(R.id.et_uip);
		final ScrollView scrlVwRespond = (ScrollView)textEntryView.findViewById(R.id.scrlVwRespond);

		// Which rows appear depends on uff, so the default Uff decides until its load has
		// finished. Each row that is shown is prefilled from the stored user.
		User usr = ((GlobalVars)getApplication()).getUser_2();
		scrlVwRespond.setVisibility(View.GONE);

		if(uff.hasName)
		{
			tv_alias_respond.setVisibility(View.VISIBLE);
			et_alias.setVisibility(View.VISIBLE);
			et_alias.setText(usr.alias);
		}
		if(uff.hasMobile)
		{
			tv_mob_respond.setVisibility(View.VISIBLE);
			et_mob.setVisibility(View.VISIBLE);
			et_mob.setText(usr.mobileNumber);
		}
		if(uff.hasAddress)
		{
			tv_address_respond.setVisibility(View.VISIBLE);
			et_address.setVisibility(View.VISIBLE);
			et_address.setText(usr.address);
		}
		if(uff.hasCustomField)
		{
			tv_custom_respond.setText(uff.customLabel+":");
			tv_custom_respond.setVisibility(View.VISIBLE);
			et_custom.setHint(uff.customHint);
			et_custom.setVisibility(View.VISIBLE);
			et_custom.setText(usr.customField1);
		}
		if(uff.hasUserInputField)
		{
			tv_uip_respond.setText(uff.userInputLabel+":");
			tv_uip_respond.setVisibility(View.VISIBLE);
			et_uip.setHint(uff.userInputHint);
			et_uip.setVisibility(View.VISIBLE);
			// Order actions (codes above 1) prefill the user-input field with the resource text
			// for that action; code 1 leaves the field blank.
			if(responseType>1)
			{
				String uipTxt = getResponseDialogUIPtxt(responseType);
				et_uip.setText(uipTxt);
			}
		}
		// A field is read only if uff shows it, and checked only if uff marks it required. All
		// missing required fields are listed in one message. On success the values and the
		// response type go into uff, updateUser saves changed profile fields, and
		// SendFollowupNotAsyncTask posts the follow-up using uff and the stored ids.
		btn_respond_ok.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)	
			{
				String validationErrorMsg = "";
				boolean noErrors = true;
				String alias="", mob="", addr="", cf1="", uip="";
				if(uff.hasName)
				{
					alias = et_alias.getText().toString().trim();
					if(uff.nameReqd)
					{
						if(alias.equals(""))
						{
							validationErrorMsg += "Display Name is required.\n";
							noErrors = false;
						}
					}
				}
				if(uff.hasMobile)
				{
					mob = et_mob.getText().toString().trim();
					if(uff.mobileReqd)
					{
						if(mob.equals(""))
						{
							validationErrorMsg += "Mobile Number is required.\n";
							noErrors = false;
						}
					}
				}
				if(uff.hasAddress)
				{
					addr = et_address.getText().toString().trim();
					if(uff.addressReqd)
					{
						if(addr.equals(""))
						{
							validationErrorMsg += "Address is required.\n";
							noErrors = false;
						}
					}
				}
				if(uff.hasCustomField)
				{
					cf1 = et_custom.getText().toString().trim();
					if(uff.customReqd)
					{
						if(cf1.equals(""))
						{
							validationErrorMsg += uff.customLabel+" is required.\n";
							noErrors = false;
						}
					}
				}
				if(uff.hasUserInputField)
				{
					uip = et_uip.getText().toString().trim();
					if(uff.userInputReqd)
					{
						if(uip.equals(""))
						{
							validationErrorMsg += uff.userInputLabel+" is required.\n";
							noErrors = false;
						}
					}
				}

				if(noErrors)
				{
					uff.nameVal = alias;
					uff.mobileVal = mob;
					uff.addressVal = addr;
					uff.customVal = cf1;
					uff.userInputVal = uip;
					uff.notificationResponseType = respType;
					updateUser();
					scrlVwRespond.setVisibility(View.GONE);
					tv_submitting.setVisibility(View.VISIBLE);
					SendFollowupNotAsyncTask task = new SendFollowupNotAsyncTask();
					// The argument is not read; sendFollowupNot takes everything from fields.
					task.execute(new String[]{""});
				}else
				{
					showAlert2(validationErrorMsg);
				}
			}
		});

		btn_respond_cancel.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				viewAlertDetailsDialog.dismiss();
			}
		});

		// Both panels were hidden above. Code 0 reveals the delete panel, and every other code
		// reveals the response form.
		if(responseType==0)
		{
			ll_deleteNot.setVisibility(View.VISIBLE);
		}else
		{
			scrlVwRespond.setVisibility(View.VISIBLE);
		}

		viewAlertDetailsDialog.show();
	}
	
	/**
	 * Runs after a successful hide. It closes the dialog and reloads the list so the hidden alert
	 * no longer appears.
	 */
	public void hideAlertsSuccessful()
	{
		viewAlertDetailsDialog.dismiss();
		loadAlerts();
	}
	
	/**
	 * On failure only the dialog closes, and the list stays as it was.
	 */
	public void loadFailed()
	{
		viewAlertDetailsDialog.dismiss();
	}

	/**
	 * Uses the database copy of the user when none is cached; with neither, no request is sent and
	 * outStatus keeps its earlier value. A key stored as the text "null" is sent as empty. In
	 * multi-outlet mode with a selected outlet the list is recreated so that oid comes first,
	 * followed by appid, key, registration id, notId and targetAuId.
	 */
	public void deleteByOriginNot(String originNotId, String targetAuId)
	{
		User usr = ((GlobalVars)getApplication()).getUser_2();
		if(usr==null)
		{
			GlobalVars gv = (GlobalVars)getApplication();
			usr = Utility.getUserFromDb(gv);
		}
		if(usr!=null)
		{
			String requestUrl = "", aid = "", key = "", gcmRegId = "";
			aid = Integer.toString(usr.appId);
			key = "";
			if(usr.key!=null && usr.key.length()>0 && !usr.key.toLowerCase().equals("null"))
			{
				key = usr.key;
			}  
			if(usr.gcmRegId!=null)
				gcmRegId = usr.gcmRegId;
			requestUrl = "http://"+((GlobalVars)getApplication()).getServerUrl()+"/index.php?r=appJSON/hideNotForUser";
			boolean smo = ((GlobalVars)getApplication()).getSMO();
			HttpPost pst = new HttpPost(requestUrl);
			try 
			{
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
				if(smo)
				{
					Outlet o = ((GlobalVars)getApplication()).getSelectedOutlet();
					if(o!=null)
					{
						String oidStr = Integer.toString(o.id);
						// The capacity only sizes the list; together with oid the request carries
						// six pairs.
						nameValuePairs = new ArrayList<NameValuePair>(6);
						nameValuePairs.add(new BasicNameValuePair("oid", oidStr));
					}
				}
				nameValuePairs.add(new BasicNameValuePair("appid", aid));
				nameValuePairs.add(new BasicNameValuePair("key", key));
				nameValuePairs.add(new BasicNameValuePair("gcm_registration_id", gcmRegId));
				nameValuePairs.add(new BasicNameValuePair("notId", originNotId));
				nameValuePairs.add(new BasicNameValuePair("targetAuId", targetAuId));

				pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				contactServerHideNots(pst);
			}catch(Exception e)
			{
				outStatus = -1;
			}
		}else {
			showAlert("User not found!!");
		}
	}

	/**
	 * Follows the same read-and-parse steps as contactServer. HideAlertsAsyncTask.onPostExecute
	 * then switches on the outStatus it leaves.
	 */
	public boolean contactServerHideNots(HttpPost pst)
	{
		boolean retVal = false;
		String buffResp = "", sLine = "", status = "", msg = "";
		DefaultHttpClient client = new DefaultHttpClient();	
		HttpResponse execute;
		InputStream content;
		try 
		{	
			execute = client.execute(pst);
			content = execute.getEntity().getContent();
			BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
			while ((sLine = buffer.readLine()) != null) 
			{
				buffResp += sLine;
			}
			buffer.close();
			JSONObject wholeJson = new JSONObject(buffResp);
			status = wholeJson.getString("status");
			if(status.toLowerCase().equals(((GlobalVars)getApplication()).getJsonSuccessStatus()))
			{
				outStatus = 1;
				retVal = true;
			}else if(status.toLowerCase().equals(((GlobalVars)getApplication()).getJsonErrorStatus()))
			{
				msg = wholeJson.getString("message");
				outMsg += msg;
				outStatus = -1; 
			}
		}catch(Exception e)
		{
			outStatus = -1;
			msg = "Unhandled Exception occurred while Hiding Alerts in AlertsActivity.contactServerHideNots() - "+e.getMessage();
			outMsg += msg;
		} finally {
			client.getConnectionManager().shutdown();
		}
		return retVal;
	}

	/**
	 * The empty-string argument is not read; getUff takes its inputs from fields.
	 */
	public void callUffAsyncTask()
	{
		LoadingUffAsyncTask task = new LoadingUffAsyncTask();
		task.execute(new String[]{""});
	}

	public void uffLoadFailed()
	{
	}

	/**
	 * Posts appid, formFor, pid and key to the getUff endpoint, with oid first when a multi-outlet
	 * selection exists. The user comes from the cache or else the database; with neither, no
	 * request is made. A key stored as the text "null" is sent as empty.
	 */
	public void getUff()
	{
		User usr = ((GlobalVars)getApplication()).getUser_2();
		if(usr==null)
		{
			GlobalVars gv = (GlobalVars)getApplication();
			usr = Utility.getUserFromDb(gv);
		}
		if(usr!=null)
		{
			String requestUrl = "", aid = "", key = "";
			aid = Integer.toString(usr.appId);
			key = "";
			if(usr.key!=null && usr.key.length()>0 && !usr.key.toLowerCase().equals("null"))
			{
				key = usr.key;
			}
			requestUrl = "http://"+((GlobalVars)getApplication()).getServerUrl()+"/index.php?r=appJSON/getUff";
			boolean smo = ((GlobalVars)getApplication()).getSMO();
			HttpPost pst = new HttpPost(requestUrl);
			try 
			{
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
				if(smo)
				{
					Outlet o = ((GlobalVars)getApplication()).getSelectedOutlet();
					if(o!=null)
					{
						String oidStr = Integer.toString(o.id);
						nameValuePairs = new ArrayList<NameValuePair>(5);
						nameValuePairs.add(new BasicNameValuePair("oid", oidStr));
					}
				}
				nameValuePairs.add(new BasicNameValuePair("appid", aid));
				nameValuePairs.add(new BasicNameValuePair("formFor", formFor));
				nameValuePairs.add(new BasicNameValuePair("pid", pid));
				nameValuePairs.add(new BasicNameValuePair("key", key));
				pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				contactServerUff(pst);
			}catch(Exception e)
			{
				outStatus = -1;
			}
		}
	}

	/**
	 * With a success status, a trimmed supportsForm of "1" builds a full Uff from sixteen form
	 * fields; any other value builds a Uff marked unsupported that carries the server message. An
	 * error status also sets outStatus to 1, so LoadingUffAsyncTask still takes its success
	 * branch. A missing JSON key or network failure records the message and full stack trace in
	 * outMsg without touching outStatus.
	 */
	public boolean contactServerUff(HttpPost pst)
	{
		boolean retVal = false;
		String buffResp = "", sLine = "", status = "", msg = "";
		DefaultHttpClient client = new DefaultHttpClient();	
		HttpResponse execute;
		InputStream content;
		try 
		{	
			execute = client.execute(pst);
			content = execute.getEntity().getContent();
			BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
			while ((sLine = buffer.readLine()) != null) 
			{
				buffResp += sLine;
			}
			buffer.close();
			JSONObject wholeJson = new JSONObject(buffResp);
			status = wholeJson.getString("status");
			if(status.toLowerCase().equals(((GlobalVars)getApplication()).getJsonSuccessStatus()))
			{
				msg = wholeJson.getString("message");
				String sf = wholeJson.getString("supportsForm");
				if(sf.trim().equals("1"))
				{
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
				}else
				{
					uff = new Uff(false, "Does not support Form - "+msg);
				}
				outStatus = 1;
			}else if(status.toLowerCase().equals(((GlobalVars)getApplication()).getJsonErrorStatus()))
			{
				msg = wholeJson.getString("message");
				outMsg += msg;
				outStatus = 1; // even with error
			}
		}catch(Exception e)
		{
			Exception currentEx = e;
			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			currentEx.printStackTrace(printWriter);
			String stackTrace = writer.toString();

			msg = "Unhandled Exception occurred while loading UFF in AlertsActivity.contactServerUff() - "+currentEx.getMessage()+"\n\n StackTrace - "+stackTrace+"\n\n";
			outMsg += msg;
		} finally {
			client.getConnectionManager().shutdown();
		}
		return retVal;
	}

	public void uffLoadSuccessful()
	{		
		boolean supportsForm = uff.supportsForm;
	}

	/**
	 * Copies each non-empty form value from uff into the cached user when it differs, so a new
	 * mobile "555" replaces "444" but an empty value never clears a stored one. Only when
	 * something changed does it write alias, mobile, address and customField1 together to the user
	 * row and store the user back.
	 */
	public void updateUser()
	{
		try
		{
			User usr = ((GlobalVars)getApplication()).getUser_2();
			boolean updateNeeded = false;
			if(!uff.nameVal.equals(""))
			{
				if(!uff.nameVal.equals(usr.alias))
				{
					usr.alias = uff.nameVal;
					updateNeeded = true;
				}
			}
			if(!uff.mobileVal.equals(""))
			{
				if(!uff.mobileVal.equals(usr.mobileNumber))
				{
					usr.mobileNumber = uff.mobileVal;
					updateNeeded = true;
				}
			}
			if(!uff.addressVal.equals(""))
			{
				if(!uff.addressVal.equals(usr.address))
				{
					usr.address = uff.addressVal;
					updateNeeded = true;
				}
			}
			if(!uff.customVal.equals(""))
			{
				if(!uff.customVal.equals(usr.customField1))
				{
					usr.customField1 = uff.customVal;
					updateNeeded = true;
				}
			}
			if(updateNeeded)
			{
				SQLiteDatabase gdDB = ((GlobalVars)getApplication()).getGdDB();
				String usrTable = ((GlobalVars)getApplication()).getUsrTableName();
				String aid = Integer.toString(((GlobalVars)getApplication()).APP_ID);
				gdDB.execSQL("UPDATE "+usrTable+" SET alias = ?, mobileNumber = ?, address = ?, customField1 = ? WHERE appId = "+aid+";",
						new Object[]{String.valueOf(usr.alias), String.valueOf(usr.mobileNumber), String.valueOf(usr.address), String.valueOf(usr.customField1)});
				((GlobalVars)getApplication()).closeGdDB();
				((GlobalVars)getApplication()).setUser(usr);
			}
		}catch(Exception e)
		{
			String msg = "Exception occurred in AlertsActivity.updateUser() - "+e.getMessage()+"\n";
			outMsg += msg;
		}
	}

	/**
	 * Posts the follow-up with the alert id, target and nulId stored by showAlertDetailDialog, the
	 * profile fields from the cached user (null sent as empty), the typed message from
	 * uff.userInputVal and the response code; respType 3 is sent as "3". A null cached user throws
	 * before the try, and the calling task catches it.
	 */
	public void sendFollowupNot()
	{
		User usr = ((GlobalVars)getApplication()).getUser_2();
		String requestUrl = "", aid = "", key = "", notRespType="";
		aid = Integer.toString(usr.appId);
		notRespType = Integer.toString(uff.notificationResponseType);
		key = usr.key != null ? usr.key : "";
		requestUrl = "http://"+((GlobalVars)getApplication()).getServerUrl()+"/index.php?r=appJSON/sendFollowupNots";
		boolean smo=((GlobalVars)getApplication()).getSMO();
		HttpPost pst = new HttpPost(requestUrl);
		try 
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
			if(smo)
			{
				Outlet o = ((GlobalVars)getApplication()).getSelectedOutlet();
				if(o!=null)
				{
					String oidStr = Integer.toString(o.id);
					nameValuePairs = new ArrayList<NameValuePair>(13);
					nameValuePairs.add(new BasicNameValuePair("oid", oidStr));
				}
			}
			nameValuePairs.add(new BasicNameValuePair("appid", aid));
			nameValuePairs.add(new BasicNameValuePair("key", key));
			nameValuePairs.add(new BasicNameValuePair("notId", originNId));
			nameValuePairs.add(new BasicNameValuePair("targetAuId", targAuId));
			nameValuePairs.add(new BasicNameValuePair("nulId", nulId));
			nameValuePairs.add(new BasicNameValuePair("dispName", usr.alias!=null?usr.alias:""));
			nameValuePairs.add(new BasicNameValuePair("gcm_registration_id", usr.gcmRegId!=null?usr.gcmRegId:""));
			nameValuePairs.add(new BasicNameValuePair("msg", uff.userInputVal!=null?uff.userInputVal:""));
			nameValuePairs.add(new BasicNameValuePair("mobile", usr.mobileNumber!=null?usr.mobileNumber:""));
			nameValuePairs.add(new BasicNameValuePair("address", usr.address!=null?usr.address:""));
			nameValuePairs.add(new BasicNameValuePair("customField1", usr.customField1!=null?usr.customField1:""));
			nameValuePairs.add(new BasicNameValuePair("notificationResponseType", notRespType));
			pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			contactServerFollowupNot(pst);
		}catch(Exception ex)
		{
			String msg = "Exception occurred in AlertsActivity.sendFollowupNot() - "+ex.getMessage()+"\n\n";
			outMsg += msg;
		}
	}

	/**
	 * Same parse pattern as contactServer. SendFollowupNotAsyncTask reads the outStatus it leaves.
	 */
	public boolean contactServerFollowupNot(HttpPost pst)
	{
		boolean retVal = false;
		String buffResp = "", sLine = "", status = "", msg = "";
		DefaultHttpClient client = new DefaultHttpClient();
		HttpResponse execute;
		InputStream content;
		try 
		{
			execute = client.execute(pst);
			content = execute.getEntity().getContent();
			BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
			while ((sLine = buffer.readLine()) != null) 
			{
				buffResp += sLine;
			}
			buffer.close();
			JSONObject wholeJson = new JSONObject(buffResp);
			status = wholeJson.getString("status");
			if(status.toLowerCase().equals(((GlobalVars)getApplication()).getJsonSuccessStatus()))
			{
				retVal = true;
				outStatus = 1;
			}else if(status.toLowerCase().equals(((GlobalVars)getApplication()).getJsonErrorStatus()))
			{
				msg = wholeJson.getString("message");
				outStatus = -1;
				outMsg += msg;
			}
		}catch(Exception e)
		{
			outStatus = -1;
			msg = "Exception occurred in AlertsActivity.contactServerFollowupNot() - "+e.getMessage()+"\n\n";
			outMsg += msg;
			retVal = false;
		} finally {
			client.getConnectionManager().shutdown();
		}
		return retVal;
	}

	/**
	 * Posts the owner's broadcast: title, display name, mobile, message and the "1" or "0"
	 * responsive flag as given, plus the cached user's appid, key and registration id. In
	 * multi-outlet mode oid comes first.
	 */
	public void sendGlobalNot(String alias, String mob, String ttl, String msg, String isResp)
	{
		User usr = ((GlobalVars)getApplication()).getUser_2();
		String requestUrl = "", aid = "", key = "";
		aid = Integer.toString(usr.appId);
		key = usr.key != null ? usr.key : "";
		requestUrl = "http://"+((GlobalVars)getApplication()).getServerUrl()+"/index.php?r=appJSON/sendAllUsersNotification";
		boolean smo=((GlobalVars)getApplication()).getSMO();
		HttpPost pst = new HttpPost(requestUrl);
		try 
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
			if(smo)
			{
				Outlet o = ((GlobalVars)getApplication()).getSelectedOutlet();
				if(o!=null)
				{
					String oidStr = Integer.toString(o.id);
					nameValuePairs = new ArrayList<NameValuePair>(9);
					nameValuePairs.add(new BasicNameValuePair("oid", oidStr));
				}
			}
			nameValuePairs.add(new BasicNameValuePair("appid", aid));
			nameValuePairs.add(new BasicNameValuePair("gcm_registration_id", usr.gcmRegId!=null?usr.gcmRegId:""));
			nameValuePairs.add(new BasicNameValuePair("key", key));
			nameValuePairs.add(new BasicNameValuePair("title", ttl));
			nameValuePairs.add(new BasicNameValuePair("dispName", alias));
			nameValuePairs.add(new BasicNameValuePair("mobile", mob));
			nameValuePairs.add(new BasicNameValuePair("msg", msg));
			nameValuePairs.add(new BasicNameValuePair("isResponsive", isResp));
			pst.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			contactServerGlobalNot(pst);
		}catch(Exception ex)
		{
			String msg2 = "Exception occurred in AlertsActivity.sendGlobalNot() - "+ex.getMessage()+"\n\n";
			outMsg += msg2;
		}
	}

	/**
	 * Same parse pattern as contactServer, feeding SendGlobalNotAsyncTask.onPostExecute.
	 */
	public boolean contactServerGlobalNot(HttpPost pst)
	{
		boolean retVal = false;
		String buffResp = "", sLine = "", status = "", msg = "";
		DefaultHttpClient client = new DefaultHttpClient();
		HttpResponse execute;
		InputStream content;
		try 
		{
			execute = client.execute(pst);
			content = execute.getEntity().getContent();
			BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
			while ((sLine = buffer.readLine()) != null) 
			{
				buffResp += sLine;
			}
			buffer.close();
			JSONObject wholeJson = new JSONObject(buffResp);
			status = wholeJson.getString("status");
			if(status.toLowerCase().equals(((GlobalVars)getApplication()).getJsonSuccessStatus()))
			{
				retVal = true;
				outStatus = 1;
			}else if(status.toLowerCase().equals(((GlobalVars)getApplication()).getJsonErrorStatus()))
			{
				msg = wholeJson.getString("message");
				outStatus = -1;
				outMsg += msg;
			}
		}catch(Exception e)
		{
			outStatus = -1;
			msg = "Exception occurred in AlertsActivity.contactServerGlobalNot() - "+e.getMessage()+"\n\n";
			outMsg += msg;
			retVal = false;
		} finally {
			client.getConnectionManager().shutdown();
		}
		return retVal;
	}
	
	/**
	 * Same rule as the no-argument updateUser. An empty argument never overwrites, a different
	 * non-empty one replaces, and only a change writes alias and mobile to the user row.
	 */
	public void updateUser(String alias, String mob)
	{
		try
		{
			User usr = ((GlobalVars)getApplication()).getUser_2();
			boolean updateNeeded = false;
			if(!alias.equals(""))
			{
				if(!alias.equals(usr.alias))
				{
					usr.alias = alias;
					updateNeeded = true;
				}
			}
			if(!mob.equals(""))
			{
				if(!mob.equals(usr.mobileNumber))
				{
					usr.mobileNumber = mob;
					updateNeeded = true;
				}
			}
			
			if(updateNeeded)
			{
				SQLiteDatabase gdDB = ((GlobalVars)getApplication()).getGdDB();
				String usrTable = ((GlobalVars)getApplication()).getUsrTableName();
				String aid = Integer.toString(((GlobalVars)getApplication()).APP_ID);
				gdDB.execSQL("UPDATE "+usrTable+" SET alias = ?, mobileNumber = ? WHERE appId = "+aid+";",
						new Object[]{String.valueOf(usr.alias), String.valueOf(usr.mobileNumber)});
				((GlobalVars)getApplication()).closeGdDB();
				((GlobalVars)getApplication()).setUser(usr);
			}
		}catch(Exception e)
		{
			String msg = "Exception occurred in PolicyActivity.updateUser() - "+e.getMessage()+"\n";
			outMsg += msg;
		}
	}

	/**
	 * This screen has no cart or post action in the header, so only the refresh button is shown.
	 */
	public void updateCartIcon()
	{
		btnOrder.setVisibility(View.GONE);
		btnPost.setVisibility(View.GONE);
		btnRefresh.setVisibility(View.VISIBLE);
	}

	/**
	 * The flag and message are cleared before the toast is shown, so a pending message appears
	 * only once, on whichever screen reads it first.
	 */
	public void showOrderSubmissionToast()
	{
		if(((GlobalVars)getApplication()).getShowToast())
		{
			String tm = ((GlobalVars)getApplication()).getToastMsg();
			((GlobalVars)getApplication()).setToastMsg(""); // reset
			((GlobalVars)getApplication()).setShowToast(false); // reset
			Toast.makeText(getApplicationContext(),tm,Toast.LENGTH_LONG).show();
		}
	}

	public void outgoingClicked(boolean oc)
	{
		// Shows the outgoing text when oc is true, and the incoming text otherwise.
		String tm = getResources().getString(R.string.incoming_clicked);
		if(oc)
		{
			tm = getResources().getString(R.string.outgoing_clicked);
		}
		Toast.makeText(getApplicationContext(),tm,Toast.LENGTH_SHORT).show();
	}

	/**
	 * Preselects the current outlet, then builds and shows the picker. The positive button is
	 * styled after show() because AlertDialog creates its button views only when it is shown;
	 * android.R.id.button1 is that positive button.
	 */
	public void displayOutletSelectDialog()
	{
		updatedSelectedItemIndex();
		outletDialog = getOutletDialog();
		outletDialog.show();
		((Button)outletDialog.findViewById(android.R.id.button1)).setBackgroundResource(R.drawable.btn_dialog_selector);
		((Button)outletDialog.findViewById(android.R.id.button1)).setTextColor(getResources().getColor(R.color.btn_txt));
		((Button)outletDialog.findViewById(android.R.id.button1)).setTextSize(18);
	}

	/**
	 * Lists outlet names in getOutlets order, so a row index maps straight back to
	 * getOutlets().get(index) in outletSelected. Tapping a row only records the index; Done
	 * applies it.
	 */
	public AlertDialog getOutletDialog()
	{
		ArrayList<Outlet> oItems = ((GlobalVars)getApplication()).getOutlets();
		List<String> list = new ArrayList<String>();
		for(Outlet oi: oItems)
		{
			list.add(oi.name);
		}
		CharSequence[] items = list.toArray(new CharSequence[list.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(AlertsActivity.this);
		String ttl = getResources().getString(R.string.select_outlet);
		builder.setTitle(ttl).setSingleChoiceItems(items, selectedItemIndex,
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				selectedItemIndex = which;
			}
		});
		builder.setPositiveButton("Done", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				outletSelected();
			}
		});
		AlertDialog alert = builder.create();
		return alert;
	}

	/**
	 * Choosing the outlet already stored on the user just closes the dialog. A different outlet is
	 * saved on the user with checkedIn reset and written through Utility.updateDB. The selected
	 * items and outlet-specific back pages are then cleared, and the alerts reload for the new
	 * outlet.
	 */
	public void outletSelected()
	{
		if(selectedItemIndex>=0)
		{
			outletDialog.dismiss();
			int oId = ((GlobalVars)getApplication()).getOutlets().get(selectedItemIndex).id;	
			User usr = ((GlobalVars)getApplication()).getUser_2();
			if(usr.selectedOutlet!=oId)
			{
				usr.selectedOutlet = oId;
				usr.checkedIn = false;
				((GlobalVars)getApplication()).setUser(usr);
				GlobalVars gv = (GlobalVars)getApplication();
				Utility.updateDB(gv, appContext);
				((GlobalVars)getApplication()).clearSelectedItems();
				((GlobalVars)getApplication()).removeSpecificBackPages();
				loadAlerts();
			}
		}else
		{
			Toast.makeText(getApplicationContext(),"You must select a Outlet",Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Finds the position of the selected outlet's id in getOutlets. If no outlet is selected or
	 * its id is not in the list, the previous index is kept.
	 */
	public void updatedSelectedItemIndex()
	{
		Outlet selectedO = ((GlobalVars)getApplication()).getSelectedOutlet();
		if(selectedO!=null)
		{
			int soId = selectedO.id;
			ArrayList<Outlet> otlts = ((GlobalVars)getApplication()).getOutlets();
			if(otlts!=null)
			{
				for(int i=0; i<otlts.size(); ++i)
				{
					if(otlts.get(i).id==soId)
					{
						selectedItemIndex = i;
						break;
					}
				}
			}
		}
	}

	/**
	 * The operation and post id are stored in GlobalVars before LoadingPostsActivity starts,
	 * because the intent carries only the class name.
	 */
	public void loadUpdates(int pid, boolean backInduced)
	{
		try
		{
			if(!backInduced)
			{
				pushBackPage();
			}
			((GlobalVars)getApplication()).setPostOperation(1); // LOAD SPECIFIC POST
			((GlobalVars)getApplication()).setSpecificPostId(pid);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", LoadingPostsActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}catch(Exception e)
		{
			showAlert("Exception occurred in loadUpdates() - "+e.getMessage());
		}
	}

	/**
	 * Order operation 2 on LoadingOrdersActivity, as opposed to the 0 that loadOrder uses.
	 */
	public void loadPastOrders(boolean backInduced)
	{
		try
		{
			if(!backInduced)
			{
				pushBackPage();
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			((GlobalVars)getApplication()).setOrderOperation(2);//To load Orders
			intent.setClassName("pkg.gappdroid9017", LoadingOrdersActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}catch(Exception e)
		{
			showAlert("Exception occurred on Past Orders click - "+e.getMessage());
		}
	}

	/**
	 * backClicked maps the name "alerts" to loadAlerts. The -1 fills the post id, which only
	 * "specific-post" entries read.
	 */
	public void pushBackPage()
	{
		PrevPage pg = new PrevPage("alerts", -1);
		((GlobalVars)getApplication()).pushBackPage(pg);
	}

	/**
	 * With a dashboard, the menu button goes to the dashboard page; otherwise it opens the options
	 * menu built in onCreateOptionsMenu.
	 */
	public void btnMenuClicked()
	{
		if(((GlobalVars)getApplication()).appHasDb())
		{
			loadDashboard();
		}else
		{
			openOptionsMenu();
		}
	}

	/**
	 * Only home, about, contact and policy are recognized. Any other dashboard page name leaves
	 * the user on this screen.
	 */
	public void loadDashboard()
	{
		String dbPage = ((GlobalVars)getApplication()).getDbPage();
		if(dbPage.equals("home"))
		{
			loadHome(false);
		}else if(dbPage.equals("about"))
		{
			loadAbout(false);
		}else if(dbPage.equals("contact"))
		{
			loadContact(false);
		}else if(dbPage.equals("policy"))
		{
			loadPolicy(false);
		}
	}

	public void loadImageSwitcher(boolean backInduced) 
	{
		try
		{
			if(!backInduced)
			{
				pushBackPage();
			}  
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", ImageSwitcherActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}catch(Exception e)
		{
			showAlert("Exception occurred on Post click - "+e.getMessage());
		}
	}

	public void setActivityBG()
	{
		flMainParent.setBackgroundColor(getResources().getColor(R.color.app_bg));
	}  

	/**
	 * Picks the detail dialog title from the code. Code 1 with the title "Sale" gives "Sale
	 * Response", codes 2 to 4 use resource strings, and any other code gives an empty title.
	 */
	public String getResponseDialogTitle(String ttl, int responseType)
	{
		String retval = "";
		switch(responseType)
		{
		case 0:
			retval = "Delete Notification";
			break;
		case 1:
			retval = ttl + " Response";
			break;
		case 2:
			retval = getResources().getString(R.string.accept_order_dialog_title);
			break;
		case 3:
			retval = getResources().getString(R.string.dispatch_order_dialog_title);
			break;
		case 4:
			retval = getResources().getString(R.string.deliver_order_dialog_title);
			break;
		}
		return retval;
	}

	/**
	 * Only the order codes 2 to 4 have prefill text; every other code gives an empty string.
	 */
	public String getResponseDialogUIPtxt(int responseType)
	{
		String retval = "";
		switch(responseType)
		{
		case 2:
			retval = getResources().getString(R.string.accept_order_uip_txt);
			break;
		case 3:
			retval = getResources().getString(R.string.dispatch_order_uip_txt);
			break;
		case 4:
			retval= getResources().getString(R.string.deliver_order_uip_txt);
			break;
		}
		return retval;
	}
	
	/**
	 * Scrolling up reveals a hidden header with the slide-in, and scrolling down slides a visible
	 * header out. Further scroll events are ignored while an animation runs. For the slide-in the
	 * header is made visible first so the animation can be seen; for the slide-out, hiding is left
	 * to sot's end callback.
	 */
	public void alertsScrolling(boolean isScrollingUp)
	{
		if(!swipeInProgress)
		{
			if(isScrollingUp)
			{
				if(top_header.getVisibility()==View.GONE)
				{
					swipeInProgress = true;
					top_header.setVisibility(View.VISIBLE);
					top_header.startAnimation(sit);
				}
			}else
			{
				if(top_header.getVisibility()==View.VISIBLE)
				{
					swipeInProgress = true;
					top_header.startAnimation(sot);
				}
			}
		}
	}
	
	public void loadCheckin(boolean backInduced)
	{
		try
		{
			if(!backInduced)
			{
				pushBackPage();
			}  
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", CheckinActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}catch(Exception e)
		{
			showAlert("Exception occurred on Checkin - "+e.getMessage());
		}
	}
	
	public void loadLoyalty(boolean backInduced)
	{
		try
		{
			if(!backInduced)
			{
				pushBackPage();
			}  
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName("pkg.gappdroid9017", LoadingLoyaltyActivity.class.getName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}catch(Exception e)
		{
			showAlert("Exception occurred on Loyalty click - "+e.getMessage());
		}
	}

	/**
	 * Runs getUff off the UI thread, then branches on outStatus in onPostExecute on the UI thread.
	 * The returned string is always empty.
	 */
	private class LoadingUffAsyncTask extends AsyncTask<String, Void, String> 
	{
		@Override
		protected String doInBackground(String... nothing) 
		{
			String response = "";
			try
			{
				getUff();
			}catch(Exception e)
			{
				Exception currentEx = e;
				Writer writer = new StringWriter();
				PrintWriter printWriter = new PrintWriter(writer);
				currentEx.printStackTrace(printWriter);
				String stackTrace = writer.toString();

				outMsg += "Exception occurred in AlertsActivity.LoadingUffAsyncTask.doInBackground() - "+e.getMessage()+"\n\n StackTrace - "+stackTrace+"\n\n";
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			try
			{
				// -1 and any unexpected value share the failure branch.
				switch(outStatus)
				{
				case 1:
					uffLoadSuccessful();
					break;
				case -1:
				default:
					uffLoadFailed();
					break;
				}
			}catch(Exception ex)
			{
				outMsg += "Exception occurred in AlertsActivity.LoadingUffAsyncTask.onPostExecute() - "+ex.getMessage()+".\n\n";
			}
		}
	}

	/**
	 * On success it closes the detail dialog, ignoring any error from that, and reloads the list.
	 * Any other outStatus calls showAlert, whose Ok finishes the activity.
	 */
	private class SendFollowupNotAsyncTask extends AsyncTask<String, Void, String> 
	{
		@Override
		protected String doInBackground(String... stuff) 
		{
			String response = "";
			try
			{
				sendFollowupNot();
			}catch(Exception e)
			{
				outMsg += "Exception occurred in SendFollowupNotAsyncTask.doInBackground() - "+e.getMessage()+"\n\n";
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			try
			{
				switch(outStatus)
				{
				case 1:
					try
					{
						viewAlertDetailsDialog.dismiss();
					}catch(Exception ex)
					{
						// do nothing;
					}
					loadAlerts();
					break;
				case -1:
				default:
					showAlert("Error occured. Please try again in a while." );
					break;
				}
			}catch(Exception ex)
			{
				outMsg += "Exception occurred in SendFollowupNotAsyncTask.onPostExecute() - "+ex.getMessage()+".\n\n";
			}
		}
	}

	private class HideAlertsAsyncTask extends AsyncTask<String, Void, String> 
	{
		/* input parameters are the origin notification id and the target app user id.
		 */
		@Override
		protected String doInBackground(String... stuff) 
		{
			String response = "";
			try
			{
				// With fewer than two arguments nothing is sent, and outStatus keeps its earlier
				// value.
				if(stuff.length>1)
				{
					String originNotId = stuff[0];
					String targetAuId = stuff[1];
					deleteByOriginNot(originNotId, targetAuId);
				}
			}catch(Exception e)
			{
				outMsg += "Exception occurred in HideAlertsAsyncTask.doInBackground() - "+e.getMessage()+"\n\n";
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			try
			{
				// Success dismisses the dialog and reloads; any other value only dismisses it.
				switch(outStatus)
				{
				case 1:
					hideAlertsSuccessful();
					break;
				case -1:
				default:
					loadFailed();
					break;
				}
			}catch(Exception ex)
			{
				outMsg += "Exception occurred in AlertsActivity.HideAlertsAsyncTask.onPostExecute() - "+ex.getMessage()+".\n\n";
			}
		}
	}

	/**
	 * Sends the owner broadcast in the background. On success it closes the notify dialog and
	 * reloads; otherwise showAlert ends the screen when its Ok is pressed.
	 */
	private class SendGlobalNotAsyncTask extends AsyncTask<String, Void, String> 
	{
		@Override
		protected String doInBackground(String... stuff) 
		{
			String response = "";
			try
			{
				// Needs all five values in the order notifyAllClicked passes them; with fewer, no
				// request is made.
				if(stuff.length>4)
				{
					String alias = stuff[0];
					String mob =  stuff[1];
					String ttl = stuff[2];
					String msg = stuff[3];
					String isResp = stuff[4];
					sendGlobalNot(alias, mob, ttl, msg, isResp);
				}
			}catch(Exception e)
			{
				outMsg += "Exception occurred in SendGlobalNotAsyncTask.doInBackground() - "+e.getMessage()+"\n\n";
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			try
			{
				switch(outStatus)
				{
				case 1:
					try
					{
						notifyAllDialog.dismiss();
					}catch(Exception ex)
					{
						// do nothing;
					}
					loadAlerts();
					break;
				case -1:
				default:
					showAlert("Error occured. Please try again in a while." );
					break;
				}
			}catch(Exception ex)
			{
				outMsg += "Exception occurred in SendGlobalNotAsyncTask.onPostExecute() - "+ex.getMessage()+".\n\n";
			}
		}
	}

	/**
	 * Delivers a GCM registration id in the background, then records or reports the outcome on the
	 * UI thread.
	 */
	private class SendRegIdAsyncTask extends AsyncTask<String, Void, String> 
	{
		@Override
		protected String doInBackground(String... stuff) 
		{
			String response = "", regId = "";
			try
			{
				// The argument count picks the path. A single argument sends an id that is already
				// stored to the server.
				switch(stuff.length)
				{
				case 1:
					regId = stuff[0];	
					sendRegIdToSrv(regId);
					break;
				case 2: // send regId and instructions to also write to sqlite db
					if(stuff[1].toLowerCase()=="alsowritetodb")
					{
						regId = stuff[0];
						boolean surely = writeRegIdToDB(regId);
						if(surely)
							sendRegIdToSrv(regId);
					}
					break;
				}
			}catch(Exception e)
			{
				outMsg += "Exception occurred in SendRegIdAsyncTask.doInBackground() - "+e.getMessage()+"\n\n";
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			try
			{
				// Success marks the id as sent through updateRegIdFlag; any other value shows the
				// generic error through gcmRegFailure.
				switch(outStatus)
				{
				case 1:
					updateRegIdFlag();
					break;
				case -1:
				default:
					gcmRegFailure();
					break;
				}

			}catch(Exception ex)
			{
				outMsg += "Exception occurred in SendRegIdAsyncTask.onPostExecute() - "+ex.getMessage()+".\n\n";
			}
		}
	}
}
