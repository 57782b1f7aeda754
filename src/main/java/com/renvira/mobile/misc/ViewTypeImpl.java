/*
 * Builds and parses view id strings made of '|'-separated components, and holds the numeric view
 * type codes that those ids carry. The builders write two leading components, the type number as
 * the third, and optionally a fourth, filling gaps with "." or the signed-in user id from
 * Settings. Each parser splits the id with Helpers.components and reads one position. toWebOnly
 * swaps a type for its web-only counterpart when CollectionObject reports the key as web-only
 * cached, and isList and isItemList group the codes.
 */
package com.renvira.mobile.misc;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.CollectionObject;

import java.util.Locale;
import java.util.Vector;

public class ViewTypeImpl {	
	static public final String ViewType_None = null;
 	static public final String ViewType_LastOrPop = "lastorpop";
 	static public final String ViewType_Last = "";
	static public final int ViewType_LibraryHeader = 21;
	static public final int ViewType_CollList = 23;
 	static public final int ViewType_OpenPdf = 24;
 	static public final int ViewType_Collection = 11;
 	static public final int ViewType_TagsList = 26;
 	static public final int ViewType_ShareWebSearch = 27;
 	static public final int ViewType_Shared = 28;
 	
 	static public final int ViewType_Tags = 13;
 	static public final int ViewType_Favorites = 8;
 	static public final int ViewType_Recents = 17;
 	static public final int ViewType_SettingsMain = 18;
	static public final int ViewType_SearchProviderChoose = 14;
	static public final int ViewType_SearchProviderList = 15;
 	static public final int ViewType_DiscoverHeader = 30;
 	static public final int ViewType_Recomendations = 9;
	static public final int ViewType_OrganizationPage = 46;


    // Web only Types

    static public final int ViewType_WebOnlyColl           = 38;
    static public final int ViewType_WebOnlyFavorites      = 39;
    static public final int ViewType_WebOnlyTags		   = 40;
    static public final int ViewType_WebOnlyRecents		   = 41;
    static public final int ViewType_WebOnlyCollList       = 42;
    static public final int ViewType_WebOnlyCollSmartList  = 43;
    static public final int ViewType_WebOnlyOrgColl        = 44;
    static public final int ViewType_WebOnlyOrgSearch      = 45;


    static public final int ViewType_CollAllLists = 31;
    static public final int ViewType_CollAllSmartLists = 32;
    static public final int ViewType_CollSmartList = 29;
    static public final int ViewType_OpenPdfsLists = 33;
	static public final int ViewType_LibraryArchived = 34;
	static public final int ViewType_Notifications = 35;
	static public final int ViewType_Notification = 36;
	static public final int ViewType_MatchPdf = 37;
    static public final int ViewTypeOpenPdfs     = 10000;


    /**
     * Returned by viewType when an id is null or has fewer than three components.
     */
    static public final int ViewType_Max                   = 47;

    static public final int PROVIDER_TYPE_PUBMED = 1;
    static public final int PROVIDER_TYPE_RENVIRA = 2;
    static public final int PROVIDER_TYPE_GSCHOLAR = 3;
    static public final int PROVIDER_TYPE_ORGANIZATION = 4;
    static public final int PROVIDER_TYPE_ORGANIZATION2 = 5;
 	
	static public String getMenuId( String viewId )
	{
		if( viewId == null )
			return null;
		
	    // A fourth component exists only in ids that carry one, such as those built by
	    // collSubViewId.
	    Vector<String> comps = Helpers.components( viewId, "|" );
	    if( comps.size() < 4 )
	    	return null;

		return comps.get( 3 );  
	}
	
	static public String getGroupId( String viewId )
	{
		if( viewId == null )
			return null;
		
	    Vector<String> comps = Helpers.components( viewId, "|" );
	    if( comps.size() < 1 )
	    	return null;

		return comps.get( 0 );
	}

	static public String getCollId( String viewId )
	{
		if( viewId == null )
			return null;
		
	    Vector<String> comps = Helpers.components( viewId, "|" );
	    if( comps.size() < 2 )
	    	return null;

		// A "." in position 1 is replaced by the current user id from Settings, so callers never
		// get "." back.
		String collId = comps.get( 1 );
		if( collId.equals( "." ) )
			collId = Settings.Companion.getUserId();

		return collId;
	}

    static public  String rootViewId( int viewType )
    {
        // For example, rootViewId(18) gives ".|.|18".
        return String.format( Locale.ENGLISH, ".|.|%d", viewType );
    }

	static public String userViewId( int viewType )
	{
		// Recommendations and search-provider choice use fixed second components (".|recom|9",
		// ".|search|14"); other types use the user id, and return an empty string when there is no
		// user id.
		if( viewType == ViewType_Recomendations )
			return String.format( Locale.ENGLISH, ".|%s|%d", "recom", viewType );
		if( viewType == ViewType_SearchProviderChoose )
			 return String.format( Locale.ENGLISH, ".|%s|%d", "search", viewType );
		
		String userId = Settings.Companion.getUserId();
		if( userId != null && userId.length() != 0 )
			return String.format( Locale.ENGLISH, ".|%s|%d", userId, viewType );
		
		return "";
	}
	
	static public int toWebOnly( int viewType, String collId )
	{
		if( CollectionObject.webOnlyCached( collId ) ) {
            int resultViewType = viewType;
            // Only the six listed types have web-only counterparts, for example 11 becomes 38; any
            // other type is returned unchanged.
            switch( viewType ) {
            case ViewType_Collection:
                resultViewType = ViewType_WebOnlyColl;
                break;
            case ViewType_Favorites:
            	resultViewType = ViewType_WebOnlyFavorites;
                break;
            case ViewType_Tags:
            	resultViewType = ViewType_WebOnlyTags;
                break;
            case ViewType_Recents:
            	resultViewType = ViewType_WebOnlyRecents;
                break;
            case ViewType_CollList:
            	resultViewType = ViewType_WebOnlyCollList;
            	break;
            case ViewType_CollSmartList:
            	resultViewType = ViewType_WebOnlyCollSmartList;
            	break;
            }
            return resultViewType;
        } else
			return viewType;
	}
	
	static public String collViewId( String collId, String userId, int viewType )
	{
		if( userId == null || userId.length() == 0 )
			userId = Settings.Companion.getUserId();

		if( collId == null || collId.length() == 0 )
			collId = ".";


		// The type is passed through toWebOnly keyed on the userId value, so collViewId(null,
		// "u1", 11) gives ".|u1|11", or ".|u1|38" when that key is web-only cached.
		return String.format( Locale.ENGLISH, "%s|%s|%d", collId, userId, toWebOnly( viewType, userId ) );
	}

	static public String collSubViewId( String collId, String userId, int viewType, String objectId )
	{
		// Unlike collViewId, this also replaces a one-character userId such as "." with the
		// current user id; objectId is appended as the fourth component that getMenuId reads.
		if( userId == null || userId.length() <= 1 )
			userId = Settings.Companion.getUserId();
		if( collId == null || collId.length() == 0 )
			collId = ".";

		return String.format( Locale.ENGLISH, "%s|%s|%d|%s", collId, userId, toWebOnly( viewType, userId ), objectId );

	}
	
	static public int viewType( String viewId )
	{
		if( viewId == null )
			return ViewType_Max;
		
	    Vector<String> comps = Helpers.components( viewId, "|" );
	    if( comps.size() < 3 )
	    	return ViewType_Max;
	    
		// A non-numeric third component makes Integer.valueOf throw NumberFormatException.
		return Integer.valueOf( comps.get( 2 ) ); 
	}
	
	static public boolean isView( String viewId, int viewType )
	{
		if( viewId == null )
			return false;

	    Vector<String> comps = Helpers.components( viewId, "|" );
	    if( comps.size() < 3 )
	    	return false;
	    
		return Integer.valueOf( comps.get( 2 ) ) == viewType;
	}
	
	static public boolean isOrgShared( String viewId )
	{
		if( viewId == null )
			return false;

	    Vector<String> comps = Helpers.components( viewId, "|" );
	    if( comps.size() < 3 )
	    	return false;
	    
	    // True only when position 1 is not "." and starts with "shared".
	    String collId = comps.get( 1 );

	    if( collId.equals( "." ) )
	    	return false;
	    
	    if( collId.startsWith( "shared" ) )
	   		return true;
				
		return false;
	}
	
	static public boolean isShared( String viewId )
	{
		if( viewId == null )
			return false;

	    Vector<String> comps = Helpers.components( viewId, "|" );
	    if( comps.size() < 3 )
	    	return false;
	    
	    String collId = comps.get( 1 );
	    String userId = comps.get( 0 );
	    // Any position 0 other than "." counts as shared. Otherwise position 1 decides: ".",
	    // "search..." and "recom..." are not shared, and anything else is shared unless it equals
	    // the current user id. For example, ".|recom|9" is false and "c1|.|11" is true.
	    if( !userId.equals( "." ) )
	   		return true;
	    
	    if( collId.equals( "." ) )
	    	return false;
	    
	    if( collId.startsWith( "search" ) || collId.startsWith( "recom" ) )
	   		return false;
	    
				
		return !collId.equals( Settings.Companion.getUserId() );
	}
	
	static public boolean isItemList( int viewType ) {
		// Every type accepted here is also accepted by isList below.
		return  viewType == ViewType_CollList ||
                viewType == ViewType_WebOnlyCollList ||
				viewType == ViewType_CollSmartList ||
                viewType == ViewType_WebOnlyCollSmartList ||
				viewType == ViewType_CollAllLists ||
				viewType == ViewType_CollAllSmartLists;
	}

	static public boolean isList( int viewType ) {
		return  viewType == ViewType_Favorites ||
				viewType == ViewType_Recomendations ||
				viewType == ViewType_Collection ||
				viewType == ViewType_WebOnlyColl ||
				viewType == ViewType_Tags ||
				viewType == ViewType_SearchProviderList ||
				viewType == ViewType_Recents ||
				viewType == ViewType_CollList ||
				viewType == ViewType_WebOnlyCollList ||
				viewType == ViewType_TagsList ||
				viewType == ViewType_CollSmartList	||
				viewType == ViewType_WebOnlyCollSmartList ||
				viewType == ViewType_CollAllLists ||
				viewType == ViewType_CollAllSmartLists;
	}
}
