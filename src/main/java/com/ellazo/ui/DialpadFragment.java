/*
 * Runs the dial screen: keypad keys append characters to the input field, and the audio and video
 * buttons turn that text into a SIP URI in the default account's domain, look up its conversation
 * and ask the activity to place the call. The voicemail button calls the account's voicemail
 * number. A cursor loader on the account's row feeds the voicemail badge and avatar. As an
 * AccountManager observer, the fragment refreshes the toolbar status items. Numbers picked from
 * contacts are tagged on the field, so later edits can be detected. Listener binding happens once
 * per view, guarded by a flag that onDestroyView clears.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.ellazo.R;
import com.ellazo.database.DatabaseManager;
import com.ellazo.database.MessageDatabase;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.ActiveCall;
import com.ellazo.manager.CallHistoryRecord;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.ConversationRecord;
import com.ellazo.view.AvatarPlaceholder;
import com.ellazo.view.CursorEndEditTextView;
import com.ellazo.view.MyGridLayout;

import app.net.AllowedCharFilter;
import app.net.SipUriParser;
import app.phone.model.Contact;
import app.phone.model.ContactType;
import app.phone.model.ContactsLoaderHelper;
import app.phone.model.CursorUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class DialpadFragment extends BaseFragment
implements View.OnClickListener, View.OnLongClickListener, TextWatcher,  
Toolbar.OnMenuItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, Observer
{
	Context context = null;
	/**
	 * Row URI of the default account. onCreateView builds it before the loader starts, because
	 * onCreateLoader queries it.
	 */
	Uri contactUri = null;
	
	final int loaderId = 0xabd3;
	final int unusedRequestCode = 0x2501;
	/**
	 * Request code for the contact picker; onActivityResult ignores results under any other code.
	 */
	final int selectNumberRequestCode = 0x153b;
	/**
	 * Interval passed to canClick before each voicemail, audio or video action.
	 */
	final int clickIntervalMs = 1000;
	private Toolbar toolbar=null;
	
	/**
	 * Guards initDialpadOnce, which runs from both onViewCreated and onResume; onDestroyView
	 * clears it so the next view is bound again.
	 */
	private boolean initialized= false;
	CursorEndEditTextView dialInput = null;
	/**
	 * Contact details from the picker result; getDialNumber resets the id and type once the typed
	 * text no longer equals the picked number.
	 */
	int contactType = ContactType.CONTACT_TYPE_SYSTEM.ordinal();
	String contactName="";
	String contactId = "";
	
	List<Contact> numberList = new ArrayList<Contact>();
	List<Object> voicemailList = new ArrayList<Object>();
	
	
	/**
	 * Returns a SIP URI built from the typed text and the default account's domain, or null when
	 * the input is empty. With empty input it fills the field with the user part of the last call
	 * found for the account's own URI. So the first press of a call button recalls a number and a
	 * second press dials it.
	 */
	private String getDialNumber() {
		String dialNumber = null;
		String input = dialInput.getText().toString();
		Account account = AccountManager.getDefaultAccount( activity);
		if( TextUtils.isEmpty( input)) {
			// Nothing typed: refill the input with the user part of the last call
			CallHistoryRecord lastCall = CallManager.findLastCallByParty( 
					activity, SipUriParser.normalizeUri( account.getUsername(), account.getDomain()));
			if( lastCall != null) {
				String callee = lastCall.getRemoteUri();
				String userpart = SipUriParser.getUriUser( callee);
				dialInput.setText( userpart);
			}
		} else {
			// The tag holds the number last picked from contacts, or null if none was picked. If
			// the text was edited since, the picked contact no longer applies and its id and type
			// are dropped; if it still matches, an empty name falls back to the number itself.
			Object tag = dialInput.getTag();
			dialNumber = SipUriParser.normalizeUri( input, 
					account.getDomain());
			
			if( tag != null) {
				if( !input.equals( tag)) {
					contactId = "";
					contactType = ContactType.CONTACT_TYPE_SYSTEM.ordinal();
				} else {
					if( TextUtils.isEmpty( contactName)) {
						contactName = input;
					}
				}
			}
		}
		
		return dialNumber;
	}
	
	
	/**
	 * Binds the first 12 children of the grid, in order, to the digit and letter arrays, so both
	 * arrays need at least 12 entries in the same order as the keys. All key presses go to
	 * onClick.
	 */
	private void initKeypad(MyGridLayout keypad) {
		final String[] keynumbers = getResources().getStringArray( R.array.keynumber_values);
		final String[] keyletters = getResources().getStringArray( R.array.keyletter_values);
		for( int i=0; i<12; ++i) {
			View keyView = keypad.getChildAt( i);
			keyView.setOnClickListener( this);
			TextView textView = (TextView)keyView.findViewById( R.id.keynumber);
			TextView letterView = (TextView)keyView.findViewById( R.id.keyletter);
			textView.setText( keynumbers[i]);
			letterView.setText( keyletters[i]);
		}
		
		// Long-pressing 0 enters "+" through onLongClick.
		View zeroKey = keypad.findViewById( 
				R.id.activity_main_fragment_dial_0);
		zeroKey.setOnLongClickListener( this);
		
	}
	
	private void initDialpadOnce( View parentView) {
		if( initialized) {
			return;
		} else {
			bindViews( parentView);

			// Registering only here, under the flag, keeps the fragment from being added as an
			// observer twice when onResume follows onViewCreated.
			AccountManager.getInstance().addObserver(this);
			initialized = true;
		}
	}
	
	private void bindViews(View parentView) {
		MyGridLayout keypad = (MyGridLayout)parentView.findViewById(
				R.id.dialpad_digits);
		initKeypad( keypad);
		
		parentView.findViewById( 
			R.id.activity_main_fragment_dial_audio_ll).
			setOnClickListener( this);
		
		parentView.findViewById( 
				R.id.activity_main_fragment_dial_video).
				setOnClickListener( this);
		
		parentView.findViewById( 
				R.id.activity_main_fragment_dial_vm_ll).
				setOnClickListener( this);

		parentView.findViewById( 
				R.id.dialpad_deletenumber).
				setOnClickListener( this);
		
		// Delete takes both a click, which removes one character, and a long click, which clears
		// the field.
		parentView.findViewById( 
				R.id.dialpad_deletenumber).
				setOnLongClickListener( this);
		
		parentView.findViewById( 
				R.id.dialpad_selectnumber).
				setOnClickListener( this);
		
		dialInput 
		= ((CursorEndEditTextView) parentView.findViewById( 
		R.id.dialpad_phonenumber)); 
		// AllowedCharFilter limits which characters the field accepts when typed.
		InputFilter[] filter = { new AllowedCharFilter()};
		dialInput.setFilters( filter);
		dialInput.addTextChangedListener( this );
	}

	
	/**
	 * Draws the voicemail icon alone when the count is 0 or less, or with a red text badge layered
	 * on top. Counts above 99 show as "..", so 7 gives " 7" and 150 gives " ..", each with the
	 * leading space added in build. Badge width and height both come from message_num_tips_size.
	 */
	private void updateVoicemailBadge( int voiceMailCount) {
		ImageView voicemailView = (ImageView) getView().findViewById( 
				R.id.activity_main_fragment_dial_vm);
		Drawable imgVm = getResources().
				getDrawable( R.drawable.dial_voicemail_ico);
		int textSize = (int)getResources().getDimension( R.dimen.textsize_unsee);
		int tipSize = (int) getResources().getDimension( R.dimen.message_num_tips_size);
		int tipCircleSize = (int) getResources().getDimension( R.dimen.message_num_tips_size);
		
		String msgNumber = (voiceMailCount>99 ? ".." : ( "" + voiceMailCount));
		AvatarPlaceholder tipsPlaceholder = 
				AvatarPlaceholder.builder().beginConfig().
				textColor(Color.WHITE).useFont(Typeface.SERIF).
				fontSize(textSize).bold().
			width(tipSize).height(tipCircleSize).endConfig().
			build(" " + msgNumber, 
				getResources().getColor(R.color.ellazo_color_red));
		
		LayerDrawable vmNumTipsIcon= null;
		if( voiceMailCount>0) {
			Drawable[] layer = { imgVm, tipsPlaceholder };
			vmNumTipsIcon = new LayerDrawable( layer);
			int l = (int) getResources().getDimension( R.dimen.vm_num_tips_l);
			int t = (int) getResources().getDimension( R.dimen.vm_num_tips_t);
			int r = (int) getResources().getDimension( R.dimen.vm_num_tips_r);
			int b = (int) getResources().getDimension( R.dimen.vm_num_tips_b);
			
			// Layer 1 is the badge; the vm_num_tips dimensions inset it within the icon's bounds.
			vmNumTipsIcon.setLayerInset( 1 , l, t, r, b);
		} else {
			Drawable[] layer = { imgVm };
			vmNumTipsIcon = new LayerDrawable( layer);
		}
		
		voicemailView.setImageDrawable( vmNumTipsIcon);
	}

	/**
	 * Sets the toolbar status items from the default account and changes nothing when there is
	 * none. toolbar is assigned in onCreateView, so this must run after it, as onResume and update
	 * do.
	 */
	private void updateMenuVisibility() {
		Account account=  AccountManager.getDefaultAccount( activity);
		if( account != null) {
			if( account.isDoNotDisturb()) {
				toolbar.getMenu().findItem( 
						R.id.status_no_disturb).setVisible( true);
				toolbar.getMenu().findItem( 
						R.id.status_forward).setVisible( false);
			} else {
				toolbar.getMenu().findItem( 
						R.id.status_no_disturb).setVisible( false);
				
				if( account.getForwardMode() != 0) {
					toolbar.getMenu().findItem( 
							R.id.status_forward).setVisible( false);
				} else {
					toolbar.getMenu().findItem( 
							R.id.status_forward).setVisible( true);
				}
				
				// This check decides the forward item's final state, overriding the one above: the
				// item is visible only with a non-zero forward mode and a non-empty target. For
				// example, mode 1 with an empty target hides it, and so does mode 0.
				if( account.getForwardMode() != 0 && ! TextUtils.isEmpty(account.getForwardTo())) {
					toolbar.getMenu().findItem( 
							R.id.status_forward).setVisible( true);
				} else {
					toolbar.getMenu().findItem( 
							R.id.status_forward).setVisible( false);
				}
				
			}
		}
	}
	
	@Override
	public void afterTextChanged( Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}
	/**
	 * The cursor holds the default account's row from contactUri. An empty cursor leaves the badge
	 * and avatar unchanged; the mailcount column feeds the badge.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if( CursorUtils.moveToFirst( data)) {
			int voiceMailCount = data.getInt( 
					data.getColumnIndex( "mailcount"));
			
			updateVoicemailBadge( voiceMailCount);
			// The account's picture can come after the view was made.
			setAvatar( toolbar, data.getBlob( data.getColumnIndex( "avatar")));
		}
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick with a non-empty number changes anything. The number is also
		// stored as the field's tag, so getDialNumber can later tell whether the user edited it.
		if( requestCode == selectNumberRequestCode) {
			if( resultCode == Activity.RESULT_OK) {
				String number = data.getStringExtra( "number");
				if( ! TextUtils.isEmpty( number)) {
					contactId = data.getStringExtra( "contactid");
					contactType = data.getIntExtra( 
							"contacttype", ContactType.CONTACT_TYPE_SYSTEM.ordinal());
					contactName = data.getStringExtra( "displayname");
					dialInput.setTextCursorEnd( number);
					dialInput.setTag( number);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick( View v) {
		switch ( v.getId()) {
		// The voicemail call needs a logged-in status and a non-empty voicemail number. The stored
		// count is reset to 0 only when makeCall returns a call whose session id is 0 or more.
		case R.id.activity_main_fragment_dial_vm_ll:
			if( canClick( clickIntervalMs)) {
				// login state 1: logged in
				if( AccountManager.getInstance().getStatusCode()==
						1) {
					Account account = AccountManager.getDefaultAccount( activity);
					if( account != null) {
						final String voicemailNumber = account.getVoicemailNumber();
						
						final ConversationRecord convRecord 
						= MessageDatabase.getConversation( getContext(), account.getId(), 
						voicemailNumber, account.getDomain());
						if( TextUtils.isEmpty( voicemailNumber)) {
							Toast.makeText( activity, R.string.empty_voicemail_tips, Toast.LENGTH_SHORT).show();
						}else {
							ActiveCall ac = activity.makeCall( ActiveCall.CALL_TYPE_AUDIO, convRecord);
							if( ac != null) {
								if( ac.getSessionId() >= 0) {
									AccountManager.updateVoicemailCount( 
											activity, account.getId(), 0);
								}
							}
						}
					}
				} else {
					Toast.makeText( activity, R.string.please_login_tips, Toast.LENGTH_SHORT).show();
				}
			}
			
			break;
		case R.id.activity_main_fragment_dial_audio_ll:
			if( canClick( clickIntervalMs)) {
				Account account = AccountManager.getDefaultAccount( activity); 
				if( AccountManager.getInstance().getStatusCode()==
						1) {

				// A null result means the input was empty and getDialNumber may have just refilled
				// it, so this press places no call. The field is cleared after makeCall whatever
				// that returns.
				final String calleeUri = getDialNumber();
				if( ! TextUtils.isEmpty( calleeUri)) {
					final ConversationRecord convRecord 
					= MessageDatabase.getConversation( getContext(), account.getId(), 
					calleeUri, account.getDomain());
					
					activity.makeCall( ActiveCall.CALL_TYPE_AUDIO, 
							convRecord);
					dialInput.setText( "");
				}
			} else {
				Toast.makeText( activity, R.string.please_login_tips, Toast.LENGTH_SHORT).show();
			}
		}
			break;
		case R.id.activity_main_fragment_dial_video:

			if( canClick( clickIntervalMs)) {
				if( AccountManager.getInstance().getStatusCode()==
						1) {
					// Same flow as the audio case with the video call type; here the account is
					// fetched only after a number is known.
					final String calleeUri = getDialNumber();
					if( ! TextUtils.isEmpty( calleeUri)) {
						Account account = AccountManager.getDefaultAccount( activity);
						final ConversationRecord convRecord 
						= MessageDatabase.getConversation( getContext(), account.getId(), 
						calleeUri, account.getDomain());
						activity.makeCall( ActiveCall.CALL_TYPE_VIDEO, 
						convRecord);
						dialInput.setText( "");
					}
				} else {
					Toast.makeText( activity, R.string.please_login_tips, Toast.LENGTH_SHORT).show();
				}
			}
			
			break;
		case R.id.activity_main_fragment_dial_0:			
			// The key is concatenated onto the current text, so each key appends at the end
			// regardless of where the caret was.
			dialInput.setTextCursorEnd( dialInput.getText().toString() + "0");
			break;
		case R.id.activity_main_fragment_dial_1:
			dialInput.setTextCursorEnd( dialInput.getText().toString() + "1");
			break;
		case R.id.activity_main_fragment_dial_2:
			dialInput.setTextCursorEnd( dialInput.getText().toString() + "2");
			break;
		case R.id.activity_main_fragment_dial_3:
			dialInput.setTextCursorEnd( dialInput.getText().toString() + "3");
			break;
		case R.id.activity_main_fragment_dial_4:
			dialInput.setTextCursorEnd( dialInput.getText().toString() + "4");
			break;
		case R.id.activity_main_fragment_dial_5:
			dialInput.setTextCursorEnd( dialInput.getText().toString() + "5");
			break;
		case R.id.activity_main_fragment_dial_6:
			dialInput.setTextCursorEnd( dialInput.getText().toString() + "6");
			break;
		case R.id.activity_main_fragment_dial_7:
			dialInput.setTextCursorEnd( dialInput.getText().toString() + "7");
			break;
		case R.id.activity_main_fragment_dial_8:
			dialInput.setTextCursorEnd( dialInput.getText().toString() + "8");
			break;
		case R.id.activity_main_fragment_dial_9:
			dialInput.setTextCursorEnd( dialInput.getText().toString() + "9");
			break;
		case R.id.activity_main_fragment_dial_star:
			dialInput.setTextCursorEnd( dialInput.getText().toString() + "*");
			break;
		case R.id.activity_main_fragment_dial_sharp:
			dialInput.setTextCursorEnd( dialInput.getText().toString() + "#");
			break;
		case R.id.dialpad_selectnumber:
			{
				
				Intent i = new Intent();
				i.setClass( activity, PortActivityContactSelect.class);
				// The picker is started from the activity with selectNumberRequestCode; its result
				// is read in onActivityResult.
				activity.startActivityForResult( i, selectNumberRequestCode);
				
			}
			
			break;
		case R.id.dialpad_deletenumber:
			// Text of one character or less is cleared; longer text loses its last character, so
			// "1234" becomes "123".
			if( dialInput.getText().length() > 1) {
				dialInput.setTextCursorEnd( 
						dialInput.getText().toString().substring( 0, dialInput.length()-1));
			} else  {
				dialInput.setTextCursorEnd( "");
			}
			break;

		}

	}

	@Override
	public void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu( true);
       
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Queries the whole row at contactUri with no projection, selection or sort; the id and
		// args are ignored.
		return new CursorLoader(activity,
				contactUri, null, null, null, null);
	}

	@Override
	public View onCreateView( LayoutInflater inflater, 
			ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		context = getActivity();
		// Inflated without a parent, so the root's layout params from the XML are not applied.
		View parentView = inflater.inflate(R.layout.activity_main_numpad_fragment, null);
        Toolbar bar = (Toolbar) parentView.findViewById(R.id.toolBar);
        toolbar=bar;
        
        Account account = AccountManager.getDefaultAccount(activity);
		// contactUri must be set before initLoader, since onCreateLoader reads it.
		contactUri = ContentUris.withAppendedId( 
				DatabaseManager.AccountColumns.CONTENT_URI, 
				account.getId());
		ContactsLoaderHelper.initLoader( 
				activity, loaderManager, loaderId, null, this);
		
		ImageView videoIcon = (ImageView) parentView.findViewById( 
				R.id.activity_main_fragment_dial_video);
		videoIcon.setEnabled( true);
		
		// Shows the avatar already stored on the account; onLoadFinished replaces it once the row
		// loads.
		setAvatar( parentView, account.getAvatar());
		
		bar.setBackgroundResource( R.color.ellazo_color_dial);
		bar.setOnMenuItemClickListener(this);
		// The status items in this menu are toggled by updateMenuVisibility; onMenuItemClick
		// consumes every item without acting on it.
		bar.inflateMenu( R.menu.menu_dialpad);
		
		
		return parentView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Matches the addObserver in initDialpadOnce. Clearing the flag lets the next view bind
		// its listeners and register again.
		AccountManager.getInstance().deleteObserver( this);
		initialized = false;
	}

	@Override
	public boolean onLongClick(View v) {
		switch( v.getId()) {
		case R.id.dialpad_deletenumber:
			dialInput.setTextCursorEnd( "");
			break;
		case R.id.activity_main_fragment_dial_0:
			dialInput.setTextCursorEnd( dialInput.getText().toString() + "+");
			break;
		}
		// Returning true consumes the long press, so the click handler does not also run for the
		// same touch.
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		Bundle arguments = getArguments();
		// Usually returns at once, since onViewCreated has already initialized this view.
		initDialpadOnce( getView());
		
		Bundle bundle = null != arguments ? arguments.getBundle( "EXTRA_ARGS") : null;
		if( bundle != null) {
			// The call URI is cleared in the stored bundle and the arguments are set again, so a
			// later resume does not refill the same number. For example, tel:1001 puts 1001 into
			// the field.
			Uri callUri = bundle.getParcelable( "com.ellazo.action.CALL");
			bundle.putParcelable( "com.ellazo.action.CALL", null);
			setArguments( arguments);
			if( callUri != null) {
				String calleeStr = callUri.getSchemeSpecificPart();
				if( calleeStr!=null) {
					try {
						// The scheme-specific part is URL-decoded as UTF-8 before it goes into the
						// field.
						String callee = URLDecoder.decode( calleeStr, "utf-8");

						dialInput.setTextCursorEnd( callee);
	
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
					
				}
			}
		}
		
		// Refreshes the status items each time the fragment comes back to the foreground.
		updateMenuVisibility();
	}

	@Override
	public void onSaveInstanceState( Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated( View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initDialpadOnce( view);

	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {

		super.onViewStateRestored(savedInstanceState);
	
	}
	
	@Override
	public boolean onMenuItemClick( MenuItem item) {
		return true;
	}

	@Override
	public void update(Observable observable, Object data) {
		// Menu visibility is changed only on the UI thread, whichever thread notifies the
		// observer.
		getActivity().runOnUiThread( new Runnable() {
			public void run() {
				updateMenuVisibility();
		}});
	}
}
