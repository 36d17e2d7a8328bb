package com.jaldario.app;

import android.Manifest;
import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class JaldaRioActivity extends NativeActivity
{
	private static final String TAG = "JaldaRio";
	private WifiManager.MulticastLock mMulticast;
	private volatile WifiControl mWifi;

	/**
	 * Written on the UI thread only; the insets listener reads it there.
	 */
	private boolean mKeyboardWanted;
	private TextInputView mTextInput;


	@Override protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Only a fresh launch carries a new link; a relaunch from history
		// or a restored activity does not.
		final Intent intent = getIntent();
		if( savedInstanceState == null && intent != null
				&& ( intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY ) == 0 )
			keepPlayLink( intent );
		if( Build.VERSION.SDK_INT >= 30 ) {
			// Edge to edge: the window does not resize for the soft
			// keyboard, so the share of the view it covers is handed to
			// the native side instead.
			getWindow().setDecorFitsSystemWindows( false );
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
					| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );
			getWindow().getDecorView().setOnApplyWindowInsetsListener(
					( v, insets ) -> {
						// A keyboard 800 px high over a 2000 px view reports 0.4. Zero height is
						// skipped so no Infinity or NaN is sent, and nothing is reported while the
						// keyboard isn't wanted.
						if( mKeyboardWanted && v.getHeight() > 0 )
							nativeKeyboardCovered(
								(float) insets.getInsets(
										WindowInsets.Type.ime() ).bottom / v.getHeight() );
						// Passing the insets on keeps the view's own handling of them.
						return v.onApplyWindowInsets( insets );
					} );
		} else {
			// Before API 30 the window neither resizes nor pans, and no covered share is reported.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
					| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING );
		}
		hideSystemBars();
	}

	@Override protected void onDestroy()
	{
		// Bluetooth's receiver and proxy are registered on this activity, so they go with it.
		BluetoothControl.destroyed( this );
		super.onDestroy();
	}

	@Override public void onWindowFocusChanged( boolean hasFocus )
	{
		super.onWindowFocusChanged( hasFocus );
		// The bars come back on their own, every time the window gains focus.
		if( hasFocus )
			hideSystemBars();
	}

	private void hideSystemBars()
	{
		if( Build.VERSION.SDK_INT >= 30 ) {
			// Transient swipe-to-reveal.
			final WindowInsetsController controller =
					getWindow().getInsetsController();
			if( controller != null ) {
				controller.hide( WindowInsets.Type.systemBars() );
				controller.setSystemBarsBehavior(
						WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE );
			}
		}
		else {
			// Sticky immersive mode. The LAYOUT flags lay content out as if the bars were gone, so
			// it doesn't move when they show.
			getWindow().getDecorView().setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN );
		}
	}

	/**
	 * Shows or hides the Android soft keyboard, targeting an invisible
	 * view of ours; what is typed goes to the native side through
	 * GameInputConnection.
	 *
	 * @param enabled Whether to show or hide the keyboard
	 */
	public void setKeyboardShown( final boolean enabled )
	{
		// Runs on the UI thread, so callers on any thread can use it; views and the IME must be
		// touched there.
		runOnUiThread( () -> {
			mKeyboardWanted = enabled;
			final InputMethodManager imm = (InputMethodManager)
					getSystemService( Context.INPUT_METHOD_SERVICE );
			if( enabled ) {
				if( mTextInput == null ) {
					mTextInput = new TextInputView( this );
					// 1x1 so it never shows.
					addContentView( mTextInput,
							new ViewGroup.LayoutParams( 1, 1 ) );
				}
				// The view is focusable only while taking, so this must come before requestFocus.
				mTextInput.setTaking( true );
				mTextInput.requestFocus();
				imm.showSoftInput( mTextInput, 0 );
			}
			else if( mTextInput != null ) {
				// Hidden while the view still has its window token and focus; only then does it
				// stop taking input.
				imm.hideSoftInputFromWindow( mTextInput.getWindowToken(), 0 );
				mTextInput.setTaking( false );
				mTextInput.clearFocus();
				// Drop whatever the keyboard still holds, so the next
				// session starts clean.
				imm.restartInput( mTextInput );
			}
		});
	}

	private static native void nativeKeyboardText( String text );
	private static native void nativeKeyboardBackspace();
	private static native void nativeKeyboardReturn();
	private static native void nativeKeyboardCovered( float proportion );


	/**
	 * The target the keyboard writes into when something needs to be
	 * typed. It is never seen.
	 */
	private static final class TextInputView extends View
	{
		private boolean mTaking;

		TextInputView( Context context )
		{
			super( context );
		}

		void setTaking( boolean taking )
		{
			mTaking = taking;
			setFocusable( taking );
			setFocusableInTouchMode( taking );
		}

		@Override public boolean onCheckIsTextEditor()
		{
			// False outside a session, so the IME does not treat the view as an editor then.
			return mTaking;
		}

		@Override public InputConnection onCreateInputConnection(
				EditorInfo outAttrs )
		{
			// Plain text without suggestions or autocorrection, and no
			// full-screen editor; the action key is Done.
			outAttrs.inputType = InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
							| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
							| EditorInfo.IME_FLAG_NO_FULLSCREEN
							| EditorInfo.IME_ACTION_DONE;
			return new GameInputConnection( this );
		}
	}


	/**
	 * Turns what the IME says into calls to the native side. Composing
	 * text is held back until it is committed or finished.
	 */
	private static final class GameInputConnection
			extends BaseInputConnection
	{
		private String mComposing = "";

		GameInputConnection( View target )
		{
			super( target, /*fullEditor=*/false );
		}

		@Override public boolean commitText( CharSequence text, int newCursorPosition )
		{
			// A commit is the final form of any composing text, so the held text is dropped
			// unsent. Composing "helo" and then committing "hello" sends only "hello".
			mComposing = "";
			sendText( text.toString() );
			return true;
		}

		@Override public boolean setComposingText( CharSequence text, int newCursorPosition )
		{
			// Each call replaces the held text rather than adding to it. Nothing reaches the
			// native side yet.
			mComposing = text.toString();
			return true;
		}

		@Override public boolean finishComposingText()
		{
			// Empty held text sends nothing.
			sendText( mComposing );
			mComposing = "";
			return true;
		}

		@Override public boolean deleteSurroundingText( int before, int after )
		{
			// One backspace per character before the cursor. after is ignored, and zero or a
			// negative count sends none.
			for( int i = 0; i < before; ++i )
				nativeKeyboardBackspace();
			return true;
		}

		@Override public boolean sendKeyEvent( KeyEvent event )
		{
			// Only key-down acts. The up event is consumed so a key never acts twice.
			if( event.getAction() != KeyEvent.ACTION_DOWN )
				return true;
			switch( event.getKeyCode() ) {
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_NUMPAD_ENTER:
					nativeKeyboardReturn();
					return true;
				case KeyEvent.KEYCODE_DEL:
					nativeKeyboardBackspace();
					return true;
				default: {
					// Other keys go on as the character they type, if any.
					final int unicode = event.getUnicodeChar();
					// Zero means the key types no character. toChars turns a code point above
					// U+FFFF into a surrogate pair.
					if( unicode != 0 )
						sendText( new String( Character.toChars( unicode ) ) );
					return true;
				}
			}
		}

		@Override public boolean performEditorAction( int actionCode )
		{
			// Any editor action, Done or another, counts as Return.
			nativeKeyboardReturn();
			return true;
		}

		private static void sendText( String text )
		{
			// Limit -1 keeps trailing empty strings. "ab\n" gives ["ab", ""], which sends "ab"
			// then Return, and "\n\n" gives two Returns. Empty pieces send no text.
			final String[] lines = text.split( "\n", /*limit=*/-1 );
			for( int i = 0; i < lines.length; ++i ) {
				if( i > 0 )
					nativeKeyboardReturn();
				if( !lines[ i ].isEmpty() )
					nativeKeyboardText( lines[ i ] );
			}
		}
	}


	public boolean wifiAllowed()
	{
		return wifi().allowed();
	}


	public void wifiAsk()
	{
		wifi().ask();
	}


	public boolean wifiIsSystemApp()
	{
		return wifi().isSystemApp();
	}


	public String wifiStatus()
	{
		return wifi().status();
	}


	public String wifiScan()
	{
		return wifi().scan();
	}


	public String wifiJoin( String ssid, String password, boolean wpa )
	{
		return wifi().join( ssid, password, wpa );
	}


	public void wifiOpenSettings()
	{
		wifi().openSettings();
	}


	private WifiControl wifi()
	{
		// Created on first use and then kept for the activity's life.
		if( mWifi == null )
			mWifi = new WifiControl( this );
		return mWifi;
	}


	/**
	 * Forwards the answer to a network request to WifiControl.
	 */
	@Override protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		// Only while there was a request to answer.
		final WifiControl control = mWifi;
		if( requestCode == WifiControl.REQUEST_ADD_NETWORK && control != null )
			control.added( resultCode, data );
	}


	/**
	 * Holds or lets go of a multicast lock, so multicast packets keep
	 * arriving while sessions need them.
	 */
	public void setMulticast( boolean enabled )
	{
		try {
			if( mMulticast == null ) {
				// Taken from the application context, so the manager isn't tied to this activity.
				final WifiManager wifi = (WifiManager)
						getApplicationContext().getSystemService( Context.WIFI_SERVICE );
				if( wifi == null )
					return;
				mMulticast = wifi.createMulticastLock( "JaldaRio sessions" );
				// Not counted: one release undoes any number of acquires.
				mMulticast.setReferenceCounted( false );
			}
			if( enabled )
				mMulticast.acquire();
			else if( mMulticast.isHeld() )
				mMulticast.release();
		}
		catch( RuntimeException ex ) {
			// A failure is only logged. If creating the lock failed, mMulticast stays null and the
			// next call tries again.
			Log.w( TAG, "Couldn't change the multicast lock", ex );
		}
	}


	/**
	 * Stops the UI thread for the given number of seconds (test hook,
	 * {@code --smytest=uifreeze}). Only in debuggable builds; the sleep
	 * itself runs on the UI thread.
	 */
	public void blockUiThread( final int seconds )
	{
		// Checked at run time from the installed app's flags, so a non-debuggable build ignores
		// the request.
		if( ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) == 0 )
			return;
		Log.w( TAG, "The UI thread stops for " + seconds + " s (--smytest=uifreeze)" );
		// Widened to long first. As an int, seconds * 1000 overflows from 2,147,484 seconds.
		runOnUiThread( () -> SystemClock.sleep( seconds * 1000L ) );
	}


	// The action the installer's status comes back with.
	private static final String ACTION_INSTALL_STATUS =
			"com.jaldario.app.INSTALL_STATUS";


	/**
	 * Whether the app asks for REQUEST_INSTALL_PACKAGES, which installing
	 * its own updates needs.
	 */
	public boolean updatesItself()
	{
		try {
			final PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_PERMISSIONS );
			// requestedPermissions can be null.
			if( info.requestedPermissions != null )
				for( String permission : info.requestedPermissions )
					if( Manifest.permission.REQUEST_INSTALL_PACKAGES.equals( permission ) )
						return true;
		}
		catch( PackageManager.NameNotFoundException ex ) {
			Log.w( TAG, "Couldn't read the app's own permissions", ex );
		}
		return false;
	}


	/**
	 * Hands the APK at the path to the system installer, to replace this
	 * app. The installer's status comes back through onNewIntent.
	 */
	public boolean installPackage( String path )
	{
		// Without REQUEST_INSTALL_PACKAGES nothing is tried.
		if( !updatesItself() )
			return false;
		try {
			final PackageInstaller installer = getPackageManager().getPackageInstaller();
			final PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
					PackageInstaller.SessionParams.MODE_FULL_INSTALL );
			// Replacing this app, not installing another.
			params.setAppPackageName( getPackageName() );
			final int sessionId = installer.createSession( params );

			final File apk = new File( path );
			try( PackageInstaller.Session session = installer.openSession( sessionId ) ) {
				try( InputStream in = new FileInputStream( apk ) ) {
					// The length is declared up front, taken from the file on disk.
					try( OutputStream out = session.openWrite(
							"update.apk", 0L, apk.length() ) ) {
						final byte[] buffer = new byte[ 64 * 1024 ];
						// read returns -1 at the end, which stops the loop.
						for( int n; ( n = in.read( buffer ) ) > 0; )
							out.write( buffer, 0, n );
						// fsync makes the written bytes durable before the stream closes.
						session.fsync( out );
					}

					// Built after the write stream has closed, since commit needs every stream of
					// the session closed. The session id as request code gives each session its
					// own PendingIntent. It is mutable because the installer adds the status
					// extras. SINGLE_TOP delivers it to this activity through onNewIntent when the
					// activity is on top.
					final PendingIntent status = PendingIntent.getActivity( this, sessionId,
							new Intent( this, JaldaRioActivity.class )
									.setAction( ACTION_INSTALL_STATUS )
									.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP ),
							PendingIntent.FLAG_UPDATE_CURRENT
							| PendingIntent.FLAG_MUTABLE );
					session.commit( status.getIntentSender() );
				}
				catch( Exception ex ) {
					// The staged session and what was written to it are dropped.
					session.abandon();
					throw ex;
				}
			}
			// True means the installer has the package, not that it was installed.
			return true;
		}
		catch( Exception ex ) {
			Log.w( TAG, "Couldn't hand the update to the installer", ex );
			return false;
		}
	}


	/**
	 * Keeps play links, and when the installer needs the user to confirm
	 * an update, launches the confirmation it hands back.
	 */
	@Override protected void onNewIntent( Intent intent )
	{
		super.onNewIntent( intent );
		// Any new intent may carry a link. Intents that are not VIEW are ignored there.
		keepPlayLink( intent );
		if( !ACTION_INSTALL_STATUS.equals( intent.getAction() ) )
			return;
		// A missing status counts as failure, so only a pending confirmation goes on.
		if( intent.getIntExtra( PackageInstaller.EXTRA_STATUS,
				PackageInstaller.STATUS_FAILURE )
				!= PackageInstaller.STATUS_PENDING_USER_ACTION )
			return;
		final Intent confirm = Build.VERSION.SDK_INT >= 33
				? intent.getParcelableExtra( Intent.EXTRA_INTENT, Intent.class )
				: intent.getParcelableExtra( Intent.EXTRA_INTENT );
		if( confirm == null )
			return;
		// The confirmation is the system installer's own screen.
		final ComponentName component = confirm.resolveActivity( getPackageManager() );
		if( component == null || getPackageName().equals( component.getPackageName() )
				|| !isSystemPackage( component.getPackageName() ) )
			return;
		// Pinned to the component checked above, so it cannot resolve elsewhere when started.
		confirm.setComponent( component );
		// The grant flags are cleared so starting it passes on none of this app's URI permissions.
		confirm.setFlags( confirm.getFlags() & ~( Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
				| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
				| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION ) );
		startActivity( confirm );
	}


	private boolean isSystemPackage( String packageName )
	{
		try {
			final ApplicationInfo info = getPackageManager().getApplicationInfo( packageName, 0 );
			// An unknown package counts as not a system one.
			return ( info.flags & ApplicationInfo.FLAG_SYSTEM ) != 0;
		}
		catch( PackageManager.NameNotFoundException ex ) {
			return false;
		}
	}


	// The last link the app was opened with, until the native side takes it.
	private final Object mPlayLinkLock = new Object();
	private String mPlayLink;
	private String mPlayLinkFrom;


	/**
	 * Keeps the link of a VIEW intent, whether it is the one the activity
	 * is started with or a new one taken later, for the native code to
	 * pick up, together with where it was tapped if that is known.
	 */
	private void keepPlayLink( Intent intent )
	{
		if( intent == null || !Intent.ACTION_VIEW.equals( intent.getAction() )
				|| intent.getData() == null )
			return;
		// Empty, never null, when the origin isn't known.
		String from = "";
		try {
			// In order of precedence: the EXTRA_REFERRER Uri, then EXTRA_REFERRER_NAME parsed as a
			// Uri, then the activity's own referrer.
			Uri referrer = Build.VERSION.SDK_INT >= 33
					? intent.getParcelableExtra( Intent.EXTRA_REFERRER, Uri.class )
					: intent.getParcelableExtra( Intent.EXTRA_REFERRER );
			if( referrer == null && intent.getStringExtra( Intent.EXTRA_REFERRER_NAME ) != null )
				referrer = Uri.parse( intent.getStringExtra( Intent.EXTRA_REFERRER_NAME ) );
			if( referrer == null )
				referrer = getReferrer();
			if( referrer != null )
				from = referrer.toString();
		}
		catch( RuntimeException ex ) {
			Log.w( TAG, "Couldn't read where a link was tapped", ex );
		}
		// Link and origin are set together under the lock, so a reader never gets one link with
		// another's origin. A newer link replaces one not yet taken.
		synchronized( mPlayLinkLock ) {
			mPlayLink = intent.getDataString();
			mPlayLinkFrom = from;
		}
	}


	/**
	 * Returns the kept link and where it came from, and forgets them;
	 * null when no link is waiting.
	 */
	public String[] takePlayLink()
	{
		synchronized( mPlayLinkLock ) {
			if( mPlayLink == null )
				return null;
			// Taken once. Later calls return null until another link arrives.
			final String[] link = { mPlayLink, mPlayLinkFrom };
			mPlayLink = null;
			mPlayLinkFrom = null;
			return link;
		}
	}


	/**
	 * Whether the system counts the active network as metered; false when
	 * that can't be read.
	 */
	public boolean connectionIsMetered()
	{
		try {
			final ConnectivityManager connectivity = (ConnectivityManager)
					getSystemService( Context.CONNECTIVITY_SERVICE );
			return connectivity != null && connectivity.isActiveNetworkMetered();
		}
		catch( RuntimeException ex ) {
			// A SecurityException or other runtime failure reads as not metered.
			return false;
		}
	}


	/**
	 * Opens a link in a browser picked by PlayLinkBrowser from the default
	 * browser and those installed, never this app.
	 *
	 * @return Whether there was somewhere to put it.
	 */
	public boolean openInBrowser( String link )
	{
		try {
			final PackageManager packageManager = getPackageManager();
			// A bare https link with BROWSABLE matches the apps that open web pages.
			final Intent probe = new Intent( Intent.ACTION_VIEW, Uri.parse( "https://" ) )
					.addCategory( Intent.CATEGORY_BROWSABLE );
			// The default handler. When none is set this may be the system chooser rather than a
			// browser.
			final ResolveInfo current = packageManager.resolveActivity(
					probe, PackageManager.MATCH_DEFAULT_ONLY );

			// Every app that can open a web link.
			final List<String> candidates = new ArrayList<>();
			for( ResolveInfo candidate : packageManager.queryIntentActivities(
					probe, PackageManager.MATCH_ALL ) ) {
				if( candidate.activityInfo != null )
					candidates.add( candidate.activityInfo.packageName );
			}

			final String target = PlayLinkBrowser.choose( current != null
					&& current.activityInfo != null ? current.activityInfo.packageName
					: null, candidates, getPackageName() );
			if( target == null ) {
				Log.w( TAG, "No browser to hand a link back to" );
				return false;
			}
			// Pinned to the chosen package, and NEW_TASK opens it in its own task.
			startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( link ) )
					.addCategory( Intent.CATEGORY_BROWSABLE )
					.setPackage( target )
					.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK ) );
			return true;
		}
		catch( RuntimeException ex ) {
			// ActivityNotFoundException and other runtime failures land here.
			Log.w( TAG, "Couldn't hand a link back to the browser", ex );
			return false;
		}
	}


	// Secrets are kept in shared preferences, encrypted with AES-GCM under a
	// key that stays in the Android keystore. Each stored value is the IV
	// followed by the ciphertext, in Base64.
	private static final String SECRET_KEY = "jaldario-secrets";
	private static final String SECRETS = "secrets";


	private static SecretKey secretKey() throws Exception
	{
		final KeyStore keyStore = KeyStore.getInstance( "AndroidKeyStore" );
		// The Android keystore must be loaded, with null, before it is used.
		keyStore.load( null );
		// An existing key is reused. If it is ever lost, values stored under it can't be decrypted
		// and loadSecret returns null.
		if( keyStore.containsAlias( SECRET_KEY ) )
			return ((KeyStore.SecretKeyEntry) keyStore.getEntry(
					SECRET_KEY, null ) ).getSecretKey();
		// No user authentication: secrets have to be readable without a
		// prompt.
		final KeyGenerator generator = KeyGenerator.getInstance(
				KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore" );
		// GCM with no padding, matching "AES/GCM/NoPadding" in saveSecret and loadSecret.
		generator.init( new KeyGenParameterSpec.Builder( SECRET_KEY,
				KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT )
				.setBlockModes( KeyProperties.BLOCK_MODE_GCM )
				.setEncryptionPaddings( KeyProperties.ENCRYPTION_PADDING_NONE )
				.setKeySize( 256 )
				.build() );
		return generator.generateKey();
	}


	/**
	 * Keeps a secret under a name, encrypted, for the native side to read
	 * back. Returns whether it was written.
	 */
	public boolean saveSecret( String name, String secret )
	{
		try {
			final Cipher cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
			// No IV is passed, so the keystore picks a fresh one for each encryption.
			cipher.init( Cipher.ENCRYPT_MODE, secretKey() );
			final byte[] iv = cipher.getIV();
			final byte[] sealed = cipher.doFinal( secret.getBytes(
					StandardCharsets.UTF_8 ) );
			// Stored layout is the IV, then the ciphertext with its 16-byte tag. A 5-byte secret
			// gives 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
			final byte[] stored = new byte[ iv.length + sealed.length ];
			System.arraycopy( iv, 0, stored, 0, iv.length );
			System.arraycopy( sealed, 0, stored, iv.length, sealed.length );
			// commit, not apply: the caller reports at once whether the
			// secret could be kept.
			return getSharedPreferences( SECRETS, MODE_PRIVATE ).edit()
					.putString( name, Base64.encodeToString( stored, Base64.NO_WRAP ) )
					.commit();
		}
		catch( Exception ex ) {
			// A null secret also ends here, returning false.
			Log.w( TAG, "Couldn't keep a sign-in", ex );
			return false;
		}
	}


	/**
	 * The secret kept under a name, or null when there is none or it can't
	 * be decrypted.
	 */
	public String loadSecret( String name )
	{
		final String stored = getSharedPreferences( SECRETS, MODE_PRIVATE )
				.getString( name, null );
		if( stored == null )
			return null;
		try {
			final byte[] bytes = Base64.decode( stored, Base64.NO_WRAP );
			final Cipher cipher = Cipher.getInstance( "AES/GCM/NoPadding" );
			// 128-bit tag, with the IV taken from the first IV_BYTES of the stored value.
			cipher.init( Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(
					128, bytes, 0, IV_BYTES ) );
			// doFinal checks the tag, so a changed value or a different key throws and gives null.
			// So does a value shorter than the IV.
			return new String( cipher.doFinal( bytes, IV_BYTES, bytes.length - IV_BYTES ),
					StandardCharsets.UTF_8 );
		}
		catch( Exception ex ) {
			Log.w( TAG, "Couldn't read a sign-in", ex );
			return null;
		}
	}


	/**
	 * Must equal the length of the IV saveSecret stores in front, which the keystore sets to 12
	 * for GCM.
	 */
	private static final int IV_BYTES = 12;


	public void removeSecret( String name )
	{
		// commit is synchronous, but its result is not passed on.
		getSharedPreferences( SECRETS, MODE_PRIVATE ).edit()
				.remove( name ).commit();
	}
}
