/*
 * Regex helpers that take apart SIP, SIPS, tel and tels addresses of the form
 * display<scheme:user@domain:port> into their parts, normalize them, and turn them into contact
 * display names. Most getters run SIP_URI_PATTERN with find(); the pattern is anchored at the
 * start but not at the end, so trailing text is ignored. Empty or null input yields null, false or
 * the given default; normalizePhoneNumber is the exception and needs a non-null argument.
 */
package app.net;

import android.content.Context;
import android.text.TextUtils;

import com.ellazo.PortApplication;

import app.phone.model.Contact;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipUriParser {
	static final Pattern SIP_URI_PATTERN = Pattern.compile("^(?:\"?(.*)\"?<)?(?:(sip|tel|sips|tels):)?(([\\-\\w_\\+\\*]+)@([0-9a-zA-Z][0-9a-zA-Z.-]+[0-9a-zA-Z]+))(?::([1-9]\\d*))?>?");
	static final Pattern PORT_PATTERN = Pattern.compile("(:[1-9]\\d*)$");
	static final Pattern IPV6_PATTERN = Pattern.compile("(([0-9a-fA-F]{0,4}:){1,7}[0-9a-fA-F]{0,4})");
	
	/**
	 * Looks up a contact by the full URI, then by its user part if that differs; it returns the
	 * contact's non-empty name, otherwise the user part (or the input itself when it is not a SIP
	 * URI).
	 */
	public static String resolveDisplayName(String uri, Context context)
	{
		if(uri == null)
		{
			return uri;
		}
		String displayName = null;
        {
		    //display name
		    SipUriParser.parseDisplayName(uri, false);

		    String compareUri = SipUriParser.getUriUser(uri);
            Contact contactItem = ContactManager.findContact(context, uri);		        
            if(contactItem == null)
            {
            	if( !uri.equals(compareUri)  )
                {
            		contactItem = ContactManager.findContact(context, compareUri);
                }
            }

            

            if(contactItem != null && !StringUtils.isEmpty(contactItem.getDisplayName()))
            {
                displayName = contactItem.getDisplayName();
            }

            if(displayName == null)
            {
                displayName = compareUri;
            }
		}

		return displayName;
	}
	

	/**
	 * Returns the display name before '<', or, with includeUser set and no display name present,
	 * the user part; the parsed parts are logged either way.
	 */
	public static String parseDisplayName(String uriForParsing, boolean includeUser)
	{	
		String uriScheme = null;
		String uriUser = null;
		String uriDomain = null;
		String uriPortHead = null;
		
		String uriSimpUri = null;
		String uriDisplayName = null;
		if(!TextUtils.isEmpty(uriForParsing))
		{
			Matcher sipUriMatcher = SIP_URI_PATTERN.matcher(uriForParsing);
			boolean isSipUri = sipUriMatcher.find();
			if(isSipUri)
			{
		        sipUriMatcher.group(0);//header <>
				uriDisplayName = sipUriMatcher.group(1);//caller's display name(without header and email)
				uriScheme = sipUriMatcher.group(2);//sip
				uriSimpUri = sipUriMatcher.group(3);//caller's email
				uriUser = sipUriMatcher.group(4);
				uriDomain = sipUriMatcher.group(5);
				uriPortHead = sipUriMatcher.group(6);
			}
		}
		
		PortApplication.getInstance().log("getDisplayName", "uriUserHead="+uriScheme+" uriUserHead="+uriScheme+" uriDisplayName="
				+uriDisplayName+" uriSimpUri="+uriSimpUri+" uriUserName="
				+uriUser+" uriUserDomain="+uriDomain+" uriPort="+uriPortHead);
		
		String displayName = uriDisplayName;
		
		if(includeUser && displayName == null)
		{
			displayName = uriUser;
		}

		return displayName;
	}

	public static String normalizeUri(String uriForParsing, String defDomain)
	{
		String normalUri = null;
		if(!TextUtils.isEmpty(uriForParsing))
		{
			String uriSimpUri = normalUri = uriForParsing.replaceFirst("(^((sip|tel)+(s)?+:))", "");
			if(isSipUri(normalUri))
			{
				normalUri = SipUriParser.getUriAddress(uriSimpUri);
			}
			else if(isSimpleUserName(normalUri))
			{
				normalUri = normalUri+"@"+defDomain;
			}
		}
		

		return normalUri;
	}
	
	public static String getUriPort(String uriForParsing)
	{
		String uriPort = null;
		if(!TextUtils.isEmpty(uriForParsing))
		{
			Matcher sipUriMatcher = SIP_URI_PATTERN.matcher(uriForParsing);
			boolean isSipUri = sipUriMatcher.find();
			if(isSipUri)
			{
				uriPort = sipUriMatcher.group(6);
			}
		}
		return uriPort;
	}
	
	/**
	 * Example: example.com:5060 becomes example.com; a port starting with 0 is not removed,
	 * because the pattern requires a first digit of 1 to 9.
	 */
	public static String stripPort(String uriForParsing)
	{
		String uri = uriForParsing;
		if(!TextUtils.isEmpty(uriForParsing))
		{
			uri = uriForParsing.replaceFirst("(:[1-9]\\d*)$", "");			
		}
		
		return uri;
	}
	
	/**
	 * Example: host:5060 gives 5060; with no trailing port, or a port that overflows an int so
	 * that parseInt throws, defPort is returned.
	 */
	public static int parsePort(String uriForParsing, int defPort)
	{
		int port = defPort;
		if(!TextUtils.isEmpty(uriForParsing))
		{
			Matcher sipPortMatcher = PORT_PATTERN.matcher(uriForParsing);
			boolean isPort = sipPortMatcher.find();
			if(isPort)
			{
				String portstring = sipPortMatcher.group();
				try {
					port = Integer.parseInt(portstring.substring(1));
				} catch (Exception e) {
					
				}
				
			}
		}
		
		return port;
	}
	
	// Returns the input unchanged when it is not a SIP URI, null when it is empty
	public static String getUriAddress(String uriForParsing)
	{
		String uriSipAddress = null;
		if(!TextUtils.isEmpty(uriForParsing))
		{
			uriSipAddress = uriForParsing;
			Matcher sipUriMatcher = SIP_URI_PATTERN.matcher(uriForParsing);
			boolean isSipUri = sipUriMatcher.find();
			if(isSipUri)
			{
				uriSipAddress = sipUriMatcher.group(3);
			}
		}

		return uriSipAddress;
	}
	
	/**
	 * Returns null when the address has no scheme prefix, even if it otherwise matches.
	 */
	public static String getUriScheme(String uriForParsing)
	{
		String uriScheme = null;
		if(!TextUtils.isEmpty(uriForParsing))
		{
			Matcher sipUriMatcher = SIP_URI_PATTERN.matcher(uriForParsing);
			boolean isSipUri = sipUriMatcher.find();
			if(isSipUri)
			{
				uriScheme = sipUriMatcher.group(2);
			}
		}
		return uriScheme;
	}

	
	public static URL toHttpUrl(String uriForParsing)
	{
		URL url = null;
		try {
			if(!TextUtils.isEmpty(uriForParsing))
			{
				String uri = uriForParsing;
				if(!uriForParsing.startsWith("http://"))
				{
					uri = "http://" + uriForParsing;
				}
				url = new URL(uri);
			}
			
		} catch (MalformedURLException e) {
			
		}
		
		return url;
	}
	
	public static String getUriDomain(String uriForParsing)
	{
		String uriDomain = null;
		if(!TextUtils.isEmpty(uriForParsing))
		{
			Matcher sipUriMatcher = SIP_URI_PATTERN.matcher(uriForParsing);
			boolean isSipUri = sipUriMatcher.find();
			if(isSipUri)
			{
				uriDomain = sipUriMatcher.group(5);
			}
		}
		
		return uriDomain;
	}
	
	// Returns the input unchanged when it is not a SIP URI, null when it is empty
	public static String getUriUser(String uriForParsing)
	{
		String uriUser = null;
		if(!TextUtils.isEmpty(uriForParsing))
		{
			uriUser = uriForParsing;
			Matcher sipUriMatcher = SIP_URI_PATTERN.matcher(uriForParsing);
			boolean isSipUri = sipUriMatcher.find();
			if(isSipUri)
			{
				uriUser = sipUriMatcher.group(4);
			}
		}

		return uriUser;
	}
	
	public static boolean containsIpv6(String input)
	{
		boolean contains = false;
		if(!TextUtils.isEmpty(input))
		{
			Matcher matcher = IPV6_PATTERN.matcher(input);
			contains = matcher.find();
		}
		
		return contains;		
	}
	
	/**
	 * Pattern.matches must match the whole string and the class has no quantifier, so only a
	 * single allowed character passes: "a" gives true, "ab" gives false.
	 */
	public static boolean isAllowedText(String text)
	{
		if(text == null)
		{
			return false;
		}
		return Pattern.matches("[a-zA-Z0-9\\@\\:\\.\\+\\*\\#\\-_]",text);
	}
	public static boolean isSimpleUserName(String input)
	{
		boolean isSimpleUserName = false;
		if(!TextUtils.isEmpty(input))
		{
			Matcher usernameMatcher = Pattern.compile("[^\\w\\+_\\-\\*]").matcher(input);
			isSimpleUserName = !usernameMatcher.find();
		}
		return isSimpleUserName;		
	}
	
	/**
	 * Example: +1 (555) 123-4567 becomes +15551234567; strings with any other character are only
	 * trimmed.
	 */
	public static String normalizePhoneNumber(String phoneNumber)
	{
		String input = String.copyValueOf(phoneNumber.toCharArray());
		String formatNumber = input;
		if(Pattern.matches("[0-9\\+\\-()\\s]+", input))
		{
			formatNumber = input.replaceAll("[\\s()-]", "");
		}
		return formatNumber.trim();
	}
	
	/**
	 * True when the input starts with an optional display name and scheme followed by user@domain.
	 */
	public static boolean isSipUri(String uriForParsing)
	{
		boolean isSipUrl = false;
		if(!TextUtils.isEmpty(uriForParsing))
		{
			Matcher sipUriMatcher = SIP_URI_PATTERN.matcher(uriForParsing);
			isSipUrl = sipUriMatcher.find();
		}

		return isSipUrl;
	}
	

}
