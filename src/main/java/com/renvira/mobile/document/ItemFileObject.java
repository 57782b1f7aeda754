/*
 * Represents one file attached to an item and stored in the files table, with its hash, numeric
 * file id, item id and upload id copied between fields and stored values by parseLocalData and
 * storeObjects. parseSyncData takes server data keyed by sha256 and gives a new record a local id.
 * finalizeSync handles the server reply, either marking the file uploaded or starting an upload.
 * The path and URL helpers derive a local location from sha256 and file_type under the PDF storage
 * directory, and a download address from a stored URL or the sync server; the expiry helpers read
 * the stored expires date.
 */
package com.renvira.mobile.document;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.sqldb2.SQLDB;
import com.renvira.mobile.sync.SyncTask;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class ItemFileObject extends SyncedObject
{
    /**
     * Field copies of the item_id, file_id, hash and upload_id values; parseLocalData fills them
     * and storeObjects writes them back.
     */
    public String itemId;
    public Integer fileId;
    public String fileHash;
    public String uploadId;

    public static int DOWNLOAD_URI_AUTO = -1;
    public static int DOWNLOAD_URI_CONSTRUCT_DOI = 1;
    public static int DOWNLOAD_URI_CONSTRUCT_PMID = 2;
    public static int DOWNLOAD_URI_CONSTRUCT_SEARCH = 3;
    public static int DOWNLOAD_URI_METADATA_URL = 0;
    public static int DOWNLOAD_URI_NONE = -2;

    public ItemFileObject()
    {
        super(SQLDB.files(), "file");
    }

    /**
     * Returns null when load fails for the given id and flags.
     */
    public static ItemFileObject fileForId(String objectId, int flags)
    {
        ItemFileObject fo = new ItemFileObject();

        if(fo.load(objectId, flags))
            return fo;
        return null;
    }

    /**
     * Finds the id matching collection, sha256 and item together, then loads it with flags 0.
     */
    public static ItemFileObject fileWithHash(final String sha256, final String collId, final String itemId)
    {
        final HashMap<String, Object> params = new HashMap<String, Object>()
        {{
            put("collection_id", collId);
            put("sha256", sha256);
            put("item_id", itemId);
        }};

        String fileId = SQLDB.files().idVal(params);

        return fileForId(fileId, 0);
    }

    /**
     * Always returns true. A saved reply marks the file uploaded. Otherwise an upload starts only
     * when the result carries both a non-empty upload_id and upload_url, and any other reply is
     * ignored.
     */
    public boolean finalizeSync(RCJSONObject data, SyncTask st)
    {
        boolean saved = data.getObjectBoolean("saved");

        if(saved)
        {
            storeObjectValue(1, "uploaded");
            return true;
        }

        RCJSONObject result = data.jsonObjectFor("result");
        if(result == null) return true;

        String uploadId = result.stringForKey("upload_id");
        String uploadUrl = result.stringForKey("upload_url");

        if(uploadId == null || uploadId.length() == 0 || uploadUrl == null || uploadUrl.length() == 0) return true;

        SyncTask.fileUpload(this, uploadId, uploadUrl);

        return true;
    }

    @Override
    public boolean parseLocalData(RCJSONObject data)
    {
        boolean parsed = super.parseLocalData(data);
        if(!parsed) return false;

        itemId = getObjectValue("item_id");
        fileId = getObjectValueInt("file_id");
        fileHash = getObjectValue("hash");
        uploadId = getObjectValue("upload_id");

        return true;
    }

    /**
     * Resets the sync sequence in both the stored values and the field, flags the file for sync
     * again, then saves.
     */
    public void clearSeq()
    {
        storeObjectValue(0, "syncseq");
        storeObjectValue(1, "tosync");

        syncSeq = 0;

        save();
    }

    /**
     * No expires value means never expired. An expiry equal to the current time already counts as
     * expired, because only a strictly later date passes.
     */
    public boolean expired()
    {
        String expires = getObjectValue("expires");
        if(expires == null || expires.length() == 0) return false;

        Date dExpires = Helpers.dateFromString(expires);

        return !dExpires.after(new Date());
    }

    /**
     * Returns -1 with no expiry, 0 once the date has passed, and otherwise whole seconds left,
     * truncated: 90,500 ms gives 90.
     */
    public long timeToExpireSec()
    {
        String expires = getObjectValue("expires");
        if(expires == null || expires.length() == 0) return -1L;

        Date dExpires = Helpers.dateFromString(expires);
        Date now = new Date();

        long diff = dExpires.getTime() - now.getTime();

        if(diff <= 0L) return 0L;

        return (diff / 1000);
    }

    /**
     * Priority is judged against the created value, with the reference date passed first to
     * Helpers.datePriority.
     */
    public boolean hasPriority(String referenceDate)
    {
        String appDate = getObjectValue("created");

        return Helpers.datePriority(referenceDate, appDate);
    }

    public void setItemId(String itemId, String collId)
    {
        this.itemId = itemId;
        this.collectionId = collId;
    }

    @Override
    public void storeObjects()
    {
        super.storeObjects();

        storeObjectValue(fileHash, "hash");
        storeObjectValue(fileId, "file_id");
        storeObjectValue(itemId, "item_id");
        storeObjectValue(uploadId, "upload_id");
    }

    /**
     * Rejects data without sha256 before changing anything. A record that already has an id stores
     * the sync data; one without gets a fresh local id from a new GUID and a cleared rowId.
     * fileHash is then set from sha256 and the base parse runs. The JSON is saved only when saveIt
     * is set, and true is returned whatever the base parse reports.
     */
    @Override
    public boolean parseSyncData(RCJSONObject fileData, boolean saveIt, AtomicBoolean stopRequested)
    {
        String sha256 = fileData.stringForKey("sha256");
        if(sha256 == null || sha256.length() == 0) return false;

        if(objectId != null && objectId.length() != 0) storeSync(fileData);
        else
        {
            objectId = SyncedObject.localId(Settings.Companion.generateNewGUID(), collectionId);

            rowId = null;
            storeObjectValue(objectId, "id");
        }

        fileHash = sha256;

        super.parseSyncData(fileData, saveIt, stopRequested);

        if(saveIt)
            saveWithJson(fileData);

        return true;
    }

    /**
     * Returns url (when remoteUrl is non-empty), size and path. With a sha256 the path is the
     * storage directory plus sha256 and file_type, for example dir/ab12.pdf, and file_type is not
     * defaulted here. Without a sha256 the path uses the hex form of objectId with a -temp suffix.
     */
    public RCJSONObject downloadData()
    {
        RCJSONObject res = new RCJSONObject();

        final String fileSha256 = getObjectValue("sha256");
        getObjectValueInt("uploaded");
        final String fileType = getObjectValue("file_type");

        final String url = remoteUrl();

        if(url != null && url.length() > 0)
            res.setObjectForKey(url, "url");

        res.setObjectForKey(getObjectValueInt("size"), "size");

        final String pdfPath = PdfDocManager.defaultManager().pdfsPathForStorage();

        if(fileSha256 == null || fileSha256.length() == 0)
        {
            final String tempFileRef = Helpers.stringWithHex(objectId);

            res.setObjectForKey(String.format("%s/%s", pdfPath,
                                String.format("%s-temp", tempFileRef)), "path");
            return res;
        }

        res.setObjectForKey(String.format(Locale.ENGLISH,"%s/%s.%s", pdfPath, fileSha256, fileType), "path");

        return res;
    }

    /**
     * Returns an empty string when sha256 is missing. A missing file_type falls back to "file",
     * giving dir/<sha256>.file. localPathFor does the same on JSON the caller supplies.
     */
    public String localUrl()
    {
        RCJSONObject fileData = jsonData();

        String md5 = fileData.stringForKey("sha256");
        if(md5 == null || md5.length() == 0) return "";

        String fileType = fileData.stringForKey("file_type");
        if(fileType == null || fileType.length() == 0) fileType = "file";

        String fileName = String.format(Locale.ENGLISH,"%s.%s", md5, fileType);
        String fullPath = PdfDocManager.defaultManager().pdfsPathForStorage() + "/" + fileName;

        return fullPath;
    }

    public String localPathFor(RCJSONObject jData)
    {
        String md5 = jData.stringForKey("sha256");
        if(md5 == null || md5.length() == 0) return "";

        String fileType = jData.stringForKey("file_type");
        if(fileType == null || fileType.length() == 0) fileType = "file";

        String fileName = String.format(Locale.ENGLISH,"%s.%s", md5, fileType);
        String fullPath = PdfDocManager.defaultManager().pdfsPathForStorage() + "/" + fileName;

        return fullPath;
    }

    /**
     * Returns an empty string when there is no sha256. A stored _download_url is used first.
     * Otherwise the sync server address is joined directly with
     * collections/<collection>/items/<remote item id>/download?hash=<sha256>, so the address must
     * end with a slash.
     */
    public String remoteUrl()
    {
        String fileColId = collectionId;
        String fileData = jsonData().stringForKey("sha256");

        if(fileData == null || fileData.length() == 0) return "";

        String downloadUrl = getObjectValue("_download_url");

        if(downloadUrl != null && downloadUrl.length() > 0) return downloadUrl;

        String fileItemId = SyncedObject.remoteId(itemId); // item id
        String fullUrl = String.format(Locale.ENGLISH,"%scollections/%s/items/%s/download?hash=%s",
                                                    Settings.Companion.getSyncServerAddress(), fileColId, fileItemId, fileData);

        return fullUrl;
    }

    /**
     * Unlike localUrl, returns null rather than an empty string and applies no file_type default
     * when either value is missing.
     */
    public String getFilePathFromData()
    {
        RCJSONObject fileData = jsonData();

        String md5 = (String) fileData.objectAtPath("$.sha256");
        String fileType = (String) fileData.objectAtPath("$.file_type");

        if(md5 == null || fileType == null || md5.length() == 0 || fileType.length() == 0) return null;

        String fileName = String.format(Locale.ENGLISH,"%s.%s", md5, fileType);

        String fullPath = String.format(Locale.ENGLISH,"%s/%s",
                                                        PdfDocManager.defaultManager().pdfsPathForStorage(), fileName);

        return fullPath;
    }

    /**
     * Removes the file row and clears its file-type marks in both the tosync and sync tables;
     * returns false only for an empty id.
     */
    public static boolean wipeFile(final String fileId)
    {
        if(fileId == null || fileId.length() == 0) return false;

        SQLDB.files().remove(fileId);
        SQLDB.tosync().unmark(fileId, "file");
        SQLDB.sync().unmark(fileId, "file");

        return true;
    }

    public boolean isPrimary()
    {
        String ft = getObjectValue("type");
        return ft != null && ft.equals("article");
    }

    /**
     * Beyond the base checks, requires a non-empty stored sha256 value.
     */
    @Override
    public boolean valid()
    {
        if(!super.valid()) return false;

        String sHash = getObjectValue("sha256");
        if(sHash == null || sHash.length() <= 0) return false;

        return true;
    }
}
