/*
 * Queries PubMed through the NCBI E-utilities in two steps and turns the XML replies into JSON
 * objects. An esearch request sends the query with history turned on, and reads the total count,
 * the WebEnv, the query key and the matching ids. An efetch request then uses that WebEnv and
 * query key to get full records. A SAX handler builds these into one JSON object per article or
 * book, holding title, journal, date, abstract, DOI and author names. validateResult parses the
 * reply with the handler for the request's kind, then copies the handler's state into the
 * request's fields. getForQuery runs both requests blocking, one after the other, and packs the
 * count, paging, WebEnv and records into one result object.
 */
package com.renvira.mobile.search;

import android.app.Activity;
import android.util.Log;

import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.protocol.DataRequest;

import java.io.StringReader;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PubmedSearchRequest extends SearchProviderRequest
{
    /**
     * The two factories set these flags as a pair. The flags choose both the address in getUri and
     * the parse method in validateResult.
     */
    private boolean _isESearch;
    private boolean _isEFetch;
    private String _searchQuery;

    private String currentTag;
    private RCJSONObject currentData;
    private RCJSONObject currentId;
    private RCJSONArray currentAuthors;
    private RCJSONArray currentResults;
    private RCJSONArray articleIds;
    private RCJSONObject currentAuthor;
    private String currentAuthorLast;
    private String currentAuthorInitials;
    private String currentAuthorFore;
    /**
     * _start and _max are sent as retstart and retmax. _count receives the total hit count from
     * the esearch reply once validateResult has run.
     */
    private int _start;
    private int _max;
    private int _count;

    public static final int PM_MODE_NONE = 0;
    public static final int PM_MODE_WEBENV = 1;
    public static final int PM_MODE_RETSTART = 2;
    public static final int PM_MODE_RETMAX = 3;
    public static final int PM_MODE_COUNT = 4;
    public static final int PM_MODE_ID = 5;
    public static final int PM_MODE_QUERYKEY = 6;
    public static final int PM_MODE_ARTICLE = 10;
    public static final int PM_MODE_AUTHOR = 11;
    public static final int PM_MODE_DATE = 12;
    public static final int PM_MODE_BOOK = 13;

    /**
     * Builds an esearch request. start and max become retstart and retmax, and the query is sent
     * as the search term.
     */
    public static PubmedSearchRequest getForSearch(String query, int start, int max, DataRequest.DataRequestListener listener)
    {
        PubmedSearchRequest request = new PubmedSearchRequest(listener, "GET");
        request._start = start;
        request._max = max;
        request._count = 0;
        request._searchQuery = query;
        request._isESearch = true;
        request._isEFetch = false;
        request.articleIds = new RCJSONArray();
        return request;
    }

    /**
     * Builds an efetch request. Here query is the query key from an earlier esearch, and scrollId
     * is its WebEnv; both are sent in the address.
     */
    public static PubmedSearchRequest getForFetch(String query, int start, int max, String scrollId, DataRequest.DataRequestListener listener)
    {
        PubmedSearchRequest request = new PubmedSearchRequest(listener, "GET");
        request._start = start;
        request._max = max;
        request._count = 0;
        request._searchQuery = query;
        request._isESearch = false;
        request._isEFetch = true;
        request.scrollId = scrollId;
        return request;
    }

    /**
     * A request made directly through this constructor has both mode flags false, so getUri
     * returns an empty string. Build requests with getForSearch or getForFetch instead.
     */
    public PubmedSearchRequest(DataRequest.DataRequestListener listener, String method)
    {
        super(listener, method, 0);
    }

    /**
     * Each request gets its own handler, so parse state does not carry over from one request to
     * another.
     */
    XMLHandler _pubmedHandler = new XMLHandler();
    /**
     * Query key from the esearch reply, copied out of the handler by validateResult.
     */
    protected String queryKey;

    /**
     * In esearch, a start tag sets the mode, the matching end tag clears it, and text goes to the
     * field for that mode. In efetch, _currentTag holds the open element in lower case, and
     * the mode picks article, author or book handling.
     */
    public class XMLHandler extends DefaultHandler
    {
        private int _mode = PM_MODE_NONE;
        private boolean _inTranslationStack;
        private final StringBuilder _text = new StringBuilder();

        /**
         * The record being built. It is replaced at each PubmedArticle or PubmedBookArticle start,
         * and added to the results when that element ends.
         */
        private RCJSONObject _currentData;
        /**
         * These copies of the request's flags are set by parseESearch or parseEFetch just before
         * parsing starts.
         */
        private boolean _isESearch;
        private boolean _isEFetch;

        /**
         * These public fields hold what the parse found. validateResult reads them afterwards.
         */
        public String scrollId;
        public int _start;
        public int _max;
        public int _count;
        public String _queryKey;
        public RCJSONArray _articleIds = new RCJSONArray();
        public String _currentTag;
        public RCJSONArray _currentAuthors;
        public RCJSONArray _currentResults = new RCJSONArray();
        public String _currentAuthorFore;
        public String _currentAuthorInitials;
        public String _currentAuthorLast;

        @Override
        public void startDocument() throws SAXException
        {

        }

        /**
         * Maps book fields onto the same keys that articles use: the publisher name goes under
         * journal and the book title under title. A year that is not a plain integer throws
         * NumberFormatException. That exception ends the parse and makes parseEFetch return false.
         */
        private void addBookData(String content)
        {
            if (_currentTag.equals("affiliation")) {
                _currentData.putObject("affiliation", content);
            }
            else if (_currentTag.equals("abstracttext")) {
                _currentData.putObject("abstract", content);
            }
            else if (_currentTag.equals("publishername")) {
                _currentData.putObject("journal", content);
            }
            else if (_currentTag.equals("booktitle")) {
                _currentData.putObject("title", content);
            }
            else if (_currentTag.equals("year")) {
                int date = Integer.parseInt(content);
                _currentData.putObject("year", date);
            }
            else if (_currentTag.equals("month")) {
                int date = parseMonth(content);
                _currentData.putObject("month", date);
            }
        }

        /**
         * Only the last name and the forename are kept. The two are joined into one name when the
         * Author element closes.
         */
        private void addAuthorData(String content)
        {
            if (_currentTag.equals("lastname"))
            {
                _currentAuthorLast = content;
            }
            else if (_currentTag.equals("forename"))
            {
                _currentAuthorFore = content;
            }
        }

        /**
         * Tags are the lower-cased element names, and tags not listed here are dropped. Title is
         * the journal's title and is stored as journal, while ArticleTitle becomes title. A
         * non-numeric year ends the parse, as in addBookData.
         */
        private void addArticleData(String content)
        {
            if (_currentTag.equals("pmid"))
            {
                _currentData.putObject("pmid", content);
            }
            else if (_currentTag.equals("year")) {
                int date = Integer.parseInt(content);
                _currentData.putObject("year", date);
            }
            else if (_currentTag.equals("month")) {
                int date = parseMonth(content);
                _currentData.putObject("month", date);
            }
            else if (_currentTag.equals("affiliation"))
            {
                _currentData.putObject("affiliation", content);
            }
            else if (_currentTag.equals("abstracttext"))
            {
                _currentData.putObject("abstract", content);
            }
            else if (_currentTag.equals("doi"))
            {
                _currentData.putObject("doi", content);
            }
            else if (_currentTag.equals("articletitle"))
            {
                _currentData.putObject("title", content);
            }
            else if (_currentTag.equals("medlinepgn"))
            {
                _currentData.putObject("pagination", content);
            }
            else if (_currentTag.equals("issn"))
            {
                _currentData.putObject("issn", content);
            }
            else if (_currentTag.equals("title"))
            {
                _currentData.putObject("journal", content);
            }
            else if (_currentTag.equals("volume"))
            {
                _currentData.putObject("volume", content);
            }
            else if (_currentTag.equals("issue"))
            {
                _currentData.putObject("issue", content);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            // In esearch, each call's text goes straight into the field for the current mode. With
            // no mode set, the text is ignored.
            String content = new String(ch, start, length);
            if (_isESearch) {
                switch (_mode)
                {
                    case PM_MODE_WEBENV :
                        scrollId = content;
                        break;
                    case PM_MODE_RETMAX :
                        _max = Integer.parseInt(content);
                        break;
                    case PM_MODE_RETSTART :
                        _start = Integer.parseInt(content);
                        break;
                    case PM_MODE_COUNT :
                        _count = Integer.parseInt(content);
                        break;
                    // Each Id element adds one PubMed id. getForQuery only checks that this list
                    // is non-empty.
                    case PM_MODE_ID :
                        _articleIds.put(content);
                        break;
                    case PM_MODE_QUERYKEY :
                        _queryKey = content;
                        break;
                }
            }
            // In efetch, text builds up in _text, and each call stores the whole text so far. So
            // when a parser delivers one element's text in several pieces, the last store holds
            // all of it.
            if (_isEFetch) {
                _text.append(ch, start, length);
                content = _text.toString();
                switch (_mode)
                {
                    case PM_MODE_AUTHOR :
                        addAuthorData(content);
                        break;
                    case PM_MODE_ARTICLE :
                        addArticleData(content);
                        break;
                    case PM_MODE_BOOK :
                        addBookData(content);
                        break;
                    // If no mode has been set yet, the text is treated as article data.
                    default :
                        addArticleData(content);
                }
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            if (_isESearch) {
                if (localName.equals("WebEnv")) {
                    _mode = PM_MODE_WEBENV;
                } else if (localName.equals("RetMax")) {
                    _mode = PM_MODE_RETMAX;
                } else if (localName.equals("RetStart")) {
                    _mode = PM_MODE_RETSTART;
                } else if (localName.equals("TranslationStack")) {
                    _inTranslationStack = true;
                } else if (localName.equals("Count") && !_inTranslationStack) {
                    _mode = PM_MODE_COUNT;
                } else if (localName.equals("Id")) {
                    _mode = PM_MODE_ID;
                } else if (localName.equals("QueryKey")) {
                    _mode = PM_MODE_QUERYKEY;
                }
            }
            else if (_isEFetch){
                // Each PubmedArticle or PubmedBookArticle starts a new record. A PubmedArticleSet
                // replaces the results list, so only the last set in a document is kept.
                if (localName.equals("PubmedArticle") || localName.equals("PubmedBookArticle")) {
                    _currentData = new RCJSONObject();
                } else if (localName.equals("PubmedArticleSet")) {
                    _currentResults = new RCJSONArray();
                } else if (localName.equals("AuthorList")) {
                    // A new author list starts at each AuthorList and is attached to the record
                    // when that element closes.
                    _currentAuthors = new RCJSONArray();
                } else if (localName.equals("Author")) {
                    // End tags do not clear these modes. A mode lasts until another of these start
                    // tags, or a DOI ArticleId, sets a new one.
                    _mode = PM_MODE_AUTHOR;
                } else if (localName.equals("MedlineCitation")) {
                    _mode = PM_MODE_ARTICLE;
                } else if (localName.equals("BookDocument")) {
                    _mode = PM_MODE_BOOK;
                }
                // Clearing the buffer at each start tag keeps text from a parent or an earlier
                // sibling out of the new element's value.
                _text.setLength(0);
                _currentTag = localName.toLowerCase();
                // PubMed gives the DOI as <ArticleId IdType="doi"> in PubmedData (after the author
                // list); the first one is the article's, later ones belong to its references.
                if (localName.equals("ArticleId") && "doi".equals(attributes.getValue("IdType")) && _currentData.stringForKey("doi") == null) {
                    _mode = PM_MODE_ARTICLE;
                    _currentTag = "doi";
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            if (_isESearch) {
                if (localName.equals("WebEnv")) {
                    _mode = PM_MODE_NONE;
                } else if (localName.equals("RetMax")) {
                    _mode = PM_MODE_NONE;
                } else if (localName.equals("RetStart")) {
                    _mode = PM_MODE_NONE;
                } else if (localName.equals("TranslationStack")) {
                    _inTranslationStack = false;
                } else if (localName.equals("Count")) {
                    _mode = PM_MODE_NONE;
                } else if (localName.equals("Id")) {
                    _mode = PM_MODE_NONE;
                } else if (localName.equals("QueryKey")) {
                    _mode = PM_MODE_NONE;
                }
            }
            else if (_isEFetch){
                // Clearing the tag at each end tag means whitespace between elements is stored
                // under an empty tag. No branch matches an empty tag, so that text is dropped.
                _text.setLength(0);
                _currentTag = "";
                // The forename and last name are joined with one space; for example, Ada and
                // Lovelace give "Ada Lovelace". If only one part is present, that part is used
                // alone. An author with neither part adds nothing. Both parts are cleared
                // afterwards so the next author starts empty.
                if (localName.equals("Author")) {
                    String author = new String();
                    if (_currentAuthorFore != null) {
                        author += _currentAuthorFore;
                        _currentAuthorFore = null;
                    }
                    if (_currentAuthorLast != null) {
                        if (author.length() > 0) author += ' ';
                        author += _currentAuthorLast;
                        _currentAuthorLast = null;
                    }
                    if (author.length() > 0) {
                        _currentAuthors.put(author);
                    }
                } else if (localName.equals("AuthorList")) {
                    _currentData.putObject("authors", _currentAuthors);
                } else if (localName.equals("PubmedArticle") || localName.equals("PubmedBookArticle")) {
                    // A record joins the results only when its PubmedArticle or PubmedBookArticle
                    // element closes.
                    _currentResults.put(_currentData);
                }
            }
        }
    }

    /**
     * Replaces each space with a plus sign; for example, "heart failure" becomes "heart+failure".
     * No other characters are changed.
     */
    public String transformQuery(String query)
    {
        query = query.replace(' ', '+');
        return query;
    }

    /**
     * Accepts a number or a three-letter month name in any case. "05" gives 5 and "Mar" gives 3,
     * while "March", null or empty give 0. Numbers are returned without a range check.
     */
    private int parseMonth(String month)
    {
        if (month == null || month.length() == 0) return 0;
        try {
            return Integer.parseInt(month);
        }
        catch(Exception e) {
            month = month.toLowerCase();
            if (month.equals("jan")) return 1;
            if (month.equals("feb")) return 2;
            if (month.equals("mar")) return 3;
            if (month.equals("apr")) return 4;
            if (month.equals("may")) return 5;
            if (month.equals("jun")) return 6;
            if (month.equals("jul")) return 7;
            if (month.equals("aug")) return 8;
            if (month.equals("sep")) return 9;
            if (month.equals("oct")) return 10;
            if (month.equals("nov")) return 11;
            if (month.equals("dec")) return 12;
        }
        return 0;
    }

    /**
     * retmax is sent only when above zero, and retstart only when zero or more. A max of zero or a
     * negative start leaves that parameter out.
     */
    protected String getUri()
    {
        if (_isESearch) {
            String uri = "https://eutils.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi?db=pubmed&term=";
            uri += transformQuery(_searchQuery);
            // usehistory=y makes esearch return the WebEnv and QueryKey that the later efetch
            // request needs.
            uri += "&usehistory=y";
            if (_max > 0) {
                uri += String.format(Locale.ENGLISH, "&retmax=%d", _max);
            }
            if (_start >= 0) {
                uri += String.format(Locale.ENGLISH, "&retstart=%d", _start);
            }
            return uri;
        }
        else if (_isEFetch)
        {
            String uri = "https://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?db=pubmed&retmode=xml";
            if (_max > 0) {
                uri += String.format(Locale.ENGLISH, "&retmax=%d", _max);
            }
            if (_start >= 0) {
                uri += String.format(Locale.ENGLISH, "&retstart=%d", _start);
            }
            if (scrollId != null) {
                uri += String.format(Locale.ENGLISH, "&WebEnv=%s", scrollId);
            }
            // In a fetch request, _searchQuery holds the query key, which is sent as query_key.
            if (_searchQuery != null) {
                uri += String.format(Locale.ENGLISH, "&query_key=%s", transformQuery(_searchQuery));
            }
            return uri;
        }
        // Reached only by a request built with neither factory.
        return "";
    }

    /**
     * The request counts as valid only if a response string exists and the parser finishes without
     * an exception.
     */
    protected boolean validateResult(Activity activity, Map<String, List<String>> headers)
    {
        boolean valid = false;
        String responseData = responseString(true);
        if (responseData != null)
        {
            if (_isESearch) {
                valid = parseESearch(responseData, _pubmedHandler);
            }
            else if (_isEFetch)
            {
                valid = parseEFetch(responseData, _pubmedHandler);
            }
            // The handler's state is copied even when parsing failed, so these fields may hold
            // whatever was read before the error.
            articleIds = _pubmedHandler._articleIds;

            currentTag = _pubmedHandler._currentTag;
            currentAuthors = _pubmedHandler._currentAuthors;
            currentResults = _pubmedHandler._currentResults;
            // Only the count, query key, WebEnv, ids, tag, authors and results are copied back.
            // _start and _max keep the values the request was built with.
            _count = _pubmedHandler._count;
            queryKey = _pubmedHandler._queryKey;
            scrollId = _pubmedHandler.scrollId;
        }
        return valid;
    }

    /**
     * parseESearch and parseEFetch differ only in which handler flag they set. Any exception from
     * the parser or the handler is logged and turned into false.
     */
    private boolean parseESearch(String xmlData, XMLHandler handler)
    {
        try {
            handler._isESearch = true;
            handler._isEFetch = false;
            SAXParserFactory xmlFactory = SAXParserFactory.newInstance();
            xmlFactory.setValidating(false);
            // the handler matches localName, which a parser fills only when namespace aware (Android's default)
            xmlFactory.setNamespaceAware(true);
            SAXParser parser = xmlFactory.newSAXParser();
            parser.parse(new InputSource(new StringReader(xmlData)), handler);
        } catch (Exception e) {
            Log.e("xml", e.toString());
            return false;
        }
        return true;
    }

    private boolean parseEFetch(String xmlData, XMLHandler handler)
    {
        try {
            handler._isESearch = false;
            handler._isEFetch = true;
            SAXParserFactory xmlFactory = SAXParserFactory.newInstance();
            xmlFactory.setValidating(false);
            // the handler matches localName, which a parser fills only when namespace aware (Android's default)
            xmlFactory.setNamespaceAware(true);
            SAXParser parser = xmlFactory.newSAXParser();
            parser.parse(new InputSource(new StringReader(xmlData)), handler);
        } catch (Exception e) {
            Log.e("xml", e.toString());
            return false;
        }
        return true;
    }

    // Runs an esearch, then fetches the matching records through the returned WebEnv and query key
    public static RCJSONObject getForQuery(String query, int offset, int maxResults, DataRequest.DataRequestListener listener)
    {
        // The search runs through startBlocked. Any result other than 1 makes the whole call
        // return null, while a search that finds nothing returns the empty result built below.
        PubmedSearchRequest srequest = getForSearch(query, offset, maxResults, listener);
        if (srequest.startBlocked() != 1) return null;
        String webEnv = srequest.scrollId;
        // Default result with zero counts, an empty scroll id and no records. It is returned when
        // the search gave no WebEnv, no query key or no ids.
        RCJSONObject fetchResult = new RCJSONObject();
        fetchResult.putObject("total", 0);
        fetchResult.putObject("start", 0);
        fetchResult.putObject("max", 0);
        fetchResult.putObject("scroll_id", "");
        fetchResult.putObject("results", new RCJSONArray());
        RCJSONArray articleIds = srequest.articleIds;
        if (webEnv == null || webEnv.length() == 0) return fetchResult;
        if (srequest.queryKey == null || srequest.queryKey.length() == 0) return fetchResult;
        if (articleIds == null || articleIds.length() == 0) return fetchResult;
        // The fetch reuses the same offset and maximum, passes the query key in place of a query,
        // and has no listener. A result other than 1 again returns null.
        PubmedSearchRequest frequest = getForFetch(srequest.queryKey, offset, maxResults, webEnv, null);
        if (frequest.startBlocked() != 1) return null;
        fetchResult = new RCJSONObject();
        // total is the Count from the esearch reply. start and max are the offset and maxResults
        // passed in, because validateResult does not copy those back. results are the records that
        // the efetch parse built.
        fetchResult.putObject("total", srequest._count);
        fetchResult.putObject("start", srequest._start);
        fetchResult.putObject("max", srequest._max);
        fetchResult.putObject("scroll_id", srequest.scrollId);
        fetchResult.putObject("results", frequest.currentResults);
        return fetchResult;
    }
}
