/*
 * Turns one locally stored document into the JSON item used for syncing, and renames its PDF files
 * on disk. The files sit in the storage PDF directory under a name built from the hex identifier:
 * the main article is "<name>.pdf", other articles are "<name>-N.pdf" and supplements are
 * "<name>-supN.pdf". migrationSyncDataWith merges the metadata into the user data and picks the
 * "files" list: either the existing records, or one new record for the main file made by
 * syncDocInfo. migrateFiles moves each found file to "<sha256>.pdf". Run it first and
 * mainFileReady and syncDocInfo find nothing at the hex-based paths.
 */
package com.renvira.mobile.migration;

import android.net.Uri;

import com.renvira.mobile.config.Settings;
import com.renvira.mobile.document.PdfDocManager;
import com.renvira.mobile.json.RCJSONArray;
import com.renvira.mobile.json.RCJSONObject;
import com.renvira.mobile.misc.Helpers;
import com.renvira.mobile.pdfviewer.PDFTools;

import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class PdfDocMigration {

    /**
     * Counts the entries whose "type" is exactly "supplement". A null or empty array gives 0, and
     * entries with no type are skipped.
     */
    public static int supplementsCount(com.renvira.mobile.json.RCJSONArray arr) {
        if (arr == null || arr.length() == 0) {
            return 0;
        }

        int result = 0;
        for (int i = 0; i < arr.length(); i++) {

            com.renvira.mobile.json.RCJSONObject record = arr.jsonObjectFor(i);
            String type = record.stringForKey("type");
            if (type != null && type.equals("supplement")) {
                result += 1;
            }

        }


        return result;
    }

    /**
     * Counts the entries whose "type" is exactly "article", the same way as supplementsCount.
     */
    public static int articlesCount(com.renvira.mobile.json.RCJSONArray arr) {
        if (arr == null || arr.length() == 0) {
            return 0;
        }

        int result = 0;
        for (int i = 0; i < arr.length(); i++) {

            com.renvira.mobile.json.RCJSONObject record = arr.jsonObjectFor(i);
            String type = record.stringForKey("type");
            if (type != null && type.equals("article")) {
                result += 1;
            }

        }

        return result;
    }

    /**
     * Index 0 is the main file and has no suffix; any other index is added after a dash, so idx 2
     * gives "<dir>/<name>-2.pdf".
     */
    public static String getArticlePath(int idx, String hex) {
        if (idx == 0) {
            return String.format(Locale.ENGLISH, "%s/%s", PdfDocManager.defaultManager().pdfsPathForStorage(), String.format(Locale.ENGLISH, "%s.pdf", Helpers.stringWithHex(hex)));
        } else {
            return String.format(Locale.ENGLISH, "%s/%s", PdfDocManager.defaultManager().pdfsPathForStorage(), String.format(Locale.ENGLISH, "%s-%d.pdf", Helpers.stringWithHex(hex), idx));
        }
    }

    /**
     * Builds the path from the index as given, with no shift. Callers pass 1-based numbers, so idx
     * 1 gives "<dir>/<name>-sup1.pdf".
     */
    public static String getSupplementPath(int idx, String hex) {
        return String.format(Locale.ENGLISH, "%s/%s", PdfDocManager.defaultManager().pdfsPathForStorage(), String.format(Locale.ENGLISH, "%s-sup%d.pdf", Helpers.stringWithHex(hex), idx));
    }

    /**
     * Builds the expected paths from the type counts, not from the names in the records, and keeps
     * only files that exist with a size above zero. For example, two article records and one
     * supplement record check "<name>.pdf", "<name>-1.pdf" and "<name>-sup1.pdf". Articles come
     * first in the result, then supplements. The result can be shorter than the record array.
     */
    public static Vector<String> getAllExistingFilesPaths(com.renvira.mobile.json.RCJSONArray extFiles, String hex) {

        if (extFiles == null || extFiles.length() == 0) {
            return new Vector<>();
        }

        // check existing files
        int articlesCount = articlesCount(extFiles);

        Vector<String> allExistingFilesPath = new Vector<>();

        for (int i = 0; i < articlesCount; i++) {


            String path = getArticlePath(i, hex);
            if (path == null || !Helpers.fileExists(path) || Helpers.fileSize(path) <= 0) {
                continue;
            }

            allExistingFilesPath.add(path);
        }

        // supplement files are numbered from 1
        int supplements = supplementsCount(extFiles);
        for (int i = 0; i < supplements; i++) {

            String path = getSupplementPath(i + 1, hex);
            if (path == null || !Helpers.fileExists(path) || Helpers.fileSize(path) <= 0) {
                continue;
            }


            allExistingFilesPath.add(path);
        }
        return allExistingFilesPath;
    }

    /**
     * Ready means the index-0 article file exists and is not empty. Extra articles and supplements
     * are not checked.
     */
    public static boolean mainFileReady(String hex) {
        String path = getArticlePath(0, hex);
        return path != null && Helpers.fileExists(path) && Helpers.fileSize(path) > 0;
    }

    /**
     * Builds a file record for one file on disk. It returns null if the file is missing or empty,
     * or if no name or hash can be obtained. idx goes straight to the path builder, so supplement
     * indices must be 1-based. "created" comes from the document's doc_created, or the current
     * date if that is absent.
     */
    public static com.renvira.mobile.json.RCJSONObject syncDocInfo(int idx, boolean supp, String hex, com.renvira.mobile.json.RCJSONObject doc) {

        String path = supp ? getSupplementPath(idx, hex) : getArticlePath(idx, hex);

        if (!Helpers.fileExists(path) || Helpers.fileSize(path) <= 0) {
            return null;
        }

        // The record's name is the file name on disk, such as "<name>.pdf", not a title.
        String name = Uri.parse(path).getLastPathSegment();
        String sha256 = Helpers.sha256ForFile(path);
        if (name == null || name.length() == 0 || sha256 == null || sha256.length() == 0) {
            return null;
        }

        com.renvira.mobile.json.RCJSONObject fileRec = new com.renvira.mobile.json.RCJSONObject();
        String created = doc.stringForKey("doc_created");
        if (created != null) {
            fileRec.setObjectForKey(created, "created");
        } else {
            fileRec.setObjectForKey(Helpers.dateNow(), "created");
        }

        PDFTools.addPagesInfo(fileRec, path);


        fileRec.setObjectForKey("pdf", "file_type");
        fileRec.setObjectForKey(false, "manually_matched");
        fileRec.setObjectForKey(name, "name");
        fileRec.setObjectForKey(sha256, "sha256");
        fileRec.setObjectForKey(Helpers.fileSize(path), "size");

        if (supp) {
            fileRec.setObjectForKey("supplement", "type");
        } else {
            fileRec.setObjectForKey("article", "type");
        }

        return fileRec;
    }

    /**
     * Never returns null: a null input gives an empty array, so callers can call length() on the
     * result directly. Records that are null or lack a non-empty name or sha256 are dropped, and
     * the rest keep their order.
     */
    public static com.renvira.mobile.json.RCJSONArray filterFiles(com.renvira.mobile.json.RCJSONArray extFiles) {
        if (extFiles == null) {
            return new com.renvira.mobile.json.RCJSONArray();
        }

        com.renvira.mobile.json.RCJSONArray result = new com.renvira.mobile.json.RCJSONArray();

        for (int i = 0; i < extFiles.length(); i++) {

            com.renvira.mobile.json.RCJSONObject fileRec = extFiles.jsonObjectFor(i);
            if (fileRec == null) {
                continue;
            }

            String name = fileRec.stringForKey("name");
            String sha256 = fileRec.stringForKey("sha256");

            if (name == null || name.length() == 0 || sha256 == null || sha256.length() == 0) {
                continue;
            }

            result.put(fileRec);
        }
        return result;
    }

    /**
     * Returns null only for a document marked for deletion that has no sync id. A deleted document
     * with a sync id gives a short record with its identity, seq and the deletion flag. In every
     * other case it returns the user data object, rebuilt and filled from metadata, the files on
     * disk and extDocData.
     */
    public static com.renvira.mobile.json.RCJSONObject migrationSyncDataWith(com.renvira.mobile.json.RCJSONObject metadata, com.renvira.mobile.json.RCJSONObject userData, com.renvira.mobile.json.RCJSONObject extDocData, String docHexIdentifier) {

        Integer seq = metadata.numberForKey("doc_syncid_i");

        boolean isDocToDelete = metadata.getObjectInt("doc_todelete_i") > 0;

        // For deletion, none of the article metadata, files or user_data below is read.
        if (isDocToDelete) {
            if (seq != null) {
                com.renvira.mobile.json.RCJSONObject userDataDict = new com.renvira.mobile.json.RCJSONObject();
                userDataDict.setObjectForKey(isDocToDelete, "deleted");
                userDataDict.setObjectForKey(docHexIdentifier, "id");
                userDataDict.setObjectForKey(seq.intValue(), "seq");
                userDataDict.setObjectForKey("item", "type");
                userDataDict.setObjectForKey(Settings.Companion.getUserId(), "collection_id");
                userDataDict.setObjectForKey(Helpers.dateNow(), "_modified");
                return userDataDict;
            } else {
                return null;
            }
        }

        boolean wasSyncedBefore;
        boolean itemAnnotationsJustAdded = false;

        // A null userData counts as a brand-new item. Otherwise the object is rebuilt through
        // RCJSONObject.create, and it counts as synced before if it already has a "user_data"
        // section.
        if (userData == null) {
            itemAnnotationsJustAdded = true;
            wasSyncedBefore = false;
            userData = new com.renvira.mobile.json.RCJSONObject();
        } else {
            userData = com.renvira.mobile.json.RCJSONObject.create(userData);
            wasSyncedBefore = userData.objectForKey("user_data") != null;
        }

        // isDocToDelete is always false here, because deletion returned above.
        userData.setObjectForKey(isDocToDelete, "deleted");
        userData.setObjectForKey(docHexIdentifier, "id");
        userData.setObjectForKey(Settings.Companion.getUserId(), "collection_id");

        if (seq != null) {
            userData.setObjectForKey(seq.intValue(), "seq");
        }

        userData.setObjectForKey("item", "type");

        boolean articleExists = userData.objectForKey("article") != null;

        // Both branches write the same article fields. The first makes new "article" and "ext_ids"
        // objects. The second updates the existing article in place and adds "ext_ids" only if
        // none existed.
        if (itemAnnotationsJustAdded || !articleExists) {
            com.renvira.mobile.json.RCJSONObject articleDict = new com.renvira.mobile.json.RCJSONObject();

            articleDict.setObjectForKey(metadata.stringForKey("metadata_abstract"), "abstract");

            String authors = metadata.stringForKey("metadata_authors");
            // A null or empty authors string leaves any existing "authors" value as it was.
            // Otherwise the string is parsed into an array.
            if (authors != null && authors.length() > 0) {
                articleDict.setObjectForKey(com.renvira.mobile.json.RCJSONArray.create(authors), "authors");
            }

            articleDict.setObjectForKey(metadata.stringForKey("metadata_eissn"), "eissn");
            articleDict.setObjectForKey(metadata.stringForKey("metadata_issn"), "issn");
            articleDict.setObjectForKey(metadata.stringForKey("metadata_eisbn"), "eisbn");
            articleDict.setObjectForKey(metadata.stringForKey("metadata_isbn"), "isbn");
            articleDict.setObjectForKey(metadata.stringForKey("metadata_chapter"), "chapter");

            articleDict.setObjectForKey(metadata.stringForKey("metadata_journal"), "journal");
            articleDict.setObjectForKey(metadata.stringForKey("metadata_title"), "title");

            articleDict.setObjectForKey(metadata.numberForKey("metadata_year_i"), "year");
            articleDict.setObjectForKey(metadata.stringForKey("metadata_pagination"), "pagination");

            articleDict.setObjectForKey(metadata.stringForKey("metadata_journalvol"), "volume");

            articleDict.setObjectForKey(metadata.numberForKey("metadata_month_i"), "month");
            articleDict.setObjectForKey(metadata.stringForKey("metadata_journalissue"), "issue");
            articleDict.setObjectForKey(metadata.stringForKey("metadata_url"), "url");


            String sha256 = metadata.stringForKey("doc_sha256");
            // Hash and primary type are written only for a non-empty doc_sha256, so an existing
            // primary_file_hash survives when metadata has none.
            if (sha256 != null && sha256.length() > 0) {
                articleDict.setObjectForKey(sha256, "primary_file_hash");
                articleDict.setObjectForKey("pdf", "primary_file_type");
            }

            userData.setObjectForKey(articleDict, "article");

            com.renvira.mobile.json.RCJSONObject extIds = new com.renvira.mobile.json.RCJSONObject();

            extIds.setObjectForKey(metadata.stringForKey("metadata_doi"), "doi");
            extIds.setObjectForKey(metadata.stringForKey("metadata_pmid"), "pmid");

            userData.setObjectForKey(extIds, "ext_ids");
        } else {
            com.renvira.mobile.json.RCJSONObject articleDict = userData.jsonObjectFor("article");

            articleDict.setObjectForKey(metadata.stringForKey("metadata_abstract"), "abstract");

            String authors = metadata.stringForKey("metadata_authors");
            if (authors != null && authors.length() > 0) {
                articleDict.setObjectForKey(com.renvira.mobile.json.RCJSONArray.create(authors), "authors");
            }


            articleDict.setObjectForKey(metadata.stringForKey("metadata_eissn"), "eissn");
            articleDict.setObjectForKey(metadata.stringForKey("metadata_issn"), "issn");
            articleDict.setObjectForKey(metadata.stringForKey("metadata_eisbn"), "eisbn");
            articleDict.setObjectForKey(metadata.stringForKey("metadata_isbn"), "isbn");
            articleDict.setObjectForKey(metadata.stringForKey("metadata_chapter"), "chapter");

            articleDict.setObjectForKey(metadata.stringForKey("metadata_journal"), "journal");
            articleDict.setObjectForKey(metadata.stringForKey("metadata_title"), "title");

            articleDict.setObjectForKey(metadata.numberForKey("metadata_year_i"), "year");
            articleDict.setObjectForKey(metadata.stringForKey("metadata_pagination"), "pagination");

            articleDict.setObjectForKey(metadata.stringForKey("metadata_journalvol"), "volume");

            articleDict.setObjectForKey(metadata.numberForKey("metadata_month_i"), "month");
            articleDict.setObjectForKey(metadata.stringForKey("metadata_journalissue"), "issue");
            articleDict.setObjectForKey(metadata.stringForKey("metadata_url"), "url");


            String sha256 = metadata.stringForKey("doc_sha256");
            if (sha256 != null && sha256.length() > 0) {
                articleDict.setObjectForKey(sha256, "primary_file_hash");
                articleDict.setObjectForKey("pdf", "primary_file_type");
            }

            com.renvira.mobile.json.RCJSONObject extIds = userData.jsonObjectFor("ext_ids");

            boolean addExtIds = false;
            if (extIds == null) {
                addExtIds = true;
                extIds = new com.renvira.mobile.json.RCJSONObject();
            }

            extIds.setObjectForKey(metadata.stringForKey("metadata_doi"), "doi");
            extIds.setObjectForKey(metadata.stringForKey("metadata_pmid"), "pmid");

            // A newly made ext_ids object is attached only if it ended up holding at least one
            // key.
            if (addExtIds && extIds.length() > 0) {
                userData.setObjectForKey(extIds, "ext_ids");
            }

        }

        // Only records with a name and a hash take part in the file checks below.
        com.renvira.mobile.json.RCJSONArray extFiles = filterFiles(userData.arrayForKey("files"));


        boolean mainFileIsReady = mainFileReady(docHexIdentifier);

        // True only when the main file exists and the number of files found differs from the
        // number of kept records. For example, records for 2 articles and 1 supplement with only
        // "<name>.pdf" and "<name>-sup1.pdf" on disk give 2 ≠ 3. A kept record whose type is
        // neither article nor supplement also makes the counts differ. If the main file is
        // missing, this is false.
        boolean foundMissingFiles = mainFileIsReady && getAllExistingFilesPaths(extFiles, docHexIdentifier).size() != extFiles.length();

        // There are three outcomes. Kept records that all match files are written back. Otherwise,
        // if the main file is ready, "files" is replaced by a single main-file record. Otherwise
        // "files" stays as it was in userData, unfiltered.
        if (extFiles.length() > 0 && !foundMissingFiles) {
            userData.setObjectForKey(extFiles, "files");
        } else if (mainFileIsReady) {

            com.renvira.mobile.json.RCJSONArray cubeFiles = new com.renvira.mobile.json.RCJSONArray();
            // Only index 0 is described here; extra article and supplement files get no record on
            // this path.
            com.renvira.mobile.json.RCJSONObject result = syncDocInfo(0, false, docHexIdentifier, metadata);

            if (result != null) {
                cubeFiles.put(result);
            }

            if (cubeFiles.length() > 0) {
                userData.setObjectForKey(cubeFiles, "files");
            }


        }

        com.renvira.mobile.json.RCJSONObject fileDict;

        // For a new item, user_data starts empty. For an existing one, its "user_data" object is
        // updated, or a new one is made below if it is absent.
        if (itemAnnotationsJustAdded) {
            userData.setObjectForKey("article", "item_type");
            userData.setObjectForKey(1, "data_version");
            fileDict = new com.renvira.mobile.json.RCJSONObject();
        } else {
            fileDict = userData.jsonObjectFor("user_data");
        }


        // Covers existing items that never had an item_type.
        if (userData.objectForKey("item_type") == null) {
            userData.setObjectForKey("article", "item_type");
        }

        if (fileDict == null) {
            fileDict = new com.renvira.mobile.json.RCJSONObject();
        }

        Integer tag = metadata.numberForKey("doc_tag");
        // Only the lowest bit of doc_tag marks the star. Tag 5 (binary 101) gives 1, so the star
        // is set; tag 4 gives 0. A missing tag counts as 0.
        long starredValue = (tag != null ? tag.intValue() : 0) & 0x0000001;

        fileDict.setObjectForKey(starredValue > 0, "star");

        String modified = metadata.stringForKey("doc_modified");

        if (modified != null && modified.length() > 0) {
            fileDict.setObjectForKey(modified, "modified");
        } else {
            fileDict.setObjectForKey(Helpers.dateNow(), "modified");
        }

        // Keeps the stored view count, or sets 0 if there is none.
        fileDict.setObjectForKey(fileDict.numberForKey("view_count") != null ? (fileDict.numberForKey("view_count").intValue()) : 0, "view_count");


        // Annotations are replaced only when extDocData has an "annotations" array; otherwise the
        // stored ones stay.
        if (extDocData != null && extDocData.length() > 0) {
            com.renvira.mobile.json.RCJSONArray arrayAnnotations = extDocData.arrayForKey("annotations");
            if (arrayAnnotations != null) {
                fileDict.setObjectForKey(arrayAnnotations, "annotations");
            }
        }

        // A stored created date is never overwritten. The metadata date, or now, is used only when
        // none is present.
        if (fileDict.objectForKey("created") == null) {
            String created = metadata.stringForKey("doc_created");
            if (created == null) {
                fileDict.setObjectForKey(Helpers.dateNow(), "created");
            } else {
                fileDict.setObjectForKey(created, "created");
            }
        }


        // modifiedby is set on every call. createdby is set only for new or never-synced items,
        // and only if missing.
        fileDict.setObjectForKey(Helpers.appSignatureStr(), "modifiedby");

        if (itemAnnotationsJustAdded || !wasSyncedBefore) {

            if (fileDict.objectForKey("createdby") == null) {
                fileDict.setObjectForKey(Helpers.appSignatureStr(), "createdby");
            }

        }


        String last_read = metadata.stringForKey("doc_read");

        // The earlier date is kept. With no stored last_read, the metadata one is used. With a
        // stored one, the metadata date replaces it only when the stored date is later. In both
        // replacing cases "unread" becomes false; an equal or earlier stored date is left alone.
        if (last_read != null) {

            String l = fileDict.getString("last_read");

            if (l != null) {
                Date dateUserData = Helpers.dateFromString(l);
                Date dateMetadata = Helpers.dateFromString(last_read);
                if (dateUserData.compareTo(dateMetadata) > 0) {
                    fileDict.setObjectForKey(last_read, "last_read");
                    fileDict.setObjectForKey(false, "unread");
                }
            } else {
                fileDict.setObjectForKey(last_read, "last_read");
                fileDict.setObjectForKey(false, "unread");
            }

        }


        // Notes are copied whenever the key is present, even when the string is empty.
        String metaNotes = metadata.stringForKey("metadata_data2");

        if (metaNotes != null) {
            fileDict.setObjectForKey(metaNotes, "notes");
        }


        String metaTags = metadata.stringForKey("metadata_tags");
        if (metaTags != null && metaTags.length() > 0) {

            // If the tags string does not parse into an array, the stored tags stay.
            com.renvira.mobile.json.RCJSONArray fileDictTagsArr = com.renvira.mobile.json.RCJSONArray.create(metaTags);

            if (fileDictTagsArr != null) {
                fileDict.setObjectForKey(fileDictTagsArr, "tags");
            }
        }


        userData.setObjectForKey(fileDict, "user_data");


        // If the article has no "title" key, the main file's name on disk, such as "<name>.pdf",
        // is used as the title.
        com.renvira.mobile.json.RCJSONObject cachedArticle = userData.jsonObjectFor("article");

        if (cachedArticle == null || !cachedArticle.has("title")) {
            if (cachedArticle == null) {
                cachedArticle = new com.renvira.mobile.json.RCJSONObject();
            }

            cachedArticle.setObjectForKey(Uri.parse(getArticlePath(0, docHexIdentifier)).getLastPathSegment(), "title");
            userData.setObjectForKey(cachedArticle, "article");
        }


        // These keys are stripped before returning, so the data_version 1 set above for new items
        // never reaches the result.
        userData.removeObjectForKey("_type");
        userData.removeObjectForKey("_id");
        userData.removeObjectForKey("data_version");


        return userData;
    }

    /**
     * Each file found is moved within the same directory to "<sha256>.pdf", named from its content
     * hash. A file whose hash cannot be computed stays where it is. A failed move is logged and
     * the loop goes on to the next file.
     */
    public static void migrateFiles(com.renvira.mobile.json.RCJSONArray arrOfArticles, String docHexIdentifier) {

        Vector<String> allExistingFiles = getAllExistingFilesPaths(arrOfArticles, docHexIdentifier);


        for (String file : allExistingFiles) {
            String sha256 = Helpers.sha256ForFile(file);

            if (sha256 != null && sha256.length() > 0) {
                String target = String.format(Locale.ENGLISH, "%s/%s", PdfDocManager.defaultManager().pdfsPathForStorage(), String.format(Locale.ENGLISH, "%s.pdf", sha256));

                boolean moved = Helpers.moveFile(file, target);

                if (!moved) {
                    Helpers.log("migrate", String.format(Locale.ENGLISH, " migration error file %s %s ", file, target));
                }
            }
        }
    }
}
