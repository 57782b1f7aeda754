/*
 * Keeps the attachment list of one item in one collection. Rows of the files table are loaded in
 * file_id order into an in-memory vector guarded by filesLocker. The position of each entry is its
 * fileId, and _recount keeps the ids contiguous from 0 after removals or gaps. A row with fileId
 * Integer.MAX_VALUE is held apart in tempFile, created by createTempEntry and dropped by
 * deleteTempEntry, and most id-taking methods route that value to it. parse merges a server change
 * list by sha256 using touch marks, and the static helpers compute download sizes or wipe rows by
 * item or collection.
 */
package com.renvira.mobile.document;

import android.net.Uri;

import com.renvira.mobile.MainActivity;
import com.renvira.mobile.R;
import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.sync.SyncTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ItemFiles extends SyncedObject {
    public String itemId;

    /**
     * Guards files; tempFile is read and replaced both inside and outside this lock.
     */
    private final Object filesLocker = new Object();
    /**
     * Kept in fileId order, so once _recount has run, index i holds the file whose fileId is i.
     */
    protected Vector<ItemFileObject> files = new Vector<>();

    /**
     * The row whose fileId is Integer.MAX_VALUE; the loaders set it aside here instead of adding
     * it to files.
     */
    public ItemFileObject tempFile;

    /**
     * Leaves itemId and collectionId null, so clear, reload and reset return at once until both
     * are set.
     */
    public ItemFiles() {
        super(SQLDB.files(), "file");
    }

    public ItemFiles(String itemId, String collId) {
        super(SQLDB.files(), "file");
        this.itemId = itemId;
        this.collectionId = collId;
    }

    /**
     * Drops this item's rows with syncseq above 0 from the database and empties the in-memory
     * list. Rows with syncseq 0 or less stay in the table, and tempFile is left as it is. Both ids
     * must be non-empty.
     */
    protected void clear() {
        if (itemId == null || itemId.length() == 0 || collectionId == null || collectionId.length() == 0)
            return;

        // Each inner vector is a field, operator, value triple, and the string "AND" between them
        // joins two conditions.
        Vector filter = new Vector(){{
            add(new Vector() {{
                add("item_id"); add("="); add(itemId);
            }});
            add("AND");
            add(new Vector() {{
                add("syncseq"); add(">"); add(0);
            }});
        }};

        SQLDB.files().removeFor(filter);

        synchronized (filesLocker) {
            files.clear();
        }
    }

    /**
     * Rebuilds files and tempFile from the rows matching both ids, sorted by file_id, without
     * renumbering. If the query returns null, the list stays empty.
     */
    @Override
    public void reload() {
        super.reload();

        if (itemId == null || itemId.length() == 0 || collectionId == null || collectionId.length() == 0)
            return;

        // Clearing and refilling happen under one lock, so readers that take filesLocker never see
        // a half-built list.
        synchronized (filesLocker) {
            files.clear();
            tempFile = null;

            Map filter = new HashMap<String,Object>() {{
                put("item_id", itemId);
                put("collection_id", collectionId);
            }};

            Vector<RCJSONObject> localItems = SQLDB.files().dictVals(filter, null, new Vector(){{
                add("file_id");
            }});

            if (localItems == null)
                return;

            for (RCJSONObject fileData : localItems) {
                ItemFileObject fileObj = new ItemFileObject();
                fileObj.parseLocalData(fileData);
                if (fileObj.fileId == Integer.MAX_VALUE) {
                    tempFile = fileObj;
                    continue;
                }
                files.add(fileObj);
            }
        }
    }


    /**
     * Runs the same database cleanup as clear, followed by the same rebuild as reload, but skips
     * super.reload. What gets loaded afterwards is whatever rows remain for both ids.
     */
    public void reset() {
        if (itemId == null || itemId.length() == 0 || collectionId == null || collectionId.length() == 0)
            return;

        Vector filter = new Vector(){{
            add(new Vector() {{
                add("item_id"); add("="); add(itemId);
            }});
            add("AND");
            add(new Vector() {{
                add("syncseq"); add(">"); add(0);
            }});
        }};

        SQLDB.files().removeFor(filter);

        synchronized (filesLocker) {
            files.clear();
            tempFile = null;

            Map filter2 = new HashMap<String,Object>() {{
                put("item_id", itemId);
                put("collection_id", collectionId);
            }};

            Vector<RCJSONObject> localItems = SQLDB.files().dictVals(filter2, null, new Vector(){{
                add("file_id");
            }});

            if (localItems == null)
                return;

            for (RCJSONObject fileData : localItems) {
                ItemFileObject fileObj = new ItemFileObject();
                fileObj.parseLocalData(fileData);
                if (fileObj.fileId == Integer.MAX_VALUE) {
                    tempFile = fileObj;
                    continue;
                }
                files.add(fileObj);
            }
        }

    }


    /**
     * Estimates the download volume in kilobytes for all rows of itemId, in any collection. Each
     * row with a numeric json.size adds Helpers.sizeForDownloadMode(isMainDoc, current supplements
     * mode, size), and rows without a numeric size add nothing. The float division keeps
     * fractions: 3072 counted bytes give 3.0 and 1536 give 1.5.
     */
    public static float downloadSizeForKb(String itemId) {
        Map filter = new HashMap<String,Object>() {{
            put("item_id", itemId);
        }};

        int downloadMode = Settings.Companion.supplementsMode();

        float downloadSize = 0;

        Vector<RCJSONObject> localItems = SQLDB.files().dictVals(filter, null, new Vector(){{
            add("file_id");
        }});

        if (localItems == null)
            return 0;

        for (RCJSONObject fileData : localItems) {
            Object fileSizeObj = fileData.objectAtPath("$.json.size");
            Object fileTypeObj = fileData.objectAtPath("$.json.type");
            if (fileSizeObj != null && (fileSizeObj instanceof Long || fileSizeObj instanceof Double || fileSizeObj instanceof Integer)) {
                boolean isMainDoc = false;
                // A row counts as the main document when json.type is "article" or when no string
                // type is present; any other string makes it secondary.
                if (fileTypeObj != null && fileTypeObj instanceof String)
                    isMainDoc = ((String) fileTypeObj).equals("article");
                else
                    isMainDoc = true;
                long length = ((Number) fileSizeObj).longValue();
                long requiredSize = Helpers.sizeForDownloadMode(isMainDoc, downloadMode, length);
                downloadSize += (float) requiredSize;
            }
        }

        return downloadSize / 1024;
    }


    /**
     * Factory that loads the rows for both ids and checks that their fileIds read 0, 1, 2 and so
     * on in query order. Any mismatch triggers _recount, which rewrites and saves the ids; for
     * example 0, 2, 5 become 0, 1, 2. A temp row also triggers it, because its id is compared
     * before it is set aside. Returns null for empty ids and an empty object when the query yields
     * null.
     */
    public static ItemFiles filesForItem(String itemId, String collId) {
        if (itemId == null || itemId.length() == 0 || collId == null || collId.length() == 0)
            return null;

        Map filter = new HashMap<String,Object>() {{
            put("item_id", itemId);
            put("collection_id", collId);
        }};

        Vector<RCJSONObject> localItems = SQLDB.files().dictVals(filter, null, new Vector(){{
            add("file_id");
        }});

        if (localItems == null) {
            return new ItemFiles(itemId, collId);
        }

        ItemFiles itemFiles = new ItemFiles(itemId, collId);

        int cnt = 0;
        boolean recount = false;
        for (RCJSONObject fileData : localItems) {
            ItemFileObject fileObj = new ItemFileObject();
            fileObj.parseLocalData(fileData);
            if (fileObj.fileId == null || fileObj.fileId != cnt)
                recount = true;
            if (fileObj.fileId == Integer.MAX_VALUE) {
                itemFiles.tempFile = fileObj;
                continue;
            }
            itemFiles.files.add(fileObj);
            cnt++;
        }

        itemFiles.objectId = itemId;
        itemFiles.collectionId = collId;

        if (recount)
            itemFiles._recount();

        return itemFiles;
    }

    /**
     * Linear search by objectId through files; tempFile is not searched.
     */
    public ItemFileObject findFile(String objectId) {
        if (objectId == null || objectId.length() == 0)
            return null;
        synchronized (filesLocker) {
            for (ItemFileObject file : files) {
                if (file.objectId.equals(objectId))
                    return file;
            }
        }
        return null;
    }

    /**
     * Matches the stored "hash" value, while articleIdFor and shaFor read "sha256"; tempFile is
     * not searched.
     */
    public ItemFileObject findFileByHash(String sha256) {
        if (sha256 == null || sha256.length() == 0)
            return null;

        synchronized (filesLocker) {
            for (ItemFileObject file : files) {
                String aSha = file.getObjectValue("hash");
                if (aSha.equals(sha256))
                    return file;
            }
        }
        return null;
    }

    /**
     * Reconciles files with the server's change list by mark and sweep. Every file is untouched
     * first. Each change whose sha256 matches a stored hash is touched and marked uploaded with
     * previousSyncSeq, and unmatched changes become new saved files. Afterwards, expired files and
     * untouched files that syncedItem reports are removed with their rows, untouched local-only
     * files are kept, new files are appended and ids renumbered. A null list acts as empty; the
     * result is always true.
     */
    public boolean parse(RCJSONArray fileChanges, int previousSyncSeq) {
        if (fileChanges == null)
            fileChanges = new RCJSONArray();

        synchronized (filesLocker) {
            for (ItemFileObject file : files) {
                file.touchReset();
            }
        }

        Vector<ItemFileObject> addFiles = new Vector<>();
        Vector<ItemFileObject> deleteFiles = new Vector<>();

        for (int i = 0; i < fileChanges.length(); i++) {
            RCJSONObject changeObj = fileChanges.jsonObjectFor(i);
            String hash = changeObj.stringForKey("sha256");
            String created = changeObj.stringForKey("created");
            // Lookups only see files, not addFiles, so two changes sharing one sha256 in a single
            // list both create new entries.
            ItemFileObject existingFileObj = findFileByHash(hash);
            if (existingFileObj != null) {
                existingFileObj.touch();
                existingFileObj.addData(1, "uploaded");
                existingFileObj.syncSeq = previousSyncSeq;
                // hasPriority weighs the local data against the change's created value and decides
                // whether the local copy is kept.
                if (existingFileObj.hasPriority(created) == false) {
                    // the server has more data
                    existingFileObj.updateData(changeObj);
                }
                else {
                    // When the local copy wins, this ItemFiles object is saved, not the matched
                    // file.
                    save();
                }
                continue;
            }

            ItemFileObject newFileObj = new ItemFileObject();
            newFileObj.collectionId = this.collectionId;

            // Changes that parseSyncData rejects are skipped entirely.
            if (!newFileObj.parseSyncData(changeObj, false, null))
                continue;

            newFileObj.addData(1, "uploaded");
            newFileObj.setItemId(this.itemId, this.collectionId);
            newFileObj.syncSeq = previousSyncSeq;

            // The raw change object is stored with the new row before the file joins the list.
            newFileObj.saveWithJson(changeObj);
            newFileObj.touch();

            addFiles.add(newFileObj);
        }

        // Removals are collected first and applied afterwards, because removing from a Vector
        // while a for-each loop iterates it throws ConcurrentModificationException.
        synchronized (filesLocker) {
            for (ItemFileObject file : files) {
                if (file.expired()) {
                    deleteFiles.add(file);
                    continue;
                }
                if (!file.touched()) {
                    if (file.syncedItem())
                        deleteFiles.add(file);
                    continue;
                }
            }

            for (ItemFileObject file : deleteFiles) {
                file.remove();
                files.remove(file);
            }

            for (ItemFileObject file : addFiles) {
                files.add(file);
            }

            // Renumbering keeps fileId equal to list position: from 0..3, removing 1 and adding
            // one file leaves the survivors at 0..2 and the new entry at 3.
            _recount();
        }

        return true;
    }

    public boolean hasFiles() {
        synchronized (filesLocker) {
            return files.size() > 0;
        }
    }

    /**
     * Returns the download descriptor of the file to fetch next, with totalSize and downloadedSize
     * in bytes added to it. A negative fileId picks the first missing file in list order.
     * Otherwise only a missing file whose stored file_id equals fileId is picked, so a file
     * already present yields null. The loop always runs to the end, so the totals cover every
     * file.
     */
    public RCJSONObject downloadDataFor(int fileId, int mode) {
        RCJSONObject downloadData = null;
        long totalSize = 0, downloadedSize = 0;

        // The temp entry reports fixed totals of 100000 and 0 instead of real sizes.
        if (fileId == Integer.MAX_VALUE) {
            if (tempFile == null)
                return null;
            downloadData = tempFile.downloadData();
            downloadData.setObjectForKey(100000L, "totalSize");
            downloadData.setObjectForKey(0L, "downloadedSize");
            return downloadData;
        }

        synchronized (filesLocker) {
            for (int i = 0; i < files.size(); i++){
                ItemFileObject file = files.get(i);
                // Only the file at index 0 is treated as primary when applying the download mode.
                boolean primary = i == 0;
                long requiredSize = file.getObjectValueInt("size");
                totalSize += Helpers.sizeForDownloadMode(primary, mode, requiredSize);
                int id = file.getObjectValueInt("file_id");
                RCJSONObject data = file.downloadData();
                // Files without download data still count toward totalSize, but they are never
                // counted as downloaded or picked.
                if (data == null)
                    continue;
                boolean downloaded = Helpers.fileExists(data.stringForKey("path"));
                // downloadedSize adds the raw stored size, not the mode-adjusted value that
                // totalSize uses.
                if (downloaded)
                    downloadedSize += requiredSize;
                if (downloadData == null) {
                    // with nothing preselected (fileId < 0) the first missing file is taken
                    if (!downloaded && fileId < 0) {
                        downloadData = file.downloadData();
                        continue;
                    }
                    if (!downloaded && id == fileId) {
                        downloadData = file.downloadData();
                        continue;
                    }
                }
            }
        }

        if (downloadData != null) {
            downloadData.setObjectForKey(totalSize, "totalSize");
            downloadData.setObjectForKey(downloadedSize, "downloadedSize");
        }

        return downloadData;
    }


    /**
     * Index-based size lookup using integer division, so 1536 bytes give 1 and anything under 1024
     * gives 0. Returns -1 when the temp entry is requested but absent, and 0 for out-of-range
     * indices or non-positive sizes.
     */
    public long fileSizeKb(int fileId) {
        synchronized (filesLocker) {
            if (fileId == Integer.MAX_VALUE) {
                if (tempFile != null)
                    return tempFile.getObjectValueInt("size") / 1024;
                return -1;
            }

            if (fileId < 0 || fileId >= files.size())
                return 0;

            ItemFileObject file = files.get(fileId);
            int size = file.getObjectValueInt("size");
            if (size > 0)
                return size / 1024;
        }
        return 0;
    }

    /**
     * Maps a sha256 to the fileId of the first matching file, then to Integer.MAX_VALUE for a
     * matching temp entry, else -1. The comparison is case-sensitive, while createTempEntry stores
     * lowercase hashes.
     */
    public int articleIdFor(String sha) {
        if (sha == null || sha.length() == 0)
            return -1;

        synchronized (filesLocker) {
            for (ItemFileObject file : files) {
                String hash = file.getObjectValue("sha256");
                if (hash == null)
                    continue;
                if (sha.equals(hash))
                    return file.fileId;
            }
        }

        if (tempFile != null) {
            String hash = tempFile.getObjectValue("sha256");
            if (hash != null && hash.length() > 0) {
                if (sha.equals(hash))
                    return Integer.MAX_VALUE;
            }
        }

        return -1;
    }

    /**
     * Index-based. An index at or past the end gives an empty string while an absent temp entry
     * gives null, so callers see two different empty results.
     */
    public String shaFor(int fileId) {
        synchronized (filesLocker) {
            if (fileId == Integer.MAX_VALUE) {
                if (tempFile == null)
                    return null;
                return tempFile.getObjectValue("sha256");
            }

            if (fileId >= files.size())
                return "";

            return files.get(fileId).getObjectValue("sha256");
        }
    }

    /**
     * Index-based existence check; Integer.MAX_VALUE asks about tempFile instead of the list.
     */
    public boolean hasFile(int fileId) {
        synchronized (filesLocker) {
            if (fileId == Integer.MAX_VALUE) {
                return tempFile != null;
            }

            if (fileId >= files.size())
                return false;

            return true;
        }
    }

    /**
     * Unlike the index-based lookups, this scans for the stored file_id value, which matches the
     * index only after renumbering. A listed file with no type defaults to "pdf", while the temp
     * entry returns its stored type as is, possibly null.
     */
    public String getType(int fileId) {
        synchronized (filesLocker) {
            if (fileId == Integer.MAX_VALUE) {
                if (tempFile == null)
                    return null;
                return tempFile.getObjectValue("file_type");
            }

            for (ItemFileObject file : files) {
                if (file.getObjectValueInt("file_id") != fileId)
                    continue;
                String type = file.getObjectValue("file_type");
                if (type == null || type.length() == 0)
                    return "pdf";
                return type;
            }
        }
        return null;
    }

    /**
     * When the temp entry is requested but absent, control falls through to the range check, where
     * Integer.MAX_VALUE is out of range, so the result is null. Listed files resolve through
     * getFilePathFromData and the temp entry through localUrl.
     */
    public String getPath(int fileId) {
        synchronized (filesLocker) {
            if (fileId == Integer.MAX_VALUE) {
                if (tempFile != null)
                    return tempFile.localUrl();
            }

            if (fileId < 0 || fileId >= files.size())
                return null;

            return files.get(fileId).getFilePathFromData();
        }
    }

    /**
     * Wipes every row of itemId across all collections through ItemFileObject.wipeFile, one id at
     * a time, without touching any loaded ItemFiles. Returns true even when no rows exist.
     */
    public static boolean wipeFiles(String itemId) {
        if (itemId == null || itemId.length() == 0)
            return false;

        Vector<String> ids = SQLDB.files().idsVal(new HashMap<String, Object>(){{
            put("item_id", itemId);
        }});

        for (String id : ids) {
            ItemFileObject.wipeFile(id);
        }

        return true;
    }

    /**
     * Registers a locally added file. changeObj itself is modified so that a missing or empty
     * file_type becomes "pdf", and null is returned when name or sha256 is missing or empty. The
     * new file gets a fresh local id and a fileId equal to the current size, so appending keeps
     * ids contiguous: the fourth file gets 3.
     */
    public ItemFileObject addFile(RCJSONObject changeObj, boolean asArticle) {
        if (changeObj.has("file_type")) {
            String type = changeObj.stringForKey("file_type");
            if (type == null || type.length() == 0)
                changeObj.setObjectForKey("pdf", "file_type");
        } else {
            changeObj.setObjectForKey("pdf", "file_type");
        }

        String name = changeObj.stringForKey("name");
        String sha256 = changeObj.stringForKey("sha256");
        if (name == null || sha256 == null || name.length() == 0 || sha256.length() == 0)
            return null;

        ItemFileObject result = null;
        synchronized (filesLocker) {
            ItemFileObject newFileObj = new ItemFileObject();
            newFileObj.objectId = SyncedObject.localId(Settings.Companion.generateNewGUID(), this.collectionId);
            newFileObj.setItemId(this.itemId, this.collectionId);
            if (asArticle)
                newFileObj.storeObjectValue("article", "type");
            else
                newFileObj.storeObjectValue("supplement", "type");
            newFileObj.storeObjectValue(this.itemId, "item_id");
            // fileHash keeps the sha256 exactly as given, without the lowercasing that
            // createTempEntry applies.
            newFileObj.fileHash = changeObj.stringForKey("sha256");
            newFileObj.fileId = this.files.size();
            newFileObj.saveWithJson(changeObj);

            this.files.add(newFileObj);

            result = newFileObj;
        }
        return result;
    }

    /**
     * Only records the outcome on the task: a cancel empties taskstage and returns false,
     * otherwise the stage becomes "done". In both cases the task is saved and files is left
     * unchanged.
     */
    public boolean finalizeUpload(SyncTask task, boolean cancel) {
        if (cancel) {
            task.taskstage = "";
            task.save();
            return false;
        }

        task.taskstage = "done";
        task.save();
        return true;
    }

    /**
     * Deletes expired files and their rows in two passes, since removing inside the for-each loop
     * would break the iteration. Renumbers only when something was removed, and returns whether
     * any file expired.
     */
    public boolean removeExpiredFiles() {
        boolean removed = false;
        Vector<ItemFileObject> expiredFiles = new Vector<>();
        synchronized (filesLocker) {
            for (ItemFileObject file : files) {
                if (file.expired()) {
                    expiredFiles.add(file);
                    removed = true;
                }
            }

            for (ItemFileObject file : expiredFiles) {
                file.remove();
                files.remove(file);
            }
            if (expiredFiles.size() > 0)
                _recount();
        }
        return removed;
    }

    /**
     * Rewrites each fileId as its list position and saves every file, even those whose id did not
     * change, so 0, 2, 3 become 0, 1, 2. It takes no lock itself: parse and removeExpiredFiles
     * call it while holding filesLocker, and filesForItem calls it before returning the object.
     */
    private void _recount() {
        int idx = 0;
        for (ItemFileObject file : files) {
            file.fileId = idx++;
            file.save();
        }
    }

    /**
     * Index-based with both bounds checked; Integer.MAX_VALUE returns tempFile, which may be null.
     */
    public ItemFileObject getFile(int fileId) {
        synchronized (filesLocker) {
            if (fileId == Integer.MAX_VALUE)
                return tempFile;
            if (fileId >= files.size() || fileId < 0)
                return null;
            return files.get(fileId);
        }
    }

    public int filesCount() {
        synchronized (filesLocker) {
            if (files == null)
                return 0;
            return files.size();
        }
    }

    /**
     * Same list lookup as getFile but without the temp-entry branch, so Integer.MAX_VALUE lies
     * past the end and gives null.
     */
    public ItemFileObject fileFor(int index) {
        synchronized (filesLocker) {
            if (files == null)
                return null;
            if (index < files.size())
                return files.get(index);
            return null;
        }
    }

    /**
     * Deletes all file rows of a collection in one statement. The filter holds a single field,
     * operator, value triple with no AND.
     */
    public static void wipeFilesForColl(String collId) {
        if (collId == null || collId.length() == 0)
            return;

        Vector filter = new Vector(){{
            add(new Vector() {{
                add("collection_id"); add("="); add(collId);
            }});
        }};

        SQLDB.files().delete(filter);
    }

    /**
     * Builds a supplement entry from a server description and stores it as tempFile with fileId
     * Integer.MAX_VALUE, outside files, replacing any earlier tempFile reference. The caption
     * falls back to the localized supplement string and the hash to "tempsha", which
     * deleteTempEntry recognizes. A missing or empty type still returns false before the URL can
     * supply one.
     */
    public boolean createTempEntry(RCJSONObject fileInfo) {
        RCJSONObject changeObj = new RCJSONObject();

        String name = fileInfo.stringForKey("caption");
        if (name == null || name.length() == 0)
            name = MainActivity.main().getString(R.string.supplement);

        String type = fileInfo.stringForKey("type");

        String sha256 = fileInfo.stringForKey("hash");
        if (sha256 == null)
            sha256 = "tempsha";

        String url = fileInfo.stringForKey("download_url");

        if (name == null || sha256 == null || type == null || name.length() == 0 || sha256.length() == 0 || type.length() == 0)
            return false;

        changeObj.setObjectForKey(Helpers.dateNow(), "created");
        changeObj.setObjectForKey(Helpers.dateNow(), "modified");
        changeObj.setObjectForKey(name, "name");

        changeObj.setObjectForKey(url, "_download_url");

        // Hashes are stored lowercase both here and in fileHash, so equals checks against them
        // match only lowercase input.
        changeObj.setObjectForKey(sha256.toLowerCase(Locale.ROOT), "sha256");

        // The type is replaced by everything after the last dot of the last URL path segment, dot
        // excluded. For example, "data.suppl.csv" gives "csv". If the URL cannot be parsed,
        // the type from fileInfo is kept.
        try {
            Uri parsedUri = Uri.parse(url);
            List<String> pathSegments = parsedUri.getPathSegments();
            if (pathSegments.size() > 0) {
                String lastSegment = pathSegments.get(pathSegments.size()-1);
                int dotPos = lastSegment.lastIndexOf('.');
                if (dotPos >= 0) {
                    type = lastSegment.substring(dotPos + 1);
                }
            }
        } catch (Exception exc) {}

        // An uppercase extension such as "PDF" is stored as "pdf", and a last segment ending in a
        // dot yields an empty type.
        changeObj.setObjectForKey(type.toLowerCase(Locale.ROOT), "file_type");
        changeObj.setObjectForKey("supplement", "type");

        ItemFileObject newFileObj = new ItemFileObject();
        newFileObj.objectId = SyncedObject.localId(Settings.Companion.generateNewGUID(), this.collectionId);
        newFileObj.setItemId(this.itemId, this.collectionId);
        newFileObj.storeObjectValue("supplement", "type");
        newFileObj.storeObjectValue(this.itemId, "item_id");
        newFileObj.fileHash = sha256.toLowerCase(Locale.ROOT);
        // This id is what reload, reset and filesForItem use to route the row back into tempFile.
        newFileObj.fileId = Integer.MAX_VALUE;
        newFileObj.saveWithJson(changeObj);

        tempFile = newFileObj;

        return true;
    }

    /**
     * Forgets the temp entry and removes its row for this item. The local file at its path is
     * deleted only when orphanFilesOnly is set or the entry carries the "tempsha" placeholder.
     */
    public void deleteTempEntry(boolean orphanFilesOnly) {
        if (tempFile != null && tempFile.fileHash.equals("tempsha"))
            orphanFilesOnly = true;
        if (orphanFilesOnly) {
            // potentially downloaded file, delete it
            String filePath = getPath(Integer.MAX_VALUE);
            if (filePath != null)
                Helpers.deleteFile(filePath);
        }

        tempFile = null;

        Vector filter = new Vector() {{
            add(new Vector() {{
                add("item_id");
                add("=");
                add(itemId);
            }});
            add("AND");
            add(new Vector() {{
                add("file_id");
                add("=");
                add(Integer.MAX_VALUE);
            }});
        }};

        // The filter uses only item_id and file_id, so any temp row for the item is removed
        // whatever its collection.
        SQLDB.files().removeFor(filter);
    }

    public ItemFileObject tempFileObj() {
        return tempFile;
    }

    /**
     * Appends the JSON of every non-primary file to the caller's vector in list order; tempFile is
     * not included.
     */
    public void appendSupplements(Vector<RCJSONObject> itemFilesArr) {
        synchronized (filesLocker) {
            for (int i = 0; i < files.size(); i++) {
                ItemFileObject file = files.get(i);
                if (!file.isPrimary())
                    itemFilesArr.add(file.jsonData());
            }
        }
    }


    /**
     * Sums the on-disk size, in kilobytes, of downloaded files in a collection. Only rows whose
     * item has bit 1 of status set, or whose item_id is null, are counted. Each file is looked up
     * as pdfs dir, slash, hash, dot, file_type, and rows missing a hash or type are skipped.
     */
    public static long downloadedSizeForCollKb(String collId) {
        Vector filter = new Vector(){{
            add("collection_id");
            add("=");
            add(collId);
        }};

        Set removeSet = new HashSet<String>(){{
            add("hash");
            add("item_id");
            add("file_type");
        }};

        Vector<RCJSONObject> files = SQLDB.files().dictVals(filter, removeSet,null);

        String pdfsDir = PdfDocManager.defaultManager().pdfsPathForStorage();

        // ids of the collection's items that have status flag 1 set
        Vector itemsFilter = new Vector(){{
            add(new Vector() {{
                add("status"); add("&"); add(1);
            }});
            add("AND");
            add(new Vector() {{
                add("collection_id"); add("="); add(collId);
            }});
        }};

        Vector<String> itemIds = SQLDB.items().idsVal(itemsFilter);

        // itemDict works as a lookup set: each flagged id maps to itself.
        RCJSONObject itemDict = new RCJSONObject();
        for (String itemId : itemIds) {
            itemDict.setObjectForKey(itemId, itemId);
        }

        long totalDownload = 0;
        for (RCJSONObject file : files) {
            String itemId = file.stringForKey("item_id");
            // Rows with no item_id are still counted; rows whose item is not in the flagged set
            // are skipped.
            if (itemId != null && itemDict.has(itemId) == false)
                continue;
            String hash = file.stringForKey("hash");
            String type = file.stringForKey("file_type");
            if (hash == null || hash.length() == 0 || type == null || type.length() == 0)
                continue;
            String fileSource = pdfsDir + "/" + String.format(Locale.ENGLISH,"%s.%s", hash, type);
            totalDownload += Helpers.fileSize(fileSource) / 1024;
        }

        return totalDownload;

    }
}
