/*
 * Keeps saved searches (smart lists) in the smartlists table, exchanges them with the sync layer,
 * and supplies the field, value and operator vocabulary that a query editor needs. Incoming server
 * JSON is turned into local row data by parseSyncData. importList then creates, updates or removes
 * the stored list, while listUpdate and listDelete queue local changes through SyncTask. The
 * vocabulary sits in static arrays that initStrings builds lazily under _fieldsLocker for one
 * collection id at a time. A different collection id, or resetCache, makes it rebuild. Sort
 * choices are stored as a "mode,order" string in the first element of the "sort" array and are
 * mapped to and from PdfDocObject sort-mode constants.
 */
package com.renvira.mobile.document;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.misc.ReferenceTypeParser;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.sync.SyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CollectionSmartListObject extends SyncedObject
{
    private static final String _syncKeys[] = new String[]{
            "query", "name", "sort"
    };

    public CollectionSmartListObject()
    {
        // Binds the object to the smartlists table and to the "smartlist" type name, which
        // wipeList also passes to the sync queues.
        super(SQLDB.smartlists(), "smartlist");
        // Set only while the inherited syncKeys is still null, so a value that is already set is
        // kept.
        if (syncKeys == null) syncKeys = _syncKeys;
    }

    /**
     * Collection id the static cache below was built for; initStrings and resetCache compare
     * against it.
     */
    static String _stringCollId = null;

    /**
     * _fieldsNamesList also serves as the cache-valid flag: while it is null, the next initStrings
     * call rebuilds every array below.
     */
    static String _fieldsNamesList[] = null;
    /**
     * Holds four parallel arrays: [0] type names, [1] one field-code array per type, [2] type
     * label keys, [3] one field label-key array per type; index i means the same type in all four.
     */
    static Object _fieldsNamesSets[] = null;
    static String _fieldsValuesBool[] = null;
    static String _fieldsValuesRating[] = null;
    static String _fieldsValuesColor[] = null;
    static String _fieldsValuesType[] = null;
    /**
     * Picker values offered for the _exists_: field.
     */
    static String _existsNamesList[] = null;
    static String _fieldsPrefixList[] = null;
    static String _fieldsPrefixSupportList[] = null;
    static String _operatorsList[] = null;  // ["AND", "OR", "NOT"]

    /**
     * Every read and rebuild of the static arrays happens under this lock.
     */
    private static final Object _fieldsLocker = new Object();

    /**
     * Public callers already hold _fieldsLocker when they call this; Java monitors are reentrant,
     * so taking the lock again here does not block.
     */
    private static void initStrings(String collId)
    {
        // A null or empty collId falls back to the user id, so calls without a collection share
        // the user's cache.
        String newId = ((collId != null) && (collId.length() != 0)) ? collId : Settings.Companion.getUserId();
        synchronized (_fieldsLocker) {
            // When the cache was built for collection A and B is requested, clearing the names
            // list forces a full rebuild for B.
            if ((_stringCollId != null) && !_stringCollId.equals(newId)) _fieldsNamesList = null;

            if (_fieldsNamesList != null) return;

            // Recorded before the rebuild so that later calls for the same id return early.
            _stringCollId = newId;

            _fieldsValuesBool = new String[]{
                    "true", "false"
            };
            _fieldsValuesRating = new String[]{
                    "1", "2", "3", "4", "5"
            };
            _fieldsValuesColor = new String[]{
                    "red", "orange", "yellow", "green", "blue", "pink", "gray"
            };
            _fieldsValuesType = new String[]{
                    "article", "artwork", "audio_recording", "bill", "blog_post", "book", "book_section", "case", "computer_program", "conference_paper", "dictionary_entry", "document", "email", "encyclopedia_article", "film", "forum_post", "hearing", "instant_message", "interview", "letter", "magazine", "manuscript", "map", "newspaper_article", "patent", "podcast", "presentation", "radio_broadcast", "report", "statute", "thesis", "tv_broadcast", "video_recording", "webpage",
            };

            _fieldsNamesList = new String[]{
                    "doi:", "pmid:", "pmcid:", "patentid:", "title:", "abstract:", "journal:", "author:", "first_author:", "last_author:", "year:", "issn:", "isbn:", "volume:", "issue:", "added:", "last_opened:", "times_opened:", "note:", "highlighted_text:", "tag:", "unread:", "purchased:", "favorite:", "rating:", "color:", "colour:", "type:",
            };
            _existsNamesList = new String[]{
                    "annotations", "files", "pmid", "doi", "pmid", "pmcid", "patentid", "title", "abstract", "journal", "author", "year", "issn", "isbn", "volume", "issue", "added", "last_opened", "times_opened", "note", "highlighted_text", "tags", "unread", "purchased", "rating", "color",
            };

            RCJSONObject customFieldsList = Helpers.customMetadataAliases();
            // sortedKeys gives a fixed order, so customFieldCodes[i] and customFieldNames[i]
            // always describe the same alias.
            Vector<String> customKeysOrder = customFieldsList.sortedKeys();

            // alias values go into the field sets, alias keys into the label sets
            String customFieldCodes[] = new String[customKeysOrder.size()];
            String customFieldNames[] = new String[customKeysOrder.size()];
            for (int i = 0; i < customKeysOrder.size(); i++)
            {
                String nameStr = customKeysOrder.get(i);
                String codeStr = customFieldsList.getString(nameStr);

                customFieldCodes[i] = codeStr;
                customFieldNames[i] = nameStr;
            }

            String userCustomSort[] = new String[0];
            String customLabels[] = null;

            // The user-defined custom group is filled only when the collection can be found;
            // otherwise customLabels stays null and the group is left out.
            CollectionObject collObj = CollectionObject.collectionForId(newId, 0);
            if (collObj != null)
            {
                ReferenceTypeParser valParser = new ReferenceTypeParser();
                valParser.loadWithSchema(collObj.customSchema());
                valParser.loadWithFields(collObj.customFields());

                // The map's keys are sorted and go into the label set, and the values they map to
                // go into the field-code set. For example, keys {b, a} give userCustomSort [a, b]
                // and customLabels [value of a, value of b].
                HashMap<String, String> javaVals = valParser.usableCustomFields();
                if ((javaVals != null) && (javaVals.size() > 0))
                {
                    Set<String> userLabelsSet = javaVals.keySet();
                    ArrayList<String> userLabelsList = new ArrayList<String>(userLabelsSet);
                    Collections.sort(userLabelsList);

                    userCustomSort = Helpers.list2Arr(userLabelsList);

                    customLabels = new String[userCustomSort.length];
                    for (int i = 0; i < userCustomSort.length; i++)
                    {
                        customLabels[i] = javaVals.get(userCustomSort[i]);
                    }
                }
            }

            Object fieldsLists[] = null;

            boolean hasCustom = (customLabels != null) && (customLabels.length > 0);

            // With custom fields there is one extra type, "custom", between "aliases" and "none",
            // so every parallel array gains a slot.
            if (hasCustom)
            {
                String typeValues[] = new String[]{"string", "bool", "int", "date", "picker", "aliases", "custom", "none"};
                String typeTexts[] = new String[]{"smartlist_format_string", "smartlist_format_bool", "smartlist_format_int", "smartlist_format_date", "smartlist_format_picker", "smartlist_format_aliases", "smartlist_format_custom", "smartlist_format_none"};

                String textFields[] = new String[]{
                        "doi:", "pmid:", "pmcid:", "patentid:", "title:", "abstract:", "journal:", "author:", "first_author:", "last_author:", "issn:", "isbn:", "volume:", "issue:", "note:", "highlighted_text:", "tag:",
                };
                String boolFields[] = new String[]{
                        "unread:", "flagged:", "printed:",
                };
                String intFields[] = new String[]{
                        "year:", "all_times_opened:", "times_opened:",
                };
                String dateFields[] = new String[]{
                        "added:", "last_opened:", "purchased:",
                };
                String pickerFields[] = new String[]{
                        "_exists_:", "color:", "type:", "rating:",
                };

                // Each column lines up by index. For example, index 1 is "bool" with codes
                // unread:, flagged: and printed:, label key smartlist_format_bool, and field
                // labels smartlist_field_unread and so on. The trailing empty arrays give "none"
                // no fields.
                fieldsLists = new Object[]{typeValues, new Object[]{textFields, boolFields, intFields, dateFields, pickerFields, customFieldCodes, customLabels, new String[0]}, typeTexts, new Object[]{
                        new String[]{
                                "smartlist_field_doi", "smartlist_field_pmid", "smartlist_field_pmcid", "smartlist_field_patentid", "smartlist_field_title", "smartlist_field_abstract", "smartlist_field_journal", "smartlist_field_author", "smartlist_field_first_author", "smartlist_field_last_author", "smartlist_field_issn", "smartlist_field_isbn", "smartlist_field_volume", "smartlist_field_issue", "smartlist_field_note", "smartlist_field_highlighted_text", "smartlist_field_tag",
                        }, new String[]{
                        "smartlist_field_unread", "smartlist_field_flagged", "smartlist_field_printed",
                }, new String[]{
                        "smartlist_field_year", "smartlist_field_all_times_opened", "smartlist_field_times_opened",
                }, new String[]{
                        "smartlist_field_added", "smartlist_field_last_opened", "smartlist_field_purchased"
                }, new String[]{
                        "smartlist_field_exists", "smartlist_field_color", "smartlist_field_type", "smartlist_field_rating",
                }, customFieldNames, userCustomSort, new String[0],
                }};
            } else
            {
                // Without custom fields there are seven types, and "aliases" is followed directly
                // by "none".
                String typeValues[] = new String[]{"string", "bool", "int", "date", "picker", "aliases", "none"};
                String typeTexts[] = new String[]{"smartlist_format_string", "smartlist_format_bool", "smartlist_format_int", "smartlist_format_date", "smartlist_format_picker", "smartlist_format_aliases", "smartlist_format_none",};

                String textFields[] = new String[]{
                        "doi:", "pmid:", "pmcid:", "patentid:", "title:", "abstract:", "journal:", "author:", "first_author:", "last_author:", "issn:", "isbn:", "volume:", "issue:", "note:", "highlighted_text:", "tag:",
                };
                String boolFields[] = new String[]{
                        "unread:", "flagged:", "printed:",
                };
                String intFields[] = new String[]{
                        "year:", "all_times_opened:", "times_opened:",
                };
                String dateFields[] = new String[]{
                        "added:", "last_opened:", "purchased:",
                };
                String pickerFields[] = new String[]{
                        "_exists_:", "color:", "type:", "rating:",
                };

                fieldsLists = new Object[]{typeValues, new Object[]{textFields, boolFields, intFields, dateFields, pickerFields, customFieldCodes, new String[0],}, typeTexts, new Object[]{
                        new String[]{
                                "smartlist_field_doi", "smartlist_field_pmid", "smartlist_field_pmcid", "smartlist_field_patentid", "smartlist_field_title", "smartlist_field_abstract", "smartlist_field_journal", "smartlist_field_author", "smartlist_field_first_author", "smartlist_field_last_author", "smartlist_field_issn", "smartlist_field_isbn", "smartlist_field_volume", "smartlist_field_issue", "smartlist_field_note", "smartlist_field_highlighted_text", "smartlist_field_tag",
                        }, new String[]{
                        "smartlist_field_unread", "smartlist_field_flagged", "smartlist_field_printed",
                }, new String[]{
                        "smartlist_field_year", "smartlist_field_all_times_opened", "smartlist_field_times_opened",
                }, new String[]{
                        "smartlist_field_added", "smartlist_field_last_opened", "smartlist_field_purchased"
                }, new String[]{
                        "smartlist_field_exists", "smartlist_field_color", "smartlist_field_type", "smartlist_field_rating",
                }, customFieldNames, new String[0],
                }};
            }

            // formatForField reads [0] and [1] of this array, and validValueForField reads [1].
            _fieldsNamesSets = new Object[]{fieldsLists[0], fieldsLists[1], fieldsLists[2], fieldsLists[3]};

            // Comparison prefixes; prefixSupportedForField limits their use to int and date
            // fields.
            _fieldsPrefixList = new String[]{
                    "", "=", "<", ">", "<=", ">="
            };
            // Operators for joining query terms, in the order shown to callers.
            _operatorsList = new String[]{
                    "AND", "OR", "NOT",
            };
        }
    }

    @Override
    public boolean parseSyncData(RCJSONObject jsonData, boolean noImport, AtomicBoolean refreshTrigger)
    {
        // Builds the local row dictionary (id, seq, collection_id and the raw JSON) and returns
        // false, without changing any state, when no id can be built.
        RCJSONObject dictData = new RCJSONObject();

        String objId = SyncedObject.buildId(jsonData);
        if (objId == null) return false;

        dictData.setObjectForKey(objId, "id");

        objectId = objId;
        // Clears any row id left from an earlier load of this object.
        rowId = null;

        Integer syncSeq = jsonData.numberForKey("seq");
        // A missing seq is stored as 0.
        if (syncSeq == null) syncSeq = 0;
        dictData.setObjectForKey(syncSeq, "seq");
        this.syncSeq = syncSeq;

        String newCollId = jsonData.stringForKey("collection_id");
        // A missing collection_id means the user's own collection.
        if (newCollId == null) newCollId = Settings.Companion.getUserId();

        collectionId = newCollId;
        dictData.setObjectForKey(newCollId, "collection_id");

        dictData.setObjectForKey(jsonData, "json");

        // The assembled dictionary is installed before the base class parses the same JSON.
        setObjectData(dictData);
        super.parseSyncData(jsonData, noImport, refreshTrigger);

        // The row is written here only on the import path, that is when noImport is true.
        if (noImport) saveWithJson(jsonData);

        return true;
    }

    public static CollectionSmartListObject listForId(String searchId, int incompleteMode)
    {
        // incompleteMode is passed straight to load; importList and listUpdate use -1, listDelete
        // uses 0. Returns null when nothing loads.
        CollectionSmartListObject objRes = new CollectionSmartListObject();
        if (objRes.load(searchId, incompleteMode)) return objRes;

        return null;
    }

    public static boolean importList(RCJSONObject objData, String collId)
    {
        // Decides between four outcomes. An unknown live list is created, and an unknown deleted
        // list is ignored. A known deleted list is removed and its item state marked invalid, and
        // a known live list is marked valid and parsed again. Always returns true; collId is not
        // read.
        boolean deleted = objData.has("deleted") ? objData.getObjectBoolean("deleted") : false;

        String objId = SyncedObject.buildId(objData);
        CollectionSmartListObject foundObj = listForId(objId, -1);
        if (foundObj == null)
        {
            if (!deleted)
            {
                CollectionSmartListObject objNew = new CollectionSmartListObject();
                objNew.parseSyncData(objData, true, null);
                // Queues a server create only for a new list that is not yet a synced item.
                if (!objNew.syncedItem()) SyncTask.bulkCreate(objNew, null, null);
            }
        } else
        {
            if (deleted)
            {
                foundObj.remove();
                PdfDocManager.defaultManager().invalidObjectStateForItemId(objId);
            }
            else
            {
                PdfDocManager.defaultManager().validObjectStateForItemId(objId);
                foundObj.parseSyncData(objData, true, null);
            }
        }

        return true;
    }

    public static Vector<RCJSONObject> objectsInCollection(String collId, boolean withQuery)
    {
        // Null, empty or "." mean the user's collection; if the user id is also empty, an empty
        // result is returned without querying.
        String collectionId = ((collId == null) || (collId.length() == 0) || collId.equals(".")) ? Settings.Companion.getUserId() : collId;
        if ((collectionId == null) || (collectionId.length() == 0)) return new Vector<RCJSONObject>();

        // Conditions are nested vectors joined by "AND"/"OR" strings: a three-element vector is
        // column, operator, value, and a one-element vector is a raw SQL fragment. The whole
        // reads: collection matches AND not deleted AND (incomplete IS NULL OR incomplete = 0).
        Vector queryObj = new Vector();

        final String collectionIdFinal = collectionId;
        queryObj.add(new Vector()
        {
            {
                add("collection_id");
                add("=");
                add(collectionIdFinal);
            }
        });
        queryObj.add("AND");
        queryObj.add(new Vector()
        {
            {
                add("deleted");
                add("=");
                add(0);
            }
        });
        queryObj.add("AND");
        Vector incompleteArr = new Vector();
        incompleteArr.add(new Vector()
        {
            {
                add("incomplete IS NULL");
            }
        });
        incompleteArr.add("OR");
        incompleteArr.add(new Vector()
        {
            {
                add("incomplete = 0");
            }
        });
        queryObj.add(incompleteArr);

        // The query column is fetched only when withQuery is true.
        HashSet<String> columnNames = withQuery ? new HashSet<String>()
        {
            {
                add("rowid");
                add("id");
                add("name");
                add("query");
                add("syncseq");
                add("incomplete");
            }
        } : new HashSet<String>()
        {
            {
                add("rowid");
                add("id");
                add("name");
                add("syncseq");
                add("incomplete");
            }
        };

        // Rows come back ordered by name, case-insensitively.
        return SQLDB.smartlists().dictVals(queryObj, columnNames, new Vector()
        {
            {
                add("name COLLATE NOCASE");
            }
        });
    }

    public static Vector<SyncedObject> listsInCollection(String collId, boolean withQuery)
    {
        // Uses the same filter, columns and order as objectsInCollection, but wraps each row in a
        // CollectionSmartListObject through parseLocalData.
        String collectionId = ((collId == null) || (collId.length() == 0) || collId.equals(".")) ? Settings.Companion.getUserId() : collId;
        if ((collectionId == null) || (collectionId.length() == 0)) return new Vector<SyncedObject>();

        Vector queryObj = new Vector();

        final String collectionIdFinal = collectionId;
        queryObj.add(new Vector()
        {
            {
                add("collection_id");
                add("=");
                add(collectionIdFinal);
            }
        });
        queryObj.add("AND");
        queryObj.add(new Vector()
        {
            {
                add("deleted");
                add("=");
                add(0);
            }
        });
        queryObj.add("AND");
        Vector incompleteArr = new Vector();
        incompleteArr.add(new Vector()
        {
            {
                add("incomplete IS NULL");
            }
        });
        incompleteArr.add("OR");
        incompleteArr.add(new Vector()
        {
            {
                add("incomplete = 0");
            }
        });
        queryObj.add(incompleteArr);

        HashSet<String> columnNames = withQuery ? new HashSet<String>()
        {
            {
                add("rowid");
                add("id");
                add("name");
                add("query");
                add("syncseq");
                add("incomplete");
            }
        } : new HashSet<String>()
        {
            {
                add("rowid");
                add("id");
                add("name");
                add("syncseq");
                add("incomplete");
            }
        };

        Vector<RCJSONObject> dataArr = SQLDB.smartlists().dictVals(queryObj, columnNames, new Vector()
        {
            {
                add("name COLLATE NOCASE");
            }
        });
        Vector<SyncedObject> objList = new Vector<SyncedObject>();
        for (RCJSONObject objData : dataArr)
        {
            CollectionSmartListObject objSmartList = new CollectionSmartListObject();
            objSmartList.parseLocalData(objData);

            objList.add(objSmartList);
        }

        return objList;
    }

    public static boolean existsInCollection(String collId)
    {
        // Only "." is mapped to the user id here; a null or empty collId is used in the lookup as
        // it is. Deleted rows are excluded, but the incomplete flag is not checked.
        final String collIdFinal = ((collId != null) && collId.equals(".")) ? Settings.Companion.getUserId() : collId;
        HashMap queryObj = new HashMap()
        {
            {
                put("collection_id", collIdFinal);
                put("deleted", 0);
            }
        };

        return SQLDB.smartlists().exists(queryObj);
    }

    // sync

    public static boolean handleSyncData(RCJSONObject jsonObj, String collId)
    {
        // Sync entry point; all the work happens in importList.
        return importList(jsonObj, collId);
    }

    // actions

    public static void listDelete(String objId, boolean fromServer)
    {
        // Marks the list deleted locally and queues a server destroy only for a list that has
        // already been synced; fromServer is not read.
        CollectionSmartListObject foundObj = listForId(objId, 0);
        if (foundObj == null) return;

        foundObj.markDeleted();
        if (foundObj.syncedItem()) SyncTask.bulkDestroy(foundObj);
    }

    public static void listUpdate(String objId, String newName, String newQuery, int newMode, boolean newOrder)
    {
        // Only a non-null name or query and a non-negative mode go into the change set, and that
        // same partial object is applied locally and queued for sync. For example, mode
        // SortModeByTitle with newOrder true adds sort ["title,asc"]; an unknown mode gives null,
        // so sort is left out.
        CollectionSmartListObject foundObj = new CollectionSmartListObject();
        if (!foundObj.load(objId, -1)) return;

        RCJSONObject newObj = new RCJSONObject();
        if (newName != null) newObj.setObjectForKey(newName, "name");
        if (newQuery != null) newObj.setObjectForKey(newQuery, "query");
        if (newMode >= 0)
        {
            RCJSONArray sortArr = newSortMode(newMode, newOrder);
            if (sortArr != null) newObj.setObjectForKey(sortArr, "sort");
        }

        foundObj.updateData(newObj);
        SyncTask.bulkUpdate(foundObj, newObj);
    }

    public static boolean wipeList(String objId)
    {
        // Removes the row and clears both sync queues for this id without queueing a server
        // delete.
        SQLDB.smartlists().remove(objId);
        SQLDB.tosync().unmark(objId, "smartlist");
        SQLDB.sync().unmark(objId, "smartlist");
        return true;
    }

    @Override
    public Set<String> mainColumns()
    {
        return objectTable.plainColumns();
    }

    public String fixedQuery()
    {
        // A missing query is returned as "", never null.
        String q = getObjectValue("query");
        if (q == null) q = "";

        return q;
    }

    public static String[] operatorsList(String collId)
    {
        // Returns the cached array itself, so changing its elements changes what every caller sees
        // until the next rebuild.
        synchronized (_fieldsLocker) {
            initStrings(collId);
            return _operatorsList;
        }
    }

    public static String[] fieldsPrefixList(String collId)
    {
        synchronized (_fieldsLocker) {
            initStrings(collId);
            return _fieldsPrefixList;
        }
    }

    public static String[] fieldsValues()  // general
    {
        // Overload without a field name; it always returns an empty array.
        return new String[0];
    }

    public static String[] fieldsNamesList(String collId)
    {
        synchronized (_fieldsLocker) {
            initStrings(collId);
            return _fieldsNamesList;
        }
    }

    public static Object[] fieldsNamesSets(String collId)
    {
        synchronized (_fieldsLocker) {
            initStrings(collId);
            return _fieldsNamesSets;
        }
    }

    public static String[] fieldsValues(String valName, String collId)
    {
        synchronized (_fieldsLocker) {
            initStrings(collId);

            if ((valName == null) || (valName.length() == 0)) return new String[0];

            // Boolean fields, including favorite:, get "true"/"false". colour: shares the color
            // list. Any unmatched name gets an empty array.
            if (valName.equals("unread:") || valName.equals("favorite:") || valName.equals("flagged:") || valName.equals("printed:")) return _fieldsValuesBool;
            else if (valName.equals("color:") || valName.equals("colour:")) return _fieldsValuesColor; else if (valName.equals("_exists_:")) return _existsNamesList;
            else if (valName.equals("rating:")) return _fieldsValuesRating;
            else if (valName.equals("type:")) return _fieldsValuesType;

            return new String[0];
        }
    }

    public static String sortStrFromMode(int newMode)
    {
        // Maps a sort-mode constant to the token stored in the sort string; an unknown mode
        // returns null, which newSortMode uses to drop the sort setting.
        switch (newMode)
        {
            case PdfDocObject.SortModeByColorLabel:
                return "color";
            case PdfDocObject.SortModeByCreated:
                return "created";
            case PdfDocObject.SortModeByNotes:
                return "notes";
            case PdfDocObject.SortModeByFile:
                return "file";
            case PdfDocObject.SortModeByFirstAuthor:
                return "first_author";
            case PdfDocObject.SortModeByFlag:
                return "flag";
            case PdfDocObject.SortModeByJournal:
                return "journal";
            case PdfDocObject.SortModeByLastAuthor:
                return "last_author";
            case PdfDocObject.SortModeByRecRead:
                return "last_read";
            case PdfDocObject.SortModeByRating:
                return "rating";
            case PdfDocObject.SortModeByTitle:
                return "title";
            case PdfDocObject.SortModeByType:
                return "type";
            case PdfDocObject.SortModeByPubYear:
                return "year";
        }

        return null;
    }

    public int sortMode()
    {
        // Reads the mode from the first "sort" element; a missing array, an empty array, a null
        // element or an unknown token all fall back to SortModeByCreated.
        RCJSONArray opts = getObjectValueArray("sort");
        if ((opts == null) || (opts.length() == 0)) return PdfDocObject.SortModeByCreated;

        String firstOpt = opts.stringAt(0);
        if (firstOpt == null) return PdfDocObject.SortModeByCreated;

        // The part before the first comma is the mode: "year,desc" gives "year", which maps to
        // SortModeByPubYear.
        String sortMode = Helpers.components(firstOpt, ",").get(0);

        if (sortMode.equals("created")) return PdfDocObject.SortModeByCreated;
        if (sortMode.equals("color")) return PdfDocObject.SortModeByColorLabel;
        if (sortMode.equals("file")) return PdfDocObject.SortModeByFile;
        if (sortMode.equals("flag")) return PdfDocObject.SortModeByFlag;
        if (sortMode.equals("journal")) return PdfDocObject.SortModeByJournal;
        if (sortMode.equals("last_author")) return PdfDocObject.SortModeByLastAuthor;
        if (sortMode.equals("first_author")) return PdfDocObject.SortModeByFirstAuthor;
        if (sortMode.equals("last_read")) return PdfDocObject.SortModeByRecRead;
        if (sortMode.equals("notes")) return PdfDocObject.SortModeByNotes;
        if (sortMode.equals("rating")) return PdfDocObject.SortModeByRating;
        if (sortMode.equals("title")) return PdfDocObject.SortModeByTitle;
        if (sortMode.equals("type")) return PdfDocObject.SortModeByType;
        if (sortMode.equals("year")) return PdfDocObject.SortModeByPubYear;

        return PdfDocObject.SortModeByCreated;
    }

    public boolean ascOrder()
    {
        // Matches ",asc" case-insensitively anywhere in the first element: "title,ASC" is
        // ascending, while "title" or a missing sort counts as descending.
        RCJSONArray opts = getObjectValueArray("sort");
        if ((opts == null) || (opts.length() < 1)) return false;

        String firstOpt = opts.stringAt(0);
        if (firstOpt == null) return false;

        String lowerOpt = firstOpt.toLowerCase(Locale.ROOT);
        return lowerOpt.indexOf(",asc") >= 0;
    }

    /**
     * The order must match sortNamesList in sortText, which picks a name by the same index.
     */
    static int sortModes[] = new int[]{
            PdfDocObject.SortModeByColorLabel, PdfDocObject.SortModeByCreated, PdfDocObject.SortModeByFile, PdfDocObject.SortModeByFirstAuthor, PdfDocObject.SortModeByFlag, PdfDocObject.SortModeByJournal, PdfDocObject.SortModeByLastAuthor, PdfDocObject.SortModeByRecRead, PdfDocObject.SortModeByNotes, PdfDocObject.SortModeByRating, PdfDocObject.SortModeByTitle, PdfDocObject.SortModeByType, PdfDocObject.SortModeByPubYear,
    };

    public static String sortText(int sortMode, boolean ascOrder)
    {
        // Builds the label from the index of sortMode in sortModes, such as "<title name> / <asc
        // text>". An unknown mode returns "", and the trailing "" in the list is never reached by
        // the loop.
        MainActivity ma = MainActivity.main();

        String sortNamesList[] = new String[]{
                ma.getString(R.string.list_sort_color), ma.getString(R.string.list_sort_id), ma.getString(R.string.list_sort_files), ma.getString(R.string.list_sort_firstauthor), ma.getString(R.string.list_sort_flag), ma.getString(R.string.list_sort_journal), ma.getString(R.string.list_sort_lastauthor), ma.getString(R.string.list_sort_recread), ma.getString(R.string.list_sort_notes), ma.getString(R.string.list_sort_rating), ma.getString(R.string.list_sort_title), ma.getString(R.string.list_sort_type), ma.getString(R.string.list_sort_pubyear), "",
        };
        for (int i = 0; i < sortModes.length; i++)
        {
            if (sortModes[i] == sortMode)
            {
                return String.format(Locale.ENGLISH, "%s / %s", sortNamesList[i], ma.getString(ascOrder ? R.string.list_sort_asc : R.string.list_sort_desc));
            }
        }

        return "";
    }

    public static RCJSONArray newSortMode(int newMode, boolean asc)
    {
        // For example, SortModeByRating with asc false gives ["rating,desc"]; a mode without a
        // token returns null.
        String modeStr = sortStrFromMode(newMode);
        String orderStr = asc ? "asc" : "desc";

        if (modeStr != null)
        {
            RCJSONArray resArr = new RCJSONArray();
            resArr.put(String.format(Locale.ENGLISH, "%s,%s", modeStr, orderStr));
            return resArr;
        }

        return null;
    }

    public static String formatForField(String fieldName, String collId)
    {
        // Scans the field-code sets in order and returns the type name at the first index that
        // contains fieldName. For example, "year:" lies in set 2 and gives "int", and a custom
        // alias code gives "aliases". Null, empty or unknown names give "string".
        synchronized (_fieldsLocker) {
            initStrings(collId);

            if ((fieldName == null) || (fieldName.length() == 0)) return "string";

            String typesList[] = (String[]) _fieldsNamesSets[0];

            Object fieldsPrefixSets[] = (Object[]) _fieldsNamesSets[1];
            for (int i = 0; i < fieldsPrefixSets.length; i++)
            {
                if (Helpers.indexOf((String[]) fieldsPrefixSets[i], fieldName) >= 0) return typesList[i];
            }

            return "string";
        }
    }

    public static String validValueForField(String curVal, String fieldName, String collId)
    {
        // Keeps text and bool values as they are. For picker fields, a value outside the allowed
        // list is replaced by the list's first entry, so color "purple" becomes "red". Custom
        // fields and unknown names return curVal unchanged.
        synchronized (_fieldsLocker) {
            initStrings(collId);

            if ((fieldName == null) || (fieldName.length() == 0)) return curVal;

            Object fieldsPrefixSets[] = (Object[]) _fieldsNamesSets[1];
            // Text fields accept any value.
            if (Helpers.indexOf((Object[]) fieldsPrefixSets[0], fieldName) >= 0) return curVal;

            String boolFields[] = (String[]) fieldsPrefixSets[1];
            for (int i = 0; i < boolFields.length; i++)
            {
                if (boolFields[i].equals(fieldName)) return curVal;
            }

            if (Helpers.indexOf((Object[]) fieldsPrefixSets[1], fieldName) >= 0)
            {
                if (Helpers.indexOf(_fieldsValuesBool, curVal) < 0) return "true";

                return curVal;
            } else if (Helpers.indexOf((Object[]) fieldsPrefixSets[4], fieldName) >= 0)
            {
                // Each picker field has its own list; for example, rating "9" becomes "1" and an
                // unknown _exists_ value becomes "annotations".
                if (fieldName.equals("color:") && (Helpers.indexOf(_fieldsValuesColor, curVal) < 0)) return _fieldsValuesColor[0]; else if (fieldName.equals("type:") && (Helpers.indexOf(_fieldsValuesType, curVal) < 0)) return _fieldsValuesType[0]; else if (fieldName.equals("rating:") && (Helpers.indexOf(_fieldsValuesRating, curVal) < 0)) return _fieldsValuesRating[0]; else if (fieldName.equals("_exists_:") && (Helpers.indexOf(_existsNamesList, curVal) < 0)) return _existsNamesList[0];

                return curVal;
            }

            return curVal;
        }
    }

    public static boolean prefixSupportedForField(String fieldName, String collId)
    {
        // Only int and date fields accept comparison prefixes, and rating: is rejected before the
        // type lookup. For example, "added:" is a date and returns true, while "title:" is a
        // string and returns false.
        if ((fieldName == null) || (fieldName.length() == 0)) return false;

        if (fieldName.equals("rating:")) return false;

        // formatForField takes the lock itself, so this method does not.
        String fieldType = formatForField(fieldName, collId);
        return fieldType.equals("int") || fieldType.equals("date");
    }

    // Clean up

    public static void wipeListsForColl(String collId)
    {
        // A null or empty collId returns at once, which keeps the LIKE pattern below from matching
        // every id.
        if ((collId == null) || (collId.length() == 0)) return;

        Vector queryObj = new Vector();
        final String collIdFinal = collId;
        queryObj.add(new Vector()
        {
            {
                add("collection_id");
                add("=");
                add(collIdFinal);
            }
        });

        // Deletes every smart list row of the collection, whatever its deleted or incomplete
        // state.
        SQLDB.smartlists().delete(queryObj);

        queryObj = new Vector();
        // "%%" yields a literal %, so the pattern matches any sync-queue id that contains collId
        // as a substring.
        String matchStr = String.format(Locale.ENGLISH, "%%%s%%", collId);
        queryObj.add(new Vector()
        {
            {
                add("id");
                add("like");
                add(matchStr);
            }
        });

        SQLDB.tosync().delete(queryObj);
        SQLDB.sync().delete(queryObj);
    }

    public static void resetCache(String collId)
    {
        synchronized (_fieldsLocker) {
            // Invalidates the cache only when it was built for this collId, and the next accessor
            // call rebuilds it; a null collId has no effect.
            if ((_stringCollId != null) && _stringCollId.equals(collId)) _fieldsNamesList = null;
        }
    }
}
