/*
 * Hosts a WebView screen inside a fragment. The host passes a start address to startUrl before the
 * view is created, and initDisplay then loads it, or closes the activity if none was given. Every
 * address the page navigates to goes through MyWebViewClient.appLink, which may close the
 * activity, open the CS screen, an external browser, an intent or the market, or let the page
 * load. MyWebChromeClient adds popups as child views of the main WebView, full-screen video, file
 * picking and script dialogs. All dialogs share one UDialog, and nDialogType tells onClick how to
 * act on the pressed button.
 */
package com.brivirio.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brivirio.activity.CsActivity;
import com.brivirio.signle.delicious.R;
import com.brivirio.util.Util;
import com.brivirio.view.MyWebView;
import com.brivirio.view.UDialog;
import com.fentevia.util.UDebug;
import com.fentevia.util.UPreferences;
import com.fentevia.util.UUtil;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class FragmentWebViewer extends Fragment implements UDialog.UDialogClickListener
{
	private final String TAG = FragmentWebViewer.class.getSimpleName();
	
	private View rootView = null; 
	
	private Activity activity;
	
	public ImageView iv_write;
	
	/**
	 * Set by appLink when a finish address is seen: true only when the text left after removing
	 * the appfinish marker is exactly "ok".
	 */
	public boolean isOK;
	
	private MyWebView wv;
	private MyWebChromeClient myWebChrome;
	
	/**
	 * Dialog kinds stored in nDialogType; showDialog and onClick switch on these values.
	 */
	private final int DIALOG_WEBVIEW_SCRIPT_OK = 0, DIALOG_WEBVIEW_SCRIPT_SELECT = 1,		// WebView - Script - alert confirm dialog
					  DIALOG_WEBLOAD_ERROR = 2,
					  DIALOG_DISCONNECT = 3,
					  DIALOG_SSL_ERROR = 4;
	private final Handler handler = new Handler();
	/**
	 * Only one kind is remembered, so each new dialog overwrites the kind of the one shown before
	 * it.
	 */
	private int nDialogType;
	/**
	 * Pending alert or confirm result from the page, answered later in onClick.
	 */
	private JsResult jsResult;
	
	private SslErrorHandler mSslErrorHandler;
			
	private UDialog mUDialog;
	private ProgressBar m_webLoadingBar = null;
	private ImageView iv_web_block;
	
	/**
	 * Set when a load fails and emptied at the end of every onPageFinished; an empty value means
	 * no error is pending.
	 */
	private String strErrorUrl = "";
	private String strWriteUrl = "", strLinkUrl = "";
	
	
	// 파일 업로드
	public ValueCallback<Uri> mUploadMessage;
	/**
	 * Picked-file callback for the newer chooser path; the older path uses mUploadMessage.
	 * onActivityResult nulls each one after delivering to it.
	 */
	public ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Request code for the picker; 9000 is the request code used for CsActivity.
     */
    public final static int FILECHOOSER_RESULTCODE=1;
    
	/**
	 * Exposed to page script under the name "android": finish() closes the host activity and
	 * logout() does nothing.
	 */
	private class WebViewInterface
	{
		public WebViewInterface()
		{
			
		}
		
		@JavascriptInterface
        public void finish()
		{
			activity.finish();
        }
		
		@JavascriptInterface
        public void logout()
		{
        } 
	}

	/**
	 * rootView is inflated once and reused if the view is created again, but initDisplay still
	 * runs each time, so the start address is loaded again.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		UDebug.debug(TAG , "onCreateView");
		
		activity = getActivity();		
		
        // On API 11 and up, the whole host window is made hardware accelerated, not only this
        // view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
        	activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        
		if (rootView == null)
		{
			rootView = inflater.inflate(R.layout.fragment_webview, container, false);
		}
		
		mUDialog = new UDialog(getActivity(), true);
		mUDialog.setUDialogClickListener(this);
		initDisplay(rootView);
		 
		return rootView;
    }
	
	/**
	 * The WebView is set up and its first page requested before the progress bar and write button
	 * are looked up. The page callbacks that use those two views run later on the UI thread.
	 */
	private void initDisplay(View root)
	{
		{
			iv_web_block = (ImageView)root.findViewById(R.id.iv_web_block);
			
			wv = (MyWebView) root.findViewById(R.id.wv_viewer);

			{
				wv.setScrollbarFadingEnabled(true);
				wv.getSettings().setLoadsImagesAutomatically(true);
				// With multiple windows on, window.open in the page is routed to
				// MyWebChromeClient.onCreateWindow.
				wv.getSettings().setSupportMultipleWindows(true);
				wv.getSettings().setJavaScriptEnabled(true);
				wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				wv.setWebViewClient(new MyWebViewClient());
				myWebChrome = new MyWebChromeClient(activity);
				wv.setWebChromeClient(myWebChrome);
				wv.addJavascriptInterface(new WebViewInterface(), "android");

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

				// startUrl must be called before the view is created; an empty address closes the
				// activity at once.
				if (TextUtils.isEmpty(strLinkUrl)) activity.finish();
				else urlLink(strLinkUrl);
			}
			
			m_webLoadingBar = (ProgressBar) root.findViewById(R.id.pb_webpage_loading);
			iv_write = (ImageView) root.findViewById(R.id.iv_write);
			// Opens strWriteUrl in another app. That address is set only by onPageFinished on API
			// 19 or 20, so elsewhere it stays empty.
			iv_write.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(strWriteUrl));
					startActivity(i);
				}
			});
		}
	}
	
	/**
	 * Only stores the address; it takes effect at the next initDisplay.
	 */
	public void startUrl(String url)
	{
		strLinkUrl = url;
	}
	
	/**
	 * Goes back in the popup first, then in the main view. It returns false when neither has
	 * history, so the caller can handle the back press itself. Example: a popup with one page
	 * behind it uses up one back press before the main view moves.
	 */
	public boolean isBackUrl()
	{
		if(myWebChrome!=null && myWebChrome.newWebView !=null && myWebChrome.newWebView.canGoBack())
		{
			myWebChrome.newWebView.goBack();
			return true;
		}
		else if(wv.canGoBack())
		{
			wv.goBack();
			return true;
		}

		return false;
	}
	
	/**
	 * Lowercases the address but not the resource text, and matches it anywhere in the address.
	 */
	private boolean isCs(String url)
	{
		return (url.toLowerCase(Locale.ENGLISH).indexOf(UUtil.getString(activity, R.string.cs)) > -1);
	}

	/**
	 * Shared by the main view and every popup WebView, so both send navigation through appLink and
	 * drive the same progress bar and block image.
	 */
	private class MyWebViewClient extends WebViewClient
	{	
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			UDebug.debug(TAG, "shouldOverrideUrlLoading : " + url);
			
			// True keeps the WebView from loading. For a plain web address, appLink calls
			// wv.loadUrl and still returns false, so the asking view loads it as well.
			return appLink(url);
        }
		
		/**
		 * Covers the page with the block image and records the failing address for onPageFinished.
		 * For a non-web address, appLink first tries to hand it to another app, and the dialog
		 * appears only if that fails. The dialog kind depends on whether the device is connected.
		 */
		@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			UDebug.debug(TAG, "onReceivedError : " + errorCode + ": : " + description + " : : " + failingUrl);
			
			super.onReceivedError(view, errorCode, description, failingUrl);
			iv_web_block.setVisibility(View.VISIBLE);
			
			strErrorUrl = failingUrl;
			
			// a web address that failed is not loaded again: that would fail again
			if (UUtil.isUrl(failingUrl) || !appLink(failingUrl))
			{
				if (UUtil.isNetConnected(activity))
				{
					showDialog(DIALOG_WEBLOAD_ERROR);
				}
				else
				{
					showDialog(DIALOG_DISCONNECT);
				}
			}
        }
		
		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			UDebug.debug(TAG, "onPageStarted : " + url);
			
			m_webLoadingBar.setVisibility(View.VISIBLE);
        }
		
		/**
		 * Trace: a load of X fails, so strErrorUrl is X. When X finishes, the block stays and
		 * about:blank loads, and strErrorUrl is emptied. When blank finishes, the else path hides
		 * the block after 50 ms and clears history because the address is about:blank.
		 */
		@Override
        public void onPageFinished(WebView view, String url)
		{
			UDebug.debug(TAG, "onPageFinished : " + url);
			
			m_webLoadingBar.setVisibility(View.INVISIBLE);

			if(strErrorUrl.length() > 0 && strErrorUrl.equals(url))
			{
				iv_web_block.setVisibility(View.VISIBLE);
				wv.loadUrl("about:blank");
			}
			else
			{		
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (iv_web_block != null)
						{
							iv_web_block.setVisibility(View.GONE);
						}
					}
				}, 50);
			}

			// Emptied here, so an error affects only the next finished page.
			strErrorUrl = "";
			
			try
			{
				// History is cleared on the saved start page or on about:blank, so going back
				// stops there. Any exception, such as a null from getUrl, is swallowed and the
				// rest of the method still runs.
				String strURL = UPreferences.getString(activity, UUtil.getString(activity, R.string.pref_start_web_url));
				boolean isClearCache = false;
				
				if (view.getUrl().equals(strURL) || view.getUrl().equals("about:blank"))
				{
					isClearCache = true;
				}
				
				UDebug.debug(TAG, "isClearCache : " + isClearCache);
				
				if (isClearCache)
				{
					view.clearHistory();
				}
			}
			catch (Exception e)
			{

			}
			
			// 글쓰기버튼
			if (url.indexOf(UUtil.getString(activity, R.string.url_check_write)) > -1)
			{
				// The write button and toast appear only on API 19 or 20. On other versions, a
				// write page leaves the button as it was, and any other page hides it.
				if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) || (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH))
				{
					iv_write.setVisibility(View.VISIBLE);
					Util.showCustomToast(activity, getResources().getString(R.string.toast_write, Build.VERSION.RELEASE), Toast.LENGTH_LONG).show();
					strWriteUrl = url;
				}
			}
			else
			{
				iv_write.setVisibility(View.GONE);
			}
        }
		
		/**
		 * The handler is kept for onClick, where both buttons cancel the load; button 1 also
		 * closes the activity.
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			mSslErrorHandler = handler;
			nDialogType = DIALOG_SSL_ERROR;
			
			mUDialog.setText(UUtil.getString(activity, R.string.dialog_ssl_error));
			mUDialog.setButton(UUtil.getString(activity, R.string.dialog_btn_exit), UUtil.getString(activity, R.string.dialog_btn_ok));
			mUDialog.setTitle(UUtil.getString(activity, R.string.dialog_noti));
			mUDialog.setCancel(false);
			mUDialog.showDialog();
		}
		
		/**
		 * Checks run in a fixed order: finish marker, CS, browser marker, web address, intent,
		 * market, then any other app. The first match wins. Returns true only when the address was
		 * handled outside the WebView.
		 */
		public boolean appLink(String url)
		{
			boolean isAppLink = false;
			
			if (isFinish(url))
			{
				// replaceAll reads the marker as a regular expression. The marker followed by ok
				// gives "ok" and isOK true, while the marker alone leaves an empty string and
				// false.
				String strUrl = url.replaceAll(getString(R.string.appfinish), ""); 
				
				if (!TextUtils.isEmpty(strUrl) && strUrl.equals("ok"))
				{
					isOK = true;
				}
				else
				{
					isOK = false;
				}
				
				activity.finish();
				isAppLink = true;
			}
			else if (isCs(url))
			{
				// Request code 9000; onActivityResult reloads the main view when CsActivity
				// returns RESULT_OK.
				Intent intent = new Intent(activity, CsActivity.class);
				startActivityForResult(intent, 9000);
				isAppLink = true;
			}
			else if (isBrowser(url))
			{
				// Removes the marker literally and opens the rest in whatever app handles it.
				url = url.replace(UUtil.getString(activity, R.string.web_browser), "");
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				isAppLink = true;
			}
			else if (UUtil.isUrl(url))
			{
				// Always loads into the main view, even when a popup asked, and leaves isAppLink
				// false.
				urlLink(url);
			}
			else if (UUtil.isIntent(url))
			{
				try
				{
					// The parsed intent has its component and selector cleared, so it cannot aim
					// at one exact activity. If it names a package with no launch intent, that
					// package's market page opens instead. A parse or start failure is logged and
					// returns false.
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) intent.setSelector(null);

					if (intent.getPackage() == null || activity.getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null)
					{
						startActivity(intent);
					}
					else
					{
						Intent marketIntent = new Intent(Intent.ACTION_VIEW);
						marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
						startActivity(marketIntent);
					}
					isAppLink = true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else if (UUtil.isGoogleMarket(url))
			{
				// Google market
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				
				// If no app can show the market address, the exception is swallowed and false is
				// returned.
				try
				{
					startActivity(intent);
					isAppLink = true;
				}
				catch (Exception e)
				{

				}
			}
			else
			{
				// Request another application
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.putExtra("com.android.browser.application_id", activity.getPackageName());
				
				// Returns true as soon as some app accepts the address; if none does, false lets
				// the WebView try it.
				try
				{
					activity.startActivity(intent);
					return true;
				}
				catch (Exception e)
				{

				}
			}
			
			return isAppLink;
		}
	}
	
    /**
     * Keeps at most one popup WebView in newWebView, plus the state of the full-screen custom
     * view.
     */
    public final class MyWebChromeClient extends WebChromeClient
    {
    	protected Activity mActivity = null;
    	
    	private View mCustomView;
        private FullscreenHolder mFullscreenContainer;
        private CustomViewCallback mCustomViewCallback;
        private int mOriginalOrientation;
    	
    	public WebView newWebView;
        
    	public MyWebChromeClient(Activity activity)
        {
            mActivity = activity;
        }
    	
    	/**
    	 * Destroys the popup but does not detach it, so callers remove it from wv first.
    	 */
    	public void finish()
         {
             if (newWebView != null) {

             	newWebView.stopLoading();
             	newWebView.clearHistory();
             	newWebView.clearCache(true);
             	newWebView.removeAllViews();
             	newWebView.destroy();
             	newWebView = null;
             }
         }

         /**
          * Any earlier popup is removed and destroyed, then a fresh WebView is built and handed
          * back through the transport in resultMsg. It is then added on top of the main view. The
          * popup's own plain chrome client removes and destroys it when the page closes the
          * window.
          */
         @Override

         public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

             // a used popup can't be handed over again: the one opened before makes way
             if (newWebView != null)
             {
             	wv.removeView(newWebView);
             	finish();
             }

             if (newWebView == null)
             {
           	 	newWebView = new WebView(activity);
             	newWebView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
           	 	WebSettings settings = newWebView.getSettings();
                settings.setJavaScriptEnabled(true);
             	settings.setJavaScriptCanOpenWindowsAutomatically(true);
             	settings.setSupportMultipleWindows(true);
             	newWebView.setWebViewClient(new MyWebViewClient());
             	newWebView.setWebChromeClient(new WebChromeClient()
             	{
             		@Override
             		public void onCloseWindow(WebView window)
             		{
       				   window.setVisibility(View.GONE);
       				   wv.removeView(window);
       				   MyWebChromeClient.this.finish();
             		}
     	      });
             }

     	     // The page's new window is tied to this view only once the message is sent.
     	     WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
     	     transport.setWebView(newWebView);		     
     	     resultMsg.sendToTarget();
     	     
     	    wv.addView(newWebView);

     	    return true;
         }
    	
    	/**
    	 * A second request while one is showing is refused at once through its callback. Otherwise
    	 * the requested orientation is saved, the view is placed in a black holder over the decor,
    	 * and orientation is unlocked; onHideCustomView undoes each step.
    	 */
    	@SuppressLint("NewApi")
		@Override
        public void onShowCustomView(View view, CustomViewCallback callback)
    	{
            if (mCustomView != null)
            {
                callback.onCustomViewHidden();
                return;
            }

            mOriginalOrientation = mActivity.getRequestedOrientation();
            FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
            mFullscreenContainer = new FullscreenHolder(mActivity);
            mFullscreenContainer.addView(view, FrameLayout.LayoutParams.MATCH_PARENT);
            decor.addView(mFullscreenContainer, FrameLayout.LayoutParams.MATCH_PARENT);
            mCustomView = view;
            mCustomViewCallback = callback;
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
          }

          @Override
          public void onHideCustomView()
          {
           if (mCustomView == null)
           {
            return;
           }

           FrameLayout decor = (FrameLayout) mActivity.getWindow().getDecorView();
           decor.removeView(mFullscreenContainer);
           mFullscreenContainer = null;
           mCustomView = null;
           mCustomViewCallback.onCustomViewHidden();
           mActivity.setRequestedOrientation(mOriginalOrientation);
          }

          /**
           * Takes every touch, so touches never reach the page under the full-screen view.
           */
          public class FullscreenHolder extends FrameLayout
          {
	           public FullscreenHolder(Context ctx)
	           {
	            	super(ctx);
	            	setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
	           }
	
	           @Override
	           public boolean onTouchEvent(MotionEvent evt)
	           {
	        	   return true;
	           }
          }
          
          // 파일 업로드
          public void openFileChooser(ValueCallback<Uri> uploadMsg)
          {
              // Older WebViews call these overloads; every overload ends here. The accept type and
              // capture are ignored, and only images are offered.
              mUploadMessage = uploadMsg;
              Intent i = new Intent(Intent.ACTION_GET_CONTENT);
              i.addCategory(Intent.CATEGORY_OPENABLE);
              i.setType("image/*");
              startActivityForResult(Intent.createChooser(i,"image add"), FILECHOOSER_RESULTCODE);
          }      
          
          public void openFileChooser( ValueCallback<Uri> uploadMsg, String acceptType )
          {
              openFileChooser(uploadMsg);
          }
          
          public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
          {
              openFileChooser(uploadMsg,"");
          }

          /**
           * Passes null to openFileChooser, so mUploadMessage is cleared and the pick goes back
           * only through mFilePathCallback. fileChooserParams is ignored.
           */
          @Override
          public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
          {
              mFilePathCallback = filePathCallback;
              openFileChooser(null);
              return true;
          }

         /**
          * Returning true means the page waits until onClick confirms jsResult for button 3.
          */
         @Override
    	 public boolean onJsAlert(WebView view, String url, String message, JsResult result)
    	 {
    		 UDebug.debug(TAG, "onJsAlert : " + url + "  : " + message);
    		 
    		 jsResult = result;
    		 nDialogType = DIALOG_WEBVIEW_SCRIPT_OK;
    		 
    		 mUDialog.setText(message);
    		 mUDialog.setButton(UUtil.getString(activity, R.string.dialog_btn_ok));
			 mUDialog.setTitle(UUtil.getString(activity, R.string.dialog_noti));
			 mUDialog.setCancel(false);
			 mUDialog.showDialog();
			 return true;
    	 }

    	 /**
    	  * Button 1 confirms and button 2 cancels the stored result in onClick.
    	  */
    	 @Override
    	 public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
    	 {
    		 UDebug.debug(TAG, "onJsConfirm : " + url + "  : " + message);
    		 
    		 jsResult = result;
    		 nDialogType = DIALOG_WEBVIEW_SCRIPT_SELECT;
    		 
    		 mUDialog.setText(message);
    		 mUDialog.setButton(UUtil.getString(activity, R.string.dialog_btn_ok), UUtil.getString(activity, R.string.dialog_btn_cencel));
			 mUDialog.setTitle(UUtil.getString(activity, R.string.dialog_noti));
			 mUDialog.setCancel(false);
			 mUDialog.showDialog();
			 return true;
    	 }
    	 
    	 @Override
    	 public void onProgressChanged(WebView view, int newProgress)
    	 {
    		 UDebug.debug(TAG, "onProgressChanged : " + newProgress);
    		 m_webLoadingBar.setProgress(newProgress);
    	 }
    }
       
	/**
	 * Destroys the popup first, then the main view, and asks for garbage collection. The views
	 * must not be used after this.
	 */
	public void finish()
	{
		if (myWebChrome != null)
		{
			myWebChrome.finish();
		}
		
		if (wv != null)
		{
			wv.stopLoading();
			wv.clearHistory();
			wv.clearCache(true);
			wv.removeAllViews();
			wv.destroy();
		}
		
		System.gc();
	}
	
	public void urlLink(String url)
	{		
		wv.loadUrl(url);
	}
	
	private boolean isFinish(String url)
	{
		return (url.toLowerCase(Locale.ENGLISH).indexOf(UUtil.getString(activity, R.string.appfinish)) > -1);
	}
	
	private boolean isBrowser(String url)
	{
		return (url.toLowerCase(Locale.ENGLISH).indexOf(UUtil.getString(activity, R.string.web_browser)) > -1);
	}
	
	/**
	 * The two script kinds set no text or buttons here, so they show whatever was set last. For a
	 * load error, the second button label depends on whether the main view can go back.
	 */
	public void showDialog(int type)
	{
		nDialogType = type;
		switch (nDialogType)
		{
			case DIALOG_WEBVIEW_SCRIPT_OK:
				break;
				
			case DIALOG_WEBVIEW_SCRIPT_SELECT:
				break;
				
			case DIALOG_WEBLOAD_ERROR:
				mUDialog.setText(UUtil.getString(activity, R.string.dialog_webload_error));
				if(wv.canGoBack())
				{
					mUDialog.setButton(UUtil.getString(activity, R.string.dialog_btn_home_page), UUtil.getString(activity, R.string.dialog_btn_back_page));
				}
				else
				{
					mUDialog.setButton(UUtil.getString(activity, R.string.dialog_btn_home_page), UUtil.getString(activity, R.string.dialog_btn_exit));
				}
				break;
			
			case DIALOG_DISCONNECT:
				mUDialog.setText(UUtil.getString(activity, R.string.dialog_disconnect));
				mUDialog.setButton(UUtil.getString(activity, R.string.dialog_btn_ok));
				break;
		}
		
		mUDialog.setTitle(UUtil.getString(activity, R.string.dialog_noti));
		mUDialog.setCancel(true);
		mUDialog.showDialog();
	}
	
	/**
	 * Button 1 loads the saved start address, confirms a confirm, or cancels SSL and closes the
	 * activity. Button 2 goes back or closes the activity, cancels a confirm, or cancels SSL.
	 * Button 3 confirms an alert or closes on disconnect. Other pairs do nothing.
	 */
	@Override
	public void onClick(UDialog oUDialog, int nButtonType)
	{
		if(nButtonType == 2)
		{
			switch(nDialogType)
			{
				case DIALOG_WEBLOAD_ERROR:
					if(wv.canGoBack())
					{
						isBackUrl();
					}
					else
					{
						activity.finish();
					}
					break;
					
				case DIALOG_WEBVIEW_SCRIPT_SELECT:
					if(jsResult != null)
					{
						jsResult.cancel();
					}
					
					break;
				
				case DIALOG_SSL_ERROR:
					mSslErrorHandler.cancel();
					break;

					
			}
		}
		else if(nButtonType == 1)
		{
			switch(nDialogType)
			{
				case DIALOG_WEBLOAD_ERROR:
					urlLink(UPreferences.getString(activity, UUtil.getString(activity, R.string.pref_start_web_url)));
					break;

				case DIALOG_WEBVIEW_SCRIPT_SELECT:
					if(jsResult != null)
					{
						jsResult.confirm();
					}
					
					break;
					
				case DIALOG_SSL_ERROR:
					mSslErrorHandler.cancel();
					activity.finish();
					break;

			}
		}
		else if(nButtonType == 3)
		{
			switch(nDialogType)
			{
				case DIALOG_WEBVIEW_SCRIPT_OK:
					if(jsResult != null)
					{
						jsResult.confirm();
					}
					
					break;
					
				case DIALOG_DISCONNECT:
					activity.finish();
					break;
			}
		}
	}
	
	/**
	 * A cancelled pick or a missing intent delivers null. When no older-style callback is waiting,
	 * the early return skips the super call.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			case FILECHOOSER_RESULTCODE:

				Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();

				if (null != mFilePathCallback)
				{
					mFilePathCallback.onReceiveValue(result == null ? null : new Uri[] { result });
					mFilePathCallback = null;
				}

				if (null == mUploadMessage)
				{
					return;
				}
				
				mUploadMessage.onReceiveValue(result);
				mUploadMessage = null;
				
				break;
				
			case 9000:
				// returned from CsActivity
				if (resultCode == Activity.RESULT_OK)
				{
					wv.reload();
				}
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}
}
